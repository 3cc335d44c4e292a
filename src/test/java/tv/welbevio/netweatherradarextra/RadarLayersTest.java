/*
 * Tests the drawer controls for the radar tile layer. Each switch, scheme button or spinner choice
 * must change the shown tile's URL to the latest tile for a given product and code, swap the scale
 * image and save the choice in prefs. setUp starts the app and waits until two tile overlays exist
 * before any control is touched. The default view that controls return to is r500 with code 2 and
 * scalehorizontal2.
 */
package tv.welbevio.netweatherradarextra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RadarLayersTest {
    @Rule
    public final TestRule server = AppFixture.server();

    private MainActivity activity;
    private ImageView scale;

    @Before
    public void setUp() throws Exception {
        activity = AppFixture.startApp();
        // Waiting for both tile overlays gives every test a settled default layer to compare
        // against.
        AppFixture.waitFor(() -> MainActivity.map.getTileOverlays().size() == 2);
        scale = (ImageView) activity.findViewById(R.id.scaleview);
    }

    @Test
    public void precipitationTypeSwitchShowsPTilesAndItsScale() throws Exception {
        // Drawer item 0 switches to precipitation-type tiles, rcdn with code p, and to the
        // precscale image.
        AppFixture.drawerSwitch(activity, 0).setChecked(true);
        assertEquals(AppFixture.latestTile("rcdn", "p"), AppFixture.shownTileUrl());
        assertEquals(R.drawable.precscale, AppFixture.drawableId(scale));
        assertTrue(MainActivity.prefs.getBoolean("prectype", false));

        // Switching it off brings back the default tiles and scale.
        AppFixture.drawerSwitch(activity, 0).setChecked(false);
        assertEquals(AppFixture.latestTile("r500", "2"), AppFixture.shownTileUrl());
        assertEquals(R.drawable.scalehorizontal2, AppFixture.drawableId(scale));
    }

    @Test
    public void colourSchemeChoosesTileColourAndScale() throws Exception {
        // Drawer item 9 holds the scale1 to scale3 buttons. The button's number becomes the tile
        // code and is saved as an int under "scale".
        AppFixture.drawerItem(activity, 9).findViewById(R.id.scale1).performClick();
        assertEquals(AppFixture.latestTile("r500", "1"), AppFixture.shownTileUrl());
        assertEquals(R.drawable.originalscale, AppFixture.drawableId(scale));
        assertEquals(1, MainActivity.prefs.getInt("scale", 0));

        AppFixture.drawerItem(activity, 9).findViewById(R.id.scale3).performClick();
        assertEquals(AppFixture.latestTile("r500", "3"), AppFixture.shownTileUrl());
        assertEquals(R.drawable.traditionalscale, AppFixture.drawableId(scale));
        assertEquals(3, MainActivity.prefs.getInt("scale", 0));
    }

    @Test
    public void accumulationSpinnerShowsAccumulationTilesUntilOff() throws Exception {
        Spinner spinner = (Spinner) AppFixture.drawerItem(activity, 11).findViewById(R.id.accumspinner);
        // Position 3 shows rcdn a6 tiles. Spinner choices apply asynchronously, so the URL is
        // polled for, unlike the switches, which are checked at once.
        spinner.setSelection(3);
        AppFixture.waitFor(() -> AppFixture.shownTileUrl().equals(AppFixture.latestTile("rcdn", "a6")));
        assertEquals(R.drawable.scalehorizontal2, AppFixture.drawableId(scale));

        spinner.setSelection(0);
        // Position 0 returns to the default r500 tiles.
        AppFixture.waitFor(() -> AppFixture.shownTileUrl().equals(AppFixture.latestTile("r500", "2")));
    }

    @Test
    public void europeSwitchKeepsTheUkTiles() throws Exception {
        // Drawer switch 10 saves "uk" under "europe", and the shown tiles stay the default UK
        // ones.
        AppFixture.drawerSwitch(activity, 10).setChecked(true);
        assertEquals("uk", MainActivity.prefs.getString("europe", ""));
        assertEquals(AppFixture.latestTile("r500", "2"), AppFixture.shownTileUrl());
    }

    @Test
    public void terrainSwitchTogglesHybridMap() {
        // Drawer switch 7 flips the map between hybrid and normal and saves the choice under
        // "terrain".
        AppFixture.drawerSwitch(activity, 7).setChecked(true);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, MainActivity.map.getMapType());
        assertTrue(MainActivity.prefs.getBoolean("terrain", false));
        AppFixture.drawerSwitch(activity, 7).setChecked(false);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, MainActivity.map.getMapType());
    }
}
