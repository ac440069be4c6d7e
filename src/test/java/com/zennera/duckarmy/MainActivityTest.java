/*
 * Robolectric tests that drive MainActivity through the Phone helpers and check what its screen
 * shows and what its SoundPool plays. Each test reports SoundPool load statuses, clicks buttons
 * found by label among the children of main_layout, steps the main looper with advance, and then
 * counts the ImageView children and the shadow pool's played sounds. The tests share the activity
 * and screen fields set before each test, and one test replaces both. When the choreographer is
 * paused, animation frames follow only the looper clock, so advance controls every frame.
 */
package com.zennera.duckarmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Only these two bits are compared, because the decor view may carry other visibility flags as
     * well.
     */
    private static final int HIDE_FLAGS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

    private MainActivity activity;
    private ViewGroup screen;

    @Before
    public void launch() throws Exception {
        // Phone.start registers every MP3's length before setup, so the activity starts with
        // sounds measured but with no load reported, and its buttons start hidden.
        activity = Phone.start().get();
        screen = activity.findViewById(R.id.main_layout);
    }

    @Test
    public void buttonsShowOnlyOnceAllSixSoundsHaveLoaded() {
        // Five reports cover sample ids 1 to 5; without a sixth report the buttons must stay
        // hidden.
        Phone.reportLoads(activity, 0, 0, 0, 0, 0);
        assertFalse(button("Duck").isShown());

        // reportLoads numbers from 1 on each call, so this repeats id 1; the test expects this
        // sixth report to be enough to show all six buttons.
        Phone.reportLoads(activity, 0);
        for (String word : new String[] {"Duck", "Ducks", "Darth Vader", "Stannis", "Goat 1", "Goat 2"}) {
            assertTrue(word, button(word).isShown());
        }
    }

    @Test
    public void aSoundThatFailsToLoadShowsAnErrorAndKeepsTheButtonsHidden() {
        // Any nonzero status counts as a failed load; here the fourth sound reports -1.
        Phone.reportLoads(activity, 0, 0, 0, -1, 0, 0);

        assertEquals("Error: Fail to load some files", ShadowToast.getTextOfLatestToast());
        assertFalse(button("Duck").isShown());
    }

    @Test
    public void eachPictureButtonSlidesItsPictureInWithItsSoundAndOutAfterIt() throws Exception {
        Phone.reportLoads(activity, 0, 0, 0, 0, 0, 0);
        String[][] buttons = {
                {"Duck", "duck_pack/single_duck.mp3"},
                {"Darth Vader", "darth_vader_pack/noooooo.mp3"},
                {"Stannis", "stannis_pack/stannis_death.mp3"},
                {"Goat 1", "goat_edition_pack/goat_edition_1.mp3"},
                {"Goat 2", "goat_edition_pack/goat_edition_2.mp3"}};
        int[] pictures = {R.drawable.duck, R.drawable.darth_vader, R.drawable.stannis, R.drawable.goat_1, R.drawable.goat_2};
        ShadowChoreographer.setPaused(true);
        for (int i = 0; i < buttons.length; i++) {
            // Length is file bytes × 8 / 32, so a 40000-byte asset gives 10000 ms.
            int length = Phone.soundLength(buttons[i][1]);
            int plays = plays();
            button(buttons[i][0]).performClick();
            // The click must have played exactly one sound within 50 ms.
            advance(50);
            assertEquals(plays + 1, plays());

            advance(250);
            List<ImageView> shown = pictures();
            assertEquals(buttons[i][0], 1, shown.size());
            // The drawable's source resource is what tells the five pictures apart.
            assertEquals(buttons[i][0], pictures[i], shadowOf(shown.get(0).getDrawable()).getCreatedFromResId());
            assertTrue(onScreen(shown.get(0)));

            // The clock now stands at length − 50 ms, so the picture must still be shown while its
            // sound is playing.
            advance(length - 350);
            assertEquals(1, pictures().size());
            // At length + 350 ms the picture must be gone, and no further play may have been
            // started.
            advance(400);
            assertEquals(0, pictures().size());
            assertEquals(plays + 1, plays());
        }
    }

    @Test
    public void theDucksButtonShowsThreeDucksInFreeSlotsAndDropsTheRest() {
        Phone.reportLoads(activity, 0, 0, 0, 0, 0, 0);
        ShadowChoreographer.setPaused(true);
        button("Ducks").performClick();
        advance(300);

        Set<String> places = new HashSet<>();
        for (ImageView duck : pictures()) {
            // Positions are keyed as "x,y", so three entries means three distinct slots.
            places.add(duck.getX() + "," + duck.getY());
        }
        assertEquals(3, places.size());
        assertEquals(1, plays());

        // Four more taps bring 15 ducks for the 14 slots of this screen: one is dropped unshown
        for (int tap = 0; tap < 4; tap++) {
            button("Ducks").performClick();
        }
        advance(50);
        // Five taps give 3 + 12 = 15 ducks, but only 14 are shown; each tap still plays once, so
        // there are 5 plays.
        assertEquals(14, pictures().size());
        assertEquals(5, plays());

        // Once they have left, their slots are free again
        advance(3000);
        assertEquals(0, pictures().size());
        button("Ducks").performClick();
        advance(50);
        assertEquals(3, pictures().size());
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTooShortForSideSlotsAPictureStillSlidesIn() {
        Phone.reportLoads(activity, 0, 0, 0, 0, 0, 0);
        ShadowChoreographer.setPaused(true);
        button("Duck").performClick();
        advance(300);

        assertEquals(1, pictures().size());
        assertTrue(onScreen(pictures().get(0)));
    }

    @Test
    public void inFrontTheVolumeKeysDriveTheMusicAndTheBarsAreHidden() {
        // The controller stops after create() so that the alarm stream can be set first; the test
        // then checks that resume switches to music and that stop restores the alarm stream.
        ActivityController<MainActivity> other = Robolectric.buildActivity(MainActivity.class).create();
        other.get().setVolumeControlStream(AudioManager.STREAM_ALARM);
        View decor = other.get().getWindow().getDecorView();

        other.start().resume();
        assertEquals(AudioManager.STREAM_MUSIC, other.get().getVolumeControlStream());
        assertEquals(HIDE_FLAGS, decor.getSystemUiVisibility() & HIDE_FLAGS);

        other.pause().stop();
        assertEquals(AudioManager.STREAM_ALARM, other.get().getVolumeControlStream());
        assertEquals(0, decor.getSystemUiVisibility() & HIDE_FLAGS);
    }

    @Test
    public void aSoundWithNoMeasuredLengthShowsAndPlaysNothing() throws Exception {
        // The zero length is registered first, and then a fresh activity is built to replace the
        // one from launch.
        Phone.setSoundLength("stannis_pack/stannis_death.mp3", 0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen = activity.findViewById(R.id.main_layout);
        Phone.reportLoads(activity, 0, 0, 0, 0, 0, 0);

        button("Stannis").performClick();
        // The choreographer is not paused here, so running the due tasks is enough for any
        // reaction to the click.
        ShadowLooper.idleMainLooper();
        assertEquals(0, pictures().size());
        assertEquals(0, plays());
    }

    /**
     * The button is looked up by its label; if none matches, an AssertionError is thrown so the
     * test fails.
     */
    private Button button(String word) {
        for (int i = 0; i < screen.getChildCount(); i++) {
            View child = screen.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString().equals(word)) {
                return (Button) child;
            }
        }
        throw new AssertionError("no button " + word);
    }

    /**
     * Every ImageView directly under main_layout counts as a picture.
     */
    private List<ImageView> pictures() {
        List<ImageView> result = new ArrayList<>();
        for (int i = 0; i < screen.getChildCount(); i++) {
            if (screen.getChildAt(i) instanceof ImageView) {
                result.add((ImageView) screen.getChildAt(i));
            }
        }
        return result;
    }

    /**
     * A view counts as on screen if any part of it overlaps the layout bounds, for example x
     * between −width and the screen width.
     */
    private boolean onScreen(View picture) {
        return picture.getX() > -picture.getWidth() && picture.getX() < screen.getWidth()
                && picture.getY() > -picture.getHeight() && picture.getY() < screen.getHeight();
    }

    private int plays() {
        // The shadow pool's private playedSounds list is read by reflection, and its size is taken
        // as the play count.
        List<?> played = ReflectionHelpers.getField(shadowOf(Phone.soundPool(activity)), "playedSounds");
        return played.size();
    }

    /** Moves the clock in steps of 10 ms, so that each animation frame sees its own time. */
    private static void advance(int ms) {
        // For ms = 25, this runs idle steps of 10, 10 and 5 ms.
        for (int step = 0; step < ms; step += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms - step)));
        }
    }
}
