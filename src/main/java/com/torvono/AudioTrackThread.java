package com.torvono;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the game's audio: pulls 16-bit stereo PCM from the game and writes it to an AudioTrack.
 * While paused the track is paused and nothing is pulled; unpaused, it plays again.
 */
public class AudioTrackThread implements Runnable
{
    static final int SAMPLE_RATE = 44100;
    static final int FRAMES_PER_BUFFER = 1024;
    
    public AudioTrackThread()
    {
        m_bPaused = false;
        m_sBuffer = new short[FRAMES_PER_BUFFER * 2];
    }
    
    public void SetPaused(boolean bPaused)
    {
        m_bPaused = bPaused;
    }
    
    @Override
    public void run()
    {
        int nMinSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(nMinSize, m_sBuffer.length * 2), AudioTrack.MODE_STREAM);
        
        while (true)
        {
            if (m_bPaused)
            {
                if (mTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
                    mTrack.pause();
            }
            else
            {
                if (mTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
                    mTrack.play();
                
                ndkGameFillAudioBuffer(m_sBuffer);
                mTrack.write(m_sBuffer, 0, m_sBuffer.length);
            }
            
            try
            {
                // One buffer's worth of time, so the loop keeps pace with playback even where
                // write does not block.
                Thread.sleep(FRAMES_PER_BUFFER * 1000 / SAMPLE_RATE);
            }
            catch (InterruptedException ex)
            {
                return;
            }
        }
    }
    
    volatile AudioTrack mTrack;
    final short[] m_sBuffer;
    private volatile boolean m_bPaused;
    
    // Fills the buffer with interleaved stereo samples
    private static native void ndkGameFillAudioBuffer(short[] buffer);
}
