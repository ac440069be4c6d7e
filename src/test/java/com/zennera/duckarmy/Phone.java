/*
 * Stand-in for the phone's own part, which Robolectric leaves out: it measures the sounds, as the
 * phone's decoder would, and reports SoundPool's loads. Run alone (`mvn -q test -Dtest=Phone`) it
 * starts Duck Army as the phone's launcher does and prints what the screen then shows.
 */
package com.zennera.duckarmy;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    /** The sounds are constant-bitrate MP3s of 32 kbit/s, that is 32 bits a millisecond. */
    private static final int BITS_PER_MS = 32;

    /** Length in ms of a sound, from its size over its bit rate, as the decoder measures it. */
    static int soundLength(String path) throws IOException {
        try (AssetFileDescriptor fd = assets().openFd(path)) {
            return (int) (fd.getLength() * 8 / BITS_PER_MS);
        }
    }

    /**
     * Lets MediaPlayer measure every MP3 among the assets. An asset's descriptor is known by the
     * offset where it starts in the app's package.
     */
    private static void measureSounds() throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Robolectric lists every asset's whole path under the root
        for (String path : assets().list("")) {
            if (path.endsWith(".mp3")) {
                setSoundLength(path, soundLength(path));
            }
        }
    }

    /** What the decoder answers for this sound from now on: a length of 0 is one it could not measure. */
    static void setSoundLength(String path, int lengthMs) throws IOException {
        try (AssetFileDescriptor fd = assets().openFd(path)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                    new ShadowMediaPlayer.MediaInfo(lengthMs, 0));
        }
    }

    /** Starts MainActivity as the launcher does, with the sounds measured and not yet loaded. */
    static ActivityController<MainActivity> start() throws IOException {
        measureSounds();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static SoundPool soundPool(MainActivity activity) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mSoundPlayer"), "mSoundPool");
    }

    /** Reports one load a status, as the SoundPool does once a sound is loaded (0) or has failed. */
    static void reportLoads(MainActivity activity, int... statuses) {
        SoundPool pool = soundPool(activity);
        SoundPool.OnLoadCompleteListener listener = ReflectionHelpers.getField(shadowOf(pool), "listener");
        for (int i = 0; i < statuses.length; i++) {
            listener.onLoadComplete(pool, i + 1, statuses[i]);
        }
    }

    private static AssetManager assets() {
        return RuntimeEnvironment.getApplication().getAssets();
    }

    @Test
    public void launch() throws IOException {
        MainActivity activity = start().get();
        reportLoads(activity, 0, 0, 0, 0, 0, 0);
        ViewGroup screen = activity.findViewById(R.id.main_layout);
        System.out.println(activity.getTitle() + ", " + screen.getWidth() + " x " + screen.getHeight() + " px:");
        for (int i = 0; i < screen.getChildCount(); i++) {
            View child = screen.getChildAt(i);
            System.out.println("  [" + ((TextView) child).getText() + "] at y " + child.getTop());
        }
    }
}
