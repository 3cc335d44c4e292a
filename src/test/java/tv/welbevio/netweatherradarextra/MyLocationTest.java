/*
 * Tests the drawer's my-location switch. With a device position set by AppFixture.placeDevice,
 * turning item 4 on centres the camera there at zoom 9, turns on the map's location layer and
 * saves geozoom. Turning it off returns the camera to the start view at 54.5, -2.0, zoom 6.
 */
package tv.welbevio.netweatherradarextra;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** In a JVM of its own: the app keeps its first location client in a static field. */
@RunWith(RobolectricTestRunner.class)
public class MyLocationTest {
    @Rule
    public final TestRule server = AppFixture.server();

    @Test
    public void myLocationSwitchZoomsToTheLastKnownPosition() throws Exception {
        AppFixture.placeDevice(53.4, -2.9);
        MainActivity activity = AppFixture.startApp();

        AppFixture.drawerSwitch(activity, 4).setChecked(true);
        PlacesTest.assertCamera(53.4, -2.9, 9f);
        assertTrue(MainActivity.map.isMyLocationEnabled());
        assertTrue(MainActivity.prefs.getBoolean("geozoom", false));

        AppFixture.drawerSwitch(activity, 4).setChecked(false);
        PlacesTest.assertCamera(54.5, -2.0, 6f);
        assertFalse(MainActivity.map.isMyLocationEnabled());
    }
}
