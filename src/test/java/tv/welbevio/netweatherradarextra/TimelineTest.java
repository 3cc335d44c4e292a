/*
 * Tests the radar timeline: 288 frames five minutes apart, with seekbar position 287 as the
 * latest. The frames are stepped by the rewind and forward buttons, set with the seekbar, or
 * animated once a second through the last two hours. setUp saves the default time zone, forces UTC
 * so labels are predictable, starts the app and waits until the rtimez label shows the latest
 * frame, 12:05. tearDown puts the saved zone back so later tests in the JVM are unaffected.
 */
package tv.welbevio.netweatherradarextra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
    @Rule
    public final TestRule server = AppFixture.server();

    private TimeZone zone;
    private MainActivity activity;
    private TextView label;

    @Before
    public void setUp() throws Exception {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        activity = AppFixture.startApp();
        label = (TextView) activity.findViewById(R.id.rtimez);
        AppFixture.waitFor(() -> "12:05".equals(label.getText().toString()));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void seekBarAndButtonsMoveBetweenFrames() {
        // One rewind moves back one frame: 12:05 minus 5 minutes is 12:00.
        activity.findViewById(R.id.rewind).performClick();
        assertEquals("12:00", label.getText().toString());
        ((SeekBar) activity.findViewById(R.id.seekBar)).setProgress(287 - 10);
        assertEquals("11:15", label.getText().toString());
        activity.findViewById(R.id.forward).performClick();
        assertEquals("11:20", label.getText().toString());
    }

    @Test
    public void steppingStopsAtTheFirstAndLastFrames() {
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar);
        // Forward at the last frame leaves the seekbar at 287 and the label at 12:05.
        activity.findViewById(R.id.forward).performClick();
        assertEquals(287, seekBar.getProgress());
        assertEquals("12:05", label.getText().toString());
        // Position 0 is 287 frames back: 287 × 5 = 1435 minutes, or 23 h 55 min, so the label
        // reads 12:10 on the day before, and rewind stays there.
        seekBar.setProgress(0);
        activity.findViewById(R.id.rewind).performClick();
        assertEquals(0, seekBar.getProgress());
        assertEquals("12:10", label.getText().toString());
    }

    @Test
    public void animationStepsEachSecondFromTwoHoursBackAndStopReturnsToLatest() {
        // Drawer switch 2 starts the animation at 24 frames back: 24 × 5 = 120 minutes before
        // 12:05 gives 10:05. Each second then adds one frame.
        AppFixture.drawerSwitch(activity, 2).setChecked(true);
        assertEquals("10:05", label.getText().toString());
        AppFixture.seconds(1);
        assertEquals("10:10", label.getText().toString());
        ImageButton play = (ImageButton) activity.findViewById(R.id.playbutton);
        assertEquals(R.drawable.ic_stop_black_24dp, AppFixture.drawableId(play));

        // The play button, while running, stops the animation. It also unchecks switch 2, restores
        // the play icon and returns to 12:05, and three more seconds leave the label unchanged.
        play.performClick();
        assertFalse(AppFixture.drawerSwitch(activity, 2).isChecked());
        assertEquals(R.drawable.ic_play_arrow_black_24dp, AppFixture.drawableId(play));
        assertEquals("12:05", label.getText().toString());
        AppFixture.seconds(3);
        assertEquals("12:05", label.getText().toString());
    }

    @Test
    public void animationWrapsFromLatestBackToTwoHoursAgo() {
        // The play button starts the animation as switch 2 does, and the switch is checked to
        // match.
        activity.findViewById(R.id.playbutton).performClick();
        assertTrue(AppFixture.drawerSwitch(activity, 2).isChecked());
        // frames 24 .. 0 a second each, two on the latest
        AppFixture.seconds(24);
        assertEquals("12:05", label.getText().toString());
        AppFixture.seconds(2);
        // After two ticks on the latest frame, the next tick wraps back to 10:05.
        assertEquals("10:05", label.getText().toString());
        // Stops the animation so it does not keep stepping after the test.
        activity.findViewById(R.id.playbutton).performClick();
    }

    @Test
    public void framesGoOnBackInUtcOverBothClockChanges() throws Exception {
        // UK zone for this test only; tearDown restores the saved zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        AppFixture.write("radar/rapp.txt", AppFixture.rapp(202610250205L, 202610250200L, 202610250215L, 2026102502L, 3));
        // The new rapp.txt is only read on the next minute refresh; the test polls until frame 0
        // reads 0205.
        AppFixture.seconds(60);
        AppFixture.waitFor(() -> "0205".equals(MainActivity.hiradartimes[0]));
        // UK clocks go back at 01:00 UTC
        assertEquals("202610250055", MainActivity.hiradardates[14] + MainActivity.hiradartimes[14]);
        // 287 frames back, 1435 minutes, from 02:05 gives 02:10 on the day before, with no gap or
        // repeated hour at the clock change.
        assertEquals("202610240210", MainActivity.hiradardates[287] + MainActivity.hiradartimes[287]);

        // UK clocks go forward at 01:00 UTC: 01:55 UTC reads 02:55
        AppFixture.write("radar/rapp.txt", AppFixture.rapp(202603290300L, 202603290300L, 202603290315L, 2026032903L, 3));
        AppFixture.seconds(60);
        AppFixture.waitFor(() -> "0300".equals(MainActivity.hiradartimes[0]));
        // Thirteen rewinds from 03:00 UTC go back 65 minutes to 01:55 UTC. The label, shown in UK
        // summer time, reads 02:55.
        for (int i = 0; i < 13; i++)
            activity.findViewById(R.id.rewind).performClick();
        assertEquals("02:55", label.getText().toString());
    }
}
