package tv.welbevio.netweatherradarextra;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.UrlTileProvider;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.concurrent.Callable;

import weatherserver.WeatherServer;

/** The weather server replacement on a test's own data folder, and the app run until its downloads land. */
final class AppFixture {
    static final String DIGITS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+-";
    static File data;
    static WeatherServer server;

    static void startServer() throws Exception {
        data = Files.createTempDirectory("weatherdata").toFile();
        server = new WeatherServer(data, new File("stubs/server.p12")).start();
        // the app needs a radar time to start
        write("radar/rapp.txt", rapp(202612171205L, 202612171200L, 202612171215L, 2026121712L, 3));
    }

    /** The server replacement around each test, started before the test class's own set-up. */
    static TestRule server() {
        return new ExternalResource() {
            @Override
            protected void before() throws Throwable {
                startServer();
            }

            @Override
            protected void after() {
                stopServer();
            }
        };
    }

    static void stopServer() {
        if (server != null) server.stop();
        server = null;
    }

    static void write(String path, String text) throws IOException {
        File f = new File(data, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static void writeImage(String path) throws IOException {
        File f = new File(data, path);
        f.getParentFile().mkdirs();
        Files.copy(new File("src/main/res/drawable/red.png").toPath(), f.toPath());
    }

    /** The device has location permission and its network position is here. */
    static void placeDevice(double lat, double lon) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location("network");
        here.setLatitude(lat);
        here.setLongitude(lon);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation("network", here);
    }

    static MainActivity startApp() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> MainActivity.map != null);
        return activity;
    }

    static View drawerItem(MainActivity activity, int index) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().getItem(index).getActionView();
    }

    static SwitchCompat drawerSwitch(MainActivity activity, int index) {
        return (SwitchCompat) drawerItem(activity, index).findViewById(R.id.switch_compat);
    }

    /** The URL of tile 5/1/2 in the radar overlay that is showing. */
    static String shownTileUrl() {
        for (TileOverlay overlay : MainActivity.map.getTileOverlays()) {
            if (overlay.getTransparency() < 1f) return ((UrlTileProvider) overlay.getTileProvider()).getTileUrl(1, 2, 5).toString();
        }
        return null;
    }

    /** Tile 5/1/2 of the latest frame that startServer writes, from this host with this colour. */
    static String latestTile(String host, String colour) throws Exception {
        String token = String.format("%032x", new BigInteger(1,
                MessageDigest.getInstance("MD5").digest("202612171205TILE_TOKEN_SALT".getBytes("UTF-8"))));
        return "https://" + host + ".weatherradar.example/tiles256/" + token + "/20261217/1205/uk/1205/" + colour + "/6/1/2.png";
    }

    static void seconds(int n) {
        for (int i = 0; i < n; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static int drawableId(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Runs the main looper until the condition holds: the app's downloads end on other threads. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("the app did not get there in 10 s");
    }

    /** Runs the main looper for a second, for checks that nothing happens. */
    static void settle() throws Exception {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /** A number in the feeds' base-64 digits, width characters long. */
    static String enc(long value, int width) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < width; i++, value /= 64) s.insert(0, DIGITS.charAt((int) (value % 64)));
        return s.toString();
    }

    /** rapp.txt for these yyyyMMddHHmm times (and the forecast's yyyyMMddHH). */
    static String rapp(long latest, long lores, long future, long forecastHour, int diff) {
        long bd = 201703270510L;
        return enc(latest - bd, 6) + enc(lores - bd, 6) + enc(future - bd, 6) + enc(forecastHour - 2017032706L, 5) + enc(diff, 1) + "\n";
    }
}
