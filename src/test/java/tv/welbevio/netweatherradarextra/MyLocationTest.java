package tv.welbevio.netweatherradarextra;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** In a JVM of its own: the app keeps its first location client in a static field. */
@RunWith(RobolectricTestRunner.class)
public class MyLocationTest {
    @Before
    public void setUp() throws Exception {
        AppFixture.startServer();
    }

    @After
    public void tearDown() {
        AppFixture.stopServer();
    }

    @Test
    public void myLocationSwitchZoomsToTheLastKnownPosition() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location("network");
        here.setLatitude(53.4);
        here.setLongitude(-2.9);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation("network", here);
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
