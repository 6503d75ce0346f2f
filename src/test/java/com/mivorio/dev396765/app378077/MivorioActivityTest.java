/*
 * Checks Up navigation on a station screen. Radio68950 is built after the app's service binders
 * are registered, reports its parent as reachable and shows the home-as-up option. Selecting
 * android.R.id.home then starts MainActivity and finishes the station.
 */
package com.mivorio.dev396765.app378077;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {
    @Test
    public void upOpensTheStartScreen() {
        // Registers the binders that the screen's bindService calls receive while it is being set
        // up.
        StartApp.bindAudioService();
        Radio68950 station = Robolectric.buildActivity(Radio68950.class).setup().get();
        assertTrue(station.isParentReachable());
        assertTrue((station.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);

        station.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(station).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(station.isFinishing());
    }
}
