package com.zennera.duckarmy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private ViewGroup screen;

    @Before
    public void launch() throws Exception {
        activity = Phone.start().get();
        screen = activity.findViewById(R.id.main_layout);
    }

    @Test
    public void buttonsShowOnlyOnceAllSixSoundsHaveLoaded() {
        Phone.reportLoads(activity, 0, 0, 0, 0, 0);
        assertFalse(button("Duck").isShown());

        Phone.reportLoads(activity, 0);
        for (String word : new String[] {"Duck", "Ducks", "Darth Vader", "Stannis", "Goat 1", "Goat 2"}) {
            assertTrue(word, button(word).isShown());
        }
    }

    private Button button(String word) {
        for (int i = 0; i < screen.getChildCount(); i++) {
            View child = screen.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString().equals(word)) {
                return (Button) child;
            }
        }
        throw new AssertionError("no button " + word);
    }
}
