/*
 * Runs the app by hand under Robolectric, using native graphics so the window can be drawn to a
 * PNG. bindAudioService builds AudioService and AudioCacheService and registers their binders for
 * bindService. runStartedServices does the host's part for each started service intent. The static
 * services map ties the two together, so a start intent reaches the same instance that was bound.
 * start opens the launcher, optionally follows the tap on one station into its screen, runs the
 * started services, prints every visible text and writes the picture.
 */
package com.mivorio.dev396765.app378077;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the start command of the README (build/run.sh start [N]). Opens the launcher and prints what it
 * shows; given -Dstation=N, taps station N there, prints the texts of its screen and writes target/RadioN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Service instances keyed by class name; a started intent for a class already in the map goes
     * to that instance.
     */
    private static final Map<String, Service> services = new HashMap<String, Service>();

    /** Android hands a bound service's binder to bindService; Robolectric does once the host gives it. */
    static AudioService bindAudioService() {
        // This static map outlives each test, so instances from an earlier test are dropped here.
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, AudioService.class);
        AudioService service = Robolectric.buildService(AudioService.class, intent).create().get();
        services.put(AudioService.class.getName(), service);
        // Registers the binder for this component, so any bindService call to AudioService
        // receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        // The station screens bind the cache with this intent.
        Intent cache = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, app, AudioCacheService.class);
        AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class, cache).create().get();
        services.put(AudioCacheService.class.getName(), cacheService);
        // This registration matches the exact intent, action included, rather than the component
        // alone.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), cacheService.onBind(cache));
        return service;
    }

    /** Android runs the services that the app starts; under Robolectric the host does, one intent at a time. */
    static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                // A service that was not bound beforehand is created on its first start and kept
                // for later intents.
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
            }
            Service service = services.get(name);
            if (service instanceof IntentService) {
                // IntentService would run onHandleIntent on its own worker thread; invoking the
                // protected method by reflection runs it here instead, one intent after another.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            // Idling after each intent delivers the broadcasts and posts it caused before the next
            // intent is taken.
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void start() throws Exception {
        bindAudioService();
        Activity shown = Robolectric.setupActivity(MainActivity.class);
        String station = System.getProperty("station");
        if (station != null) {
            ListView list = (ListView) shown.findViewById(R.id.station_list);
            // The title is looked up by resource name, so station N needs a RadioN_activity_title
            // string; without one getIdentifier returns 0 and getString throws.
            String title = shown.getString(shown.getResources().getIdentifier(
                    "Radio" + station + "_activity_title", "string", shown.getPackageName()));
            for (int i = 0; i < list.getCount(); i++) {
                // Each row with a matching title is clicked; the next started activity is then the
                // station screen.
                if (title.contentEquals((CharSequence) list.getItemAtPosition(i))) {
                    list.performItemClick(null, i, i);
                }
            }
            Intent intent = shadowOf(shown).getNextStartedActivity();
            // The screen is built from the launcher's own intent, so it receives the extras
            // exactly as the launcher set them.
            shown = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        }
        runStartedServices();
        View window = shown.getWindow().getDecorView();
        print(window);
        // The bitmap takes the decor view's laid-out width and height.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        String png = "target/" + (station == null ? "launcher" : "Radio" + station) + ".png";
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window drawn to " + png);
    }

    private static void print(View view) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
