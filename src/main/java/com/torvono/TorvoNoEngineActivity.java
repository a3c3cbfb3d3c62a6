/*
 * Hosts the engine in a regular activity and serves as the Java end of several native calls.
 * onCreate publishes static_activity_ref, gives native code the class loader and the free RAM, and
 * starts the audio thread; the GL view is created lazily on the first gain of focus. Focus and the
 * license-check flag together decide whether the audio runnable and the game are paused. Static
 * helpers called from native code reach the live instance through static_activity_ref and post
 * dialog work to the UI thread, re-checking the reference there because onDestroy clears it.
 */
package com.torvono;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class TorvoNoEngineActivity extends Activity 
{
    public TorvoNoEngineActivity() 
    {
        m_bWantGLES_2_0 = false;
        m_bWantZBuffer = false;
        
        mHasFocus = true;
        m_bPauseGameWhileCheckingLicense = false;
    }
    
    public View GetOpenGLView()
    {
       return mGLView;
    }
    
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The renderer and every static helper depend on this reference, and onDestroy resets it
        // to null.
        static_activity_ref = this;
        
        // Send Android class loader to C/C++
        ClassLoader cl = TorvoNoEngineActivity.class.getClassLoader();
        ndkGameSetAppClassLoader(cl);
        
        // Start audio thread...
        mAudioRunnable = new AudioTrackThread();
        mAudioThread = new Thread(mAudioRunnable);
        mAudioThread.start();
        
        // Hide Android bar:
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window features have to be set before setContentView, which here happens only later in
        // onWindowFocusChanged.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Get free RAM and send it to game code:
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo( memoryInfo );
        // 1048576 is 1024 * 1024, and integer division rounds down. For example, 805306368 bytes
        // gives 768 MB.
        long availableMegs = memoryInfo.availMem / 1048576L;
        
        // Send this information to C/C++ layer:
        int nFreeRAM = (int)availableMegs;
        ndkGameSetFreeRAMInMb(nFreeRAM);
        
        // These are the title and message of the progress dialog shown by ShowRestoreDialog.
        this.mRestoreDlgCaption = "Restoring Game";
        this.mRestoreDlgText = "Reloading Assets";
    }

    /**
     * GLSurfaceView needs these lifecycle calls to pause and resume its render thread. Before the
     * first focus gain there is no view yet, so the calls are skipped.
     */
    protected void onPause()
    {    
        super.onPause();
        
        if (mGLView != null)
            mGLView.onPause();
    }
    
    protected void onResume()
    {
        super.onResume();
        
        if (mGLView != null)
            mGLView.onResume();
    }
    
    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        
        mHasFocus = hasFocus;
        
        // The view is built only once, on the first focus gain; until then, pause requests reach
        // only the audio runnable.
        if (hasFocus && mGLView == null)
        {
            mGLView = new EngineGLSurfaceView(this);
            setContentView(mGLView);
        }
        
        UpdateFocusOnChanged();
    }
    
    public void UpdateFocusOnChanged()
    {
        // The game is paused if either condition holds; for example, having focus while a license
        // check runs still pauses it. Code that changes m_bPauseGameWhileCheckingLicense has to
        // call this method itself to apply the change.
        if (!mHasFocus || m_bPauseGameWhileCheckingLicense)
        {
            mAudioRunnable.SetPaused(true);
            
            if (mGLView != null)
                mGLView.SetPaused(true);
        }
        else
        {
            mAudioRunnable.SetPaused(false);
            
            if (mGLView != null)
                mGLView.SetPaused(false);
        }
    }
    
    @Override protected void onDestroy()
    {
        // Clearing the reference first means runnables that are queued but have not run yet find
        // null and do nothing.
        static_activity_ref = null;
        
        // Those runnables can no longer hide the restore dialog, so it is dismissed here.
        if (mRestoreDlg != null)
            mRestoreDlg.dismiss();
        
        // Native teardown is queued onto the GL thread instead of running here on the UI thread.
        if (mGLView != null)
            mGLView.DestroyGame();
        
        super.onDestroy();
    }
    
    

    @Override
    public void onBackPressed()
    {
        // While a license check runs, Back is ignored entirely. Otherwise native code returns true
        // if it handled the press, and false falls through to the default behaviour, which
        // finishes the activity.
        if (!m_bPauseGameWhileCheckingLicense)
        {
            boolean bRes=ndkGameOnBackPressed();
            
            if(!bRes)
            {
                super.onBackPressed();
            }
        }
    }
  
    /**
     * Opens the URL with an ACTION_VIEW intent started from the current activity instance.
     */
    static public void android_open_url(String url)
    {
    	Intent intent = new Intent(Intent.ACTION_VIEW);
    	intent.setData(Uri.parse(url));
    	static_activity_ref.startActivity(intent);
    }

    /**
     * Any dialog already showing is dismissed and replaced, so at most one restore dialog is open.
     * The final true argument makes it indeterminate.
     */
    public static void ShowRestoreDialog()
	{
		if (static_activity_ref != null)
		{
			static_activity_ref.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (TorvoNoEngineActivity.static_activity_ref != null)
					{
						if (TorvoNoEngineActivity.static_activity_ref.mRestoreDlg != null)
						{
							TorvoNoEngineActivity.static_activity_ref.mRestoreDlg.dismiss();
							TorvoNoEngineActivity.static_activity_ref.mRestoreDlg = null;
						}
						
						TorvoNoEngineActivity.static_activity_ref.mRestoreDlg = ProgressDialog.show(TorvoNoEngineActivity.static_activity_ref, 
								TorvoNoEngineActivity.static_activity_ref.mRestoreDlgCaption, TorvoNoEngineActivity.static_activity_ref.mRestoreDlgText, true);
					}
				}
		    });
		}
	}

	/**
	 * Posts the dismissal to the UI thread; if no dialog is showing, it does nothing.
	 */
	public static void HideRestoreDialog()
	{
		if (static_activity_ref != null)
		{
			static_activity_ref.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (TorvoNoEngineActivity.static_activity_ref != null)
					{
						if (TorvoNoEngineActivity.static_activity_ref.mRestoreDlg != null)
						{
							TorvoNoEngineActivity.static_activity_ref.mRestoreDlg.dismiss();
							TorvoNoEngineActivity.static_activity_ref.mRestoreDlg = null;
						}
					}
				}
		    });
		}
	}
    
	/**
	 * Reads the response one byte at a time into data and returns the number of bytes stored. The
	 * result is 0 for an empty response, for any exception, and when the response is longer than
	 * min(max_size, data.length). For example, with a limit of 4, a 4-byte body returns 4, but a
	 * 5-byte body reaches i == 4 on its fifth byte and returns 0. The buffer may still hold the
	 * bytes already copied.
	 */
	public static int android_get_data_from_url(String url, byte[] data, int max_size)
	{
		int i = 0;
		
		try
		{
			URL updateURL = new URL(url);
			URLConnection conn = updateURL.openConnection();
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			int limit = Math.min(max_size, data.length);
			
			while(true)
			{
				int current = bis.read();
            
				if(current == -1)
					break;
            
				if(i >= limit)
				{
					// Response does not fit into the buffer
					i = 0;
					break;
				}
            
				data[i] = (byte)current;
            
				i += 1;
			}
			
			bis.close();
		}
		catch(Exception e)
		{
			// Any failure reports no data
			i = 0;
		}
		
		return i;
	}
    
    
    /**
     * Runs the runnable on the GL thread. mGLView exists only after the first focus gain, so this
     * must not be called before then.
     */
    public void queueEventRender(Runnable runnable)
    {
        mGLView.queueEvent(runnable);
    }
    
    
    private static native boolean ndkGameOnBackPressed();
    
    // Provide Android class loader to C side...
    public static native void ndkGameSetAppClassLoader(Object cl);

    // Free RAM in MB
    public static native void ndkGameSetFreeRAMInMb(int value);
    public static native int ndkGameGetRAMInMb();
    
    // Paywall feedback:
    public static native void ndkOnBillingFinished(int result, String text);
    
    // Ad feedback:
    public static native void ndkOnAdRecieved(int recieved);
    
    // Tapjoy feedback
    public static native void ndkSetNumTapjoyCoins(int coinCount);

    public static TorvoNoEngineActivity static_activity_ref = null;
    public EngineGLSurfaceView mGLView;
    
    public boolean m_bWantGLES_2_0;
    public boolean m_bWantZBuffer;
    
    // Internal
    public AudioTrackThread mAudioRunnable;
    private Thread mAudioThread;
    public boolean mHasFocus;
    ProgressDialog mRestoreDlg;
    public String mRestoreDlgCaption;
    public String mRestoreDlgText;
    
    /**
     * While this is true, the game and audio stay paused and Back is ignored.
     */
    public boolean m_bPauseGameWhileCheckingLicense;
}
