package org.fmod;

import android.media.AudioFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

/**
 *  Plays one second of a 440 Hz stereo tone through FMODAudioDevice, doing the app's and the
 *  engine's parts on Robolectric. Run with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    private int received = 0;
    private AudioFormat format;

    @Test
    public void play()
    {
        // The app's part: load the engine's library and hand it the assets.
        System.loadLibrary("audioengine");
        ShadowLog.stream = System.out;
        ShadowAudioTrack.addAudioDataListener((track, data, f) -> { received += data.length; format = f; });
        FMODAudioDevice.init(RuntimeEnvironment.getApplication());

        // The engine's part: open a track, stream the tone in 4096-byte blocks, close it.
        FMODAudioDevice device = new FMODAudioDevice();
        device.initFromFMOD(2, 44100, 4, 1024);
        byte[] pcm = new byte[44100 * 2 * 2];
        for (int frame = 0; frame < 44100; frame++)
        {
            short sample = (short) (Math.sin(2 * Math.PI * 440 * frame / 44100) * 16000);
            for (int channel = 0; channel < 2; channel++)
            {
                pcm[frame * 4 + channel * 2] = (byte) sample;
                pcm[frame * 4 + channel * 2 + 1] = (byte) (sample >> 8);
            }
        }
        byte[] block = new byte[4096];
        for (int offset = 0; offset < pcm.length; offset += block.length)
        {
            int length = Math.min(block.length, pcm.length - offset);
            System.arraycopy(pcm, offset, block, 0, length);
            device.writeFromFMOD(block, length);
        }
        device.closeFromFMOD();
        FMODAudioDevice.close();

        System.out.println("Track received " + received + " bytes at " + format.getSampleRate() + " Hz, "
                + format.getChannelCount() + " channels");
    }
}
