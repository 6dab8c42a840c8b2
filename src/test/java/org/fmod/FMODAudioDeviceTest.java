/*
 * Checks FMODAudioDevice on Robolectric's shadowed AudioTrack: each test opens a track through
 * initFromFMOD, writes through writeFromFMOD and closes through closeFromFMOD, then reads what
 * reached the track. A listener registered before each test records the last write's track, format
 * and bytes, and log lines under the "fmod" tag show the buffer size and device properties that
 * init computed.
 */
package org.fmod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FMODAudioDeviceTest
{
    static
    {
        // Loaded once for the class, before any device is built.
        System.loadLibrary("audioengine");
    }

    /**
     * JUnit builds a new instance per test, so each test gets its own device.
     */
    private final FMODAudioDevice device = new FMODAudioDevice();
    private AudioTrack track;
    private AudioFormat format;
    private byte[] written;

    @Before
    public void listen()
    {
        // Only the latest write is kept, so assertions see the most recent track, format and data.
        ShadowAudioTrack.addAudioDataListener((t, data, f) -> { track = t; format = f; written = data; });
    }

    private static boolean logged(String text)
    {
        // Matches by suffix, so any prefix the logger adds before the text is ignored.
        return ShadowLog.getLogsForTag("fmod").stream().anyMatch(item -> item.msg.endsWith(text));
    }

    @Test
    public void bufferIsTheLargerOfSystemAndOsMinimum()
    {
        assertTrue(device.initFromFMOD(6, 48000, 2, 256));
        // The format reaches the listener only on a write, so one is needed before checking the
        // mask.
        device.writeFromFMOD(new byte[12], 12);
        assertEquals(AudioFormat.CHANNEL_OUT_5POINT1, format.getChannelMask());
        device.closeFromFMOD();

        assertTrue(device.initFromFMOD(2, 44100, 4, 1024));
        // 4 buffers × 1024 frames × 2 channels × 2-byte samples = 16384 bytes.
        assertTrue(logged("Actual buffer size: 16384 bytes"));
        device.closeFromFMOD();

        // An OS minimum of 32768, above the 16384 computed, is expected to win.
        ShadowAudioTrack.setMinBufferSize(32768);
        assertTrue(device.initFromFMOD(2, 44100, 4, 1024));
        assertTrue(logged("Actual buffer size: 32768 bytes"));
    }

    @Test
    public void writeHandsThePcmToTheTrackUnchanged()
    {
        byte[] pcm = {1, 2, 3, 4, 5, 6, 7, 8};
        assertTrue(device.initFromFMOD(2, 44100, 4, 1024));
        device.writeFromFMOD(pcm, pcm.length);
        assertArrayEquals(pcm, written);
        assertEquals(44100, format.getSampleRate());
        assertEquals(AudioFormat.CHANNEL_CONFIGURATION_STEREO, format.getChannelMask());
    }

    @Test
    public void closeStopsAndReleasesTheTrack()
    {
        assertTrue(device.initFromFMOD(1, 22050, 4, 1024));
        device.writeFromFMOD(new byte[4], 4);
        device.closeFromFMOD();
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    }

    @Test
    public void initFailsWithoutALayoutOrWhenPlayFails()
    {
        // Four channels are expected to have no channel layout, so init fails.
        assertFalse(device.initFromFMOD(4, 44100, 4, 1024));
        ShadowAudioTrack.enableIllegalStateOnPlay(true);
        assertFalse(device.initFromFMOD(2, 44100, 4, 1024));
    }

    @Test
    public void initReportsTheDeviceAndCloseLetsTheManagerGo()
    {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY, true);
        AudioManager audio = new AudioManager(app)
        {
            @Override
            public String getProperty(String key)
            {
                // Any key other than the sample rate gets "192".
                return AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE.equals(key) ? "48000" : "192";
            }
        };
        FMODAudioDevice.init(new ContextWrapper(app)
        {
            @Override
            public Object getSystemService(String name)
            {
                return Context.AUDIO_SERVICE.equals(name) ? audio : super.getSystemService(name);
            }
        });
        assertTrue(logged("FEATURE_AUDIO_LOW_LATENCY = true"));
        assertTrue(logged("PROPERTY_OUTPUT_SAMPLE_RATE = 48000"));
        assertTrue(logged("PROPERTY_OUTPUT_FRAMES_PER_BUFFER = 192"));

        // Clears the first init's lines so the next checks see only the second.
        ShadowLog.clear();
        FMODAudioDevice.init(app);
        // With the application's own AudioManager, both properties are expected to be logged as 0.
        assertTrue(logged("PROPERTY_OUTPUT_SAMPLE_RATE = 0"));
        assertTrue(logged("PROPERTY_OUTPUT_FRAMES_PER_BUFFER = 0"));
        FMODAudioDevice.close();
    }
}
