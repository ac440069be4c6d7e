/*
 * Runs a sound board: tapping a button slides a picture in from a random screen edge while its
 * sound plays, then slides it back out. The main layout stays hidden until the sound player
 * reports it has loaded. The first picture that gets laid out fixes the size of all edge slots,
 * which are computed once. Each slot's isFree flag is shared by every animation so that two
 * pictures never use the same slot at once. While the activity is started, the hardware volume
 * keys control the sound player's stream.
 */
package com.zennera.duckarmy;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MainActivity extends AppCompatActivity implements SoundPlayer.InitListener {
    /**
     * Length in milliseconds of each slide in and each slide out; the hold time between them is
     * derived from it.
     */
    private static final int ANIMATION_DURATION = 250;

    private Random mRandom = new Random();
    /**
     * Initialised in onCreate and released in onDestroy.
     */
    private SoundPlayer mSoundPlayer = new SoundPlayer();
    /**
     * Filled only once, by initSlotsIfNeeded; each slot's isFree flag is flipped as animations
     * start and end.
     */
    private final List<Slot> mSlots = new ArrayList<>();
    private ViewGroup mMainLayout;
    /**
     * Saved in onStart so that onStop can restore the stream that was active before.
     */
    private int mOriginalVolumeControl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mMainLayout = findViewById(R.id.main_layout);
        // Invisible views get no touches, so nothing can be tapped until onSoundLoaded reveals the
        // layout.
        mMainLayout.setVisibility(View.INVISIBLE);
        mSoundPlayer.init(this, this);
    }

    @Override
    protected void onDestroy() {
        mSoundPlayer.release();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mOriginalVolumeControl = getVolumeControlStream();
        setVolumeControlStream(SoundPlayer.AUDIO_STREAM);
        Utils.hideSystemUI(getWindow());
    }

    @Override
    protected void onStop() {
        setVolumeControlStream(mOriginalVolumeControl);
        Utils.showSystemUI(getWindow());
        super.onStop();
    }

    public void onSingleDuckClick(View v) {
        // The sound's duration sets how long the picture stays; the sound starts when the slide
        // begins, not on the click.
        startImageAnimation(R.drawable.duck, mSoundPlayer.getDuration(SoundPlayer.DUCK_SINGLE), new Runnable() {
            @Override
            public void run() {
                mSoundPlayer.play(SoundPlayer.DUCK_SINGLE);
            }
        });
    }

    public void onMultiDuckClick(View v) {
        // Shared by all three ducks, so the sound plays only once
        Runnable listener = new Runnable() {
            // The flag lives in the one Runnable shared by three animations, so only the first
            // animation to start plays the sound. A duck that finds no free slot never calls it.
            private boolean mFirstCall = true;
            @Override
            public void run() {
                if (mFirstCall) {
                    mSoundPlayer.play(SoundPlayer.DUCK_MULTI);
                    mFirstCall = false;
                }
            }
        };
        // Each duck picks its own random free slot; if fewer slots are free, the extra ducks are
        // dropped.
        for (int i = 0; i < 3; i++) {
            startImageAnimation(R.drawable.duck, mSoundPlayer.getDuration(SoundPlayer.DUCK_MULTI), listener);
        }
    }

    public void onDarthVaderClick(View v) {
        startImageAnimation(R.drawable.darth_vader, mSoundPlayer.getDuration(SoundPlayer.DARTH_VADER_NO), new Runnable() {
            @Override
            public void run() {
                mSoundPlayer.play(SoundPlayer.DARTH_VADER_NO);
            }
        });
    }

    public void onStannisClick(View v) {
        startImageAnimation(R.drawable.stannis, mSoundPlayer.getDuration(SoundPlayer.STANNIS_DEATH), new Runnable() {
            @Override
            public void run() {
                mSoundPlayer.play(SoundPlayer.STANNIS_DEATH);
            }
        });
    }

    public void onGoat1Click(View v) {
        startImageAnimation(R.drawable.goat_1, mSoundPlayer.getDuration(SoundPlayer.GOAT_1), new Runnable() {
            @Override
            public void run() {
                mSoundPlayer.play(SoundPlayer.GOAT_1);
            }
        });
    }

    public void onGoat2Click(View v) {
        startImageAnimation(R.drawable.goat_2, mSoundPlayer.getDuration(SoundPlayer.GOAT_2), new Runnable() {
            @Override
            public void run() {
                mSoundPlayer.play(SoundPlayer.GOAT_2);
            }
        });
    }

    private void initSlotsIfNeeded(int gooseSize) {
        // Uses the layout size at the moment the first picture is laid out.
        if (mSlots.size() <= 0) {
            // Leaves one slot width free at each corner. For example, width 1080 and gooseSize 270
            // give hCount (1080-540)/270 = 2.
            int hCount = (mMainLayout.getWidth() - gooseSize * 2) / gooseSize;
            int vCount = (mMainLayout.getHeight() - gooseSize * 2) / gooseSize;

            // With the numbers above, xDiff = 540/2 = 270, so x takes the values 270 and 540.
            int xDiff = (mMainLayout.getWidth() - gooseSize * 2) / hCount;
            for (int i = 0, x = gooseSize; i < hCount; i++, x += xDiff) {
                // Each column gets a slot above the top edge, rotated 180 and sliding down, and a
                // slot below the bottom edge, sliding up.
                mSlots.add(new Slot(180, x, -gooseSize, x, 0));
                mSlots.add(new Slot(0, x, mMainLayout.getHeight(), x, mMainLayout.getHeight() - gooseSize));
            }

            // When vCount is 0 the step is 0 and the loop below adds no side slots.
            int yDiff = vCount > 0 ? (mMainLayout.getHeight() - gooseSize * 2) / vCount : 0;
            for (int i = 0, y = gooseSize; i < vCount; i++, y += yDiff) {
                // The right-edge slot slides left, rotated -90; the left-edge slot slides right,
                // rotated 90.
                mSlots.add(new Slot(-90, mMainLayout.getWidth(), y, mMainLayout.getWidth() - gooseSize, y));
                mSlots.add(new Slot(90, -gooseSize, y, 0, y));
            }

            // Diagonal slots in the four corners
            float diff = gooseSize - (float) ((gooseSize / 2) * (1 + Math.sin(Math.PI / 4) - Math.sqrt(2))) - 1;
            // Corner slots start fully outside and move diagonally by diff on both axes. For
            // gooseSize 270: 270/2 = 135 by integer division, times (1 + 0.7071 - 1.4142) ≈ 39.5,
            // so diff ≈ 270 - 39.5 - 1 ≈ 229.5.
            mSlots.add(new Slot(225, mMainLayout.getWidth(), -gooseSize, mMainLayout.getWidth() - diff, -gooseSize + diff));
            mSlots.add(new Slot(135, -gooseSize, -gooseSize, -gooseSize + diff, -gooseSize + diff));
            mSlots.add(new Slot(315, mMainLayout.getWidth(), mMainLayout.getHeight(), mMainLayout.getWidth() - diff, mMainLayout.getHeight() - diff));
            mSlots.add(new Slot(45, -gooseSize, mMainLayout.getHeight(), -gooseSize + diff, mMainLayout.getHeight() - diff));
        }
    }

    private void startImageAnimation(int drawableId, final int duration, final Runnable startListener) {
        // A duration that is not positive adds no view and plays no sound, since the sound only
        // starts from the animation.
        if (duration <= 0) {
            return;
        }

        final ImageView iv = new ImageView(this);
        // The square is a quarter of the layout width. The width measured after layout is what the
        // slot geometry uses.
        iv.setLayoutParams(new FrameLayout.LayoutParams(mMainLayout.getWidth() / 4, mMainLayout.getWidth() / 4));
        iv.setAdjustViewBounds(true);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iv.setImageResource(drawableId);
        // The view's measured width is only known after a layout pass, so slot setup and animation
        // wait for it.
        iv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes this body run only once per view.
                iv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                initSlotsIfNeeded(iv.getWidth());
                List<Slot> freeSlots = getFreeSlots();
                // When every slot is busy, the view is discarded and its start listener never
                // runs, so no sound plays.
                if (freeSlots.size() > 0) {
                    int slotIndex = mRandom.nextInt(freeSlots.size());
                    Slot slot = freeSlots.get(slotIndex);
                    startViewAnimation(iv, duration, slot, startListener);
                } else {
                    ((FrameLayout) iv.getParent()).removeView(iv);
                }
            }
        });
        // Adding the view triggers the layout that fires the listener above.
        mMainLayout.addView(iv);
    }

    private void startViewAnimation(final View view, final int duration, final Slot slot, final Runnable startListener
    ) {
        // The slot is marked busy before the animation starts, so the next getFreeSlots call
        // already skips it.
        slot.isFree = false;
        view.setRotation(slot.rotation);

        ObjectAnimator showXAnimator = ObjectAnimator.ofFloat(view, View.X, slot.startX, slot.endX);
        showXAnimator.setDuration(ANIMATION_DURATION);
        ObjectAnimator showYAnimator = ObjectAnimator.ofFloat(view, View.Y, slot.startY, slot.endY);
        showYAnimator.setDuration(ANIMATION_DURATION);
        ObjectAnimator hideXAnimator = ObjectAnimator.ofFloat(view, View.X, slot.endX, slot.startX);
        hideXAnimator.setDuration(ANIMATION_DURATION);
        ObjectAnimator hideYAnimator = ObjectAnimator.ofFloat(view, View.Y, slot.endY, slot.startY);
        hideYAnimator.setDuration(ANIMATION_DURATION);

        AnimatorSet showAnimator = new AnimatorSet();
        showAnimator.playTogether(showXAnimator, showYAnimator);
        showAnimator.setInterpolator(new AccelerateInterpolator());

        AnimatorSet hideAnimator = new AnimatorSet();
        hideAnimator.playTogether(hideXAnimator, hideYAnimator);
        // The hold time is the duration minus both slides, but at least ANIMATION_DURATION. For a
        // 2000 ms sound the delay is 1500, for 2000 ms in total; for 300 ms it is max(-200, 250) =
        // 250, for 750 ms in total.
        hideAnimator.setStartDelay(Math.max(duration - ANIMATION_DURATION * 2, ANIMATION_DURATION));
        hideAnimator.setInterpolator(new AccelerateInterpolator());

        AnimatorSet set = new AnimatorSet();
        set.playSequentially(showAnimator, hideAnimator);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Fires as the slide in begins, which keeps the picture and the sound in step.
                startListener.run();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ((FrameLayout) view.getParent()).removeView(view);
                // The slot becomes free again only after its view has left the layout.
                slot.isFree = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        set.start();
    }

    @Override
    public void onSoundLoaded() {
        mMainLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSoundLoadError(Exception ex) {
        // The layout stays invisible after this error, so nothing can be tapped.
        Toast.makeText(this, "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
    }

    private List<Slot> getFreeSlots() {
        // A new list is built on each call, so the caller can index it at random.
        List<Slot> result = new ArrayList<>(mSlots.size());
        for (Slot slot : mSlots) {
            if (slot.isFree)
                result.add(slot);
        }
        return result;
    }

    private static class Slot {
        /**
         * Starts free; startViewAnimation clears it and the end listener sets it again.
         */
        boolean isFree = true;
        float rotation;
        /**
         * The start coordinates are the hidden position off screen and the end coordinates the
         * visible one; a slot moves from start to end and back.
         */
        float startX;
        float startY;
        float endX;
        float endY;

        Slot(float rotation, float startX, float startY, float endX, float endY) {
            this.rotation = rotation;
            this.startX = startX;
            this.startY = startY;
            this.endX = endX;
            this.endY = endY;
        }
    }
}
