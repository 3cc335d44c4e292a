/*
 * Robolectric tests for the map layers that are driven from the navigation drawer. Each test
 * writes a feed file with AppFixture.write, starts MainActivity, and turns on a drawer switch,
 * spinner or button. It then polls with AppFixture.waitFor until the static MainActivity.map shows
 * the expected markers or ground overlays. State is shared through MainActivity's static fields
 * (map, prefs, metars), so the assertions read those and not the activity instance. A feed
 * rewritten and followed by AppFixture.seconds stands for the app's timed refresh.
 */
package tv.welbevio.netweatherradarextra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapOverlaysTest {
    @Rule
    public final TestRule server = AppFixture.server();

    /**
     * Two station records of 13 comma-separated fields each, joined by a comma. Each record begins
     * with an identifier, a name, latitude, longitude, a condition word and a gif file name, which
     * the observation test checks against titles, positions and icons.
     */
    static final String METARS = "EGLL,London Heathrow,51.48,-0.45,cloudy,sw.gif,9.4,12,6.8,81,6.3,20,1,"
            + "EGPH,Edinburgh,55.95,-3.37,rain,w.gif,6.1,18,2.9,90,4.6,28,2";

    /**
     * Reads the static map on every call, so a waitFor lambda sees the markers as they stand at
     * each poll.
     */
    private static List<Marker> markers() {
        return MainActivity.map.getMarkers();
    }

    @Test
    public void lightningSwitchShowsColouredStrikesAndScaleAndRefreshesEachMinute() throws Exception {
        // Each line is latitude,longitude,colour, and the colour word picks the marker drawable:
        // red gives R.drawable.red and orange gives R.drawable.orange.
        AppFixture.write("radar/atdm.dat", "52.45,-1.90,red\n53.80,-1.55,orange\n");
        MainActivity activity = AppFixture.startApp();
        // Drawer item 1 holds the lightning switch.
        AppFixture.drawerSwitch(activity, 1).setChecked(true);
        // The markers appear only after the feed is read, so the test polls here instead of
        // asserting straight after setChecked.
        AppFixture.waitFor(() -> markers().size() == 2);
        // Marker order follows the line order of the file, so index 0 is the first strike.
        assertEquals(R.drawable.red, markers().get(0).getIcon().resourceId);
        assertEquals(52.45, markers().get(0).getPosition().latitude, 1e-9);
        assertEquals(R.drawable.orange, markers().get(1).getIcon().resourceId);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sfericsscale).getVisibility());

        // A new feed with one strike: after the minute refresh the two old markers must be
        // replaced, not added to, so the count drops to 1.
        AppFixture.write("radar/atdm.dat", "51.00,-3.00,purple\n");
        // Advancing the clock 60 seconds is what triggers the refresh; without it the old feed
        // would still be shown.
        AppFixture.seconds(60);
        AppFixture.waitFor(() -> markers().size() == 1 && markers().get(0).getIcon().resourceId == R.drawable.purple);

        // Turning the switch off clears markers at once, so no wait is needed before the
        // assertions.
        AppFixture.drawerSwitch(activity, 1).setChecked(false);
        assertEquals(0, markers().size());
        // The scale is made INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.sfericsscale).getVisibility());
    }

    @Test
    public void lightningSkipsLinesItCannotRead() throws Exception {
        // Only the third line can be read. The first has text where the coordinates should be, and
        // the second has no colour field, so just the 53.80 strike becomes a marker.
        AppFixture.write("radar/atdm.dat", "no,strike,red\n51.5,-0.12\n53.80,-1.55,orange\n");
        MainActivity activity = AppFixture.startApp();
        AppFixture.drawerSwitch(activity, 1).setChecked(true);
        AppFixture.waitFor(() -> markers().size() == 1);
        assertEquals(53.80, markers().get(0).getPosition().latitude, 1e-9);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h731dp")
    public void stormReportTapOpensTheReportWhoseButtonsOpenTheirIntents() throws Exception {
        // Records of nine lines each: id, text, screen name, time, a none line, display name,
        // latitude, longitude and place. Report 1001 carries a link and a #ukstorm tag for the
        // span checks below.
        AppFixture.write("radar/tweetm.txt", "1001\nThunder and hail https://example.org/hail #ukstorm with large stones and flooding on the ring road\n"
                + "stormspotter\n14:02\nnone\n"
                + "Storm Spotter\n52.48\n-1.89\nBirmingham\n1002\nThick fog on the moor #ukfog\nmoorwatch\n13:40\nnone\n"
                + "Moor Watch\n50.57\n-3.92\nDartmoor\n");
        MainActivity activity = AppFixture.startApp();
        // Drawer item 3 holds the storm report switch.
        AppFixture.drawerSwitch(activity, 3).setChecked(true);
        AppFixture.waitFor(() -> markers().size() == 2);
        // The two reports get different icons, storms for the first and fog for the second.
        assertEquals(R.drawable.storms, markers().get(0).getIcon().resourceId);
        assertEquals(R.drawable.fog, markers().get(1).getIcon().resourceId);

        // clickMarker returns true when the map's marker listener handled the tap; settle then
        // lets the dialog fragment attach before it is looked up.
        assertTrue(MainActivity.map.clickMarker(markers().get(0)));
        AppFixture.settle();
        twitterFragment dialog = (twitterFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        View report = dialog.getView();
        // at phone width every view that the dialog fills is laid out inside it, and the report text whole
        View window = dialog.getDialog().getWindow().getDecorView();
        // at[0] is the view's left edge in window coordinates. A view passes when it has width,
        // starts at or after 0, and ends at or before the decor view's right edge.
        for (int id : new int[] {R.id.imagex, R.id.username, R.id.userid, R.id.button, R.id.report, R.id.time, R.id.reply, R.id.retweet, R.id.favourite}) {
            View view = report.findViewById(id);
            int[] at = new int[2];
            view.getLocationInWindow(at);
            assertTrue(view.getWidth() > 0 && at[0] >= 0 && at[0] + view.getWidth() <= window.getWidth());
        }
        TextView reportText = (TextView) report.findViewById(R.id.report);
        // The text layout's height must fit inside the view below its top padding, which means no
        // line of the long report is cut off.
        assertTrue(reportText.getLayout().getHeight() <= reportText.getHeight() - reportText.getPaddingTop());
        // The handle is shown with an @ prefix, and the display name and time come straight from
        // the feed.
        assertEquals("Storm Spotter", ((TextView) report.findViewById(R.id.username)).getText().toString());
        assertEquals("@stormspotter", ((TextView) report.findViewById(R.id.userid)).getText().toString());
        assertEquals("14:02", ((TextView) report.findViewById(R.id.time)).getText().toString());
        Spanned text = (Spanned) ((TextView) report.findViewById(R.id.report)).getText();
        // Spans come back in text order: the plain link first, then the hashtag turned into a
        // search link.
        assertEquals("https://example.org/hail", text.getSpans(0, text.length(), URLSpan.class)[0].getURL());
        assertEquals("http://twitter.com/search?q=%23ukstorm", text.getSpans(0, text.length(), URLSpan.class)[1].getURL());

        // Parallel arrays: the button at index i must open the intent path at index i. The avatar,
        // display name and handle all lead to the same profile.
        int[] buttons = {R.id.retweet, R.id.reply, R.id.favourite, R.id.imagex, R.id.username, R.id.userid};
        String[] links = {"retweet?tweet_id=1001", "tweet?in_reply_to=1001", "favorite?tweet_id=1001",
                "user?screen_name=stormspotter", "user?screen_name=stormspotter", "user?screen_name=stormspotter"};
        for (int i = 0; i < buttons.length; i++) {
            report.findViewById(buttons[i]).performClick();
            // getNextStartedActivity takes the oldest pending started activity off the queue, so
            // each click is checked against its own intent.
            assertEquals("https://twitter.com/intent/" + links[i], shadowOf(activity).getNextStartedActivity().getDataString());
        }

        // Turning the switch off removes both report markers at once.
        AppFixture.drawerSwitch(activity, 3).setChecked(false);
        assertEquals(0, markers().size());
    }

    @Test
    public void satelliteChoiceAddsTheImageOverTheUkAndClearRemovesIt() throws Exception {
        // The sattime value names the image written on the next line. The two must agree, or no
        // image would be found for the overlay.
        AppFixture.write("radar/satlatest.js", "sattime=\"202612171400\"\n");
        AppFixture.writeImage("datapoint/data/202612171400-1.png");
        MainActivity activity = AppFixture.startApp();
        // the saved choice at start is clear: no satellite image
        AppFixture.settle();
        assertEquals(0, MainActivity.map.getGroundOverlays().size());

        // Drawer item 13 holds the satellite choice buttons, sat_ir among them.
        AppFixture.drawerItem(activity, 13).findViewById(R.id.sat_ir).performClick();
        AppFixture.waitFor(() -> MainActivity.map.getGroundOverlays().size() == 1);
        // The image is placed over a fixed box from 48 to 61 degrees north and from 12 west to 5
        // east, whatever image is loaded.
        LatLngBounds bounds = MainActivity.map.getGroundOverlays().get(0).getBounds();
        assertEquals(48.0, bounds.southwest.latitude, 0);
        assertEquals(-12.0, bounds.southwest.longitude, 0);
        assertEquals(61.0, bounds.northeast.latitude, 0);
        assertEquals(5.0, bounds.northeast.longitude, 0);
        // The choice is saved as "ir" so it survives a restart.
        assertEquals("ir", MainActivity.prefs.getString("satlayer", ""));

        AppFixture.drawerItem(activity, 13).findViewById(R.id.sat_clr).performClick();
        // Clearing takes effect at once, without a wait.
        assertEquals(0, MainActivity.map.getGroundOverlays().size());
    }

    @Test
    public void forecastModelSpinnerShowsItsImageUntilOff() throws Exception {
        // The rain layer image must exist before the spinner picks it.
        AppFixture.writeImage("nmmlayer/rain.png");
        MainActivity activity = AppFixture.startApp();
        Spinner spinner = (Spinner) AppFixture.drawerItem(activity, 15).findViewById(R.id.nmmoverlayspinner);
        // Spinner position 1 is the rain layer. Its box runs from 48.9 north up to 4.2 east, as
        // checked below.
        spinner.setSelection(1);
        AppFixture.waitFor(() -> MainActivity.map.getGroundOverlays().size() == 1);
        GroundOverlay overlay = MainActivity.map.getGroundOverlays().get(0);
        assertEquals(48.9, overlay.getBounds().southwest.latitude, 0);
        assertEquals(4.2, overlay.getBounds().northeast.longitude, 0);
        assertEquals("rain", MainActivity.prefs.getString("nmm", ""));

        // Position 0 switches the layer off. The removal is polled for, because the spinner
        // applies choices asynchronously.
        spinner.setSelection(0);
        AppFixture.waitFor(() -> MainActivity.map.getGroundOverlays().isEmpty());

        // an image that can't be had shows none
        new File(AppFixture.data, "nmmlayer/rain.png").delete();
        // With the image deleted, the same choice must leave the map empty. settle is used here
        // instead of waitFor because the test asserts that nothing appears.
        spinner.setSelection(1);
        AppFixture.settle();
        assertTrue(MainActivity.map.getGroundOverlays().isEmpty());
    }

    @Test
    public void observationsSpinnerMarksEachStationWithValueOrIcon() throws Exception {
        AppFixture.write("radar/radarmetarv5.pl", METARS);
        MainActivity activity = AppFixture.startApp();
        // Observations load at start-up without any spinner choice. Waiting for both stations
        // first means the spinner has data to draw from.
        AppFixture.waitFor(() -> MainActivity.metars.size() == 2);
        Spinner spinner = (Spinner) AppFixture.drawerItem(activity, 17).findViewById(R.id.metaroverlayspinner);

        // Position 1 draws each station's value into a bitmap icon, titled with the station name.
        spinner.setSelection(1);
        AppFixture.waitFor(() -> markers().size() == 2);
        assertEquals("London Heathrow", markers().get(0).getTitle());
        assertEquals(51.48, markers().get(0).getPosition().latitude, 1e-6);
        assertNotNull(markers().get(0).getIcon().bitmap);

        // Position 2 uses the condition word: cloudy gives fccloudy and rain gives fcrain. The
        // wait checks the icon as well as the count, because the count is already 2 before the
        // change.
        spinner.setSelection(2);
        AppFixture.waitFor(() -> markers().size() == 2 && markers().get(0).getIcon().resourceId == R.drawable.fccloudy);
        assertEquals(R.drawable.fcrain, markers().get(1).getIcon().resourceId);

        // Position 3 uses the gif field: sw.gif gives wd_sw and w.gif gives wd_w.
        spinner.setSelection(3);
        AppFixture.waitFor(() -> markers().size() == 2 && markers().get(0).getIcon().resourceId == R.drawable.wd_sw);
        assertEquals(R.drawable.wd_w, markers().get(1).getIcon().resourceId);

        // Position 0 removes all station markers.
        spinner.setSelection(0);
        AppFixture.waitFor(() -> markers().isEmpty());
    }

    @Test
    public void observationFeedNotOfUkStationsIsIgnored() throws Exception {
        // metars is static and can keep stations across tests in one JVM, so the count is taken
        // before this start and compared after it.
        int before = MainActivity.metars.size();
        // Only the first identifier is changed, yet the count must not move, so EGPH is not added
        // either. The whole feed is dropped when one of its stations fails the check.
        AppFixture.write("radar/radarmetarv5.pl", METARS.replace("EGLL", "LFPG"));
        AppFixture.startApp();
        AppFixture.settle();
        assertEquals(before, MainActivity.metars.size());
    }
}
