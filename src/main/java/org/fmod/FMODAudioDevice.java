/*
 * Connects a native audio engine to Android output. The static init hands the app's AssetManager
 * to native code and logs the device's low-latency feature, output sample rate and frames per
 * buffer, and close shuts down that native asset side. Each instance owns one streaming 16-bit PCM
 * AudioTrack: initFromFMOD sizes, creates and starts it, writeFromFMOD feeds it bytes, and
 * closeFromFMOD stops and releases it. writeFromFMOD and closeFromFMOD use mTrack without a null
 * check, so they need a successful initFromFMOD first.
 */
package org.fmod;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 *  FMOD audio device for Android, backed by a streaming AudioTrack.
 */

public class FMODAudioDevice  
{
    private AudioTrack mTrack = null;
    /**
     * Static, so every instance shares it; it is set on each call to init.
     */
    private static AssetManager gAssetManager = null;
    
    
    public static void init(Context context)
    {
        gAssetManager = context.getAssets();
        
        fmodAssetManagerInit(gAssetManager);
        
        /* query for FEATURE_AUDIO_LOW_LATENCY support */
        boolean hasLowLatency = false;
        // On releases older than ECLAIR the feature is not queried and is logged as false.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR)
        {
            PackageManager pm = context.getPackageManager();
            hasLowLatency = pm.hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
        }
        
        // A zero left in either value means the device did not report it, because the release is
        // too old or the property came back null.
        int sampleRate   = 0;
        int framesPerBuf = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) 
        {
            // query for PROPERTY_OUTPUT_SAMPLE_RATE and PROPERTY_OUTPUT_FRAMES_PER_BUFFER support
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            String sampleRateStr    = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            if(sampleRateStr != null)
            {
                // A non-numeric property string would make parseInt throw NumberFormatException
                // out of init.
                sampleRate   = Integer.parseInt(sampleRateStr);
            }
            String framesPerBufferStr    = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            if(framesPerBufferStr != null)
            {
                framesPerBuf = Integer.parseInt(framesPerBufferStr);
            }
        }
        
        Log.i("fmod", "FMOD: AudioDevice::init              : Device reports FEATURE_AUDIO_LOW_LATENCY = " + hasLowLatency);
        Log.i("fmod", "FMOD: AudioDevice::init              : Device reports PROPERTY_OUTPUT_SAMPLE_RATE = "            + sampleRate);
        Log.i("fmod", "FMOD: AudioDevice::init              : Device reports PROPERTY_OUTPUT_FRAMES_PER_BUFFER = "     + framesPerBuf);
    }
    
    public static void close()
    {
        fmodAssetManagerClose();
    }
    
    private static native int fmodAssetManagerInit(AssetManager assetManager);
    private static native int fmodAssetManagerClose();
    
    public boolean initFromFMOD(int mNumChannels, int mSampleRate, int mBufferSizeInBuffers, int mBufferLength)
    {
        /* First, determine what the minimum buffer size for an AudioTrack is. */
        int mChannelConfiguration = fetchChannelConfigFromCount(mNumChannels);
        int minBufferSize = AudioTrack.getMinBufferSize(mSampleRate, mChannelConfiguration, AudioFormat.ENCODING_PCM_16BIT);
        // A negative result is an error code; it is only logged, and setup carries on with the
        // FMOD-derived size.
        if (minBufferSize < 0)
        {
            Log.w("fmod", "FMOD: AudioDevice::initFromFMOD      : Couldn't query minimum buffer size, possibly unsupported sample rate or channel count");
        } 
        else 
        {
            Log.i("fmod", "FMOD: AudioDevice::initFromFMOD      : Min buffer size: " + minBufferSize + " bytes");
        }
        
        /* actual buffer size is the maximum of either the minimum OS-defined buffer size, or
         * the FMOD System buffer size requirement. */
        int systemBufferLength = mBufferSizeInBuffers * mBufferLength * mNumChannels * 2 /* PCM16 */;
        // For example, 4 buffers of 1024 frames in stereo give 4*1024*2*2 = 16384 bytes, which
        // beats a minimum of 8192, so 16384 is used. A negative minimum always loses to a positive
        // system length.
        int actualSize = (systemBufferLength > minBufferSize ? systemBufferLength : minBufferSize);
        Log.i("fmod", "FMOD: AudioDevice::initFromFMOD      : Actual buffer size: " + actualSize + " bytes");

        /* try and create the AudioTrack */
        try
        {
            // MODE_STREAM means audio arrives through later write calls rather than one preloaded
            // buffer.
            mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
                                    mSampleRate, 
                                    mChannelConfiguration, 
                                    AudioFormat.ENCODING_PCM_16BIT, 
                                    actualSize, 
                                    AudioTrack.MODE_STREAM);
        }
        catch (IllegalArgumentException i)
        {
            Log.e("fmod", "FMOD: AudioDevice::initFromFMOD      : AudioTrack creation caused IllegalArgumentException");
            return false;
        }
        
        try
        {
            // play throws IllegalStateException if the track failed to initialise, so the track is
            // released and cleared and the caller gets false.
            mTrack.play();
        }
        catch (IllegalStateException e)
        {
            Log.e("fmod", "FMOD: AudioDevice::initFromFMOD      : AudioTrack creation caused IllegalStateException");
            mTrack.release();
            mTrack = null;
            return false;
        }

        return true;            
    }
    
    // Close our track. mTrack should be valid.
    public void closeFromFMOD()
    {
        try
        {
            // A failed stop is only logged; release still runs so the track's resources are freed
            // either way.
            mTrack.stop();
        }
        catch (IllegalStateException e)
        {
            Log.e("fmod", "FMOD: AudioDevice::closeFromFMOD     : AudioTrack creation caused IllegalStateException");
        }
        mTrack.release();
        mTrack = null;
    }

    // Write PCM data to the audio track
    public void writeFromFMOD(byte[] soundData, int length)
    {
        // Copies length bytes from the start of soundData, so length must not exceed the array
        // size.
        mTrack.write(soundData, 0, length);
    }
    
    // Maps a channel count (1, 2 or 6) to an AudioFormat channel configuration; other counts give 0.
    private int fetchChannelConfigFromCount(int mNumChannels)
    {
        // Returning 0 for a count such as 4 makes getMinBufferSize report an error and the
        // AudioTrack constructor reject the configuration, so initFromFMOD returns false.
        int mChannelConfiguration = 0;
        if (mNumChannels == 1)
        {
            mChannelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        }
        else if (mNumChannels == 2)
        {
            mChannelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
        }
        else if (mNumChannels == 6)
        {
            mChannelConfiguration = AudioFormat.CHANNEL_OUT_5POINT1;
        }
        
        return mChannelConfiguration;
    }
}
