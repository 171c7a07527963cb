/*
 * Drives MainActivity and NotifyService under Robolectric against an InboxServer started
 * in-process for each test. Tests set preferences directly or through the activity's dialogs, then
 * check stored values, the URL handed to the WebView, the services started or stopped, and the
 * notifications posted. The service tests go through start(), which seeds two messages, signs in,
 * runs sync, builds the service and lets its first poll run; later polls come due only when poll()
 * moves the simulated clock. The static onScreen flag is shared across tests, so the constructor
 * resets it.
 */
package com.velleto.wsender;

import static com.velleto.wsender.Launch.*;
import static com.velleto.wsender.NotifyService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.widget.EditText;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import stubs.InboxServer;

@RunWith(RobolectricTestRunner.class)
public class WsenderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(PREFS, 0);
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * Port 0 lets the system pick a free port; url() reads the port that was actually bound.
     */
    private final InboxServer server = new InboxServer(0);
    private final String url = server.url();
    private NotifyService service;

    public WsenderTest() throws Exception {
        // Left on by an earlier test's activity.
        MainActivity.onScreen = false;
    }

    @After
    public void tearDown() {
        // Destroying the service first stops its polling before the server it polls goes away.
        if (service != null) service.onDestroy();
        server.stop();
    }

    private void store(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    @Test
    public void opensStoredInboxWhileOnScreen() {
        store(KEY_URL, "http://inbox");
        store(KEY_SCOPE, "all");
        ActivityController<MainActivity> controller = launch(null);
        assertEquals("http://inbox", loaded(controller));
        assertTrue(web(controller).getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(web(controller)).getWebViewClient());
        // onCreate asks for the notification permission when it is not granted, on SDK 33 and
        // later.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(controller.get())
            .getLastRequestedPermission().requestedPermissions[0]);
        // With scope "all" stored, sync in onCreate queued a service start.
        assertNotNull(shadowOf(app).getNextStartedService());
        assertTrue(MainActivity.onScreen);
        controller.pause();
        assertFalse(MainActivity.onScreen);
    }

    @Test
    public void serverDialogRefusesEmptyAndStoresTrimmedUrl() {
        ActivityController<MainActivity> controller = launch(null);
        AlertDialog first = dialog();
        // An empty field leaves nothing stored and opens a new dialog instead of closing.
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog again = dialog();
        assertNotSame(first, again);
        assertEquals("", prefs.getString(KEY_URL, ""));
        ((EditText) shadowOf(again).getView()).setText("  http://inbox:8080/ ");
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog();
        assertEquals("http://inbox:8080", prefs.getString(KEY_URL, ""));
        assertEquals("http://inbox:8080", loaded(controller));
    }

    @Test
    public void scopeChoiceStartsOrStopsTheService() {
        store(KEY_URL, "http://inbox");
        Activity activity = launch(null).get();
        shadowOf(activity).clickMenuItem(2);
        AlertDialog scopes = dialog();
        // With no scope stored, askScope treats it as "off", which is index 2 in SCOPES.
        assertEquals(2, scopes.getListView().getCheckedItemPosition());
        shadowOf(scopes).clickOnItem(0);
        assertEquals("all", prefs.getString(KEY_SCOPE, ""));
        assertNotNull(shadowOf(app).getNextStartedService());
        shadowOf(activity).clickMenuItem(2);
        // List item 2 is "off", and sync answers it by stopping the service.
        shadowOf(dialog()).clickOnItem(2);
        assertEquals("off", prefs.getString(KEY_SCOPE, ""));
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void notificationTapOpensItsChat() {
        store(KEY_URL, "http://inbox");
        Intent tap = new Intent(app, MainActivity.class).putExtra(EXTRA_CHAT, "c1");
        ActivityController<MainActivity> controller = launch(tap);
        assertEquals("http://inbox/?chat=c1", loaded(controller));
        // putExtra replaces the chat id on the same intent; Uri.encode turns the space into %20
        // and the ampersand into %26.
        controller.newIntent(tap.putExtra(EXTRA_CHAT, "a b&c"));
        assertEquals("http://inbox/?chat=a%20b%26c", loaded(controller));
        // An empty chat id loads the inbox itself, not "?chat=".
        controller.newIntent(tap.putExtra(EXTRA_CHAT, ""));
        assertEquals("http://inbox", loaded(controller));
    }

    /** Two messages arrive, the user signs in, and the service starts as sync asks for it. */
    private void start(String scope, String user) throws Exception {
        store(KEY_URL, url);
        store(KEY_SCOPE, scope);
        // Chat c1 is assigned to bob and c2 to ana; c2 has an empty author, so its note shows the
        // body alone.
        post(url + "/messages", "chatId=c1&chat=Soporte&author=Luis&body=Hola&assignee=bob");
        post(url + "/messages", "chatId=c2&chat=Ventas&author=&body=Sin+autor&assignee=ana");
        if (user != null) signIn(url, user);
        NotifyService.sync(app);
        service = startService(app);
        // Notification 1 is cleared so that notes() lists only what the polls post.
        nm.cancel(1);
        // A zero wait runs only work already due, which is the first poll.
        poll(Duration.ZERO);
    }

    private List<String> notes() {
        // Each note becomes "title|text", sorted, so the order of posting does not matter.
        return shadowOf(nm).getAllNotifications().stream()
            .map(n -> n.extras.getString(Notification.EXTRA_TITLE) + "|"
                + n.extras.getCharSequence(Notification.EXTRA_TEXT))
            .sorted().toList();
    }

    @Test
    public void announcesEachNewMessageAndSavesTheCursor() throws Exception {
        start("all", "ana");
        assertEquals(List.of("Soporte|Luis: Hola", "Ventas|Sin autor"), notes());
        // The server's cursor is its message count, so two messages leave the saved cursor at 2.
        assertEquals(2, prefs.getLong(KEY_CURSOR, 0));
        nm.cancelAll();
        post(url + "/messages", "chatId=c3&chat=Pedidos&author=Eva&body=Listo");
        // Five minutes of simulated clock let the next poll come due.
        poll(Duration.ofMinutes(5));
        assertEquals(List.of("Pedidos|Eva: Listo"), notes());
        assertEquals(3, prefs.getLong(KEY_CURSOR, 0));

        // With the app on screen nothing is posted, and the cursor still moves on.
        nm.cancelAll();
        // A resumed activity sets onScreen, so the c4 poll posts nothing, yet the saved cursor
        // still advances to 4.
        launch(null);
        post(url + "/messages", "chatId=c4&chat=Altas&body=Nuevo");
        poll(Duration.ofMinutes(5));
        assertEquals(List.of(), notes());
        assertEquals(4, prefs.getLong(KEY_CURSOR, 0));
    }

    @Test
    public void mineLeavesOutAnothersChat() throws Exception {
        start("mine", "ana");
        // Under "mine" the server returns only chats assigned to the signed-in user, so ana sees
        // c2 alone.
        assertEquals(List.of("Ventas|Sin autor"), notes());
    }

    @Test
    public void refusedPollsKeepTheCursorAndOffStops() throws Exception {
        // Without a session the first poll is refused, and the unknown cookie "nadie" keeps the
        // next one refused as well.
        start("all", null);
        CookieManager.getInstance().setCookie(url, "session=nadie");
        poll(Duration.ofMinutes(5));
        signIn(url, "ana");
        store(KEY_SCOPE, "todo");
        poll(Duration.ofMinutes(5));
        assertEquals(List.of(), notes());
        assertEquals(0, prefs.getLong(KEY_CURSOR, 0));
        // sync is not called here, so the service must notice "off" on its next poll and stop
        // itself.
        store(KEY_SCOPE, "off");
        poll(Duration.ofMinutes(5));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
