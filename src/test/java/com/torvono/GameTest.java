package com.torvono;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.os.IBinder;
import android.os.Looper;

import com.torvono.MagicWingdom.MagicWingdomActivity;

import host.MarketBillingService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Starts the game as Android does, with the store stand-in bound, and reads what reached the
 * native game stand-in from its log (NDK_LOG).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest
{
    public static final Path NDK_LOG = Paths.get(System.getenv("NDK_LOG"));
    public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> null);
    
    protected Application app;
    protected MarketBillingService store;
    
    @Before
    public void clearLog() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        Files.deleteIfExists(NDK_LOG);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 1536L * 1048576L;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
    }
    
    /** MagicWingdomActivity started with the store bound and window focus, as Android does. */
    public ActivityController<MagicWingdomActivity> startGame()
    {
        return startGame(store = new MarketBillingService(app));
    }
    
    public ActivityController<MagicWingdomActivity> startGame(IBinder billing)
    {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "MarketBillingService"), billing);
        ActivityController<MagicWingdomActivity> controller = Robolectric.buildActivity(MagicWingdomActivity.class).setup();
        controller.windowFocusChanged(true);
        idle();
        return controller;
    }
    
    /** Plays the GL thread's part: surface created and sized, then frames drawn. */
    public static void playFrames(TorvoNoEngineActivity activity, int frames)
    {
        EngineGLRenderer renderer = activity.mGLView.mRenderer;
        renderer.onSurfaceCreated(GL, null);
        renderer.onSurfaceChanged(GL, 480, 320);
        for (int i = 0; i < frames; i++)
            renderer.onDrawFrame(GL);
    }
    
    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }
    
    public static List<String> log() throws Exception
    {
        // The audio line comes once, from whichever audio thread runs first: left out
        return Files.exists(NDK_LOG) ? Files.readAllLines(NDK_LOG).stream().filter(line -> !line.startsWith("ndkGameFillAudioBuffer")).toList() : List.of();
    }
    
    /** Waits up to five seconds, running the main looper, for the line to reach the game. */
    public static void awaitLine(String line) throws Exception
    {
        for (int i = 0; i < 500 && !log().contains(line); i++)
        {
            idle();
            Thread.sleep(10);
        }
        assertTrue(line + " not in " + log(), log().contains(line));
    }
}
