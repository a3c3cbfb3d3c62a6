/*
 * Passes GLSurfaceView render callbacks to the native game and holds back the first resize until
 * two frames have been cleared. onSurfaceChanged only stores the size while the delay lasts, and
 * onDrawFrame replays the latest stored size once the countdown ends. When ndkGameRender returns
 * false, the native game is destroyed on this render thread and the activity is finished on the UI
 * thread.
 */
package com.torvono;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class EngineGLRenderer implements GLSurfaceView.Renderer
{
	public EngineGLRenderer() 
	{
		m_bFocusPaused = false;
		m_nLastResizeW = 0;
		m_nLastResizeH = 0;
		m_bDelayResizeEvent = true;
		m_nDelayResizeCounter = 2;
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) 
	{
		ndkGameInit();
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		// During the delay only the most recent size is kept, so earlier sizes are overwritten and
		// never reach native code.
		if (m_bDelayResizeEvent)
		{
			m_nLastResizeW = w;
			m_nLastResizeH = h;
		} else
		{
			ndkGameResize(w, h);
		}
	}
	
	@Override
	public void onDrawFrame(GL10 gl)
	{
		if (m_bDelayResizeEvent)
		{
			gl.glClearColor(0.0f, 0.0f, 0.0f, 255.0f);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			
			// With the starting value 2, frame 1 takes the counter to 1 and returns. Frame 2 takes
			// it to 0, clears the flag, resizes and renders in that same frame.
			m_nDelayResizeCounter--;
			if (m_nDelayResizeCounter > 0)
			{
				return;
			}
			
			m_bDelayResizeEvent = false;
			
			// If onSurfaceChanged never ran during the delay, both sizes are still 0 and no resize
			// is sent.
			if ((m_nLastResizeW > 0) && (m_nLastResizeH > 0))
			{
				ndkGameResize(m_nLastResizeW, m_nLastResizeH);
			}
		}
		
	    boolean bResult = ndkGameRender();
	    
	    // A false result ends the game. The static activity reference may already be null here, in
	    // which case nothing is torn down.
	    if (!bResult)
	    {
	    	if (TorvoNoEngineActivity.static_activity_ref != null)
			{
	    		if (TorvoNoEngineActivity.static_activity_ref.mGLView != null)
	    			TorvoNoEngineActivity.static_activity_ref.mGLView.DestroyGameRenderThread();
	    		
				TorvoNoEngineActivity.static_activity_ref.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// The reference is checked again because onDestroy can clear it before
						// this runnable runs.
						if (TorvoNoEngineActivity.static_activity_ref != null)
						{
							TorvoNoEngineActivity.static_activity_ref.finish();
							TorvoNoEngineActivity.static_activity_ref = null;
						}
					}
			    });
			}
	    }
	}
	
	public void SetPaused(boolean bPaused)
	{
		m_bFocusPaused = bPaused;
		
		if (m_bFocusPaused)
			ndkGameSetPaused(1);
		else
			ndkGameSetPaused(0);
	}
	
	public boolean m_bFocusPaused;
	public int m_nLastResizeW;
	public int m_nLastResizeH;
	public boolean m_bDelayResizeEvent;
	/**
	 * Number of frames still to clear before the stored resize is replayed.
	 */
	public int m_nDelayResizeCounter;
	
	// GAME ABSTRACTION
    private static native void ndkGameInit();
    private static native void ndkGameResize(int w, int h);
    private static native boolean ndkGameRender();
    private static native void ndkGameSetPaused(int pausedFlag);
}
