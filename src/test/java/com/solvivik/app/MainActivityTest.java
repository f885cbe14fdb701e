package com.solvivik.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String RECEIPT = "{\"header\":\"TOKO AGUNG\",\"body\":\"Kopi 1x 5000\",\"footer\":\"Terima kasih\",\"paper_width\":%d,\"print_dots\":%d,\"transport_mode\":\"fast\",\"auto_cut\":true,\"show_logo\":%b}";
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;

  @Before public void start() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    web = web(activity);
  }

  private static WebView web(Activity activity) { return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }

  @SuppressWarnings("unchecked") private <T> T bridge(Class<T> type) { return (T) shadowOf(web).getJavascriptInterface(type.getSimpleName()); }

  private String script() { shadowOf(getMainLooper()).idle(); return shadowOf(web).getLastEvaluatedJavascript(); }

  private void awaitScript(String text) throws InterruptedException {
    for (int i = 0; i < 200 && !String.valueOf(script()).contains(text); i++) Thread.sleep(50);
    assertTrue(script(), script().contains(text));
  }

  private BluetoothDevice bondedPrinter() {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
    shadowOf(device).setName("RPP02N");
    shadowOf(adapter).setBondedDevices(Set.of(device));
    return device;
  }

  /** Prints through the bridge and returns what reached the printer's RFCOMM socket. */
  private String print(BluetoothDevice device, Runnable pick, int paper, int dots, boolean logo) throws Exception {
    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    ByteArrayOutputStream received = new ByteArrayOutputStream();
    Thread reader = new Thread(() -> {
      try (InputStream input = shadowOf(socket).getOutputStreamSink()) { input.transferTo(received); } catch (Exception endOfData) { }
    });
    reader.start();
    bridge(PrinterBridge.class).printReceipt(String.format(RECEIPT, paper, dots, logo));
    pick.run();
    awaitScript("Data struk terkirim. Periksa hasil pada printer.");
    reader.join(5000);
    return new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
  }

  @Test public void startShowsTheAssetPageWithItsBridges() throws Exception {
    assertEquals("https://appassets.androidplatform.net/assets/index.html", web.getUrl());
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertTrue(bridge(PrinterBridge.class) != null && bridge(QrisFileBridge.class) != null && bridge(OrdersBridge.class) != null);
    WebViewClient client = shadowOf(web).getWebViewClient();
    WebResourceResponse page = client.shouldInterceptRequest(web, web.getUrl());
    assertEquals("text/html", page.getMimeType());
    assertArrayEquals(activity.getAssets().open("index.html").readAllBytes(), page.getData().readAllBytes());
    assertEquals(404, client.shouldInterceptRequest(web, "https://appassets.androidplatform.net/assets/none.js").getStatusCode());
    assertNull(client.shouldInterceptRequest(web, "https://example.com/assets/index.html"));

    controller.newIntent(new Intent(activity, MainActivity.class).putExtra("open_orders176", true));
    assertEquals("https://appassets.androidplatform.net/assets/index.html#orders", web.getUrl());
    Intent tap = new Intent(activity, MainActivity.class).putExtra("open_orders176", true);
    assertEquals(web.getUrl(), web(Robolectric.buildActivity(MainActivity.class, tap).setup().get()).getUrl());

    String before = script();
    controller.destroy();
    bridge(PrinterBridge.class).requestPrinterInfo();
    assertEquals(before, script());
  }

  @Test public void chosenPrinterIsSavedShownAndPrintsTheReceipt() throws Exception {
    BluetoothDevice device = bondedPrinter();
    bridge(PrinterBridge.class).selectPrinter();
    shadowOf(getMainLooper()).idle();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    awaitScript("Printer disimpan.");
    bridge(PrinterBridge.class).requestPrinterInfo();
    assertEquals("window.onPrinterSelected && window.onPrinterSelected({\"name\":\"RPP02N\",\"address\":\"00:11:22:33:44:55\"})", script());

    String sent = print(device, () -> { }, 80, 576, true);
    assertTrue(sent.startsWith("\u001b@\u001dv0\u0000\u0048\u0000"));
    assertTrue(sent.contains("TOKO AGUNG\n") && sent.contains("Kopi 1x 5000\n") && sent.contains("Terima kasih\n"));
    assertTrue(sent.endsWith("\u001dV\u0001"));
  }

  @Test public void withoutSavedPrinterThePickerChoosesAnd58mmIsNeverCut() throws Exception {
    BluetoothDevice device = bondedPrinter();
    String sent = print(device, () -> {
      for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
        shadowOf(getMainLooper()).idle();
        try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
      }
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }, 58, 384, false);
    assertTrue(sent.startsWith("\u001b@\u001ba\u0001TOKO AGUNG\n"));
    assertFalse(sent.contains("\u001dV"));
    assertEquals("00:11:22:33:44:55", activity.getSharedPreferences("agung_printer", Activity.MODE_PRIVATE).getString("address", ""));
  }

  @Test public void printerErrorsReachThePage() throws Exception {
    bridge(PrinterBridge.class).printReceipt(String.format(RECEIPT, 58, 576, true));
    awaitScript("Data struk tidak valid.");

    bridge(PrinterBridge.class).selectPrinter();
    shadowOf(getMainLooper()).idle();
    assertEquals(PrinterBridge.PERMISSION, shadowOf(activity).getLastRequestedPermission().requestCode);
    activity.onRequestPermissionsResult(PrinterBridge.PERMISSION, new String[] {Manifest.permission.BLUETOOTH_CONNECT}, new int[] {PackageManager.PERMISSION_DENIED});
    awaitScript("Izin Bluetooth diperlukan untuk mencetak struk.");

    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
    bridge(PrinterBridge.class).selectPrinter();
    shadowOf(getMainLooper()).idle();
    Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
    shadowOf(activity).receiveResult(enable, Activity.RESULT_CANCELED, null);
    awaitScript("Aktifkan Bluetooth untuk mencetak struk.");
  }

  @Test public void qrisIsSavedToTheChosenFile() throws Exception {
    byte[] png = activity.getAssets().open("images/logo.png").readAllBytes();
    bridge(QrisFileBridge.class).saveQris("data:image/png;base64," + Base64.getEncoder().encodeToString(png));
    shadowOf(getMainLooper()).idle();
    Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.getAction());
    assertEquals("QRIS-TOKO-AGUNG.png", dialog.getStringExtra(Intent.EXTRA_TITLE));
    File file = new File(activity.getCacheDir(), "qris.png");
    shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    awaitScript("QRIS berhasil disimpan.");
    assertArrayEquals(png, Files.readAllBytes(file.toPath()));

    bridge(QrisFileBridge.class).saveQris("data:text/plain;base64," + Base64.getEncoder().encodeToString("no image".getBytes()));
    awaitScript("QRIS belum dapat disimpan. Periksa gambar atau gunakan tangkapan layar.");
  }
}
