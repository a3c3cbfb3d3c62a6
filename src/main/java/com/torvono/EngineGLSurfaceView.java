/*
 * Sets up the engine's GL surface and turns touch input into native pointer events. The
 * constructor picks GLES 2 and a depth buffer from the activity's flags and sends the APK path and
 * files directory to native code before it installs EngineGLRenderer, whose thread later calls
 * ndkGameInit. onTouchEvent maps MotionEvent actions to the POINTER_* codes, always passing the
 * stable pointer id rather than the index. There are two teardown paths: DestroyGameRenderThread
 * calls ndkGameDestroy directly and is meant for the GL thread, while DestroyGame queues that call
 * onto the GL thread.
 */
package com.torvono;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

class EngineGLSurfaceView extends GLSurfaceView
{
	// DO NOT CHANGE THESE VALUES AS THEY ARE EXPECTED BY THE C/C++ CODE!
	static final int POINTER_NO_EVENT = 0;
	static final int POINTER_DOWN = 1;
	static final int POINTER_UP = 2;
	static final int POINTER_MOVE = 3;
	
	TorvoNoEngineActivity mActivity;
    EngineGLRenderer mRenderer;
    private boolean m_bIgnoreHistoryTouches;
	
	/**
	 * The context must be a TorvoNoEngineActivity, otherwise the cast throws ClassCastException.
	 */
	public EngineGLSurfaceView(Context context) {

		super(context);
		mActivity = (TorvoNoEngineActivity) context;
		
		if (mActivity.m_bWantGLES_2_0)
			setEGLContextClientVersion(2);
		
		// The argument is whether a depth buffer is needed, so a config with depth is requested
		// only when the activity asks for a Z buffer.
		setEGLConfigChooser(mActivity.m_bWantZBuffer);
		
		// Send apk path to gameapp:
		String apk_path = "";
		
		try {
			String p_name = context.getPackageName();
			PackageManager pm = context.getPackageManager();
			ApplicationInfo a_info = pm.getPackageInfo(p_name, 0).applicationInfo;
			apk_path = a_info.sourceDir;
			ndkGameSetAPKPath(apk_path);
		}
		catch (PackageManager.NameNotFoundException e) {
			// The native side gets the path exactly once even when the lookup fails, and then it
			// is the empty string.
			ndkGameSetAPKPath(apk_path);
		}
		
        // Set game data dirpath
		File f_file = context.getFilesDir();
		String f_name = f_file.getAbsolutePath();
        ndkGameSetSaveDirPath(f_name);

		// The renderer is installed only after both paths are set, because its thread calls
		// ndkGameInit from onSurfaceCreated.
		mRenderer = new EngineGLRenderer();
		setRenderer(mRenderer);
		
		// Request low-profile system UI on Honeycomb and later
		m_bIgnoreHistoryTouches = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}
	
	public void SetPaused(boolean bPaused)
	{
		mRenderer.SetPaused(bPaused);
	}
	
	public boolean onTouchEvent(final MotionEvent event)
	{
	    int action = event.getAction();
	    int action_masked = action & MotionEvent.ACTION_MASK;
	    // The high byte of the action holds the index of the pointer that changed. For example,
	    // action 0x0105 gives the masked value 5 (ACTION_POINTER_DOWN) and index 0x0100 >> 8 = 1.
	    int pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
	    
	    // A move event carries every active pointer, so each one is reported as POINTER_MOVE.
	    if (action_masked == MotionEvent.ACTION_MOVE || action_masked == MotionEvent.ACTION_OUTSIDE)
	    {
	        int pointerCount = event.getPointerCount();
	        int p;
	        
	        // Batched historical samples are forwarded, oldest first, only when this flag is
	        // false; the constructor sets it to true.
	        if (!m_bIgnoreHistoryTouches)
	        {
		        //
		        // First the historical entries:
		        int historySize = event.getHistorySize();
		        int h;
		        for(h = 0; h < historySize; h++)
		        { 
		        	for (p = 0; p < pointerCount; p++) 
		        	{
		        		int n_pointer_id = event.getPointerId(p);
		        		int  x = (int) event.getHistoricalX(p, h);
		        		int  y = (int) event.getHistoricalY(p, h);
		        		
		        		ndkGameNotifyPointerEvent(n_pointer_id, x, y, POINTER_MOVE);
		        	}
		        }
	        }
	        
	        //
	        // Current entries:
	        for (p = 0; p < pointerCount; p++) 
	        {
	        	int n_pointer_id = event.getPointerId(p);
	        	int  x = (int) event.getX(p);
	        	int  y = (int) event.getY(p);
        		
	        	ndkGameNotifyPointerEvent(n_pointer_id, x, y, POINTER_MOVE);
	        }
			
			// The sleep blocks the thread that delivers input for 32 ms after each move event. An
			// interrupt is swallowed.
			try 
			{
				// After a movement we sleep for a while to give the others a chance to get events...
				Thread.sleep(32);
			}
			catch(InterruptedException ex) 
			{
			}
			
			return true;
	    }
	    else if (action_masked == MotionEvent.ACTION_DOWN)
	    {
        	// ACTION_DOWN always refers to the first pointer, so index 0 is used.
        	int n_pointer_id = event.getPointerId(0);
        	int x = (int) event.getX(0);
        	int y = (int) event.getY(0);
        	
    		ndkGameNotifyPointerEvent(n_pointer_id, x, y, POINTER_DOWN);
	    }
	    else if (action_masked == MotionEvent.ACTION_UP || action_masked == MotionEvent.ACTION_CANCEL)
	    {
        	int n_pointer_id = event.getPointerId(0);
        	int x = (int) event.getX(0);
        	int y = (int) event.getY(0);
        	
    		ndkGameNotifyPointerEvent(n_pointer_id, x, y, POINTER_UP);
	    }
	    else if (action_masked == MotionEvent.ACTION_POINTER_DOWN)
	    {
        	// Secondary pointers use the index decoded from the action bits, but the id is what
        	// native code receives, so it matches later move and up events.
        	int n_pointer_id = event.getPointerId(pointerIndex);
        	int x = (int) event.getX(pointerIndex);
        	int y = (int) event.getY(pointerIndex);
        	
    		ndkGameNotifyPointerEvent(n_pointer_id, x, y, POINTER_DOWN);
	    }
	    else if (action_masked == MotionEvent.ACTION_POINTER_UP)
	    {
        	int n_pointer_id = event.getPointerId(pointerIndex);
        	int x = (int) event.getX(pointerIndex);
        	int y = (int) event.getY(pointerIndex);
        	
    		ndkGameNotifyPointerEvent(n_pointer_id, x, y, POINTER_UP);
	    }
	    // Every action, including unhandled ones, is consumed.
	    return true;
	}
	
	/**
	 * Calls native code on the current thread, so the caller must already be on the GL thread, as
	 * EngineGLRenderer.onDrawFrame is.
	 */
	public void DestroyGameRenderThread()
	{
		this.mActivity = null;
		ndkGameDestroy();
	}
	
	public void DestroyGame()
	{
		this.mActivity = null;

		// Queued because onDestroy calls this from the UI thread, while native teardown has to run
		// on the GL thread.
		queueEvent(new Runnable() {
			public void run() {
				ndkGameDestroy();
			}
		});
	}
	
	// APK path!
	private static native void ndkGameSetAPKPath(String apk_path);
	
	// Savegame path!
	private static native void ndkGameSetSaveDirPath(String save_path);
	
	// GAME ABSTRACTION
    private static native void ndkGameDestroy();
    
    // Multi touch input...
	private static native void ndkGameNotifyPointerEvent(int n_pointer_id, int x, int y, int n_action_type);
}
