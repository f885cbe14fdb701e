/*
 * Runs order monitoring end to end against a local StoreServer. Each test starts the server on a
 * free port, opens MainActivity and calls OrdersBridge. Because Robolectric records started
 * services without running them, the test then builds the service from the recorded intent.
 * Assertions wait on the notification manager, the tone shadow and the prefs until the expected
 * state appears.
 */
package com.solvivik.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToneGenerator;

import stubs.StoreServer;

/** The page's OrdersBridge starts OrderNotificationService, which polls the store server's stand-in over HTTPS. */
@RunWith(RobolectricTestRunner.class)
public class OrderMonitoringTest {
  private StoreServer store;
  private MainActivity activity;
  private WebView web;
  private NotificationManager notifications;
  private ServiceController<OrderNotificationService> service;

  @Before public void start() throws Exception {
    // Port 0 lets the system choose a free port; "sesi-uji" is the only session the server
    // accepts.
    store = new StoreServer(0, "sesi-uji");
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    notifications = activity.getSystemService(NotificationManager.class);
  }

  @After public void stop() {
    if (service != null) service.destroy();
    store.stop();
  }

  private OrdersBridge bridge() { return (OrdersBridge) shadowOf(web).getJavascriptInterface("OrdersBridge"); }

  private void monitor(String session) {
    // Destroys the earlier service so only one instance polls the server.
    if (service != null) service.destroy();
    bridge().startMonitoring("https://localhost:" + store.port(), session, true);
    // Runs the task that startMonitoring posted to the UI thread; only after this is the start
    // intent recorded.
    shadowOf(getMainLooper()).idle();
    // Builds the service from the intent the activity recorded, with start id 1.
    service = Robolectric.buildService(OrderNotificationService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
  }

  /**
   * Returns the first value that is neither null nor false, checking every 100 ms; for example, 10
   * seconds allows 100 checks before the test fails.
   */
  private static <T> T await(Supplier<T> value, int seconds) throws InterruptedException {
    for (int i = 0; i < seconds * 10; i++) {
      T found = value.get();
      if (found != null && !Boolean.FALSE.equals(found)) return found;
      Thread.sleep(100);
    }
    throw new AssertionError("not within " + seconds + " s");
  }

  private static String title(Notification notification) { return notification.extras.getString(Notification.EXTRA_TITLE); }

  @Test public void newOrderAlertsWithSoundAndClearsOnceHandled() throws Exception {
    store.command("order A-101");
    monitor("sesi-uji");
    // 1715 is the id under which the service posts the order alert.
    Notification alert = await(() -> shadowOf(notifications).getNotification(1715), 10);
    assertEquals("Pesanan baru", title(alert));
    assertTrue(alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("A-101"));
    // Exactly one tone plays, because monitoring was started with sound set to true.
    await(() -> ShadowToneGenerator.getPlayedTones().size() == 1, 5);
    bridge().requestOrderStatus();
    shadowOf(getMainLooper()).idle();
    // The key order matches the order of the puts in OrdersBridge.orderStatus.
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\"enabled\":true,\"running\":true"));

    store.command("done A-101");
    // Once the order is marked done, the server reports no pending orders and the alert must
    // disappear.
    await(() -> shadowOf(notifications).getNotification(1715) == null, 15);
  }

  @Test public void repeatModeRemindsOfAPendingOrder() throws Exception {
    SharedPreferences prefs = OrdersBridge.prefs(activity);
    monitor("sesi-uji");
    // The server starts at revision 1, and each mode command adds one, so revision 2 shows the new
    // mode was applied.
    await(() -> prefs.getInt("sound_revision1715", -1) == 1, 10);
    store.command("mode repeat 30");
    await(() -> prefs.getInt("sound_revision1715", -1) == 2, 15);
    store.command("order A-102");
    assertEquals("Pesanan baru", title(await(() -> shadowOf(notifications).getNotification(1715), 15)));
    // The test waits up to 45 s because the reminder repeats on the 30 s interval set above.
    Notification reminder = await(() -> {
      Notification current = shadowOf(notifications).getNotification(1715);
      return current != null && "Pesanan belum ditangani".equals(title(current)) ? current : null;
    }, 45);
    // "1 menunggu" reflects the single order still pending.
    assertEquals("1 menunggu", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }

  @Test public void rejectedSessionAndStopActionEndMonitoring() throws Exception {
    SharedPreferences prefs = OrdersBridge.prefs(activity);
    // The server rejects this session, which ends monitoring. stopped_by_user stays false, which
    // tells this case apart from a stop by the user.
    monitor("sesi-lain");
    await(() -> !prefs.getBoolean("enabled", true), 10);
    assertEquals("Sesi pemantauan berakhir. Masuk kembali ke admin.", prefs.getString("message", ""));
    assertFalse(prefs.getBoolean("stopped_by_user", true));

    monitor("sesi-uji");
    Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals("Hentikan", foreground.actions[0].title.toString());
    // Sends the notification's Stop intent back to the same service instance, with start id 2.
    service.withIntent(shadowOf(foreground.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
    assertFalse(prefs.getBoolean("enabled", true));
    assertTrue(prefs.getBoolean("stopped_by_user", false));
    // Stopping also erases the stored session.
    assertEquals("", OrdersBridge.secret(activity).readSession());
    assertEquals("Pemantauan dihentikan. Aktifkan saat mulai bertugas.", prefs.getString("message", ""));
  }
}
