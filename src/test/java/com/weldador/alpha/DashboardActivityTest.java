/*
 * Drives the admin's scanning dashboard against the local ApiServer: each test first logs in as
 * the admin through the real login screen and opens whichever screen that login starts. The QR
 * test feeds camera frames straight into the scanner view and reads each punch back from the form
 * the server last received. The PIN tests run PasscodeActivity on its own and hand its result back
 * to the dashboard, and the settings test changes preferences through AdminSettingsActivity and
 * checks the dashboard after a pause and resume. Answers come on the server's threads, so the
 * tests wait for them with Host.waitUntil.
 */
package com.weldador.alpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import apiserver.ApiServer;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.camera.open.OpenCamera;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    private ApiServer api;
    private ActivityController<DashboardActivity> controller;
    private DashboardActivity dashboard;

    @Before
    public void setUp() throws Exception {
        // The server is started once per JVM and also sets api.url, so it must run before the
        // login below reaches the API.
        api = Host.start();
        Intent intent = Host.dashboardOf("admin@ocp.example", "admin123");
        // setup() takes the activity through create, start and resume, so its views and camera are
        // live before any test begins.
        controller = Robolectric.buildActivity(DashboardActivity.class, intent).setup();
        dashboard = controller.get();
    }

    @Test
    public void scannedCodeOfTheDomainPunchesThatUser() throws Exception {
        QRCodeReaderView reader = dashboard.findViewById(R.id.qrdecoderview);
        SurfaceHolder real = reader.getHolder();
        Surface surface = new Surface(new SurfaceTexture(0));
        // Only getSurface is answered by the proxy, with a Surface on a SurfaceTexture; every
        // other call is passed on to the reader's own holder.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(real, args));
        // These are the two callbacks the system would send; the reader opens its camera here,
        // sized 640x480 to match the frames built by frame().
        reader.surfaceCreated(holder);
        reader.surfaceChanged(holder, PixelFormat.RGBA_8888, 640, 480);

        // The frame goes straight to the decoder with no Camera, and the punch that follows
        // reaches the server asynchronously, so punchDialog waits for its dialog.
        reader.onPreviewFrame(frame("OCP#42"), null);
        Dialog dialog = Host.punchDialog();
        // OCP is the domain code stored for the admin at login, so OCP#42 punches user 42, sent as
        // user_id; the name shown is the one the server returns for that user.
        assertEquals("42", api.lastForm.get("user_id"));
        assertEquals("Ann Welder", Host.text(dialog.findViewById(R.id.name)));

        dialog.findViewById(R.id.closeDialog).performClick();
        // A code whose prefix is not the stored domain code is refused on the device with the
        // toast Invalid code.
        reader.onPreviewFrame(frame("XYZ#42"), null);
        Host.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Invalid code", ShadowToast.getTextOfLatestToast());

        // User 99 matches no user, so the server answers status false with Unknown user, which the
        // dashboard shows in a snackbar.
        reader.onPreviewFrame(frame("OCP#99"), null);
        Host.waitUntil(() -> "Unknown user".equals(Host.snackbar(dashboard)));
        // A refused punch turns decoding back on.
        reader.onPreviewFrame(frame("OCP#42"), null);
        Host.punchDialog();
        assertEquals("42", api.lastForm.get("user_id"));

        // Leaving the screen stops the camera's preview, and coming back starts it again.
        Camera camera = ((OpenCamera) ReflectionHelpers.getField(ReflectionHelpers.getField(reader, "mCameraManager"), "openCamera")).getCamera();
        controller.pause();
        assertFalse(shadowOf(camera).isPreviewing());
        controller.resume().postResume();
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void pinPunchSendsTheTypedCode() throws Exception {
        Intent pinRequest = openPasscode();
        PasscodeActivity passcode = Robolectric.buildActivity(PasscodeActivity.class, pinRequest).setup().get();
        // The keypad accepts only as many digits as the local passcode has, so the fifth digit is
        // dropped and OK returns the first four, 1234, as the result's data.
        press(passcode, "1", "2", "3", "4", "5", "OK");
        assertEquals(Activity.RESULT_OK, shadowOf(passcode).getResultCode());
        Intent result = shadowOf(passcode).getResultIntent();
        assertEquals("1234", result.getData().toString());

        // Delivers the passcode screen's result as if it had returned to the dashboard, which then
        // sends the PIN to the server.
        shadowOf(dashboard).receiveResult(pinRequest, Activity.RESULT_OK, result);
        Dialog dialog = Host.punchDialog();
        assertEquals("1234", api.lastForm.get("pin"));
        assertEquals("Ann Welder", Host.text(dialog.findViewById(R.id.name)));
    }

    @Test
    public void cancelledOrShortPinSendsNothing() throws Exception {
        Intent pinRequest = openPasscode();
        PasscodeActivity passcode = Robolectric.buildActivity(PasscodeActivity.class, pinRequest).setup().get();
        // Two digits are fewer than the passcode's length, so OK fails, the typed row is cleared
        // and the screen stays open.
        press(passcode, "1", "2", "OK");
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
        assertFalse(passcode.isFinishing());

        passcode.findViewById(R.id.cancel).performClick();
        assertTrue(passcode.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(passcode).getResultCode());
        // Each call the server takes replaces lastForm with a new map, so if it is still the same
        // object after the wait, no call reached the server.
        Object lastCall = api.lastForm;
        shadowOf(dashboard).receiveResult(pinRequest, Activity.RESULT_CANCELED, null);
        Thread.sleep(200);
        assertSame(lastCall, api.lastForm);
    }

    @Test
    public void settingsChangeTheDashboardOnReturn() {
        dashboard.findViewById(R.id.admin).performClick();
        Intent open = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(AdminSettingsActivity.class.getName(), open.getComponent().getClassName());
        AdminSettingsActivity settings = Robolectric.buildActivity(AdminSettingsActivity.class, open).setup().get();
        ((CheckBoxPreference) settings.findPreference("screen_awake")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("use_pin")).setChecked(false);
        ((ListPreference) settings.findPreference("cam_pref")).setValue("0");

        // The dashboard reads these settings again when it resumes: use_pin off hides the punch
        // button, cam_pref 0 hides the scanner view, and screen_awake sets the window's
        // keep-screen-on flag.
        controller.pause().resume().postResume();
        assertEquals(View.INVISIBLE, dashboard.findViewById(R.id.punch).getVisibility());
        assertEquals(View.INVISIBLE, dashboard.findViewById(R.id.qrdecoderview).getVisibility());
        assertTrue((dashboard.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    private Intent openPasscode() {
        dashboard.findViewById(R.id.punch).performClick();
        Intent pinRequest = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(PasscodeActivity.class.getName(), pinRequest.getComponent().getClassName());
        return pinRequest;
    }

    /** Presses the keypad's keys by their words. */
    private static void press(PasscodeActivity passcode, String... keys) {
        // The keypad is the passcode view's second child, after the row of dots.
        ViewGroup keypad = (ViewGroup) ((ViewGroup) passcode.findViewById(R.id.passcodeView)).getChildAt(1);
        for (String key : keys) {
            for (int i = 0; i < keypad.getChildCount(); i++) {
                Button button = (Button) keypad.getChildAt(i);
                // Every button whose label matches is clicked, so each word presses exactly one
                // key on this keypad.
                if (button.getText().toString().equals(key)) {
                    button.performClick();
                }
            }
        }
    }

    /** A grey 640x480 NV21 camera frame showing a QR code of text. */
    private static byte[] frame(String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // An NV21 frame holds a full-size luma plane, 640*480 bytes, followed by interleaved
        // chroma at half that size, 460800 bytes in all.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // Luma is filled white, and chroma is set to 128, the value that carries no colour.
        Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                if (code.get(x, y)) {
                    // The 300x300 code is centred: (640-300)/2 = 170 across and (480-300)/2 = 90
                    // down, so module (0,0) lands at index 90*640+170 = 57770, and dark modules
                    // set its luma to 0.
                    frame[(y + 90) * 640 + x + 170] = 0;
                }
            }
        }
        return frame;
    }
}
