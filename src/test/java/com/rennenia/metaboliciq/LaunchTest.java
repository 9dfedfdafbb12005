/*
 * Starts the launcher activity with no stored state and checks that the main screen's start, menu
 * and settings buttons are all in its layout.
 */
package com.rennenia.metaboliciq;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsMainScreen() {
        Activity main = Robolectric.setupActivity(MainActivity.class);
        assertNotNull(main.findViewById(R.id.start_quiz_btn));
        assertNotNull(main.findViewById(R.id.menu_btn));
        assertNotNull(main.findViewById(R.id.settings_btn));
    }
}
