/*
 * Builds the start screen's list from the app's own manifest. Every activity except this one
 * becomes an entry: its label is shown, and its ActivityInfo is kept in stations at the same
 * position, so a tap maps straight to the activity to start. The overrides below fill in the base
 * screen's hooks for a top-level screen with no parent and no Up.
 */
package com.mivorio.dev396765.app378077;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start screen ("activity 000"): lists the station screens declared in the manifest under their
 * titles and opens the one tapped. The stations name this class as their parent.
 */
public class MainActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
    private final List<ActivityInfo> stations = new ArrayList<ActivityInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        List<CharSequence> titles = new ArrayList<CharSequence>();
        try {
            // Entries keep the package manager's order. If the own package is not found, the
            // exception is rethrown unchecked and onCreate fails.
            for (ActivityInfo info : getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_ACTIVITIES).activities) {
                if (!info.name.equals(getClass().getName())) {
                    stations.add(info);
                    titles.add(info.loadLabel(getPackageManager()));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }

        ListView list = (ListView) findViewById(R.id.station_list);
        list.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // position indexes stations directly because titles were added in the same order.
        intent.setClassName(this, stations.get(position).name);
        // Every station opened from this list gets -1 as its AutoPlayTrack extra.
        intent.putExtra("AutoPlayTrack", -1);
        startActivity(intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Start";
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
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // An empty array makes ParentChecker.pick return null, so no parent class is found.
        return new String[0];
    }
}
