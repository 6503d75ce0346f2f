/*
 * Runs SetRingtoneService's onHandleIntent directly for one AudioItem at a time and collects the
 * local broadcasts it answers with, keeping only their suffixes. On success the chosen system
 * setting must name a content URI whose stream is not empty. A missing asset must answer ERROR and
 * leave the notification setting unset.
 */
package com.mivorio.dev396765.app378077;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.mivorio.dev396765.app378077.SetRingtoneService.";

    private final List<String> answers = new ArrayList<String>();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Keeps only the part after PREFIX, so the list reads like [RINGTONE_SET].
                answers.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    private void setSound(String uri, AudioItem.TrackType type, int ringtoneType) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Tone", "", type));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Radio68950");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", ringtoneType);
        // Calling onHandleIntent on the test thread runs the work synchronously; the main looper
        // is then idled so the answering local broadcast is delivered.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The length of the copy that the system setting names. */
    private long soundLength(String setting) throws IOException {
        // Reading the stream byte by byte through the content resolver shows that the setting
        // points at readable data.
        Uri uri = Uri.parse(Settings.System.getString(context.getContentResolver(), setting));
        InputStream in = context.getContentResolver().openInputStream(uri);
        long length = 0;
        while (in.read() != -1) {
            length++;
        }
        in.close();
        return length;
    }

    @Test
    public void assetBecomesTheRingtone() throws IOException {
        setSound("tone.mp3", AudioItem.TrackType.ASSET, RingtoneManager.TYPE_RINGTONE);
        assertEquals("[RINGTONE_SET]", answers.toString());
        assertTrue(soundLength(Settings.System.RINGTONE) > 0);
    }

    @Test
    public void remoteFileBecomesTheAlarmSound() throws IOException {
        // RADIO_SERVER_PORT, when set, replaces the default port 8000 of the radio server.
        String port = System.getenv("RADIO_SERVER_PORT") != null ? System.getenv("RADIO_SERVER_PORT") : "8000";
        setSound("http://localhost:" + port + "/68950/track.mp3", AudioItem.TrackType.FILE, RingtoneManager.TYPE_ALARM);
        assertEquals("[RINGTONE_SET]", answers.toString());
        assertTrue(soundLength(Settings.System.ALARM_ALERT) > 0);
    }

    @Test
    public void missingTrackAnswersError() {
        setSound("missing.mp3", AudioItem.TrackType.ASSET, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("[ERROR]", answers.toString());
        // The notification setting stays null, so an error writes nothing to it.
        assertNull(Settings.System.getString(context.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }
}
