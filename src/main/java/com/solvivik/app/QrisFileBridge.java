/*
 * Saves a base64 image data URL from the page into a document the user picks. saveQris validates
 * and decodes on the UI thread, keeps the bytes in pending and launches the create-document picker
 * with request code SAVE. result then writes those bytes on a worker thread. busy blocks a second
 * save until that write reports back through window.onFileStatus.
 */
package com.solvivik.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public final class QrisFileBridge {
    public static final int SAVE=83;
    private final Activity activity;private final WebView web;private byte[] pending;private boolean busy,destroyed;
    public QrisFileBridge(Activity activity,WebView web){this.activity=activity;this.web=web;}
    /**
     * The length cap and pattern limit input to PNG, JPEG or WebP base64 text. For
     * "data:image/png;base64,…", substring(5, first ';') gives "image/png", which sets both the
     * MIME type and the .png suffix. Decoded bytes must fit in 1 MiB, and a bounds-only decode
     * rejects data that does not parse as an image.
     */
    @JavascriptInterface public void saveQris(String dataUrl){activity.runOnUiThread(()->{if(destroyed||web.getUrl()==null||!web.getUrl().startsWith("https://appassets.androidplatform.net/assets/"))return;if(busy){status("Penyimpanan QRIS masih berlangsung.");return;}try{if(dataUrl==null||dataUrl.length()>1_450_000||!dataUrl.matches("^data:image/(png|jpeg|webp);base64,[A-Za-z0-9+/=\\r\\n]+$"))throw new IllegalArgumentException();String mime=dataUrl.substring(5,dataUrl.indexOf(';'));byte[] image=android.util.Base64.decode(dataUrl.substring(dataUrl.indexOf(',')+1),android.util.Base64.DEFAULT);if(image.length>1_048_576)throw new IllegalArgumentException();android.graphics.BitmapFactory.Options options=new android.graphics.BitmapFactory.Options();options.inJustDecodeBounds=true;android.graphics.BitmapFactory.decodeByteArray(image,0,image.length,options);if(options.outWidth<=0||options.outHeight<=0)throw new IllegalArgumentException();pending=image;busy=true;Intent intent=new Intent(Intent.ACTION_CREATE_DOCUMENT);intent.addCategory(Intent.CATEGORY_OPENABLE);intent.setType(mime);intent.putExtra(Intent.EXTRA_TITLE,"QRIS-TOKO-AGUNG."+(mime.equals("image/png")?"png":mime.equals("image/webp")?"webp":"jpg"));activity.startActivityForResult(intent,SAVE);}catch(Exception e){pending=null;busy=false;status("QRIS belum dapat disimpan. Periksa gambar atau gunakan tangkapan layar.");}});}
    /**
     * pending is cleared before checking the result, so a repeated result cannot write twice; a
     * cancelled picker also clears busy.
     */
    public void result(int resultCode,Intent data){byte[] image=pending;pending=null;if(resultCode!=Activity.RESULT_OK||data==null||data.getData()==null||image==null){busy=false;status("Simpan QRIS dibatalkan.");return;}Uri uri=data.getData();new Thread(()->{String message;try(java.io.OutputStream output=activity.getContentResolver().openOutputStream(uri,"w")){if(output==null)throw new IllegalStateException();output.write(image);output.flush();message="QRIS berhasil disimpan.";}catch(Exception e){message="QRIS gagal disimpan. Coba lokasi penyimpanan lain.";}String finalMessage=message;activity.runOnUiThread(()->{busy=false;status(finalMessage);});},"agung-save-qris").start();}
    private void status(String message){if(!destroyed)web.evaluateJavascript("window.onFileStatus && window.onFileStatus("+org.json.JSONObject.quote(message)+")",null);}
    public void destroy(){destroyed=true;pending=null;}
}
