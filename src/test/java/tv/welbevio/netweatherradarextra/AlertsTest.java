/*
 * Covers the radar alert path. Pausing MainActivity starts NWService, which sends the device's
 * position to the server and posts notification 1797 with the answer. The service asks only inside
 * the pref_alertstart to pref_alertend window, outside the interval since pref_lastrun, and while
 * the app is not active. setUp serves one alerts line near the placed position and enables all
 * three notification kinds, so each test varies a single condition. checknotify is also called
 * directly to check how codes become texts under the enable preferences.
 */
package tv.welbevio.netweatherradarextra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    /**
     * The rule starts a fresh server on its own temporary folder before setUp, so AppFixture.write
     * in setUp lands in this test's folder.
     */
    @Rule
    public final TestRule server = AppFixture.server();

    private SharedPreferences prefs;
    private NotificationManager manager;

    @Before
    public void setUp() throws Exception {
        // The line's position is the placed position below rounded to two places: 51.234 to 51.23
        // and -0.126 to -0.13.
        AppFixture.write("alerts.txt", "51.23,-0.13,hBC\n");
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("pref_enablelightnotifications", true).putBoolean("pref_enablestormnotifications", true)
                .putBoolean("pref_enablesnownotifications", true).commit();
        manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        AppFixture.placeDevice(51.234, -0.126);
    }

    private static String text(Notification n) {
        return n.extras.getString(Notification.EXTRA_TEXT);
    }

    /** "HH:MM" this many minutes from now. */
    private static String inMinutes(int minutes) {
        Calendar c = new GregorianCalendar();
        // Minutes since midnight are wrapped into 0..1439, and adding 1440 before the second
        // modulo keeps negative offsets positive: at 00:01 with -2, (1 - 2) % 1440 = -1, then -1 +
        // 1440 = 1439, which prints as "23:59".
        int m = ((c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE) + minutes) % 1440 + 1440) % 1440;
        return String.format("%02d:%02d", m / 60, m % 60);
    }

    @Test
    public void pausingStartsTheServiceWhichPostsThePositionAndNotifiesTheAnswer() throws Exception {
        // A window over the whole day, so the time of the run never stops the request.
        prefs.edit().putString("pref_alertstart", "00:00").putString("pref_alertend", "23:59").commit();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // Waiting for the map lets start-up finish before the pause.
        AppFixture.waitFor(() -> MainActivity.map != null);
        app.pause();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NWService.class.getName(), started.getComponent().getClassName());

        // The service is built from the captured intent, so it runs with whatever the activity put
        // in it.
        ServiceController<NWService> service = Robolectric.buildService(NWService.class, started).create();
        // The answer comes from a background download, so the looper is driven until the
        // notification is posted.
        AppFixture.waitFor(() -> shadowOf(manager).getNotification(1797) != null);
        Notification n = shadowOf(manager).getNotification(1797);
        assertEquals("Radar Alert", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lightning, Moderate Rain/Snow detected in your vicinity", text(n));
        service.destroy();
    }

    @Test
    public void positionWhoseRoundingIsNotExactInBinaryIsSentWhole() throws Exception {
        // 54.98 is 5498 * 0.01 = 54.980000000000004 in floating point
        AppFixture.write("alerts.txt", "54.98,-1.62,AAD\n");
        // 54.9783 and -1.6178 round to 54.98 and -1.62, and the notification is expected, so the
        // position must reach the server in the form the line above lists.
        AppFixture.placeDevice(54.9783, -1.6178);
        prefs.edit().putString("pref_alertstart", "00:00").putString("pref_alertend", "23:59").commit();
        ServiceController<NWService> service = Robolectric.buildService(NWService.class).create();
        AppFixture.waitFor(() -> shadowOf(manager).getNotification(1797) != null);
        assertEquals("Lightning detected in your vicinity", text(shadowOf(manager).getNotification(1797)));
        service.destroy();
    }

    private void assertNothingAsked(String start, String end, long lastRun) throws Exception {
        // Storing lastRun lets the end check show that the service left pref_lastrun as it was,
        // that is, it never asked.
        prefs.edit().putString("pref_alertstart", start).putString("pref_alertend", end).putLong("pref_lastrun", lastRun).commit();
        ServiceController<NWService> service = Robolectric.buildService(NWService.class).create();
        // Nothing is awaited here, so the looper simply runs for a second.
        AppFixture.settle();
        service.destroy();
        assertEquals(lastRun, prefs.getLong("pref_lastrun", -1));
        assertNull(shadowOf(manager).getNotification(1797));
    }

    @Test
    public void alertWindowIntervalAndActiveAppDecideWhetherToAsk() throws Exception {
        // outside the window
        assertNothingAsked(inMinutes(2), inMinutes(-2), 0);
        // inside it, but within the interval since the last run
        assertNothingAsked(inMinutes(-60), inMinutes(60), System.currentTimeMillis() - 60000);
        // inside it, while the app is active
        MainActivity.appactive = true;
        // appactive is a static field, so it is set directly to make the service see the app as
        // active.
        assertNothingAsked(inMinutes(-60), inMinutes(60), 0);
        // It is reset so the case below and later tests see the app as inactive.
        MainActivity.appactive = false;

        // a window across midnight that holds now
        prefs.edit().putString("pref_alertstart", inMinutes(1)).putString("pref_alertend", inMinutes(0)).commit();
        // A start one minute ahead with the end at now marks a window that crosses midnight and
        // still includes now; pref_lastrun is 0 from the call above, so the interval does not
        // block the request.
        ServiceController<NWService> service = Robolectric.buildService(NWService.class).create();
        AppFixture.waitFor(() -> shadowOf(manager).getNotification(1797) != null);
        service.destroy();
    }

    @Test
    public void alertCodesDecodeIntoTheTextsThePreferencesAllow() {
        // checknotify is called directly, so no position or server is involved.
        NWService service = Robolectric.buildService(NWService.class).create().get();
        String[][] codes = {{"hBC", "Lightning, Moderate Rain/Snow"}, {"ADA", "Moderate Rain"}, {"AGA", "Heavy Rain"},
                {"ALA", "Torrential Rain"}, {"qAA", "Very Heavy Snow"}};
        for (String[] c : codes) {
            // Every alert uses id 1797, so clearing first means each check sees only the
            // notification its own code posted.
            manager.cancelAll();
            service.checknotify(c[0]);
            // The code is the assertion message, so a failure names the case.
            assertEquals(c[0], c[1] + " detected in your vicinity", text(shadowOf(manager).getNotification(1797)));
        }
        // Codes that map to nothing, plus codes of two and four characters, must post nothing.
        for (String none : new String[] {"AAA", "BBB", "dAA", "hB", "hBCD"}) {
            manager.cancelAll();
            service.checknotify(none);
            assertNull(none, shadowOf(manager).getNotification(1797));
        }
        // With lightning off, the same code drops its "Lightning" part.
        prefs.edit().putBoolean("pref_enablelightnotifications", false).commit();
        manager.cancelAll();
        service.checknotify("hBC");
        assertEquals("Moderate Rain/Snow detected in your vicinity", text(shadowOf(manager).getNotification(1797)));
        // With lightning and snow both off, this code posts nothing at all.
        prefs.edit().putBoolean("pref_enablesnownotifications", false).commit();
        manager.cancelAll();
        service.checknotify("hBC");
        assertNull(shadowOf(manager).getNotification(1797));
    }
}
