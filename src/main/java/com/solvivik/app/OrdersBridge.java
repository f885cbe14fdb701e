/*
 * Lets the page start, stop and query order monitoring. Each call moves onto the UI thread and
 * does nothing once the bridge is destroyed or the WebView has left the asset page. Starting
 * stores the endpoint and flags in "order_monitor176", stores the session in a separate file and
 * starts OrderNotificationService. Every accepted call ends by pushing the current status to
 * window.onOrderStatus.
 */
package com.solvivik.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

public final class OrdersBridge {
    /**
     * The request code for the notification permission; MainActivity does not route this result
     * back to the bridge.
     */
    public static final int NOTIFY=84;
    private final Activity activity;private final WebView web;private boolean destroyed;
    public OrdersBridge(Activity activity,WebView web){this.activity=activity;this.web=web;}
    static SharedPreferences prefs(Context context){return context.getSharedPreferences("order_monitor176",Context.MODE_PRIVATE);}
    /** The monitoring session, kept apart from the other monitoring settings in its own file. */
    static Secret secret(Context context){return new Secret(context.getSharedPreferences("order_session176",Context.MODE_PRIVATE));}
    static final class Secret{
        private final SharedPreferences store;Secret(SharedPreferences store){this.store=store;}
        String readSession(){return store.getString("session","");}
        /**
         * commit writes synchronously, so the session is on disk before startMonitoring starts the
         * service.
         */
        void writeSession(String session){store.edit().putString("session",session).commit();}
    }
    /**
     * Only called inside runOnUiThread, where reading web.getUrl is allowed.
     */
    private boolean trusted(){return !destroyed&&web.getUrl()!=null&&web.getUrl().startsWith("https://appassets.androidplatform.net/assets/");}
    /**
     * The WebView calls JavascriptInterface methods on its own thread, so the work is posted to
     * the UI thread.
     */
    @JavascriptInterface public void startMonitoring(String endpoint,String session,boolean sound){activity.runOnUiThread(()->{
        if(!trusted())return;
        // commit rather than apply, so the service started below already reads these values;
        // stopped_by_user is cleared on every start.
        prefs(activity).edit().putString("endpoint",endpoint).putBoolean("sound",sound).putBoolean("enabled",true).putBoolean("stopped_by_user",false).putString("message","Menghubungkan ke server toko…").commit();
        secret(activity).writeSession(session);
        // The permission request is asynchronous, so the service starts whether or not the user
        // grants it.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},NOTIFY);
        activity.startForegroundService(new Intent(activity,OrderNotificationService.class));
        orderStatus();
    });}
    @JavascriptInterface public void stopMonitoring(){activity.runOnUiThread(()->{if(!trusted())return;OrderNotificationService.disable(activity,"Pemantauan dihentikan. Aktifkan saat mulai bertugas.",true);orderStatus();});}
    @JavascriptInterface public void requestOrderStatus(){activity.runOnUiThread(()->{if(trusted())orderStatus();});}
    /**
     * running is read from the service's static field. The page receives e.g.
     * {"enabled":true,"running":true,"message":"…"}, and the && guard avoids an error when the
     * page defines no handler.
     */
    private void orderStatus(){SharedPreferences prefs=prefs(activity);JSONObject o=new JSONObject();try{o.put("enabled",prefs.getBoolean("enabled",false));o.put("running",OrderNotificationService.running);o.put("message",prefs.getString("message",""));}catch(Exception ignored){}web.evaluateJavascript("window.onOrderStatus && window.onOrderStatus("+o+")",null);}
    public void destroy(){destroyed=true;}
}
