/*
 * Keeps a foreground service polling the server for new messages and posts one notification per
 * message. sync reads the preferences and starts or stops the service. onStartCommand puts it in
 * the foreground and starts one background thread, whose tick runnable calls poll and schedules
 * itself again. poll sends the stored session cookie and cursor, announces each returned message
 * unless MainActivity.onScreen is set, and saves the new cursor. The preferences under PREFS are
 * the state shared between sync, poll and the rest of the app.
 */
package com.velleto.wsender;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Avisa de los mensajes nuevos: un servicio de primer plano que consulta el
 * servidor periódicamente y manda una notificación por cada mensaje nuevo.
 *
 * Se arranca y se para por {@link #sync}.
 */
public class NotifyService extends Service {

    static final String PREFS = "wsender";
    /** URL del servidor. */
    static final String KEY_URL = "server_url";
    /** Alcance de aviso. Si es "off" el servicio no arranca. */
    static final String KEY_SCOPE = "notify_scope";
    /** Cursor desde el que se piden mensajes. */
    static final String KEY_CURSOR = "notify_cursor";

    /**
     * Channel ids: the service channel holds the persistent low-importance note, and the messages
     * channel holds the per-message alerts.
     */
    static final String CHANNEL_SERVICE = "service";
    static final String CHANNEL_MESSAGES = "messages";

    /**
     * Id of the persistent foreground note. Message notifications use id 2 with the chat id as
     * tag, so they never replace it.
     */
    private static final int SERVICE_NOTE = 1;
    /**
     * Delay after a poll that returns true. The idle delay follows a poll that returns false, and
     * five idle delays (300000 ms) cap the failure backoff.
     */
    private static final long EVERY_MS = 20_000L;
    private static final long EVERY_IDLE_MS = 60_000L;

    /** Extra con el chat al que lleva el toque de la notificación. */
    static final String EXTRA_CHAT = "chatId";

    /**
     * Created once in onStartCommand and cleared in onDestroy. tick, poll and announce run on this
     * thread.
     */
    private HandlerThread thread;
    private Handler handler;
    /**
     * Consecutive polls that threw. Any poll that does not throw resets it to 0, even one that
     * returns false.
     */
    private int failures = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Canales de notificación (solo desde Oreo). */
    static void createChannels(Context ctx) {
        // Runs on every start command. Creating a channel that already exists does not fail, so
        // repeat calls are fine.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel messages = new NotificationChannel(
            CHANNEL_MESSAGES, "Mensajes nuevos", NotificationManager.IMPORTANCE_HIGH);
        messages.setDescription("Avisos de mensajes nuevos en el inbox");
        nm.createNotificationChannel(messages);
        NotificationChannel service = new NotificationChannel(
            CHANNEL_SERVICE, "Conexión", NotificationManager.IMPORTANCE_MIN);
        service.setDescription("Indica que la app está atenta a mensajes nuevos");
        service.setShowBadge(false);
        nm.createNotificationChannel(service);
    }

    /**
     * Enciende o apaga el servicio según el alcance elegido y si hay servidor
     * cargado. Idempotente.
     */
    static void sync(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, MODE_PRIVATE);
        // A missing scope counts as "off", so the service stays stopped until a scope other than
        // "off" and a non-empty URL are both stored.
        boolean wanted = !"off".equals(prefs.getString(KEY_SCOPE, "off"))
            && !prefs.getString(KEY_URL, "").isEmpty();
        Intent intent = new Intent(ctx, NotifyService.class);
        // Starting a running service only delivers another onStartCommand, and stopping a stopped
        // one does nothing, so repeated calls act like one.
        try {
            if (wanted) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Oreo on, the started service must call startForeground soon after this;
                    // onStartCommand does so on every start.
                    ctx.startForegroundService(intent);
                } else {
                    ctx.startService(intent);
                }
            } else {
                ctx.stopService(intent);
            }
        } catch (Exception ignored) {
            // Si no se puede arrancar o parar ahora, se ignora.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createChannels(this);
        Notification persistent = builder(CHANNEL_SERVICE)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("Wsender")
            .setContentText("Atento a mensajes nuevos")
            .setOngoing(true)
            .setContentIntent(openApp(""))
            .build();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Q on, the foreground type is declared as data sync.
                startForeground(SERVICE_NOTE, persistent,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(SERVICE_NOTE, persistent);
            }
        } catch (Exception e) {
            // Sin primer plano no se sigue: salir sin quedar "corriendo".
            stopSelf();
            return START_NOT_STICKY;
        }
        // Repeat start commands reach this point too. The null check keeps them from launching a
        // second polling loop, so only the first start posts tick.
        if (thread == null) {
            thread = new HandlerThread("wsender-poll");
            thread.start();
            handler = new Handler(thread.getLooper());
            handler.post(tick);
        }
        // STICKY: el SO lo vuelve a arrancar si lo mata.
        return START_STICKY;
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            boolean ok;
            long next;
            try {
                ok = poll();
                failures = 0;
                next = ok ? EVERY_MS : EVERY_IDLE_MS;
            } catch (Exception e) {
                failures++;
                // The backoff doubles per consecutive failure up to four: 1 gives 40000 ms, 2
                // gives 80000, 3 gives 160000, and 4 or more gives min(300000, 320000) = 300000.
                next = Math.min(EVERY_IDLE_MS * 5, EVERY_MS * (1L << Math.min(failures, 4)));
            }
            // handler is null after onDestroy, and then the runnable does not schedule itself
            // again.
            if (handler != null) handler.postDelayed(this, next);
        }
    };

    /**
     * Una consulta al servidor. Devuelve true si la consulta se hizo; false si no
     * hay nada que consultar o el acceso fue denegado, y conviene esperar más.
     */
    private boolean poll() throws Exception {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String url = prefs.getString(KEY_URL, "");
        String scope = prefs.getString(KEY_SCOPE, "off");
        // Checks the same condition as sync, so the loop also ends when preferences change without
        // a call to sync. stopSelf leads to onDestroy, which clears pending ticks.
        if (url.isEmpty() || "off".equals(scope)) {
            // Desactivado sin pasar por sync.
            stopSelf();
            return false;
        }
        // Sin cookie de sesión no hay nada que consultar.
        String cookie = CookieManager.getInstance().getCookie(url);
        // The cookie comes from the WebView cookie store for the server URL and is forwarded
        // unchanged.
        if (cookie == null || cookie.isEmpty()) return false;

        // The cursor is 0 until one is stored. It is replaced only after a 200 response has been
        // parsed.
        long since = prefs.getLong(KEY_CURSOR, 0);
        URL endpoint = new URL(url + "/notifications/poll?since=" + since
            + "&scope=" + URLEncoder.encode(scope, "UTF-8"));
        HttpURLConnection conn = (HttpURLConnection) endpoint.openConnection();
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(15_000);
        conn.setRequestProperty("Cookie", cookie);
        conn.setRequestProperty("Accept", "application/json");
        try {
            int code = conn.getResponseCode();
            // 401/403: acceso denegado. No se toca el cursor.
            if (code == 401 || code == 403) return false;
            // tick counts this throw as a failure, and the cursor is not saved.
            if (code != 200) throw new IllegalStateException("HTTP " + code);
            JSONObject body = new JSONObject(readAll(conn.getInputStream()));
            // If the response has no cursor, the old value is written back.
            long cursor = body.optLong("cursor", since);
            JSONArray messages = body.optJSONArray("messages");
            // Con la app en pantalla no se avisa en la barra.
            if (messages != null && !MainActivity.onScreen) {
                for (int i = 0; i < messages.length(); i++) {
                    // An entry that is not an object throws before the cursor is saved. The next
                    // poll then asks again from the old cursor.
                    announce(messages.getJSONObject(i));
                }
            }
            prefs.edit().putLong(KEY_CURSOR, cursor).apply();
        } finally {
            conn.disconnect();
        }
        return true;
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) buffer.write(chunk, 0, n);
        in.close();
        return buffer.toString("UTF-8");
    }

    @SuppressWarnings("deprecation")
    private void announce(JSONObject message) {
        String chatId = message.optString("chatId", "");
        // Missing fields fall back to defaults. An empty author leaves just the body as text;
        // otherwise it reads "author: body".
        String title = message.optString("chat", "Mensaje nuevo");
        String author = message.optString("author", "");
        String body = message.optString("body", "");
        // Each note is tagged with the chat id and uses fixed id 2. A newer message replaces the
        // earlier note for the same chat, and different chats get separate notes.
        Notification note = builder(CHANNEL_MESSAGES)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(author.isEmpty() ? body : author + ": " + body)
            .setAutoCancel(true)
            .setContentIntent(openApp(chatId))
            .build();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
            .notify(chatId, 2, note);
    }

    /** Notification.Builder con canal solo existe desde Oreo; debajo va sin él. */
    @SuppressWarnings("deprecation")
    private Notification.Builder builder(String channel) {
        // Below Oreo the channel argument is dropped.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, channel)
            : new Notification.Builder(this);
    }

    /** Abre la app, con el chat indicado como extra. */
    private PendingIntent openApp(String chatId) {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra(EXTRA_CHAT, chatId);
        // The request code comes from the chat id, and FLAG_UPDATE_CURRENT refreshes the extras,
        // so each chat reuses one PendingIntent. The persistent note passes the empty chat id.
        return PendingIntent.getActivity(this, chatId.hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onDestroy() {
        // Pending ticks are removed first. quitSafely then lets messages that are already due
        // finish before the thread ends.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        handler = null;
        if (thread != null) thread.quitSafely();
        thread = null;
        super.onDestroy();
    }
}
