/*
 * Runs LoginActivity against the local ApiServer and checks what it stores in the default shared
 * preferences and which screen it opens. Form errors and the server's refusal stay on the login
 * screen with a snackbar and store no token; an employee and an admin login each store their own
 * fields, and an already stored token skips the form.
 */
package com.weldador.alpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Starting the server also sets api.url, which the login screen calls.
        Host.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void formChecksShowTheFirstFailingMessage() throws Exception {
        String[][] cases = {
                {"", "secret", "emptyemail"},
                {"not-an-address", "secret", "invalidemail"},
                {"ann@ocp.example", "", "emptypassword"}};
        for (String[] c : cases) {
            LoginActivity login = Host.logIn(c[0], c[1]);
            // Each case names its expected message as a string resource, looked up by name at
            // runtime.
            int message = login.getResources().getIdentifier(c[2], "string", login.getPackageName());
            assertEquals(login.getString(message), Host.snackbar(login));
            assertFalse(prefs.contains("token"));
        }
    }

    @Test
    public void employeeLoginStoresTokenAndPunchStateAndOpensOwnDashboard() throws Exception {
        Intent next = Host.dashboardOf("ann@ocp.example", "ann123");
        assertEquals(DashboardIndividualActivity.class.getName(), next.getComponent().getClassName());
        // The token is stored with the Bearer prefix, in the form later sent as the Authorization
        // header.
        assertTrue(prefs.getString("token", "").startsWith("Bearer "));
        assertFalse(prefs.getBoolean("isAdmin", true));
        assertEquals("42", prefs.getString("user_id", null));
        // The punch state is stored even when the user is punched out.
        assertTrue(prefs.contains("punchin"));
    }

    @Test
    public void adminLoginStoresDomainCodeAndOpensScanner() throws Exception {
        Intent next = Host.dashboardOf("admin@ocp.example", "admin123");
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(prefs.getBoolean("isAdmin", false));
        assertEquals("OCP", prefs.getString("domainCode", null));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        LoginActivity login = Host.logIn("ann@ocp.example", "wrong");
        // The server's own message is shown, and the screen stays open for another try.
        assertEquals("Wrong e-mail or password", Host.snackbar(login));
        assertFalse(login.isFinishing());
        assertFalse(prefs.contains("token"));
    }

    @Test
    public void storedTokenSkipsTheFormForEitherRole() {
        for (boolean admin : new boolean[]{true, false}) {
            // commit writes at once, so the activity built next already finds the token and
            // forwards by isAdmin, finishing without showing the form.
            prefs.edit().putString("token", "Bearer t").putBoolean("isAdmin", admin).commit();
            LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
            assertTrue(login.isFinishing());
            assertEquals((admin ? DashboardActivity.class : DashboardIndividualActivity.class).getName(),
                    shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
