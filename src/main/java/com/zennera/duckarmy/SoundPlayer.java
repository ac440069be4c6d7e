/*
 * Loads a fixed set of audio assets into a SoundPool, keyed by the int constants, and plays them
 * by key. For each asset, init first reads its length in milliseconds with a MediaPlayer and then
 * queues it in the pool. The pool's load-complete callback counts the results down, and once every
 * load has reported it tells the InitListener of success only if all loads succeeded. Durations
 * are set when init returns without error, while play needs the pool to finish loading. release
 * frees the pool.
 */
package com.zennera.duckarmy;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

class SoundPlayer {
    static final int AUDIO_STREAM = AudioManager.STREAM_MUSIC;
    /**
     * Up to 50 clips can sound at once, so overlapping clicks play together.
     */
    private static final int MAX_STREAM_COUNT = 50;
    static final int DUCK_SINGLE = 1;
    static final int DUCK_MULTI = 2;
    static final int DARTH_VADER_NO = 3;
    static final int STANNIS_DEATH = 4;
    static final int GOAT_1 = 5;
    static final int GOAT_2 = 6;

    private final SoundPool mSoundPool;
    /**
     * A soundId passed to getDuration or play must be one of the constants above, because other
     * keys have no entry.
     */
    private final Map<Integer, SoundInfo> mSounds = new Hashtable<>();

    SoundPlayer() {
        this.mSoundPool = new SoundPool(MAX_STREAM_COUNT, AUDIO_STREAM, 0);
        mSounds.put(DUCK_SINGLE, new SoundInfo("duck_pack/single_duck.mp3"));
        mSounds.put(DUCK_MULTI, new SoundInfo("duck_pack/multi_duck.mp3"));
        mSounds.put(DARTH_VADER_NO, new SoundInfo("darth_vader_pack/noooooo.mp3"));
        mSounds.put(STANNIS_DEATH, new SoundInfo("stannis_pack/stannis_death.mp3"));
        mSounds.put(GOAT_1, new SoundInfo("goat_edition_pack/goat_edition_1.mp3"));
        mSounds.put(GOAT_2, new SoundInfo("goat_edition_pack/goat_edition_2.mp3"));
    }

    void init(Context context, final InitListener listener) {
        AssetFileDescriptor soundDescriptor;
        // One-element arrays let the anonymous listener change these counters, since captured
        // locals must be effectively final.
        final int[] count = {mSounds.size()};
        final int[] successCount = {0};
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Each callback takes one off the pending count; status 0 means that sample
                // loaded.
                count[0]--;
                if (status == 0) {
                    successCount[0]++;
                }
                if (count[0] == 0) {
                    if (successCount[0] == mSounds.size()) {
                        listener.onSoundLoaded();
                    } else {
                        listener.onSoundLoadError(new Exception("Fail to load some files"));
                    }
                    // Removed after the final report so the listener is not called again.
                    mSoundPool.setOnLoadCompleteListener(null);
                }
            }
        });
        try {
            for (Map.Entry<Integer, SoundInfo> sound : mSounds.entrySet()) {
                SoundInfo info = sound.getValue();
                // The same descriptor feeds both the MediaPlayer and the pool, and is closed only
                // after both have used it.
                soundDescriptor = context.getAssets().openFd(info.fileName);
                // MediaPlayer is used only to find out the sound duration
                MediaPlayer mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(soundDescriptor.getFileDescriptor(), soundDescriptor.getStartOffset(), soundDescriptor.getLength());
                mediaPlayer.prepare();
                info.duration = mediaPlayer.getDuration();
                mediaPlayer.release();
                // load returns the pool id at once, and completion arrives later through the
                // listener above.
                info.poolId = mSoundPool.load(soundDescriptor, 1);
                soundDescriptor.close();
            }
        } catch (IOException ex) {
            // An IOException ends the loop, so the sounds after the failing one are not loaded.
            listener.onSoundLoadError(ex);
        }
    }

    void release() {
        mSoundPool.release();
    }

    int getDuration(int soundId) {
        // Milliseconds; 0 until init has read it.
        return mSounds.get(soundId).duration;
    }

    void play(int soundId) {
        // Full volume on both channels, priority 0, no looping, normal rate.
        mSoundPool.play(mSounds.get(soundId).poolId, 1, 1, 0, 0, 1);
    }

    private static class SoundInfo {
        String fileName;
        int poolId;
        int duration;

        SoundInfo(String fileName) {
            this.fileName = fileName;
        }
    }

    interface InitListener {
        void onSoundLoaded();

        void onSoundLoadError(Exception ex);
    }
}
