package com.weldador.alpha;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import apiserver.ApiServer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** What the tests share: the host's part of the start, the API stand-in, and waiting for it. */
final class Host {

    /** Starts the API stand-in, gives the device its cameras and lets the beep play. */
    static ApiServer start() throws Exception {
        ApiServer api = ApiServer.startOnce();
        AppStart.giveCameras(RuntimeEnvironment.getApplication());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        return api;
    }

    /** Runs the main looper until done holds; the API answers on its own threads. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Fills the login form, presses the button and returns the login screen once it answers. */
    static LoginActivity logIn(String email, String password) throws InterruptedException {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginButtonCustom).performClick();
        waitUntil(() -> login.isFinishing() || snackbar(login) != null);
        return login;
    }

    /** The screen that a login as this user opens. */
    static Intent dashboardOf(String email, String password) throws InterruptedException {
        return shadowOf(logIn(email, password)).getNextStartedActivity();
    }

    /** The punch dialog once it shows; play services' own dialog about their absence is passed over. */
    static Dialog punchDialog() throws InterruptedException {
        Dialog[] found = new Dialog[1];
        waitUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.findViewById(R.id.name) != null) {
                    found[0] = dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    static String snackbar(Activity activity) {
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text(text);
    }
}
