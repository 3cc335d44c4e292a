package tv.welbevio.netweatherradarextra;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

    static MainActivity startApp() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> MainActivity.map != null);
        return activity;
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
