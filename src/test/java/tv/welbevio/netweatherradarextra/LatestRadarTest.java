/*
 * Checks how the latest radar frame is shown under Europe/London summer time. A rapp.txt with July
 * times makes the app display 13:05 for the 12:05 frame, and the frame arrays and tile overlays
 * are checked against it. The static helpers nearest15 and datesum are checked directly for
 * rounding and for stepping across day and year ends.
 */
package tv.welbevio.netweatherradarextra;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.UrlTileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class LatestRadarTest {
    @Rule
    public final TestRule server = AppFixture.server();

    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        zone = TimeZone.getDefault();
        // The default zone is process-wide, so the previous one is kept in zone and restored in
        // tearDown.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        // Replaces the winter rapp.txt that startServer writes with July times.
        AppFixture.write("radar/rapp.txt", AppFixture.rapp(202607011205L, 202607011200L, 202607011215L, 2026070112L, 3));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void latestFrameShowsItsSummerTimeAndTileUrls() throws Exception {
        AppFixture.startApp();
        // In July, London is an hour ahead, so the 12:05 frame shows as 13:05.
        AppFixture.waitFor(() -> "13:05".equals(MainActivity.rtview.getText().toString()));

        // The slot at index 287 holds a frame from the day before.
        assertEquals("20260630", MainActivity.hiradardates[287]);
        assertEquals("1210", MainActivity.hiradartimes[287]);
        // the lower-resolution frame rounds up to the quarter hour, but not past its own latest time
        assertEquals("1200", MainActivity.loradartimes[0]);
        List<TileOverlay> overlays = MainActivity.map.getTileOverlays();
        assertEquals(2, overlays.size());
        TileOverlay shown = overlays.get(0);
        // The shown overlay has transparency 0.2 and the hidden one 1.0; AppFixture.shownTileUrl
        // finds the shown overlay by this difference.
        assertEquals(0.2f, shown.getTransparency(), 0f);
        // The token is the MD5 of the frame time and salt in hex; %032x keeps the leading zeros
        // that BigInteger drops.
        String token = String.format("%032x", new BigInteger(1,
                MessageDigest.getInstance("MD5").digest("202607011205TILE_TOKEN_SALT".getBytes("UTF-8"))));
        assertEquals("https://r500.weatherradar.example/tiles256/" + token + "/20260701/1205/uk/1205/2/6/1/2.png",
                ((UrlTileProvider) shown.getTileProvider()).getTileUrl(1, 2, 5).toString());
        assertEquals(1.0f, overlays.get(1).getTransparency(), 0f);
    }

    @Test
    public void timesRoundToQuarterHoursAndStepAcrossDays() {
        // 1205 rounds up to 1215, a time already on the quarter stays as it is, and 2350 wraps to
        // 0000.
        assertEquals("1215", MainActivity.nearest15("1205"));
        assertEquals("1200", MainActivity.nearest15("1200"));
        assertEquals("0000", MainActivity.nearest15("2350"));
        // Adding or taking 5 minutes crosses the year end in both directions.
        assertEquals("202701010000", MainActivity.datesum("202612312355", 5));
        assertEquals("202612312355", MainActivity.datesum("202701010000", -5));
        // Input that is not a time comes back unchanged.
        assertEquals("not a time", MainActivity.datesum("not a time", 5));
    }
}
