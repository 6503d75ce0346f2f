package com.mivorio.dev396765.app378077;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {
    /** A station screen as the stations declare it: its parent is the start screen. */
    public static class Station extends MivorioActivity {
        private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "Station";
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Radio";
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean isParentReachable() {
            return parentChecker.isReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }
    }

    @Test
    public void upOpensTheStartScreen() {
        Station station = Robolectric.buildActivity(Station.class).setup().get();
        assertTrue(station.isParentReachable());
        assertTrue((station.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);

        station.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(station).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(station.isFinishing());
    }
}
