/*
 * Robolectric tests of the game activities, each checking the calls that reached the native game
 * through the lines GameTest.log reads. They drive the activity controller through creation, focus
 * changes, surface and draw callbacks, touch, Back, configuration changes and destroy, and they
 * call the static entry points the game uses for URLs and the restore dialog. Most start from
 * GameTest.startGame, which binds the billing service and gives focus; a test that needs the
 * first-focus start path builds the activity itself.
 */
package com.torvono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioTrack;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.torvono.MagicWingdom.MagicWingdomActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class EngineTest extends GameTest
{
    @Test
    public void startSendsClassLoaderRamApkPathAndSaveDirOnFirstFocus() throws Exception
    {
        // After setup without window focus the GL view does not exist yet, and only the class
        // loader and free RAM have been sent.
        ActivityController<MagicWingdomActivity> controller = Robolectric.buildActivity(MagicWingdomActivity.class).setup();
        MagicWingdomActivity activity = controller.get();
        assertNull(activity.mGLView);
        assertTrue(log().get(0).startsWith("ndkGameSetAppClassLoader org.robolectric"));
        // GameTest sets available memory to 1536 × 1048576 bytes, which divided by 1048576 gives
        // 1536.
        assertEquals("ndkGameSetFreeRAMInMb 1536", log().get(1));
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertFalse(activity.onCreateOptionsMenu(null));
        
        // First focus sends the APK and save paths and makes the GL view the content view.
        controller.windowFocusChanged(true);
        assertTrue(log().contains("ndkGameSetAPKPath " + activity.getApplicationInfo().sourceDir));
        assertNotEquals(null, activity.getApplicationInfo().sourceDir);
        assertTrue(log().contains("ndkGameSetSaveDirPath " + activity.getFilesDir().getAbsolutePath()));
        assertEquals(activity.mGLView, shadowOf(activity).getContentView());
    }
    
    @Test
    public void renderLoopReplaysEarlySizeOnSecondFrameAndQuitsWhenRenderFails() throws Exception
    {
        ActivityController<MagicWingdomActivity> controller = startGame();
        EngineGLRenderer renderer = controller.get().mGLView.mRenderer;
        renderer.onSurfaceCreated(GL, null);
        // Two sizes arrive before the first frame, and only the later one, 480 by 320, is kept.
        renderer.onSurfaceChanged(GL, 100, 50);
        renderer.onSurfaceChanged(GL, 480, 320);
        renderer.onDrawFrame(GL);
        assertFalse(log().contains("ndkGameRender"));
        // By the end of the second frame the log holds init, the kept 480 by 320 size and a
        // render; the 100 by 50 size never reaches the game, and sizes after that pass straight
        // through.
        renderer.onDrawFrame(GL);
        renderer.onSurfaceChanged(GL, 800, 600);
        List<String> lines = log();
        assertEquals(Arrays.asList("ndkGameInit", "ndkGameResize 480 320", "ndkGameRender", "ndkGameResize 800 600"),
                lines.subList(lines.indexOf("ndkGameInit"), lines.size()));
        
        // The game consumes Back and quits: the next render fails
        controller.get().onBackPressed();
        // Back alone does not finish the activity; the finish comes through the failing render,
        // after the main looper runs.
        assertFalse(controller.get().isFinishing());
        renderer.onDrawFrame(GL);
        idle();
        assertEquals("ndkGameDestroy", log().get(log().size() - 1));
        assertTrue(controller.get().isFinishing());
    }
    
    @Test
    public void backFinishesOnlyWhenTheGameDoesNotConsumeItAndNotWhileCheckingLicense() throws Exception
    {
        MagicWingdomActivity activity = startGame().get();
        // With the license flag set, Back is swallowed before the game sees it.
        activity.m_bPauseGameWhileCheckingLicense = true;
        activity.onBackPressed();
        assertFalse(log().contains("ndkGameOnBackPressed"));
        assertFalse(activity.isFinishing());
        
        activity.m_bPauseGameWhileCheckingLicense = false;
        // With the flag cleared again, Back goes to the game, which does not consume it here, so
        // the activity finishes.
        activity.onBackPressed();
        assertTrue(log().contains("ndkGameOnBackPressed"));
        assertTrue(activity.isFinishing());
    }
    
    @Test
    public void touchSendsEveryPointerWithTheActionCodes() throws Exception
    {
        EngineGLSurfaceView view = startGame().get().mGLView;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] xy = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++)
        {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = 7 + i;
            xy[i] = new MotionEvent.PointerCoords();
            xy[i].x = 10 * (i + 1);
            xy[i].y = 20 * (i + 1);
        }
        // Six events over two pointers, id 7 at (10, 20) and id 8 at (20, 40); the pointer-down
        // and pointer-up actions carry index 1 in the index bits.
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL };
        // Clears the start-up lines so that only the touch output remains.
        Files.deleteIfExists(NDK_LOG);
        for (int action : actions)
            assertTrue(view.onTouchEvent(MotionEvent.obtain(0, 0, action, 2, ids, xy, 0, 0, 1, 1, 0, 0, 0, 0)));
        
        // Seven lines for six events, because the move reports both pointers and every other
        // action reports one. Down and pointer-down share one code, up, pointer-up and cancel
        // share another, and move has a third.
        assertEquals(Arrays.asList("ndkGameNotifyPointerEvent 7 10 20 1", "ndkGameNotifyPointerEvent 7 10 20 3", "ndkGameNotifyPointerEvent 8 20 40 3",
                "ndkGameNotifyPointerEvent 8 20 40 1", "ndkGameNotifyPointerEvent 8 20 40 2", "ndkGameNotifyPointerEvent 7 10 20 2",
                "ndkGameNotifyPointerEvent 7 10 20 2"), log());
    }
    
    @Test
    public void focusAndLicenseCheckPauseGameAndAudio() throws Exception
    {
        ActivityController<MagicWingdomActivity> controller = startGame();
        AudioTrackThread audio = controller.get().mAudioRunnable;
        controller.windowFocusChanged(false);
        assertEquals("ndkGameSetPaused 1", log().get(log().size() - 1));
        // The audio thread reacts on its own loop, so the state is polled rather than asserted at
        // once.
        awaitPlayState(audio, AudioTrack.PLAYSTATE_PAUSED);
        
        // While paused nothing is pulled from the game
        Arrays.fill(audio.m_sBuffer, (short) 0);
        // Zeroing the buffer and then waiting about four of the thread's 23 ms sleeps (1024 × 1000
        // / 44100) shows whether anything was pulled.
        Thread.sleep(100);
        assertTrue(Arrays.equals(new short[audio.m_sBuffer.length], audio.m_sBuffer));
        
        controller.windowFocusChanged(true);
        assertEquals("ndkGameSetPaused 0", log().get(log().size() - 1));
        awaitPlayState(audio, AudioTrack.PLAYSTATE_PLAYING);
        Thread.sleep(100);
        assertFalse(Arrays.equals(new short[audio.m_sBuffer.length], audio.m_sBuffer));
        
        // The license flag pauses the game and the audio even while the window has focus.
        controller.get().m_bPauseGameWhileCheckingLicense = true;
        controller.get().UpdateFocusOnChanged();
        assertEquals("ndkGameSetPaused 1", log().get(log().size() - 1));
        awaitPlayState(audio, AudioTrack.PLAYSTATE_PAUSED);
    }
    
    private static void awaitPlayState(AudioTrackThread audio, int state) throws InterruptedException
    {
        // Up to 200 polls 10 ms apart, about two seconds; mTrack is null until the thread has
        // built it.
        for (int i = 0; i < 200 && (audio.mTrack == null || audio.mTrack.getPlayState() != state); i++)
            Thread.sleep(10);
        assertEquals(state, audio.mTrack.getPlayState());
    }
    
    @Test
    public void restoreDialogShowsReplacesAndHides() throws Exception
    {
        startGame();
        TorvoNoEngineActivity.ShowRestoreDialog();
        ProgressDialog first = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Magic Wingdom", shadowOf(first).getTitle().toString());
        assertEquals("Reloading Assets", shadowOf(first).getMessage().toString());
        // A second show dismisses the first dialog and shows a new one.
        TorvoNoEngineActivity.ShowRestoreDialog();
        ProgressDialog second = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
        TorvoNoEngineActivity.HideRestoreDialog();
        assertFalse(second.isShowing());
    }
    
    @Test
    public void openUrlAndDataFromUrlInBothEngineActivities() throws Exception
    {
        startGame();
        Robolectric.buildActivity(TorvoNoEngineNativeActivity.class).setup();
        TorvoNoEngineActivity.android_open_url("http://example.com/a");
        TorvoNoEngineNativeActivity.android_open_url("http://example.com/b");
        // Started activities are read back newest first, so b comes before a.
        for (String url : new String[] { "http://example.com/b", "http://example.com/a" })
        {
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        
        File file = File.createTempFile("data", ".bin");
        Files.write(file.toPath(), new byte[] { 1, 2, 3, 4 });
        String url = file.toURI().toString();
        byte[] data = new byte[4];
        // The whole 4-byte file fits a 100-byte limit; a limit of 3, below the file size, returns
        // 0, a limit of 4 returns 4, and a missing file returns 0.
        assertEquals(4, TorvoNoEngineActivity.android_get_data_from_url(url, data, 100));
        assertTrue(Arrays.equals(new byte[] { 1, 2, 3, 4 }, data));
        assertEquals(0, TorvoNoEngineNativeActivity.android_get_data_from_url(url, data, 3));
        assertEquals(4, TorvoNoEngineNativeActivity.android_get_data_from_url(url, data, 4));
        assertEquals(0, TorvoNoEngineActivity.android_get_data_from_url(url + ".missing", data, 4));
    }
    
    @Test
    public void destroyQueuesGameDestroyAndUnbindsBilling() throws Exception
    {
        // Destroy reaches the game asynchronously, so the test waits for the line while running
        // the main looper; the billing connection is unbound once.
        startGame().destroy();
        awaitLine("ndkGameDestroy");
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
    
    @Test
    public void nativeActivitySendsStartStateFocusAndKeypad() throws Exception
    {
        ActivityController<TorvoNoEngineNativeActivity> controller = Robolectric.buildActivity(TorvoNoEngineNativeActivity.class).setup();
        List<String> lines = log();
        assertTrue(lines.get(0).startsWith("ndkGameSetAppClassLoader org.robolectric"));
        // The native activity sends the paths and the Xperia Play flag right after the class
        // loader and RAM, with the flag at 0 on a default device.
        assertEquals(Arrays.asList("ndkGameSetFreeRAMInMb 1536", "ndkGameSetAPKPath " + controller.get().getApplicationInfo().sourceDir,
                "ndkGameSetSaveDirPath " + controller.get().getFilesDir().getAbsolutePath(), "ndkGameSetIsXperiaPlay 0"), lines.subList(1, 5));
        controller.windowFocusChanged(false);
        assertEquals("ndkGameSetPaused 1", log().get(log().size() - 1));
    }
    
    @Test
    public void xperiaPlaySendsKeypadStateAtStartAndOnConfigurationChange() throws Exception
    {
        // A Sony Ericsson R800i with an exposed navigation keypad is taken as an Xperia Play with
        // the keypad shown.
        ShadowBuild.setManufacturer("Sony Ericsson");
        ShadowBuild.setModel("R800i");
        RuntimeEnvironment.setQualifiers("navexposed");
        ActivityController<TorvoNoEngineNativeActivity> controller = Robolectric.buildActivity(TorvoNoEngineNativeActivity.class).setup();
        assertTrue(log().containsAll(Arrays.asList("ndkGameSetIsXperiaPlay 1", "ndkGameSetIsXperiaPlayKeyPadShown 1")));
        
        Configuration config = new Configuration(controller.get().getResources().getConfiguration());
        // Hiding navigation in a configuration change sends keypad shown 0.
        config.navigationHidden = Configuration.NAVIGATIONHIDDEN_YES;
        controller.configurationChange(config);
        assertEquals("ndkGameSetIsXperiaPlayKeyPadShown 0", log().get(log().size() - 1));
    }
}
