/*
 * Launches the app under Robolectric and checks its startup wiring. The downloads channel and the
 * event sink must belong to the launched activity, and every channel must answer.
 */
package com.cyritia.celeste;

import android.provider.Settings;

import examples.Host;

import plugin.PluginHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestBase {

    @Test
    public void startsWithFourChannelsThatAnswer() {
        // A fixed ANDROID_ID gives getHardwareFingerprint an input; its answer must be 64
        // lowercase hex characters.
        Settings.Secure.putString(Host.app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        MainActivity activity = host.launch();
        assertSame(activity.methodChannel, activity.flutterEngine.channels.get(MainActivity.DOWNLOADS_CHANNEL));
        assertSame(activity, ((PluginHost) CelesteDownloadForegroundService.eventSink).activity);
        assertTrue(((String) call("device", "getHardwareFingerprint", null)).matches("[0-9a-f]{64}"));
        // Each of the four channels answers an unknown method with not implemented.
        for (String channel : new String[] {"device", "native_downloads", "release_radar", "pip"}) {
            assertEquals("not implemented", call(channel, "noSuchMethod", null));
        }
    }
}
