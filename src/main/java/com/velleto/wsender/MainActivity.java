/*
 * The one screen: a WebView built in code shows the server's inbox. The menu stores the server and
 * the scope under NotifyService's keys and calls sync. A notification's tap brings EXTRA_CHAT here.
 */
package com.velleto.wsender;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.util.Arrays;

/** Pantalla principal: el inbox del servidor en un WebView. */
public class MainActivity extends Activity {

    /** Leído por el hilo de NotifyService: con la app en pantalla no se avisa. */
    static volatile boolean onScreen = false;

    /** En el orden de la lista de "Avisos". */
    private static final String[] SCOPES = {"all", "mine", "off"};

    private static final int MENU_SERVER = 1;
    private static final int MENU_SCOPE = 2;

    private WebView web;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // Los enlaces se quedan en la app.
        web.setWebViewClient(new WebViewClient());
        setContentView(web);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        if (url().isEmpty()) askServer();
        else open(getIntent());
        NotifyService.sync(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        open(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        onScreen = true;
    }

    @Override
    protected void onPause() {
        onScreen = false;
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SERVER, Menu.NONE, "Servidor");
        menu.add(Menu.NONE, MENU_SCOPE, Menu.NONE, "Avisos");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SERVER) askServer();
        else askScope();
        return true;
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(NotifyService.PREFS, MODE_PRIVATE);
    }

    private String url() {
        return prefs().getString(NotifyService.KEY_URL, "");
    }

    /** Carga el inbox, o el chat del extra si trae uno. */
    private void open(Intent intent) {
        String chatId = intent == null ? null : intent.getStringExtra(NotifyService.EXTRA_CHAT);
        // The persistent note passes an empty chat id, which opens the inbox itself.
        web.loadUrl(chatId == null || chatId.isEmpty()
            ? url() : url() + "/?chat=" + Uri.encode(chatId));
    }

    /** Pide la URL del servidor. Vacía no se guarda y se vuelve a pedir. */
    private void askServer() {
        EditText field = new EditText(this);
        new AlertDialog.Builder(this)
            .setTitle("Servidor")
            .setView(field)
            .setPositiveButton("OK", (dialog, which) -> {
                String url = field.getText().toString().trim().replaceAll("/+$", "");
                if (url.isEmpty()) {
                    askServer();
                    return;
                }
                prefs().edit().putString(NotifyService.KEY_URL, url).apply();
                open(null);
                NotifyService.sync(this);
            })
            .show();
    }

    /** Elige de qué chats se avisa. Sin alcance guardado cuenta como "off". */
    private void askScope() {
        int checked = Arrays.asList(SCOPES)
            .indexOf(prefs().getString(NotifyService.KEY_SCOPE, "off"));
        new AlertDialog.Builder(this)
            .setTitle("Avisos")
            .setSingleChoiceItems(new String[] {"Todos los chats", "Solo mis chats", "Ninguno"},
                checked, (dialog, which) -> {
                    prefs().edit().putString(NotifyService.KEY_SCOPE, SCOPES[which]).apply();
                    NotifyService.sync(this);
                    dialog.dismiss();
                })
            .show();
    }
}
