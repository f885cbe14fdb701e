/*
 * Bridges a WebView page to Bluetooth receipt printers. Page calls arrive on binder threads and
 * are posted to the main thread, where busy, selecting and job are read and changed. printReceipt
 * validates the JSON payload and builds the printer bytes on a worker thread. The result returns
 * to resume, which checks permission, Bluetooth state and paired devices, then uses the saved
 * printer or shows a picker. connect opens an RFCOMM socket on a second worker and streams the
 * bytes through PrinterTransport. The volatile socket and destroyed fields are shared across
 * threads so destroy can stop in-flight work.
 */
package com.solvivik.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public final class PrinterBridge {
    /**
     * Request codes passed to requestPermissions and startActivityForResult; resume, denied and
     * enableResult continue the flow after those requests.
     */
    public static final int PERMISSION=81,ENABLE=82;
    private final Activity activity;private final WebView web;private final Handler handler=new Handler(Looper.getMainLooper());
    private final SharedPreferences preferences;private final UUID spp=UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * job carries the encoded receipt from the layout thread to connect. busy allows one operation
     * at a time. selecting marks a pick-only flow. socket is volatile so a main-thread close can
     * reach a socket opened on a worker.
     */
    private byte[] job;private boolean busy,selecting,stable=true;private volatile BluetoothSocket socket;private volatile boolean destroyed;
    public PrinterBridge(Activity activity,WebView web){this.activity=activity;this.web=web;preferences=activity.getSharedPreferences("agung_printer",Activity.MODE_PRIVATE);}
    /**
     * Page calls are honoured only when the bridge is not destroyed and the current URL starts
     * with the app-asset prefix; a null URL is refused.
     */
    private boolean trusted(){return !destroyed&&web.getUrl()!=null&&web.getUrl().startsWith("https://appassets.androidplatform.net/assets/");}
    @JavascriptInterface public void requestPrinterInfo(){handler.post(()->{if(trusted())printerInfo();});}
    /**
     * Setting selecting makes resume skip the saved address, so the picker is shown; finish later
     * clears both flags.
     */
    @JavascriptInterface public void selectPrinter(){handler.post(()->{if(!trusted())return;if(busy){status("Tunggu proses cetak selesai sebelum mengganti printer.");return;}selecting=true;busy=true;resume();});}
    /**
     * Missing preferences become empty strings, and the JSON object text is spliced in as a
     * JavaScript object literal.
     */
    private void printerInfo(){if(destroyed)return;JSONObject o=new JSONObject();try{o.put("name",preferences.getString("name",""));o.put("address",preferences.getString("address",""));}catch(Exception ignored){}web.evaluateJavascript("window.onPrinterSelected && window.onPrinterSelected("+o.toString()+")",null);}
    @JavascriptInterface public void printReceipt(String payload){
        handler.post(()->{
            if(!trusted())return;
            if(busy){status("Proses cetak sebelumnya masih berlangsung.");return;}
            // Valid combinations are 58 mm with 384 dots, or 80 mm with 512 or 576 dots, with at
            // most 50000 characters of text; 80 mm with 384 dots is rejected. A missing key also
            // lands in the catch, where finish clears busy. Auto cut applies only to 80 mm. The
            // logo pixels are scaled by ReceiptEncoder to maxWidth, and the bitmap is recycled
            // even if that throws. The prepared bytes are dropped if the bridge was destroyed
            // meanwhile.
            try{JSONObject o=new JSONObject(payload);String header=o.getString("header"),body=o.getString("body"),footer=o.getString("footer");int width=o.getInt("paper_width"),maxWidth=o.getInt("print_dots"),length=header.length()+body.length()+footer.length();if(length>50000||(width!=58&&width!=80)||(width==58&&maxWidth!=384)||(width==80&&maxWidth!=512&&maxWidth!=576))throw new IllegalArgumentException();stable="stable".equals(o.optString("transport_mode","fast"));boolean autoCut=width==80&&o.optBoolean("auto_cut",false),logo=o.optBoolean("show_logo",true);busy=true;status("Menyiapkan struk…");new Thread(()->{try{ReceiptEncoder.Raster raster=null;if(logo)try(InputStream input=activity.getAssets().open("images/logo.png")){Bitmap source=BitmapFactory.decodeStream(input);if(source==null)throw new IllegalArgumentException("logo");try{int w=source.getWidth(),h=source.getHeight();int[]pixels=new int[w*h];source.getPixels(pixels,0,w,0,0,w,h);raster=ReceiptEncoder.logo(pixels,w,h,maxWidth);}finally{source.recycle();}}byte[] prepared=ReceiptEncoder.encode(header,body,footer,maxWidth,raster,autoCut);handler.post(()->{if(destroyed)return;job=prepared;resume();});}catch(Exception ignored){handler.post(()->finish("Struk/logo belum bisa disiapkan. Periksa pengaturan printer."));}},"agung-receipt-layout").start();}catch(Exception e){finish("Data struk tidak valid.");}
        });
    }
    public void resume(){
        // Without pending work this is a no-op, so a late or repeated call does nothing.
        if(!busy||destroyed)return;
        // On Android 12 and later the flow stops here until the permission result calls resume or
        // denied.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S&&activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)!=PackageManager.PERMISSION_GRANTED){activity.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT},PERMISSION);return;}
        try{
            BluetoothManager manager=(BluetoothManager)activity.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter=manager==null?null:manager.getAdapter();
            if(adapter==null){finish("Perangkat ini tidak memiliki Bluetooth.");return;}
            // Returns and waits for enableResult, which re-enters resume when Bluetooth was
            // switched on.
            if(!adapter.isEnabled()){activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),ENABLE);return;}
            List<BluetoothDevice> devices=new ArrayList<>(adapter.getBondedDevices());
            // String.valueOf turns a null name into "null", so sorting never dereferences null.
            Collections.sort(devices,(left,right)->String.valueOf(left.getName()).compareTo(String.valueOf(right.getName())));
            if(devices.isEmpty()){finish("Pasangkan printer melalui Pengaturan Bluetooth HP terlebih dahulu.");return;}
            String saved=preferences.getString("address","");
            // When the saved printer is still paired it is used without a dialog. Otherwise
            // execution falls through to the picker after a status message.
            if(!selecting&&!saved.isEmpty()){boolean found=false;for(BluetoothDevice device:devices)if(saved.equals(device.getAddress())){found=true;connect(device);break;}if(found)return;status("Printer tersimpan sudah tidak dipasangkan. Pilih printer pengganti.");}
            String[] labels=new String[devices.size()];for(int i=0;i<labels.length;i++)labels[i]=(devices.get(i).getName()==null?"Perangkat Bluetooth":devices.get(i).getName())+"\n"+devices.get(i).getAddress();
            // Cancelling through the button or the back key both call finish, so busy is never
            // left set by an abandoned dialog.
            new AlertDialog.Builder(activity).setTitle("Pilih printer ESC/POS").setItems(labels,(dialog,index)->{try{choose(devices.get(index));}catch(Exception e){finish("Printer tidak dapat dipilih. Periksa izin Bluetooth.");}}).setNegativeButton("Batal",(dialog,index)->finish("Cetak dibatalkan.")).setOnCancelListener(dialog->finish("Cetak dibatalkan.")).show();
        }catch(Exception e){finish("Bluetooth belum dapat diakses. Periksa izin dan sambungan printer.");}
    }
    public void denied(){finish("Izin Bluetooth diperlukan untuk mencetak struk.");}
    public void enableResult(boolean enabled){if(enabled)resume();else finish("Aktifkan Bluetooth untuk mencetak struk.");}
    /**
     * The choice is saved and pushed to the page first. In pick-only mode the flow ends there;
     * otherwise printing proceeds.
     */
    private void choose(BluetoothDevice device){String name=device.getName();preferences.edit().putString("address",device.getAddress()).putString("name",name==null?"Printer Bluetooth":name).apply();printerInfo();if(selecting)finish("Printer disimpan. Cetak berikutnya memakai printer ini.");else connect(device);}
    private void connect(BluetoothDevice device){
        // job is read on the main thread before the worker starts, so the worker keeps its own
        // reference after finish clears the field.
        status("Menghubungkan ke printer…");byte[] prepared=job;new Thread(()->{
            // result stays as the failure message unless every step of the send completes.
            Runnable closeAfter=this::closeSocket;String result="Cetak belum berhasil. Pastikan printer tersimpan menyala dan dalam jangkauan, atau ganti melalui Pengaturan printer. Periksa struk sebelum mencoba lagi.";BluetoothSocket openedSocket=null;
            // A 20 s timer closes the socket if connect hangs, then a 120 s cap covers sending.
            // Progress posts only when the 10 % step changes; for example, 300 of 1000 bytes gives
            // 30 % and step 3. The pause callback throws once destroyed, aborting the loop. The
            // socket is always closed in finally.
            try{openedSocket=device.createRfcommSocketToServiceRecord(spp);socket=openedSocket;if(destroyed)throw new IllegalStateException();handler.postDelayed(closeAfter,20_000);openedSocket.connect();handler.removeCallbacks(closeAfter);handler.postDelayed(closeAfter,120_000);OutputStream output=openedSocket.getOutputStream();int[] steps={-1};PrinterTransport.send(output,prepared,stable,milliseconds->{if(destroyed)throw new InterruptedException();Thread.sleep(milliseconds);},(sent,total)->{int progress=sent*100/total,step=progress/10;if(step!=steps[0]){steps[0]=step;handler.post(()->status(progress==100?"Menunggu printer menyelesaikan struk…":"Mengirim struk "+progress+"%…"));}});result="Data struk terkirim. Periksa hasil pada printer.";}catch(Exception e){}finally{handler.removeCallbacks(closeAfter);if(openedSocket!=null)try{openedSocket.close();}catch(Exception ignored){}socket=null;}
            // finish runs on the main thread because it changes busy, selecting and job.
            String message=result;handler.post(()->finish(message));},"agung-receipt-printer").start();
    }
    /**
     * JSONObject.quote escapes the text into a JavaScript string literal.
     */
    private void status(String status){if(!destroyed)web.evaluateJavascript("window.onPrinterStatus && window.onPrinterStatus("+JSONObject.quote(status)+")",null);}
    private void finish(String status){busy=false;selecting=false;job=null;status(status);}
    private void closeSocket(){BluetoothSocket active=socket;if(active!=null)try{active.close();}catch(Exception ignored){}}
    /**
     * Removing all queued callbacks cancels the timers and any pending finish. Closing the socket
     * makes a blocking connect or write on the worker throw.
     */
    public void destroy(){destroyed=true;handler.removeCallbacksAndMessages(null);closeSocket();job=null;}
}
