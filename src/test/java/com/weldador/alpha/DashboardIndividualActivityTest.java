/*
 * Drives the employee's own dashboard after a real login as Bob against the local ApiServer: a
 * punch in and then out, each followed by the dialog the punch opens and the form the server
 * received. Other tests cover a token the server refuses, logging out, the clocks on both
 * dashboards stopping once destroyed, and the duration format both dashboards share.
 */
package com.weldador.alpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import apiserver.ApiServer;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DashboardIndividualActivityTest {

    private ApiServer api;
    private ActivityController<DashboardIndividualActivity> controller;
    private DashboardIndividualActivity dashboard;

    @Before
    public void setUp() throws Exception {
        api = Host.start();
        Intent intent = Host.dashboardOf("bob@ocp.example", "bob123");
        controller = Robolectric.buildActivity(DashboardIndividualActivity.class, intent).setup();
        dashboard = controller.get();
    }

    @Test
    public void punchInThenOutWithLocation() throws Exception {
        Button punch = dashboard.findViewById(R.id.punch);
        // Bob starts punched out, so the button offers a punch in.
        assertEquals("PUNCH IN", punch.getText().toString());

        punch.performClick();
        Dialog in = Host.punchDialog();
        assertEquals("Bob Fitter", Host.text(in.findViewById(R.id.name)));
        assertTrue(Host.text(in.findViewById(R.id.timeText)).startsWith("IN "));
        assertEquals("43", api.lastForm.get("user_id"));
        // No location fix has arrived yet, so both coordinates are sent as 0.0.
        assertEquals("0.0", api.lastForm.get("latitude"));
        assertEquals("0.0", api.lastForm.get("longitude"));
        assertEquals("PUNCH OUT", punch.getText().toString());
        ViewGroup content = dashboard.findViewById(android.R.id.content);
        // The dashboard adds a label reading Success as the last child of its content view.
        assertEquals("Success", Host.text(content.getChildAt(content.getChildCount() - 1)));
        assertTrue(Host.text(dashboard.findViewById(R.id.lastPunchIn)).startsWith("Last punch in : "));
        in.findViewById(R.id.closeDialog).performClick();

        Location fix = new Location("test");
        fix.setLatitude(48.5);
        fix.setLongitude(-2.25);
        // A fix is fed straight to the activity's location callback; the next punch sends its
        // coordinates as Java writes doubles, 48.5 and -2.25.
        dashboard.onLocationChanged(fix);
        punch.performClick();
        Dialog out = Host.punchDialog();
        assertEquals("48.5", api.lastForm.get("latitude"));
        assertEquals("-2.25", api.lastForm.get("longitude"));
        assertTrue(Host.text(out.findViewById(R.id.timeText)).startsWith("OUT "));
        assertTrue(Host.text(out.findViewById(R.id.inTime)).startsWith("IN :"));
        assertTrue(Host.text(out.findViewById(R.id.outTime)).startsWith("OUT :"));
        // Both punches fall within the same minute, so the time worked is zero hours and 00
        // minutes.
        assertEquals("OUT 0 HRS 00 MINS", Host.text(out.findViewById(R.id.totalHours)));
        assertEquals("PUNCH IN", punch.getText().toString());
        assertEquals("", Host.text(dashboard.findViewById(R.id.lastPunchIn)));
    }

    @Test
    public void punchWithATokenTheServerRefusesShowsAnError() throws Exception {
        // A token the server never issued is stored, so the next punch is answered with 401 and
        // status false.
        PreferenceManager.getDefaultSharedPreferences(dashboard).edit().putString("token", "Bearer stale").commit();
        DashboardIndividualActivity stale = Robolectric.setupActivity(DashboardIndividualActivity.class);
        stale.findViewById(R.id.punch).performClick();
        Host.waitUntil(() -> Host.snackbar(stale) != null);
        assertEquals("Error occured", Host.snackbar(stale));
        // The screen's layout, the punch's label, then the snackbar.
        ViewGroup content = stale.findViewById(android.R.id.content);
        // Index 1 is the label added after the layout; it reads Error here.
        assertEquals("Error", Host.text(content.getChildAt(1)));
    }

    @Test
    public void logOutClearsPreferencesAndOpensLogin() {
        dashboard.findViewById(R.id.logout).performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(dashboard);
        // Logging out removes every stored preference, the token included.
        assertTrue(prefs.getAll().isEmpty());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clocksShowTimeAndDateUntilClosed() {
        // DashboardActivity is built without an intent, only to check its clocks.
        ActivityController<?>[] screens = {controller, Robolectric.buildActivity(DashboardActivity.class).setup()};
        for (ActivityController<?> each : screens) {
            Activity screen = (Activity) each.get();
            Date now = new Date();
            String shown = Host.text(screen.findViewById(R.id.timeText));
            // The minute may have turned since the screen was drawn.
            assertTrue(shown, shown.equals(clock(now)) || shown.equals(clock(new Date(now.getTime() - 60000))));
            assertEquals(new SimpleDateFormat("EEEE, MMMM dd, yyyy").format(now), Host.text(screen.findViewById(R.id.dateText)));

            // After destroy the shown time is blanked and the looper run for ten seconds; if the
            // clock were still updating, the text would be written again.
            each.pause().stop().destroy();
            TextView time = screen.findViewById(R.id.timeText);
            time.setText("");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals("", Host.text(time));
        }
    }

    private static String clock(Date date) {
        return new SimpleDateFormat(" hh:mm aa").format(date).toUpperCase();
    }

    @Test
    public void durationsShowHoursAndZeroPaddedMinutes() {
        // Minutes are truncated and hours not wrapped: 59999 ms is 0:00, 3900000 ms is 65 minutes
        // or 1:05, 5430000 ms is 90.5 minutes or 1:30, and 90000000 ms is 1500 minutes or 25:00.
        long[] millis = {0, 59999, 3900000, 5430000, 90000000};
        String[] shown = {"0:00", "0:00", "1:05", "1:30", "25:00"};
        for (int i = 0; i < millis.length; i++) {
            assertEquals(shown[i], DashboardActivity.convertMillisToHMm(millis[i]));
            assertEquals(shown[i], DashboardIndividualActivity.convertMillisToHMm(millis[i]));
        }
    }
}
