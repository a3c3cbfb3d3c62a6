package com.torvono;

import android.app.ActivityManager;
import android.app.NativeActivity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Unlike TorvoNoEngineActivity there is no GL view here, so pause state goes straight to native
 * code.
 */
public class TorvoNoEngineNativeActivity extends NativeActivity 
{
    public TorvoNoEngineNativeActivity() 
    {
        mHasFocus = true;
        m_bPauseGameWhileCheckingLicense = false;
    }
    
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Set before the native calls below so that callbacks made from them can reach the
        // activity.
        static_activity_ref = this;
        
        // Send Android class loader to C/C++
        ClassLoader cl = TorvoNoEngineNativeActivity.class.getClassLoader();
        ndkGameSetAppClassLoader(cl);
        
        // Start audio thread...
        mAudioRunnable = new AudioTrackThread();
        mAudioThread = new Thread(mAudioRunnable);
        mAudioThread.start();
        
        // Get free RAM and send it to game code:
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo( memoryInfo );
        // Whole megabytes, rounded down, the same as in TorvoNoEngineActivity.
        long availableMegs = memoryInfo.availMem / 1048576L;
        
        // Send this information to C/C++ layer:
        int nFreeRAM = (int)availableMegs;
        ndkGameSetFreeRAMInMb( nFreeRAM);
        
        // Send apk path to gameapp:
        String apk_path = "";
        
        try {
            String p_name = getPackageName();
            PackageManager pm = getPackageManager();
            
            ApplicationInfo a_info = pm.getPackageInfo(p_name, 0).applicationInfo;
            apk_path = a_info.sourceDir;
            ndkGameSetAPKPath(apk_path);
        }
        catch (PackageManager.NameNotFoundException e) {
            ndkGameSetAPKPath(apk_path);
        }
        
        // Set game data dirpath
        File f_file = getFilesDir();
        String f_name = f_file.getAbsolutePath();
        ndkGameSetSaveDirPath(f_name);
        
        // Is device a Xperia PLAY?
        boolean xperia_play = IsDeviceXPeriaPLAY();
        // The device flag is always sent. The keypad state below is sent only on matching devices.
        ndkGameSetIsXperiaPlay( (xperia_play == true) ? 1 : 0);
        
        // Keep user informed about the state of the keypad
        Configuration config = getResources().getConfiguration();
        CheckXperiaPLAYConfig( config);
    }
    
    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        
        mHasFocus = hasFocus;
        
        UpdateFocusOnChanged();
    }
    
    public void UpdateFocusOnChanged()
    {
        // Same pause rule as TorvoNoEngineActivity, but the paused flag goes directly to
        // ndkGameSetPaused on the calling thread.
        if (!mHasFocus || m_bPauseGameWhileCheckingLicense)
        {
            mAudioRunnable.SetPaused(true);
            ndkGameSetPaused(1);
        }
        else
        {
            mAudioRunnable.SetPaused(false);
            ndkGameSetPaused(0);
        }
    }
    
    @Override protected void onDestroy()
    {
        static_activity_ref = null;
        super.onDestroy();
    }
    
    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        
        // Keep user informed about the state of the keypad
        CheckXperiaPLAYConfig( newConfig);
    }
    
    public void CheckXperiaPLAYConfig( Configuration newConfig)
    {
        // Keep user informed about the state of the keypad
        if ( IsDeviceXPeriaPLAY())
        {
            int nav = newConfig.navigationHidden;
            boolean keypadAvailable = true;
            
            // An undefined navigation state counts as hidden, so the keypad is reported as
            // available only when explicitly shown.
            if((nav == Configuration.NAVIGATIONHIDDEN_YES)||(nav == Configuration.NAVIGATIONHIDDEN_UNDEFINED))
            {
                keypadAvailable = false;
            }
            ndkGameSetIsXperiaPlayKeyPadShown( (keypadAvailable == true) ? 1 : 0);
        }
    }
    
    public boolean IsDeviceXPeriaPLAY()
    {
        // The manufacturer substring and one of the two model substrings must both match;
        // String.contains is case-sensitive.
        return (Build.MANUFACTURER.contains("Sony Ericsson") && (Build.MODEL.contains("R800") || Build.MODEL.contains("Z1i")));
    }
    
    /**
     * static_activity_ref is null before onCreate and after onDestroy, and a call outside that
     * window throws NullPointerException.
     */
    static public void android_open_url(String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        static_activity_ref.startActivity(intent);
    }
    
    /**
     * Same contract as TorvoNoEngineActivity.android_get_data_from_url: the byte count, or 0 for
     * empty, failed or oversized responses.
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
                
                // Example: with a limit of 10 and an 11-byte response, the result is 0 after the
                // first 10 bytes of data were written.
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
    
    // APK path!
    private static native void ndkGameSetAPKPath(String key);
    
    // Provide Android class loader to C side...
    private static native void ndkGameSetAppClassLoader(Object cl);
    
    // Savegame path!
    private static native void ndkGameSetSaveDirPath(String key);
    
    // Set number of free RAM in MB
    public static native void ndkGameSetFreeRAMInMb(int value);
    
    // Paywall activity result
    public static native void ndkOnBillingFinished(int result, String text);
    
    private static native void ndkGameSetPaused(int pausedFlag);
    
    private static native void ndkGameSetIsXperiaPlay(int xperiaPlayFlag);
    private static native void ndkGameSetIsXperiaPlayKeyPadShown(int keyPadVisibleFlag);
    
    //
    // Internal:
    //
    public AudioTrackThread mAudioRunnable;
    private Thread mAudioThread;
    public boolean mHasFocus;
    
    public boolean m_bPauseGameWhileCheckingLicense;
    
    public static TorvoNoEngineNativeActivity static_activity_ref = null;
}
