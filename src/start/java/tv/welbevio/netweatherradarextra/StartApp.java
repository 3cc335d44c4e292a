/*
 * Runs the app by hand through the Robolectric runner rather than checking anything. It mirrors
 * stubs/data into target/start-data and hands the copy to WeatherServer. It then builds a visible
 * MainActivity, drives the main looper for about five seconds and draws the decor view into
 * target/start.png. The server is started before the activity so the app's first requests find it.
 */
package tv.welbevio.netweatherradarextra;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import weatherserver.WeatherServer;

/**
 * The start command (not a test): starts the weather server replacement with a copy of stubs/data,
 * launches MainActivity under Robolectric, runs it for some seconds printing the app's log, and
 * saves a picture of the window as target/start.png.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Path data = new File("target/start-data").toPath();
        Path from = new File("stubs/data").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // Maps each walked path to the same relative place under the copy, e.g.
                // stubs/data/radar/rapp.txt to target/start-data/radar/rapp.txt; Files.walk visits
                // a folder before its contents, so createDirectories runs before the files inside
                // it are copied.
                Path to = data.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        WeatherServer server = new WeatherServer(data.toFile(), new File("stubs/server.p12")).start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Fifty rounds of 100 ms make about 5 s: idle runs the queued main-thread work, and the
        // sleep lets background downloads finish and post back.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, set by the Config qualifiers, and
        // NATIVE graphics mode makes draw fill it with real pixels.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture of the window: target/start.png");
        server.stop();
    }
}
