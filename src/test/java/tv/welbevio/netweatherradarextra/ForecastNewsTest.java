/*
 * Covers the drawer's weather item and the news list. Forecast lines in forecast.txt set the
 * item's title and icon, and tapping the item opens the ten-day page, adding a ct= part once a
 * postcode is entered. Lines of the wrong length leave the title as it was. The news feed fills a
 * list whose pictures load through ImageLoader; a recycled row must not keep another story's
 * picture, and tapping a row opens that story's page.
 */
package tv.welbevio.netweatherradarextra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ForecastNewsTest {
    @Rule
    public final TestRule server = AppFixture.server();

    /**
     * The key placed before the digits on the line for the device's position; the postcode line
     * uses "FSW1A1AA " instead.
     */
    private static final String HERE = "L54.5,-2.0,0.0 ";
    private static final String TEN_DAY = "https://www.weatherradar.example/index.cgi?action=10day;";
    private static final String TRACKING = "sess=&utm_source=android&utm_medium=snow&utm_campaign=app";

    /** A forecast line: temperatures in tenths above -50 C, weather and hour in one digit each. */
    private static String forecast(int max, int weather, int hour, int min, int length) {
        // Temperatures are written in tenths above -50 C as two base-64 digits: a max of 12 gives
        // (12 + 50) * 10 = 620 and a min of 4 gives 540; the twenty 'A's between them are zero
        // digits, 'A' being the first entry of AppFixture.DIGITS.
        String s = AppFixture.enc((max + 50) * 10, 2) + AppFixture.enc(weather, 1) + AppFixture.enc(hour, 1)
                + "AAAAAAAAAAAAAAAAAAAA" + AppFixture.enc((min + 50) * 10, 2);
        // Fourteen zero digits come first and 26 follow, making 40 characters, then zeros pad the
        // line to the given length; 61 and 63 are accepted, while 60 and 64 are refused in the
        // next test.
        StringBuilder line = new StringBuilder("AAAAAAAAAAAAAA").append(s);
        while (line.length() < length) line.append('A');
        return line.toString();
    }

    private static MenuItem bar(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.weatherbar);
    }

    @Test
    public void forecastFillsTheDrawerItemAndOpensTheTenDayPage() throws Exception {
        // One line for the device's position and one for a postcode; the postcode line takes over
        // only after the postcode is entered.
        AppFixture.write("forecast.txt", HERE + forecast(12, 6, 0, 4, 61) + "\nFSW1A1AA " + forecast(15, 8, 0, 7, 61) + "\n");
        // Lets PlacesTest.enterPostcode resolve SW1A 1AA to a position.
        AppFixture.write("postcodes.txt", "SW1A 1AA,51.501,-0.142\n");
        MainActivity activity = AppFixture.startApp();
        MenuItem bar = bar(activity);
        // Hour 0 gives the AM and PM periods; the title is read after the forecast download lands
        // on another thread.
        AppFixture.waitFor(() -> " AM: 12c PM: 4c".equals(bar.getTitle().toString()));
        assertEquals(R.drawable.fccloudy, shadowOf(bar.getIcon()).getCreatedFromResId());
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        menu.performIdentifierAction(R.id.weatherbar, 0);
        // With no postcode set, the URL has no ct= part.
        assertEquals(TEN_DAY + TRACKING, shadowOf(activity).getNextStartedActivity().getDataString());

        PlacesTest.enterPostcode(activity, "SW1A 1AA");
        AppFixture.waitFor(() -> " AM: 15c PM: 7c".equals(bar.getTitle().toString()));
        assertEquals(R.drawable.fcrain, shadowOf(bar.getIcon()).getCreatedFromResId());
        menu.performIdentifierAction(R.id.weatherbar, 0);
        // The postcode goes in without its space.
        assertEquals(TEN_DAY + "ct=SW1A1AA;" + TRACKING, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void forecastNamesItsPeriodsAndRefusesLinesOfTheWrongLength() throws Exception {
        MainActivity activity = AppFixture.startApp();
        MenuItem bar = bar(activity);
        String[] titles = {" PM: 3c EVE: -2c", " EVE: 3c O/N: -2c", " O/N: 3c AM: -2c", " AM: 3c PM: -2c"};
        // Trace: hour 6 gives PM and EVE, 12 gives EVE and O/N, 18 gives O/N and AM, and 3 gives
        // AM and PM.
        int[] hours = {6, 12, 18, 3};
        for (int i = 0; i < hours.length; i++) {
            AppFixture.write("forecast.txt", HERE + forecast(3, 36, hours[i], -2, 63) + "\n");
            // getforecast is static, so the forecast is fetched again without restarting the
            // activity.
            MainActivity.getforecast();
            String title = titles[i];
            AppFixture.waitFor(() -> title.equals(bar.getTitle().toString()));
        }
        // The last line written, hour 3 with weather 36, leaves the night cloudy icon.
        assertEquals(R.drawable.fccloudy_nt, shadowOf(bar.getIcon()).getCreatedFromResId());

        for (int length : new int[] {60, 64}) {
            AppFixture.write("forecast.txt", HERE + forecast(20, 6, 0, 10, length) + "\n");
            MainActivity.getforecast();
            // A change is not expected, so the looper runs for a fixed second instead of waiting
            // for a condition.
            AppFixture.settle();
            // The title is still the one from the last accepted line.
            assertEquals(" AM: 3c PM: -2c", bar.getTitle().toString());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newsListsTheFeedsStoriesAndOpensTheTappedOne() throws Exception {
        // The second story has no image element.
        AppFixture.write("newsapp/newsapp.xml", "<?xml version=\"1.0\"?><news>"
                + "<item><id>5101</id><headline>Thundery showers spread north</headline><image>https://static.weatherradar.example/newsapp/5101.png</image></item>"
                + "<item><id>5102</id><headline>Snow on Scottish hills</headline></item></news>");
        // Serves a real PNG at the first story's image path so the row can decode it.
        AppFixture.writeImage("newsapp/5101.png");
        MainActivity activity = AppFixture.startApp();
        // The menu action is taken only after the feed has loaded.
        AppFixture.waitFor(() -> MainActivity.newsloaded);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.shownews, 0);
        AppFixture.settle();

        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentByTag("news").getView().findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        // With a null view, the adapter builds a new row.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Thundery showers spread north", ((TextView) row.findViewById(R.id.newsheadline)).getText().toString());
        // the picture is decoded as the start command's graphics mode does it
        AppFixture.waitFor(() -> ((BitmapDrawable) ((ImageView) row.findViewById(R.id.newsimage)).getDrawable()).getBitmap() != null);
        // the row recycled for the story without a picture shows no other story's picture
        assertEquals(row, list.getAdapter().getView(1, row, list));
        assertEquals("Snow on Scottish hills", ((TextView) row.findViewById(R.id.newsheadline)).getText().toString());
        // The bitmap must be null here: the picture of the first story must not land on the reused
        // row.
        assertNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.newsimage)).getDrawable()).getBitmap());

        list.performItemClick(row, 1, 1);
        // The story id from the feed goes into the story page's URL.
        assertEquals("http://www.welbevio.tv?action=news;storyid=5102;sess=", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
