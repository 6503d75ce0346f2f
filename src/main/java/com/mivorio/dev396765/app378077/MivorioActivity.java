package com.mivorio.dev396765.app378077;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, the action bar (title, Up to the parent
 * screen), reports the screen to Analytics, tells the subclass the action bar colors, and calls
 * onDelayedAdLoad a while after the screen resumes.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /** The style flavor whose parent screen Up goes to. */
    static final String FLAVOR = "material";
    private static final long AD_LOAD_DELAY_MS = 2000;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /**
     * Sets the screen's layout; called by onCreate.
     */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called after onCreate with the action bar's background and text colors; -1 means none.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {}

    /**
     * Called a while after the screen resumes, to (re)load ads.
     */
    public void onDelayedAdLoad() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkState.init(this);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && !isToolbarEnabled()) {
            actionBar.hide();
        }
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(themeColor(R.attr.colorPrimaryDark));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                onToolbarSwatchReady(themeColor(R.attr.colorPrimary), -1);
            }
        });
    }

    private int themeColor(int attr) {
        TypedValue value = new TypedValue();
        if (getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return -1;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackEvent(getActivityTypeForAnalytics(), "Show", getActivityTitleForAnalytics());
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Completes the subclass's options menu; with showParent the action bar offers Up when the
     * parent screen is reachable.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showParent) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(showParent && isParentReachable());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!isDetailActivity()) {
                Intent up = new Intent();
                up.setClassName(this, ParentChecker.pick(getParentClassNamesArray(), FLAVOR));
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(up);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether the parent screen named by the activity's getParentClassNamesArray exists as
     * an activity of this app. One checker is shared by all screens; the answer is kept.
     */
    public static class ParentChecker {
        private Boolean reachable;

        public ParentChecker() {}

        /**
         * The entry for flavor: the first that contains it, else the first one; null if none.
         */
        static String pick(String[] classNames, String flavor) {
            for (String name : classNames) {
                if (name.contains(flavor)) {
                    return name;
                }
            }
            return classNames.length > 0 ? classNames[0] : null;
        }

        public boolean isReachable(Context context, String flavor) {
            if (reachable == null) {
                String name = pick(((MivorioActivity) context).getParentClassNamesArray(), flavor);
                boolean found = false;
                if (name != null) {
                    try {
                        found = Activity.class.isAssignableFrom(Class.forName(name));
                        context.getPackageManager().getActivityInfo(new ComponentName(context, name), 0);
                    } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                        found = false;
                    }
                }
                reachable = found;
            }
            return reachable;
        }
    }
}
