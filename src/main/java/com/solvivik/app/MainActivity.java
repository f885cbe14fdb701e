/*
 * Hosts one WebView that shows the bundled page, serves that page's files from the app assets and
 * attaches the printer, QRIS file and orders bridges to it. Activity callbacks are passed on to
 * those bridges: permission results and activity results go to the bridge whose request code they
 * carry, and onDestroy shuts each bridge down before the WebView. A launch or a later intent with
 * the "open_orders176" extra opens the page at its #orders fragment.
 */
package com.solvivik.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLConnection;

public final class MainActivity extends Activity {
    /**
     * The host is the WebView asset address, so asset() answers these requests from the APK;
     * OrdersBridge.trusted checks the same prefix.
     */
    static final String PAGE="https://appassets.androidplatform.net/assets/index.html";
    private WebView web;private PrinterBridge printer;private QrisFileBridge qris;private OrdersBridge orders;
    @Override protected void onCreate(Bundle state){
        super.onCreate(state);
        // Scripts must run for the page to reach the bridges at all.
        web=new WebView(this);web.getSettings().setJavaScriptEnabled(true);
        // Serves https://appassets.androidplatform.net/assets/... from the app's assets; any other
        // address loads as usual.
        web.setWebViewClient(new WebViewClient(){@Override public WebResourceResponse shouldInterceptRequest(WebView view,String url){return asset(Uri.parse(url));}});
        printer=new PrinterBridge(this,web);qris=new QrisFileBridge(this,web);orders=new OrdersBridge(this,web);
        // These names are the globals the page calls; the tests fetch each bridge by its simple
        // class name, so a renamed class must keep the same name here.
        web.addJavascriptInterface(printer,"PrinterBridge");web.addJavascriptInterface(qris,"QrisFileBridge");web.addJavascriptInterface(orders,"OrdersBridge");
        setContentView(web);
        web.loadUrl(getIntent().getBooleanExtra("open_orders176",false)?PAGE+"#orders":PAGE);
    }
    private WebResourceResponse asset(Uri uri){
        String path=uri.getPath();
        if(!"https".equals(uri.getScheme())||!"appassets.androidplatform.net".equals(uri.getHost())||path==null||!path.startsWith("/assets/"))return null;
        // For example, /assets/images/logo.png opens images/logo.png from the APK assets.
        String name=path.substring("/assets/".length());
        // Any asset that fails to open gives a 404 with no body instead of a network fetch; the
        // MIME type is guessed from the file name, so index.html is served as text/html.
        try{return new WebResourceResponse(URLConnection.guessContentTypeFromName(name),"UTF-8",getAssets().open(name));}catch(Exception e){return new WebResourceResponse("text/plain","UTF-8",404,"Not Found",null,null);}
    }
    /** The order notification's tap reaches a running screen here (CLEAR_TOP | SINGLE_TOP). */
    @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);if(intent.getBooleanExtra("open_orders176",false))web.loadUrl(PAGE+"#orders");}
    @Override public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
        // Results for any other code, including OrdersBridge.NOTIFY, stop here.
        if(requestCode!=PrinterBridge.PERMISSION)return;
        if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED)printer.resume();else printer.denied();
    }
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){
        if(requestCode==PrinterBridge.ENABLE)printer.enableResult(resultCode==RESULT_OK);
        else if(requestCode==QrisFileBridge.SAVE)qris.result(resultCode,data);
    }
    /**
     * The bridges are destroyed before the WebView, so a page call that arrives late finds its
     * bridge already marked destroyed.
     */
    @Override protected void onDestroy(){printer.destroy();qris.destroy();orders.destroy();web.destroy();super.onDestroy();}
}
