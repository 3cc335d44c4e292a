/*
 * Covers the login dialog that appears when the app's session check wants a login. Name and
 * password that fail the local check give a red logininputerror at once; the server's refusal is
 * shown red with the progress hidden and the dialog left open; cancelling finishes the activity.
 * Logout clears nw_key and asks again, and the negative button opens the sign-up page. Answers
 * that fail testkeyresponse are refused even when their status is ok.
 */
package tv.welbevio.netweatherradarextra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public final TestRule server = AppFixture.server();

    /** The app checks every second whether the session check asks for a login. */
    private static AlertDialog loginDialog() throws Exception {
        // Each round moves the looper one simulated second and then settles, giving the periodic
        // session check up to ten chances.
        for (int i = 0; i < 10; i++) {
            AppFixture.seconds(1);
            AppFixture.settle();
            Dialog d = ShadowDialog.getLatestDialog();
            // The dialog must contain the login_username field, which tells the login dialog apart
            // from any other dialog.
            if (d != null && d.isShowing() && d.findViewById(R.id.login_username) != null) return (AlertDialog) d;
        }
        throw new AssertionError("no login dialog");
    }

    private static void assertRedText(String expected, TextView view) {
        assertEquals(expected, view.getText().toString());
        Spanned text = (Spanned) view.getText();
        // The text must carry a ForegroundColorSpan, and its first span must be red.
        assertEquals(Color.RED, text.getSpans(0, text.length(), ForegroundColorSpan.class)[0].getForegroundColor());
    }

    private static void logIn(AlertDialog dialog, String name, String password) {
        ((EditText) dialog.findViewById(R.id.login_username)).setText(name);
        ((EditText) dialog.findViewById(R.id.login_password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void refusedSessionAsksForLoginWhichChecksInputAndShowsTheRefusal() throws Exception {
        // The stored name should fill in the dialog, and this account's session is expected to be
        // refused.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("nw_username", "walker").putString("nw_key", "k1").commit();
        MainActivity activity = AppFixture.startApp();
        AlertDialog dialog = loginDialog();
        assertEquals("walker", ((EditText) dialog.findViewById(R.id.login_username)).getText().toString());
        TextView error = (TextView) dialog.findViewById(R.id.login_error);

        // A three-letter password, and then a two-letter name, are each refused right after the
        // click, with no waiting for a download.
        logIn(dialog, "walker", "abc");
        assertRedText(activity.getString(R.string.logininputerror), error);
        logIn(dialog, "wa", "secret1");
        assertRedText(activity.getString(R.string.logininputerror), error);

        logIn(dialog, "walker", "secret1");
        // The server's answer comes back on another thread, so the looper runs until the error
        // text is set.
        AppFixture.waitFor(() -> error.getText().length() > 0);
        assertRedText("Error: No valid subscription for this account", error);
        // The progress is hidden again and the dialog stays open for another try.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.loginprogress).getVisibility());
        assertTrue(dialog.isShowing());

        dialog.cancel();
        AppFixture.settle();
        // Cancelling the dialog finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoutAsksAgainAndSignUpOpensTheSignUpPage() throws Exception {
        MainActivity activity = AppFixture.startApp();
        // With no stored key, the dialog appears at start.
        AlertDialog first = loginDialog();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.logout, 0);
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        assertTrue(second.isShowing());
        // Logout stores an empty nw_key, not the "none" default.
        assertEquals("", MainActivity.prefs.getString("nw_key", "none"));

        second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button opens the sign-up page and finishes the activity.
        assertEquals("https://www.weatherradar.example/secure/cgi-bin/login.pl", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void answersThatFailTheirCheckAreRefused() throws Exception {
        // testkeyresponse is private and static, so it is reached by reflection and invoked with a
        // null target.
        Method check = MainActivity.class.getDeclaredMethod("testkeyresponse", String.class, String.class, String.class);
        check.setAccessible(true);
        // An answer whose check value does not match is refused.
        assertFalse((Boolean) check.invoke(null, "20991231", "c1", "0123456789abcdef"));

        AppFixture.startApp();
        AlertDialog dialog = loginDialog();
        // An "ok" answer passed straight to onPostExecute still leaves nw_key unsaved and the
        // dialog open when its check fails.
        new MainActivity.nwlogin().onPostExecute("{\"type\":\"login\",\"status\":\"ok\",\"message\":\"0123\",\"id\":\"s1\",\"expiry\":\"20991231\"}");
        assertEquals("", MainActivity.prefs.getString("nw_key", ""));
        assertTrue(dialog.isShowing());
    }
}
