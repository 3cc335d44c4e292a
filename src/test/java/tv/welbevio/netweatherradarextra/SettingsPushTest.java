/*
 * Tests the settings screen and push messaging. It checks that time preferences are shown and
 * saved as two-digit hours and minutes, that the push token is added to and removed from
 * tokens.txt as pref_enablepush changes, and that incoming messages become notifications only
 * while push is on. prefs is written directly to set state before an activity or service is built.
 * manager's shadow lists the notifications that were posted.
 */
package tv.welbevio.netweatherradarextra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TimePicker;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsPushTest {
    @Rule
    public final TestRule server = AppFixture.server();

    private SharedPreferences prefs;
    private NotificationManager manager;

    @Before
    public void setUp() throws Exception {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The menu action only records an intent. The test checks that it targets SettingsFragment,
     * then builds that class as an activity from the same intent.
     */
    private static SettingsFragment openSettings(MainActivity activity) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.showsettings, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsFragment.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsFragment.class, intent).setup().get();
    }

    /**
     * Finds the preference by key in the list adapter and clicks its row the way a touch would. A
     * key that is not listed fails the test with its name.
     */
    private static void tap(SettingsFragment settings, String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /**
     * Depth-first search through the view tree that returns the first TimePicker found, or null if
     * there is none.
     */
    private static TimePicker findPicker(View view) {
        if (view instanceof TimePicker) return (TimePicker) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TimePicker p = findPicker(((ViewGroup) view).getChildAt(i));
                if (p != null) return p;
            }
        }
        return null;
    }

    /**
     * A token counts as registered only when it is a whole line of tokens.txt. A missing file
     * means not registered.
     */
    private static boolean registered(String token) throws Exception {
        File tokens = new File(AppFixture.data, "tokens.txt");
        return tokens.exists() && Files.readAllLines(tokens.toPath()).contains(token);
    }

    @Test
    public void settingsShowAlertTimesPaddedAndSaveAPickedOneAsHoursAndMinutes() throws Exception {
        // The interval is stored without padding as "3:5", and the summary must show it padded as
        // "03:05". pref_alertstart is left unset, so its summary shows 08:00.
        prefs.edit().putString("pref_interval", "3:5").commit();
        SettingsFragment settings = openSettings(AppFixture.startApp());
        nwtimepicker start = (nwtimepicker) settings.findPreference("pref_alertstart");
        assertEquals("08:00", start.getSummary());
        assertEquals("03:05", settings.findPreference("pref_interval").getSummary());

        tap(settings, "pref_alertstart");
        // The picker is found by searching the open dialog's views, since the test does not look
        // it up by id.
        TimePicker picker = findPicker(start.getDialog().getWindow().getDecorView());
        picker.setHour(7);
        picker.setMinute(5);
        ((AlertDialog) start.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The picked time is saved padded as "07:05" after the positive button. The test polls
        // because the save is not checked as happening at once.
        AppFixture.waitFor(() -> "07:05".equals(prefs.getString("pref_alertstart", "")));
        assertEquals("07:05", start.getSummary());
    }

    @Test
    public void pushTokenIsRegisteredWhileOnAndRemovedWhenOff() throws Exception {
        // Push is turned on before start-up, so launching the app alone must register the token.
        prefs.edit().putBoolean("pref_enablepush", true).commit();
        String token = FirebaseInstanceId.getInstance().getToken();
        MainActivity activity = AppFixture.startApp();
        AppFixture.waitFor(() -> registered(token));

        SettingsFragment settings = openSettings(activity);
        // Each tap toggles the switch: the first removes the token and the second adds it back.
        tap(settings, "pref_enablepush");
        AppFixture.waitFor(() -> !registered(token));
        tap(settings, "pref_enablepush");
        AppFixture.waitFor(() -> registered(token));

        // With the file deleted, a token refresh from the service must register the same token
        // again.
        new File(AppFixture.data, "tokens.txt").delete();
        Robolectric.buildService(nwfirebase.class).create().get().onTokenRefresh();
        AppFixture.waitFor(() -> registered(token));
    }

    private static RemoteMessage message() {
        // Only a data payload: title and message become the notification text, and action, typex
        // and valuex are placed in the content URL as action=news;storyid=5101.
        Map<String, String> data = new HashMap<>();
        data.put("title", "Storm warning");
        data.put("message", "Thunderstorms moving in");
        data.put("action", "news");
        data.put("typex", "storyid");
        data.put("valuex", "5101");
        return new RemoteMessage(data);
    }

    /** The channel of the message's notification. */
    private NotificationChannel channel() {
        // Reads the channel id of notification 0, then looks the channel up, so importance and
        // sound come from the channel and not from the notification.
        return manager.getNotificationChannel(shadowOf(manager).getNotification(0).getChannelId());
    }

    @Test
    public void pushMessageBecomesANotificationOnlyWhilePushIsOn() {
        nwfirebasemessaging service = Robolectric.buildService(nwfirebasemessaging.class).create().get();

        // prefs is untouched here, so push is off and the message must post nothing.
        service.onMessageReceived(message());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        prefs.edit().putBoolean("pref_enablepush", true).commit();
        service.onMessageReceived(message());
        Notification n = shadowOf(manager).getNotification(0);
        assertEquals("Storm warning", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Thunderstorms moving in", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("https://www.weatherradar.example/index.cgi?action=news;storyid=5101;sess=&utm_source=android&utm_medium=radar&utm_campaign=app",
                shadowOf(n.contentIntent).getSavedIntent().getDataString());
        // With sound on by default, the channel has high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel().getImportance());
    }

    @Test
    public void soundTurnedOffThenOnAgainSoundsAgain() {
        // With sound off, the channel must be low importance with no sound.
        prefs.edit().putBoolean("pref_enablepush", true).putBoolean("pref_notifcationsound", false).commit();
        nwfirebasemessaging service = Robolectric.buildService(nwfirebasemessaging.class).create().get();
        service.onMessageReceived(message());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel().getImportance());
        assertNull(channel().getSound());

        // Turning sound back on must give the next message a high-importance channel that has a
        // sound again.
        prefs.edit().putBoolean("pref_notifcationsound", true).commit();
        service.onMessageReceived(message());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel().getImportance());
        assertNotNull(channel().getSound());
    }
}
