/*
 * A foreground service polls an HTTPS order feed every 10 seconds and turns new or still-pending
 * orders into an alert notification and an optional sound. onStartCommand checks the package
 * suffix and the "enabled" preference, shows the ongoing monitor notification and schedules poll
 * on one background thread. poll reads a session from OrdersBridge.secret, fetches events after
 * the stored cursor, advances the cursor, and then raises a new-order alert, raises a repeat
 * reminder or withdraws the alert. disable runs from the STOP action or a rejected session; it
 * clears the session and the enabled flag and stops the service. Progress lives in
 * SharedPreferences keys (cursor, cutoff, sound revision, last sound time) and in the volatile
 * flags.
 */
package com.solvivik.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OrderNotificationService extends Service {
  private static final String MONITOR = "order_monitor176", SOUND = "new_order176", ALERT = "order_alert1715", SILENT = "new_order_silent176";
  private static final int FOREGROUND_ID = 176;
  /**
   * Set true only after startForeground succeeds and false in onDestroy, so code in the package
   * can see whether monitoring is up without binding.
   */
  static volatile boolean running = false;
  private NotificationManager manager;
  private ScheduledExecutorService worker;
  /**
   * Cleared on each start and set in onDestroy; poll checks it before fetching, after parsing and
   * in the catch, so a poll still running during shutdown neither alerts nor rewrites the status
   * message.
   */
  private volatile boolean stopped = false;

  /**
   * Preferences are committed synchronously so the next enabled check in poll already sees false,
   * and the empty session makes any poll in flight discard its result at the session comparison.
   */
  static void disable(Context context, String message, boolean userStopped) {
    OrderSound.stop();
    OrdersBridge.prefs(context).edit().putBoolean("enabled", false).putBoolean("stopped_by_user", userStopped).putString("message", message).commit();
    OrdersBridge.secret(context).writeSession("");
    context.stopService(new Intent(context, OrderNotificationService.class));
    ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).cancelAll();
  }

  /**
   * The SOUND channel keeps the default channel sound, while the other three are silent; ALERT
   * relies on OrderSound for audio.
   */
  @Override public void onCreate() {
    super.onCreate();
    manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    NotificationChannel monitor = new NotificationChannel(MONITOR, "Pemantauan pesanan", NotificationManager.IMPORTANCE_LOW);
    monitor.setSound(null, null);
    manager.createNotificationChannel(monitor);
    NotificationChannel orders = new NotificationChannel(SOUND, "Pesanan baru", NotificationManager.IMPORTANCE_HIGH);
    orders.setDescription("Suara satu kali ketika ada pesanan baru");
    orders.enableVibration(true);
    manager.createNotificationChannel(orders);
    NotificationChannel alert = new NotificationChannel(ALERT, "Pesanan toko", NotificationManager.IMPORTANCE_HIGH);
    alert.setSound(null, null);
    alert.enableVibration(true);
    manager.createNotificationChannel(alert);
    NotificationChannel silent = new NotificationChannel(SILENT, "Pesanan baru tanpa suara", NotificationManager.IMPORTANCE_LOW);
    silent.setSound(null, null);
    manager.createNotificationChannel(silent);
  }

  private PendingIntent open() {
    // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new one, and
    // FLAG_UPDATE_CURRENT refreshes the extra on the shared request code.
    return PendingIntent.getActivity(this, FOREGROUND_ID, new Intent(this, MainActivity.class).putExtra("open_orders176", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private Notification monitoring(String message) {
    // Tapping this action sends an intent with action STOP back into onStartCommand, which
    // disables monitoring with userStopped set to true.
    PendingIntent stop = PendingIntent.getService(this, FOREGROUND_ID + 1, new Intent(this, OrderNotificationService.class).setAction("STOP"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    return new Notification.Builder(this, MONITOR)
        .setSmallIcon(android.R.drawable.ic_menu_agenda)
        .setContentTitle("Pemantauan pesanan aktif")
        .setContentText(message)
        .setContentIntent(open())
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .addAction(new Notification.Action.Builder(null, "Hentikan", stop).build())
        .build();
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && "STOP".equals(intent.getAction())) {
      disable(this, "Pemantauan dihentikan. Aktifkan saat mulai bertugas.", true);
      return START_NOT_STICKY;
    }
    // Starts are refused unless the package name ends with ".internal" and monitoring is enabled.
    if (!getPackageName().endsWith(".internal") ||
        !OrdersBridge.prefs(this).getBoolean("enabled", false)) { stopSelf(); return START_NOT_STICKY; }
    stopped = false;
    startForeground(FOREGROUND_ID, monitoring("Menunggu pesanan baru dari toko"));
    running = true;
    // The executor is created once, so repeated start commands only refresh the notification. With
    // a fixed delay, the next poll starts 10 seconds after the previous one ends, so polls never
    // overlap even at 12-second timeouts.
    if (worker == null) {
      worker = Executors.newSingleThreadScheduledExecutor();
      worker.scheduleWithFixedDelay(this::poll, 0, 10, TimeUnit.SECONDS);
    }
    return START_STICKY;
  }

  private void poll() {
    if (stopped || !OrdersBridge.prefs(this).getBoolean("enabled", false)) return;
    HttpsURLConnection connection = null;
    try {
      SharedPreferences prefs = OrdersBridge.prefs(this);
      String fetchSession = OrdersBridge.secret(this).readSession();
      if (fetchSession.isEmpty()) { disable(this, "Aktifkan pemantauan kembali di aplikasi.", false); return; }
      long cursor = prefs.getLong("cursor", 0);
      String base = prefs.getString("endpoint", "");
      // The stored cursor becomes the after parameter; with cursor 42 the request ends in
      // "feed?after=42".
      connection = (HttpsURLConnection) new URL(base + "/api/notifications/feed?after=" + cursor).openConnection();
      // Redirects are not followed, so a 3xx reply reaches the non-200 branch and counts as a
      // connection failure.
      connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(12000); connection.setReadTimeout(12000);
      connection.setRequestProperty("Authorization", "Notify " + fetchSession);
      int code = connection.getResponseCode();
      if (code == 401 || code == 403) { disable(this, "Sesi pemantauan berakhir. Masuk kembali ke admin.", false); return; }
      if (code != 200) throw new IOException("HTTP " + code);
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      try (InputStream stream = connection.getInputStream()) {
        byte[] chunk = new byte[4096]; int read;
        while ((read = stream.read(chunk)) != -1) {
          // With 63000 bytes buffered and a 4096-byte read, 67096 exceeds 65536, so the poll is
          // abandoned through the catch.
          if (output.size() + read > 65536) throw new IOException("Response too large");
          output.write(chunk, 0, read);
        }
      }
      JSONObject feed = new JSONObject(output.toString("UTF-8"));
      // If monitoring was stopped, disabled or re-keyed while the request ran, the result is
      // dropped before the cursor or any notification changes.
      if (stopped || !prefs.getBoolean("enabled", false) || !fetchSession.equals(OrdersBridge.secret(this).readSession())) return;
      JSONArray events = feed.getJSONArray("events");
      int pending = feed.getInt("pending");
      JSONObject notification = feed.optJSONObject("notification");
      if (notification == null) notification = new JSONObject();
      int revision = notification.optInt("revision", 0);
      int previousRevision = prefs.getInt("sound_revision1715", -1);
      // The value -1 marks the first poll, which only records the revision. On a later change, the
      // cutoff moves to the feed cursor, so only orders whose pending_max is past that point keep
      // repeating.
      if (previousRevision != -1 && previousRevision != revision) {
        // Sound settings changed: only orders pending past this cursor trigger repeat alerts.
        prefs.edit().putLong("cutoff1715", feed.getLong("cursor")).commit();
      }
      prefs.edit().putInt("sound_revision1715", revision).apply();
      boolean hasNewOrder = false;
      String newestOrderId = "";
      long now = System.currentTimeMillis();
      for (int i = 0; i < events.length(); i++) {
        JSONObject event = events.getJSONObject(i); long seq = event.getLong("seq");
        // The cursor is reread on each event, so duplicate or older sequence numbers are skipped
        // and the latest order ID wins.
        if (seq > prefs.getLong("cursor", 0)) {
          prefs.edit().putLong("cursor", seq).commit();  // Durable before visible side effects.
          hasNewOrder = true; newestOrderId = event.getString("order_id");
        }
      }
      // Repeats need mode "repeat", pending orders, a pending_max above the cutoff (which defaults
      // to this poll's starting cursor) and an elapsed interval of at least 30 seconds. With
      // interval 20, the gap is 30000 ms, so a sound at 100000 ms blocks a repeat at 125000 ms.
      boolean repeat = "repeat".equals(notification.optString("mode")) && pending > 0 &&
          feed.optLong("pending_max", 0) > prefs.getLong("cutoff1715", cursor) &&
          now - prefs.getLong("last_sound1715", 0) >=
          Math.max(30, notification.optInt("interval", 60)) * 1000L;
      // The alert and the sound are withdrawn when nothing is pending or when, without a new
      // order, every pending order sits at or below the cutoff.
      if (pending == 0 || (!hasNewOrder && feed.optLong("pending_max", 0) <= prefs.getLong("cutoff1715", cursor))) {
        OrderSound.stop();
        manager.cancel(1715);
      }
      if (hasNewOrder || repeat) {
        // The timestamp is stored even when sound is off, so reminders keep the same pace either
        // way.
        prefs.edit().putLong("last_sound1715", now).commit();
        boolean sound = prefs.getBoolean("sound", true);
        // The public version shows only generic text on a secure lock screen, hiding order IDs and
        // counts.
        Notification note = new Notification.Builder(this, sound ? ALERT : SILENT)
            .setSmallIcon(android.R.drawable.ic_menu_agenda)
            .setContentTitle(hasNewOrder ? "Pesanan baru" : "Pesanan belum ditangani")
            .setContentText((hasNewOrder ? newestOrderId + " · " : "") + pending + " menunggu")
            .setContentIntent(open()).setAutoCancel(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(new Notification.Builder(this, SILENT)
                .setSmallIcon(android.R.drawable.ic_menu_agenda)
                .setContentTitle("Kedai Sejahtera").setContentText("Ada pesanan menunggu").build())
            .build();
        // This uses the same ID as the cancel above, so each alert replaces the previous one and
        // disappears once orders are handled.
        manager.notify(1715, note);
        // The ALERT channel has no channel sound, so audible output comes only from
        // OrderSound.play. It plays only when notifications are allowed, the channel is not
        // blocked and no interruption filter is active.
        if (sound && manager.areNotificationsEnabled() && manager.getNotificationChannel(ALERT).getImportance() != NotificationManager.IMPORTANCE_NONE && manager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL) {
          OrderSound.play(this, notification);
        }
      }
      // The cursor never moves backwards; with a server cursor of 50 and a stored cursor of 55, it
      // stays 55.
      prefs.edit().putLong("cursor", Math.max(feed.getLong("cursor"), prefs.getLong("cursor", 0)))
          .putString("message", "Pemantauan aktif · " + pending + " pesanan belum ditangani.").apply();
      manager.notify(FOREGROUND_ID, monitoring(pending + " pesanan belum ditangani"));
    } catch (Exception ignored) {
      // Every failure, including JSON errors, non-200 replies and the size cap, ends here.
      // Swallowing it keeps scheduleWithFixedDelay running, because an escaping exception would
      // cancel all later polls.
      if (!stopped) {
        OrdersBridge.prefs(this).edit().putString("message", "Koneksi terputus. Pemantauan mencoba kembali.").apply();
        manager.notify(FOREGROUND_ID, monitoring("Menunggu koneksi ke server toko"));
      }
    } finally { if (connection != null) connection.disconnect(); }
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  /**
   * stopped is set before shutdownNow interrupts a running poll, so that poll's catch block leaves
   * the status message alone.
   */
  @Override public void onDestroy() {
    OrderSound.stop();
    stopped = true;
    running = false;
    if (worker != null) worker.shutdownNow();
    stopForeground(true);
    super.onDestroy();
  }
}
