/*
 * Tests postcode lookup from the drawer. A postcode typed into the dialog is looked up in
 * postcodes.txt, and a match inside the UK puts a marker there, zooms to it, retitles the menu
 * item and checks drawer switch 6. setUp writes the same two-row file before every test.
 * assertCamera and enterPostcode are static so that other test classes can reuse them.
 */
package tv.welbevio.netweatherradarextra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.widget.EditText;

import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
    @Rule
    public final TestRule server = AppFixture.server();

    @Before
    public void setUp() throws Exception {
        // Rows are postcode,latitude,longitude. ZZ9 9ZZ lies at 30, 20, outside the UK, and tests
        // the bounds check.
        AppFixture.write("postcodes.txt", "SW1A 1AA,51.501,-0.142\nZZ9 9ZZ,30.0,20.0\n");
    }

    /**
     * The tolerance of 1e-9 and the exact zoom mean the camera must be set to the file's numbers,
     * not merely near them.
     */
    static void assertCamera(double lat, double lon, float zoom) {
        CameraPosition camera = MainActivity.map.getCameraPosition();
        assertEquals(lat, camera.target.latitude, 1e-9);
        assertEquals(lon, camera.target.longitude, 1e-9);
        assertEquals(zoom, camera.zoom, 0f);
    }

    static void enterPostcode(MainActivity activity, String postcode) throws Exception {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.postcode, 0);
        // The latest dialog is the postcode form that the menu action just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.postcodeform)).setText(postcode);
        // The positive button submits the form; settle lets the lookup and the map update finish.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFixture.settle();
    }

    @Test
    public void knownPostcodeGivesMarkerZoomAndTitleAndTheSwitchZoomsBack() throws Exception {
        MainActivity activity = AppFixture.startApp();
        enterPostcode(activity, "SW1A 1AA");
        assertEquals(1, MainActivity.map.getMarkers().size());
        assertEquals(51.501, MainActivity.map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertCamera(51.501, -0.142, 9f);
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // The title and the saved preference both hold the postcode with its space removed: "SW1A
        // 1AA" becomes "SW1A1AA".
        assertEquals("SW1A1AA", menu.findItem(R.id.postcode).getTitle().toString());
        assertTrue(AppFixture.drawerSwitch(activity, 6).isChecked());
        assertEquals("SW1A1AA", MainActivity.prefs.getString("postcode", ""));

        // Switch 6 hides and restores the saved postcode's marker and zoom without entering it
        // again. Off returns to the start view at 54.5, -2.0, zoom 6.
        AppFixture.drawerSwitch(activity, 6).setChecked(false);
        assertEquals(0, MainActivity.map.getMarkers().size());
        assertCamera(54.5, -2.0, 6f);
        AppFixture.drawerSwitch(activity, 6).setChecked(true);
        assertEquals(1, MainActivity.map.getMarkers().size());
        assertCamera(51.501, -0.142, 9f);
    }

    @Test
    public void unknownShortAndFarPostcodesGiveNoMarker() throws Exception {
        MainActivity activity = AppFixture.startApp();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        enterPostcode(activity, "AB1 2CD");
        // An unknown postcode sets item 6's title to the badpostcode string, clears goodpostcode
        // and leaves the switch off.
        assertEquals(activity.getString(R.string.badpostcode), menu.getItem(6).getTitle().toString());
        assertFalse(MainActivity.goodpostcode);
        assertFalse(AppFixture.drawerSwitch(activity, 6).isChecked());

        // outside the UK's bounds
        enterPostcode(activity, "ZZ9 9ZZ");
        assertEquals(0, MainActivity.map.getMarkers().size());
        assertCamera(54.5, -2.0, 6f);

        // A good postcode is entered first, so the one-letter "S" has to clear an existing marker,
        // uncheck the switch and reset the camera.
        enterPostcode(activity, "SW1A 1AA");
        enterPostcode(activity, "S");
        assertFalse(AppFixture.drawerSwitch(activity, 6).isChecked());
        assertEquals(0, MainActivity.map.getMarkers().size());
        assertCamera(54.5, -2.0, 6f);
    }
}
