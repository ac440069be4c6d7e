/*
 * Turns immersive full-screen mode on or off for a window by setting flags on its decor view.
 */
package com.zennera.duckarmy;

import android.view.View;
import android.view.Window;

public class Utils {
    public static void hideSystemUI(Window window) {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;

        // Sticky immersive mode exists from KitKat on; a swipe shows the bars briefly, and then
        // they hide again.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        window.getDecorView().setSystemUiVisibility(flags);
    }

    public static void showSystemUI(Window window) {
        // Keeps the layout flags, so content stays laid out full screen behind the bars and does
        // not shift when they reappear.
        int flags = View.SYSTEM_UI_FLAG_VISIBLE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        window.getDecorView().setSystemUiVisibility(flags);
    }
}
