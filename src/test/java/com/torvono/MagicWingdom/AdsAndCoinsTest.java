/*
 * Drives the game's banner and coin calls through the static entry points of MagicWingdomActivity
 * and checks what reaches the native game log. The banner comes from AdView, which answers loadAd
 * later on the UI thread. The coins come from TapjoyConnect, which reads the earned total from the
 * tapjoy.points system property at each poll and subtracts what was spent. Each test starts the
 * game with startGame, then waits with awaitLine for the lines its calls should produce.
 */
package com.torvono.MagicWingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.torvono.GameTest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

public class AdsAndCoinsTest extends GameTest
{
    /**
     * Tests set tapjoy.points as the coins earned. Clearing it gives a later test a balance of 0,
     * the default TapjoyConnect uses when the property is unset.
     */
    @After
    public void clearBalance()
    {
        System.clearProperty("tapjoy.points");
    }
    
    @Test
    public void bannerIsCreatedOnceLoadedThenShownAndHiddenInTheOverlay() throws Exception
    {
        MagicWingdomActivity activity = startGame().get();
        // Showing the banner before any ad was requested must not build the overlay layout.
        MagicWingdomActivity.SetAdmobAdVisible(1);
        assertNull(activity.adMobLayout);
        
        // AdView answers loadAd on the UI thread, so the result is awaited in the log rather than
        // read at once.
        MagicWingdomActivity.RequestAdmobAd();
        awaitLine("ndkOnAdRecieved 1");
        AdView banner = activity.adView;
        // A second request keeps the same banner view.
        MagicWingdomActivity.RequestAdmobAd();
        assertSame(banner, activity.adView);
        
        MagicWingdomActivity.SetAdmobAdVisible(1);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertSame(activity.adMobLayout, banner.getParent());
        // Hiding makes the banner invisible and detaches it from the overlay.
        MagicWingdomActivity.SetAdmobAdVisible(0);
        assertEquals(View.INVISIBLE, banner.getVisibility());
        assertNull(banner.getParent());
        // Showing again must reuse the overlay: the content view then holds the GL view below it
        // and the overlay on top, two children and not three.
        MagicWingdomActivity.SetAdmobAdVisible(1);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(Arrays.asList(activity.mGLView, activity.adMobLayout), Arrays.asList(content.getChildAt(0), content.getChildAt(1)));
        assertEquals(2, content.getChildCount());
    }
    
    @Test
    public void failedAdLoadReportsNoAd() throws Exception
    {
        MagicWingdomActivity activity = startGame().get();
        // An AdView with an empty ad unit id makes loadAd call onFailedToReceiveAd. The listener
        // must be set, because with none loadAd calls nothing. The test relies on RequestAdmobAd
        // reusing an existing banner, as the first test shows.
        activity.adView = new AdView(activity, AdSize.BANNER, "");
        activity.adView.setAdListener(activity);
        MagicWingdomActivity.RequestAdmobAd();
        awaitLine("ndkOnAdRecieved 0");
    }
    
    @Test
    public void coinsAreSpentAndAwardedOnceReadyThenOnResume() throws Exception
    {
        // The game finds 5 coins when it becomes ready. They are spent and the 5 are awarded.
        System.setProperty("tapjoy.points", "5");
        ActivityController<MagicWingdomActivity> controller = startGame();
        MagicWingdomActivity.SetGameIsReadyForTapjoy();
        awaitLine("ndkTapjoyAwardCurrencyToGame 5");
        
        // Earned rises to 8 while 5 are spent, so the balance is 3.
        System.setProperty("tapjoy.points", "8");
        MagicWingdomActivity.SetGameIsReadyForTapjoy();
        // A second ready signal must not poll again. Idling and a short sleep give any posted
        // answer time to reach the log before its absence is checked.
        idle();
        Thread.sleep(100);
        assertFalse(log().contains("ndkTapjoyAwardCurrencyToGame 3"));
        // Resuming polls the balance, and the 3 coins are awarded, making two award lines in all.
        controller.pause().resume();
        awaitLine("ndkTapjoyAwardCurrencyToGame 3");
        assertEquals(2, log().stream().filter(line -> line.startsWith("ndkTapjoyAward")).count());
    }
    
    @Test
    public void failedSpendOrEmptyBalanceAwardsNothingAndTheNextReportTriesAgain() throws Exception
    {
        ActivityController<MagicWingdomActivity> controller = startGame();
        // The activity is told of 10 coins while TapjoyConnect's balance is 0, so spending them
        // fails with Balance too low and nothing is awarded.
        controller.get().getUpdatePoints("Coins", 10);
        MagicWingdomActivity.SetGameIsReadyForTapjoy();
        idle();
        
        // A poll on resume then finds 4 coins. The single award line shows that the failed attempt
        // awarded nothing.
        System.setProperty("tapjoy.points", "4");
        controller.pause().resume();
        awaitLine("ndkTapjoyAwardCurrencyToGame 4");
        assertEquals(1, log().stream().filter(line -> line.startsWith("ndkTapjoyAward")).count());
    }
    
    @Test
    public void offerWallOpens() throws Exception
    {
        // TapjoyConnect starts the offer wall as a VIEW intent, which Robolectric records instead
        // of opening.
        startGame();
        MagicWingdomActivity.TapjoyShowOffers();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertFalse(intent.getDataString().isEmpty());
    }
}
