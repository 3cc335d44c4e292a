/*
 * Checks that MainActivity starts on its own, without AppFixture or its rule. After setup and
 * draining the main looper, the toolbar title must be set and the static map must exist with the
 * camera at 54.5, -2.0, zoom 6. The drawer items at positions 0 to 4, 6, 7 and 10 must each carry
 * a switch_compat action view.
 */
package tv.welbevio.netweatherradarextra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;

import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsToolbarDrawerAndMap() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks posted during setup, so the map and camera are in place before the
        // assertions read them.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Radar Extra", activity.getSupportActionBar().getTitle());
        assertNotNull(MainActivity.map);
        CameraPosition camera = MainActivity.map.getCameraPosition();
        assertEquals(54.5, camera.target.latitude, 1e-9);
        assertEquals(-2.0, camera.target.longitude, 1e-9);
        assertEquals(6f, camera.zoom, 0f);
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // Positions 5, 8 and 9 are left out because they do not carry switch_compat; 9, for
        // example, holds the scale buttons.
        for (int i : new int[] {0, 1, 2, 3, 4, 6, 7, 10}) {
            assertNotNull(menu.getItem(i).getActionView().findViewById(R.id.switch_compat));
        }
    }
}
