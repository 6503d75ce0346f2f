/*
 * Opens the launcher under Robolectric, collects the title of every row in its station list, and
 * checks that station screens appear but the app name does not. It then taps the Radio 68950 row
 * and checks that the started intent targets that station class with AutoPlayTrack set to -1.
 */
package com.mivorio.dev396765.app378077;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void listsTheStationScreensAndOpensTheOneTapped() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) launcher.findViewById(R.id.station_list);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(list.getItemAtPosition(i).toString());
        }
        assertTrue(titles.contains("Radio 68920"));
        assertTrue(titles.contains("Radio 119647"));
        assertFalse(titles.contains(launcher.getString(R.string.app_name)));

        int position = titles.indexOf("Radio 68950");
        // No view is passed, so the row's index serves as both the position and the id.
        list.performItemClick(null, position, position);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Radio68950.class.getName(), opened.getComponent().getClassName());
        assertEquals(-1, opened.getIntExtra("AutoPlayTrack", 0));
    }
}
