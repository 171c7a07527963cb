/*
 * The start: the app under Robolectric, its host here, against a running server, doing the user's
 * and the system's part. `mvn test` leaves it out; the tests share its helpers.
 */
package com.velleto.wsender;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.*;
import android.widget.EditText;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * setDoOutput turns the request into a POST carrying the form as its body, and getResponseCode
     * sends it and waits for the reply, so callers can read its headers at once.
     */
    static HttpURLConnection post(String url, String form) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        conn.getOutputStream().write(form.getBytes("UTF-8"));
        conn.getResponseCode();
        return conn;
    }

    /** Como la página de entrada del WebView. */
    static void signIn(String url, String user) throws IOException {
        // Copies the session cookie from the login reply into the WebView's CookieManager, so the
        // page and any later request built from that store carry the signed-in user.
        CookieManager.getInstance().setCookie(url,
            post(url + "/login", "user=" + user).getHeaderField("Set-Cookie"));
    }

    /**
     * A null intent is replaced by the package's launcher intent, as a start from the home screen
     * would be; setup() runs create, start and resume, so onCreate's dialog or page load has
     * already happened on return.
     */
    static ActivityController<MainActivity> launch(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(MainActivity.class, intent != null ? intent
            : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    }

    /**
     * Idles the main looper first so that dialogs shown by queued work exist; if no new dialog was
     * shown, the latest older one is returned.
     */
    static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * MainActivity makes its WebView the whole content view, so it is the only child of
     * android.R.id.content.
     */
    static WebView web(ActivityController<MainActivity> controller) {
        return (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content))
            .getChildAt(0);
    }

    /**
     * The URL last handed to loadUrl, as the shadow records it; no page is fetched.
     */
    static String loaded(ActivityController<MainActivity> controller) {
        return shadowOf(web(controller)).getLastLoadedUrl();
    }

    /** The service, started as sync asked for it. */
    static NotifyService startService(Application app) {
        // Takes the next queued startService intent, which sync left there, then runs onCreate and
        // onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(NotifyService.class, shadowOf(app).getNextStartedService())
            .create().startCommand(0, 1).get();
    }

    /** Lets the next tick come due, then waits for the poll thread. */
    static void poll(Duration wait) {
        // idleFor moves the main looper's clock on by the wait and runs whatever falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(wait);
        // Runs the work queued on every other looper, which is where the service's own thread does
        // its polling.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
    }

    @Test
    public void run() throws Exception {
        // Both the server address and the run length in seconds can be set as system properties.
        String server = System.getProperty("server", "http://127.0.0.1:8080");
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = launch(null);
        AlertDialog dialog = dialog();
        ((EditText) shadowOf(dialog).getView()).setText(server);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Menu item 2 is "Avisos", and list item 0 picks "all".
        shadowOf(controller.get()).clickMenuItem(2);
        shadowOf(dialog()).clickOnItem(0);
        signIn(server, "ana");
        // Paused, the activity clears onScreen, so notifications are posted from here on.
        controller.pause();
        startService(app);

        Set<Notification> seen = new HashSet<>();
        Notification last = null;
        for (long s = Long.getLong("seconds", 60); s > 0; s--) {
            // Each real second, the clock moves on by one tick.
            Thread.sleep(1000);
            // Each real second moves the simulated clock twenty seconds, so the default sixty
            // seconds covers twenty simulated minutes.
            poll(Duration.ofSeconds(20));
            for (Notification note : shadowOf(app.getSystemService(NotificationManager.class))
                    .getAllNotifications()) {
                // getAllNotifications lists every current note on each pass, so the set keeps each
                // one from being printed twice.
                if (!seen.add(note)) continue;
                System.out.println(note.extras.getString(Notification.EXTRA_TITLE) + ": "
                    + note.extras.getCharSequence(Notification.EXTRA_TEXT));
                // Only message notes count as the one to tap; notes on other channels are printed
                // but skipped.
                if (NotifyService.CHANNEL_MESSAGES.equals(note.getChannelId())) last = note;
            }
        }
        // With no message note there is nothing to tap, and the run ends without failing.
        if (last == null) return;
        // The tap: the system hands the saved intent to the open activity and resumes it.
        controller.newIntent(shadowOf(last.contentIntent).getSavedIntent()).resume();
        String page = loaded(controller);
        // The shadow WebView loads nothing, so the page is fetched by hand with the session cookie
        // to show what the tap would display.
        HttpURLConnection conn = (HttpURLConnection) new URL(page).openConnection();
        conn.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(server));
        System.out.println(page + "\n" + new String(conn.getInputStream().readAllBytes(), "UTF-8"));
    }
}
