/*
 * Connects native game code to Facebook, an AdMob banner, Tapjoy points and in-app billing. Native
 * code calls the static methods, which reach the one live activity through my_static_activity_ref
 * (set in onCreate, cleared in onDestroy). Dialogs, views and Tapjoy offers are moved to the UI
 * thread with runOnUiThread. Results from SDK callbacks go back to native code as Runnables handed
 * to queueEventRender, while billing request failures are reported directly. onCreate must have
 * run before any static entry point does anything, and Tapjoy balances are only fetched after
 * native code calls SetGameIsReadyForTapjoy.
 */
package com.torvono.MagicWingdom;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.torvono.TorvoNoEngineActivity;
import com.torvono.billing.BillingService;
import com.torvono.billing.Consts;
import com.torvono.billing.PurchaseObserver;
import com.torvono.billing.ResponseHandler;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyEarnedPointsNotifier;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * The activity is itself the AdMob listener and the Tapjoy notifier, so it passes itself to
 * AdView.setAdListener and to the Tapjoy calls rather than building separate listener objects.
 */
public class MagicWingdomActivity extends TorvoNoEngineActivity implements AdListener, TapjoyNotifier, TapjoyEarnedPointsNotifier, TapjoySpendPointsNotifier {
    
	private static final String TAG = "MagicWingdom";
	
	/**
	 * One Facebook client serves every login, dialog and graph request; onCreate restores its
	 * saved session from mPrefs before any of them run.
	 */
	Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	SharedPreferences mPrefs;
	AsyncFacebookRunner async_facebook;
	
	AdView adView = null;
	LinearLayout adMobLayout = null;
	
	/**
	 * Every static entry point and nested listener reaches the activity through this field; the
	 * static entry points return early while it is null, that is, before onCreate and after
	 * onDestroy.
	 */
	public static MagicWingdomActivity my_static_activity_ref = null;
	
	/**
	 * onResume fetches the Tapjoy balance only once this is true, and only SetGameIsReadyForTapjoy
	 * sets it, so balance polling waits until native code says it is ready.
	 */
	private boolean m_bGameReadyForTapjoy;
	/**
	 * Amount of a Tapjoy spend still awaiting its response; nonzero blocks a new spend in
	 * getUpdatePoints, and the spend response or spend failure sets it back to 0.
	 */
	private int m_nTapjoyCoinsToAward;
	
	//In-App Billing
    private Handler mBillingHandler;
    private BillingService mBillingService;
    private TorvoNoPurchaseObserver mBillingObserver;
	
	static { System.loadLibrary("_magic_wingdom_ndk"); }
	
	// No options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false tells Android not to show an options menu.
        return false;
    }
    
    // No options menu to prepare
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }    
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published before any SDK setup so callbacks and native calls that arrive during setup
        // can already find the activity.
        my_static_activity_ref = this;
        
        mRestoreDlgCaption = "Magic Wingdom";
        mRestoreDlgText = "Reloading Assets";
        
        //Billing Init
        mBillingHandler = new Handler();
        // The observer is registered with ResponseHandler here and again in onStart, and
        // unregistered in onStop, so it receives billing callbacks while the activity is started.
        mBillingObserver = new TorvoNoPurchaseObserver(mBillingHandler);
        mBillingService = new BillingService();
        mBillingService.setContext(this);

        // Check if billing is supported.
        ResponseHandler.register(mBillingObserver);
        // The result is not acted on and onBillingSupported ignores its flag too, so TryToPurchase
        // still tries, and a refused request is reported through its return check.
        if (!mBillingService.checkBillingSupported()) {
        	// Nothing to do when billing is unsupported.
        }
        
        //Facebook Init
        mPrefs = getPreferences(MODE_PRIVATE);
        // The keys match the ones LogInDialog.onComplete writes; a missing token stays null and a
        // missing expiry reads as 0, and both leave the Facebook client unchanged.
        String access_token = mPrefs.getString("access_token", null);
        long expires = mPrefs.getLong("access_expires", 0);
        if(access_token != null) {
          facebook.setAccessToken(access_token);
        }
        if(expires != 0) {
          facebook.setAccessExpires(expires);
        }
        // Graph requests made through this runner answer on listener callbacks instead of blocking
        // the caller, unlike the direct facebook.request in UserPicThread.
        async_facebook = new AsyncFacebookRunner(facebook);
        
        //Tapjoy Init
        m_bGameReadyForTapjoy = false;
        m_nTapjoyCoinsToAward = 0;
        // requestTapjoyConnect has to come first, since getTapjoyConnectInstance is used right
        // after it and in every later Tapjoy call.
        TapjoyConnect.requestTapjoyConnect(this, "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");
        TapjoyConnect.getTapjoyConnectInstance().setEarnedPointsNotifier(this);
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Passes the login activity result back to the Facebook client so LogInDialog's listener
      // receives the outcome of an authorize that went through another activity.
      facebook.authorizeCallback(requestCode, resultCode, data);
    }
	
    public void onResume() {
    	super.onResume();
    	// Each return to the foreground may refresh the saved Facebook token, and once the game is
    	// ready for Tapjoy it polls the balance again, which can start a spend in getUpdatePoints.
    	facebook.extendAccessTokenIfNeeded(this, null);
    	if ( m_bGameReadyForTapjoy ) TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        ResponseHandler.register(mBillingObserver);
    }   
    
    @Override
    protected void onStop() {
        super.onStop();
        // Matches the register in onStart, so the observer is not called while the activity is
        // stopped.
        ResponseHandler.unregister(mBillingObserver);
    }
    
    public void onDestroy() {
      super.onDestroy();
      // Clearing the static reference first makes later native calls to the static entry points
      // return early instead of touching a destroyed activity.
      my_static_activity_ref = null;
      if ( adView != null ) adView.destroy();
      mBillingService.unbind();
    }
    
    /**
     * Maps billing callbacks to ndkOnBillingFinished codes with an item id or a short word, each
     * queued with queueEventRender.
     */
    private class TorvoNoPurchaseObserver extends PurchaseObserver {
        public TorvoNoPurchaseObserver(Handler handler) {
            super(MagicWingdomActivity.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            return;
        }
        
        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload, int startId, String notificationId) {
            // PURCHASED reports 0 and CANCELED and REFUNDED report 1, each with the item id; any
            // other state reports nothing to native code but still reaches the confirmation below.
            if ( purchaseState == Consts.PurchaseState.PURCHASED )
            {
            	queueEventRender(new Runnable() { public void run() { ndkOnBillingFinished(0,itemId); } });
            }
            else if ( purchaseState == Consts.PurchaseState.CANCELED )
            {
            	queueEventRender(new Runnable() { public void run() { ndkOnBillingFinished(1,itemId); } });
            }
            else if ( purchaseState == Consts.PurchaseState.REFUNDED )
            {
            	queueEventRender(new Runnable() { public void run() { ndkOnBillingFinished(1,itemId); } });
            }
            
            // Send the product up for confirmation.
            ArrayList<String> notifyList = new ArrayList<String>();

            // Send the API the notification's Id for confirmation.
            if (notificationId != null) {
                    // The list only ever holds this one id; a null notification id sends no
                    // confirmation at all.
                    notifyList.add(notificationId);
                    String[] notifyIds = notifyList.toArray(new String[notifyList.size()]);
                    mBillingService.confirmNotifications(startId,notifyIds);
            }
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) {
            // RESULT_OK reports 10 with "sent", a user cancel 1 with "cancel", and every other
            // response code 2 with "error".
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
            	queueEventRender(new Runnable() { public void run() { ndkOnBillingFinished(10,"sent"); } });
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
            	queueEventRender(new Runnable() { public void run() { ndkOnBillingFinished(1,"cancel"); } });
            } else { 
            	queueEventRender(new Runnable() { public void run() { ndkOnBillingFinished(2,"error"); } });
            }
            
        }
        
        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions requests, Consts.ResponseCode responseCode) {
                // RESULT_OK reports 6 with "success"; any other code reports 3 with "error".
                if (responseCode == Consts.ResponseCode.RESULT_OK) {
                	queueEventRender(new Runnable() { public void run() { ndkOnBillingFinished(6, "success"); } });
                }else {
                	queueEventRender(new Runnable() { public void run() { ndkOnBillingFinished(3, "error"); } });
                }
        }
    }
    
    /*
     * AdMob Ad stuff
     */
    @Override
    public void onReceiveAd(Ad arg0) {
    	// ndkOnAdRecieved gets 1 when an ad has loaded and 0 when loading failed; the error code
    	// is not passed on.
    	ndkOnAdRecieved(1);
    }
    
    @Override
    public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
    	ndkOnAdRecieved(0);
    }
    
    @Override
    public void onPresentScreen(Ad ad) {
    }
    
    @Override
    public void onDismissScreen(Ad ad) {
    }
    
    @Override
    public void onLeaveApplication(Ad ad) {
    }

    /*
     * AdMob stuff
     */
    public static void RequestAdmobAd()
    {
    	if ( my_static_activity_ref == null ) return;
    	
    	// The AdView has to be built and loaded on the UI thread, so the work is posted there; the
    	// reference is checked again inside because the activity can be destroyed before the
    	// Runnable runs.
    	my_static_activity_ref.runOnUiThread(new Runnable() {
    	    public void run() {
    	    	
    	    	if ( my_static_activity_ref == null ) return;
    	    	
    	    	if ( my_static_activity_ref.adView == null )
    	    	{
    	    		// Built only on the first call and kept afterwards, so every later call loads
    	    		// a new ad into the same view; the view is not attached to any layout here,
    	    		// SetAdmobAdVisible does that.
    	    		my_static_activity_ref.adView = new AdView(my_static_activity_ref, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
    	    		my_static_activity_ref.adView.setAdListener(my_static_activity_ref);
    	    	}
    	    	
    	    	if ( my_static_activity_ref.adView == null ) return;
    	    	
    	    	// Initiate a generic request to load it with an ad
    	    	AdRequest request = new AdRequest();
    	    	my_static_activity_ref.adView.loadAd(request);
	        }
	    });
    }
    
    public static void RequestFreshAdmbobAd()
    {
    	//nothing for now
    }
    
    public static void SetAdmobAdPosition(int pos_x, int pos_y, float scale)
    {
    }
    
    public static void SetAdmobAdVisible(int bShow)
    {
    	if ( my_static_activity_ref == null ) return;
    	if ( my_static_activity_ref.adView == null ) return;
    	
    	// Only 0 hides the banner; any other value, for example 5, shows it.
    	final int vis_fin = (bShow==0)?(View.INVISIBLE):(View.VISIBLE);
    	
    	if ( my_static_activity_ref != null )
    	{
    		my_static_activity_ref.runOnUiThread(new Runnable() {
	    	    public void run() {
	    	    	if ( my_static_activity_ref != null && my_static_activity_ref.adView != null )
	    	    	{
	    	    		my_static_activity_ref.adView.setVisibility(vis_fin);
	    	    		
	    	    		// Showing attaches the banner to adMobLayout only when it has no parent
	    	    		// yet, because Android's addView throws for a view that already has one;
	    	    		// repeated show calls just set visibility.
	    	    		if ( vis_fin == View.VISIBLE )
	    	    		{
	    	    			if ( my_static_activity_ref.adView.getParent() == null )
	    	    			{
	    	    				if ( my_static_activity_ref.adMobLayout == null )
			    	    		{
			    	    			// The full-screen LinearLayout is created and laid over the
			    	    			// content with addContentView only once and then reused for
			    	    			// every later show.
			    	    			my_static_activity_ref.adMobLayout = new LinearLayout(my_static_activity_ref);
			    	    			my_static_activity_ref.addContentView(my_static_activity_ref.adMobLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
			    	    		}
			    	    		
			    	    		if ( my_static_activity_ref.adMobLayout != null )
			    	    		{
			    	    			my_static_activity_ref.adMobLayout.addView(my_static_activity_ref.adView);
			    	    		}
			    	    	}
	    	    		}
	    	    		else
	    	    		{
	    	    			// Hiding sets the view invisible and then detaches it from
	    	    			// adMobLayout, which stays in place so the next show reuses it.
	    	    			if ( my_static_activity_ref.adView.getParent() != null )
	    	    			{
	    	    				if ( my_static_activity_ref.adMobLayout != null )
			    	    		{
			    	    			my_static_activity_ref.adMobLayout.removeView(my_static_activity_ref.adView);
			    	    		}
	    	    			}
	    	    		}
	    	    	}
		        }
		    });
    	}
    }
    
    /*
     * Tapjoy stuff
     */
    static public native void ndkTapjoyAwardCurrencyToGame(int nCoins);
    
    public static void TapjoyShowOffers()
    {
    	if ( my_static_activity_ref != null )
    	{
    		// showOffers is posted to the UI thread because it opens Tapjoy's offer screen.
    		my_static_activity_ref.runOnUiThread(new Runnable() {
	    	    public void run() {
	    	    	TapjoyConnect.getTapjoyConnectInstance().showOffers();
		        }
		    });
    	}
    }
    
    public static void SetGameIsReadyForTapjoy()
    {
    	if ( my_static_activity_ref == null ) return;
    	// Only the first call does anything: it sets the flag and fetches the balance at once, and
    	// after that onResume does the fetching.
    	if ( my_static_activity_ref.m_bGameReadyForTapjoy == true ) return;
    	
		my_static_activity_ref.m_bGameReadyForTapjoy = true;
		my_static_activity_ref.runOnUiThread(new Runnable() {
    	    public void run() {
    	    	TapjoyConnect.getTapjoyConnectInstance().getTapPoints(my_static_activity_ref);
	        }
	    });
    }
    
    public void getUpdatePoints(String currencyName, int pointTotal)
    {
    	// Spends the whole reported balance, but only when no earlier spend is pending, so one
    	// balance is not spent twice. Example: a balance of 50 with nothing pending stores 50 and
    	// spends 50. A second report of 50 before the spend response arrives is ignored.
    	if ( pointTotal > 0 && m_nTapjoyCoinsToAward == 0 )
		{
    		m_nTapjoyCoinsToAward = pointTotal;
    		// The spend result arrives in getSpendPointsResponse or getSpendPointsResponseFailed,
    		// which clear the pending amount.
    		TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(pointTotal,this);
		}
    }
    
    public void getUpdatePointsFailed(String error)
    {
    }
    
    public void earnedTapPoints(int amount)
    {
    }
    
    public void getSpendPointsResponse(String currencyName, int pointTotal)
    {
    	if ( m_nTapjoyCoinsToAward > 0 )
		{
    		// The award is the amount stored when the spend started, not this response's
    		// pointTotal. Example: 50 pending queues an award of 50 and resets the field to 0, so
    		// the next balance report can start a spend; a response with nothing pending awards
    		// nothing.
    		final int pointTotalFinal = m_nTapjoyCoinsToAward;
    		m_nTapjoyCoinsToAward = 0;
    		
    		if ( my_static_activity_ref != null )
        	{
        		my_static_activity_ref.queueEventRender(new Runnable() {
    	    	    public void run() {
    	    	    	ndkTapjoyAwardCurrencyToGame(pointTotalFinal);
    		        }
	    	    });
        	}
		}
    	
    }
    
    public void getSpendPointsResponseFailed(String error)
    {
    	// The pending amount is dropped without an award, and the next balance fetch in onResume
    	// can try to spend it again.
    	m_nTapjoyCoinsToAward = 0;
    }
    
    /*
     * Facebook stuff
     */
    
    static public native void ndkFacebookDidLogin(int iOk);

    /**
     * FriendsListener always passes 0, 0 and null for the last three arguments; pictures come
     * separately through ndkFacebookAddFriendPic keyed by id.
     */
    static public native void ndkFacebookAddFriend(String pic_url, String name, int ingamePlayer, int extAppFriend, int nReqSend, int[] pixels);
    static public native void ndkFacebookAddAcceptRequest(String szRequestId, String facebook_id, String name);
    static public native void ndkFacebookAddAskRequest(String szRequestId, String facebook_id, String name);

    static public native void ndkFacebookAddFriendPic(String facebook_id, int w, int h, int[] pixels);
    static public native void ndkFacebookAddFriendsDone();
    
    static public native void ndkFacebookOnAcceptCoinsResult(int iOk);
    static public native void ndkFacebookOnSendCoinsResult(int iOk);
    static public native void ndkFacebookOnAskCoinsResult(int iOk);
    static public native void ndkFacebookOnWallPost(int iOk);
	
    public static void FacebookLogIn()
    {
    	if ( my_static_activity_ref == null ) return;
		
		// authorize opens a dialog, so LogInDialog runs on the UI thread and answers through
		// ndkFacebookDidLogin.
		my_static_activity_ref.runOnUiThread(new LogInDialog());
    }
    
    public static int IsFacebookLoggedIn()
    {
    	// Returned as 1 or 0 for native code; no activity counts as logged out.
    	return (my_static_activity_ref != null && my_static_activity_ref.facebook.isSessionValid() )?(1):(0);
    }
    
    public static void FacebookRequestListOfFriends()
    {
    	if ( my_static_activity_ref == null ) return;
    	
    	Bundle params = new Bundle();
        // FriendsListener reads id, name and installed from each entry of the reply's data array.
        params.putString("fields", "installed,name");
        my_static_activity_ref.async_facebook.request("me/friends",params,"GET",new FriendsListener(),null);
    }
    
    public static void FacebookRequestUserPic(String user_id)
    {
    	// Runs on its own thread because UserPicThread uses the blocking facebook.request and then
    	// downloads the image.
    	new UserPicThread(user_id).start();
    }
    
    public static void FacebookCheckAppRequests()
    {
    	if ( my_static_activity_ref == null ) return;
    	
    	Bundle params = new Bundle();
    	// AppRequestsListener sorts the pending requests into gifts and asks by their message
    	// text.
    	my_static_activity_ref.async_facebook.request("me/apprequests",params,"GET",new AppRequestsListener(),null);
    }
    
    public static void FacebookSendCoinsToFriend(String userID, int amount)
    {
    	if ( my_static_activity_ref == null ) return;
    	
    	my_static_activity_ref.runOnUiThread(new Runnable() {
	    	    public void run() {
	    	    	// The text must keep matching the pattern in AppRequestsListener for the
	    	    	// friend's game to see a gift: 25 gives "Here is a 25 coins gift from me",
	    	    	// which matches, while -5 puts a minus sign before the digits and does not.
	    	    	String message = String.format("Here is a %d coins gift from me", amount);
	    			
	    			Bundle params = new Bundle();
	    			params.putString("message", message);
	    			params.putString("notification_text", "Gift Notification");
	    			params.putString("title", "Send Gift");
	    			params.putString("to", userID);
	    			
	    			my_static_activity_ref.facebook.dialog(my_static_activity_ref, "apprequests",params,
	    					new Facebook.DialogListener() {
	    			  
	    			    @Override
	    			    public void onComplete(Bundle values) {
	    			    	String requestId = values.getString("request");
	    			    	// The dialog result holds a request id only when a request was sent;
	    			    	// without one the result is 0.
	    			    	final boolean success = (requestId!=null);
	    			  
	    			    	my_static_activity_ref.queueEventRender(new Runnable() { public void run() { 
	    			    			if ( success ) ndkFacebookOnSendCoinsResult(1);
	    			    			else ndkFacebookOnSendCoinsResult(0);} });
	    			    }
	    			  
	    			    @Override
	    			    public void onFacebookError(FacebookError error) {
	    			    	my_static_activity_ref.queueEventRender(new Runnable() { public void run() { ndkFacebookOnSendCoinsResult(0); } });
	    			    }
	    			  
	    			    @Override
	    			    public void onError(DialogError e) {
	    			    	my_static_activity_ref.queueEventRender(new Runnable() { public void run() { ndkFacebookOnSendCoinsResult(0); } });
	    			    }
	    			  
	    			    @Override
	    			    public void onCancel() {
	    			    	my_static_activity_ref.queueEventRender(new Runnable() { public void run() { ndkFacebookOnSendCoinsResult(0); } });
	    			    }
	    			});
		        }
		    });
    }
    
    public static void FacebookAskCoinsFromFriend(String userID)
    {
    	if ( my_static_activity_ref == null ) return;
    	
    	my_static_activity_ref.runOnUiThread(new AskCoinsDialog(userID));
    }
    
    public static void FacebookDeleteAppRequest(String requestId, int request_type)
    {
    	if ( my_static_activity_ref == null ) return;
    	
    	Bundle params = new Bundle();
    	// Deleting a request always reports through ndkFacebookOnAcceptCoinsResult in
    	// DeleteAppRequestListener, whatever request_type is passed.
    	my_static_activity_ref.async_facebook.request(requestId,params,"DELETE",new DeleteAppRequestListener(),null);
    }
    
    public static void FacebookInviteFriend(String userID)
    {
    	if ( my_static_activity_ref == null ) return;
    	
    	my_static_activity_ref.runOnUiThread(new InviteFriendDialog(userID));
    }
    
    public static void FacebookPostToWall(String strText)
    {
    	if ( my_static_activity_ref == null ) return;
    	
    	my_static_activity_ref.runOnUiThread(new PostToWallDialog(strText));
    }
    
    public static void TryToPurchase(String Android_SKU)
    {
    	// A refused request reports 2 with "error" directly on the caller's thread instead of
    	// through queueEventRender; with no activity nothing is reported.
    	if ( my_static_activity_ref != null && !my_static_activity_ref.mBillingService.requestPurchase(Android_SKU, null) )
    	{
    		ndkOnBillingFinished(2,"error");
    	}
    }
    
    public static void TryToRestorePurchases()
    {
    	// A refused restore reports 3 with "error" directly; with no activity nothing is reported.
    	if ( my_static_activity_ref != null && !my_static_activity_ref.mBillingService.restoreTransactions() )
    	{
    		ndkOnBillingFinished(3,"error");
    	}
    }

    /**
     * FacebookLogIn's runnable. A granted session is saved in mPrefs under the keys onCreate reads
     * back, and 1 goes to native code; an error or cancel reports 0. Results go to the render queue.
     */
    static class LogInDialog implements Runnable, Facebook.DialogListener {

        @Override
        public void run() {
            MagicWingdomActivity.my_static_activity_ref.facebook.authorize(MagicWingdomActivity.my_static_activity_ref, this);
        }


        @Override
        public void onComplete(Bundle values) {
            MagicWingdomActivity activity = MagicWingdomActivity.my_static_activity_ref;
            // Saves token and expiry under the keys onCreate reads, so the next launch restores
            // the session without logging in again.
            activity.mPrefs.edit().putString("access_token", activity.facebook.getAccessToken())
                .putLong("access_expires", activity.facebook.getAccessExpires()).commit();

            activity.queueEventRender(new Runnable() { public void run() { MagicWingdomActivity.ndkFacebookDidLogin(1); } });
        }


        @Override
        public void onFacebookError(FacebookError error) {
            // A Facebook error and a dialog error both end the same way as a cancel, reporting 0.
            onCancel();
        }


        @Override
        public void onError(DialogError e) {
            onCancel();
        }


        @Override
        public void onCancel() {
            MagicWingdomActivity.my_static_activity_ref.queueEventRender(new Runnable() { public void run() { MagicWingdomActivity.ndkFacebookDidLogin(0); } });
        }
    }

    /**
     * Reply to me/friends: each friend goes to native code with its picture address, name and whether
     * it has the game installed, then the end of the list. An error ends an empty list.
     */
    static class FriendsListener implements AsyncFacebookRunner.RequestListener {

        @Override
        public void onComplete(String response, Object state) {
            try {
                JSONArray friends = new JSONObject(response).getJSONArray("data");
                for (int i = 0; i < friends.length(); i++) {
                    JSONObject friend = friends.getJSONObject(i);
                    // The picture address is built from the friend's id; a friend without an id
                    // throws JSONException and ends the loop.
                    final String picUrl = "https://graph.facebook.com/" + friend.getString("id") + "/picture";
                    final String name = friend.optString("name", null);
                    // A missing name gives null, and a missing installed flag reads as false and
                    // so as 0.
                    final int installed = friend.optBoolean("installed") ? 1 : 0;

                    MagicWingdomActivity.my_static_activity_ref.queueEventRender(new Runnable() { public void run() {
                        MagicWingdomActivity.ndkFacebookAddFriend(picUrl, name, installed, 0, 0, null); } });
                }
            } catch (JSONException e) {
                // What was read before the bad entry stays in the list.
            }
            // Runs after a full list and after a parse error alike, so native code gets one
            // end-of-list call per reply.
            listDone();
        }


        @Override
        public void onFacebookError(FacebookError error, Object state) {
            listDone();
        }


        private void listDone() {
            MagicWingdomActivity.my_static_activity_ref.queueEventRender(new Runnable() { public void run() { MagicWingdomActivity.ndkFacebookAddFriendsDone(); } });
        }
    }

    /**
     * FacebookRequestUserPic's thread: asks the graph for the user's picture address without
     * redirect, loads and decodes the image there and sends its ARGB pixels to native code. A failure
     * sends nothing.
     */
    static class UserPicThread extends Thread {

        final String user_id;

        UserPicThread(String user_id) {
            this.user_id = user_id;
        }

        @Override
        public void run() {
            try {
                Bundle params = new Bundle();
                // With redirect false the graph answers with JSON holding data.url instead of the
                // image itself, which is read in the next line.
                params.putString("redirect", "false");
                String reply = MagicWingdomActivity.my_static_activity_ref.facebook.request(user_id + "/picture", params, "GET");
                String url = new JSONObject(reply).getJSONObject("data").getString("url");

                InputStream is = new URL(url).openStream();
                // decodeStream returns null for data it cannot decode; getWidth then throws, the
                // catch below takes it, and nothing is sent.
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();

                final int w = bitmap.getWidth();
                final int h = bitmap.getHeight();
                // One int per pixel, read row by row with a stride of w; a 50 by 50 picture gives
                // 2500 entries.
                final int[] pixels = new int[w * h];
                bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

                MagicWingdomActivity.my_static_activity_ref.queueEventRender(new Runnable() { public void run() {
                    MagicWingdomActivity.ndkFacebookAddFriendPic(user_id, w, h, pixels); } });
            } catch (Exception e) {
                // No picture for the game
            }
        }
    }

    /**
     * Reply to me/apprequests: a coins gift (as FacebookSendCoinsToFriend sends) goes to native code
     * as a request to accept, a coins ask (as AskCoinsDialog sends) as an ask; other requests,
     * such as invites, are not passed on.
     */
    static class AppRequestsListener implements AsyncFacebookRunner.RequestListener {

        @Override
        public void onComplete(String response, Object state) {
            try {
                JSONArray requests = new JSONObject(response).getJSONArray("data");
                for (int i = 0; i < requests.length(); i++) {
                    JSONObject request = requests.getJSONObject(i);
                    JSONObject from = request.getJSONObject("from");
                    final String requestId = request.getString("id");
                    final String fromId = from.getString("id");
                    final String fromName = from.optString("name", null);
                    // optString gives an empty string when there is no message, which matches
                    // neither kind, so the request is skipped.
                    String message = request.optString("message");

                    // Matches only the exact text FacebookSendCoinsToFriend builds, with any count
                    // of digits, such as "Here is a 120 coins gift from me".
                    if (message.matches("Here is a \\d+ coins gift from me")) {
                        MagicWingdomActivity.my_static_activity_ref.queueEventRender(new Runnable() { public void run() {
                            MagicWingdomActivity.ndkFacebookAddAcceptRequest(requestId, fromId, fromName); } });
                    } else if (message.equals(AskCoinsDialog.ASK_MESSAGE)) {
                        MagicWingdomActivity.my_static_activity_ref.queueEventRender(new Runnable() { public void run() {
                            MagicWingdomActivity.ndkFacebookAddAskRequest(requestId, fromId, fromName); } });
                    }
                }
            } catch (JSONException e) {
                // The requests read before the bad entry are passed on.
            }
        }


        @Override
        public void onFacebookError(FacebookError error, Object state) {
        }
    }

    /**
     * FacebookAskCoinsFromFriend's runnable: an apprequests dialog asking the friend for coins, with
     * AskCoinsDialogListener as listener.
     */
    static class AskCoinsDialog implements Runnable {

        /**
         * Written by AskCoinsDialog and compared by AppRequestsListener, so the two stay in step
         * only while both use this constant.
         */
        static final String ASK_MESSAGE = "Could you send me some coins?";

        final String userId;

        AskCoinsDialog(String userId) {
            this.userId = userId;
        }

        @Override
        public void run() {
            Bundle params = new Bundle();
            params.putString("message", ASK_MESSAGE);
            params.putString("notification_text", "Coins Request");
            params.putString("title", "Ask for Coins");
            params.putString("to", userId);

            MagicWingdomActivity.my_static_activity_ref.facebook.dialog(MagicWingdomActivity.my_static_activity_ref, "apprequests", params,
                    new AskCoinsDialogListener(this));
        }
    }

    /**
     * Reports the ask dialog's outcome through ndkFacebookOnAskCoinsResult: 1 when the result
     * holds a request id, 0 for no id, an error or a cancel, on the render queue.
     */
    static class AskCoinsDialogListener implements Facebook.DialogListener {

        final AskCoinsDialog outer;

        AskCoinsDialogListener(AskCoinsDialog outer) {
            this.outer = outer;
        }

        @Override
        public void onComplete(Bundle values) {
            String requestId = values.getString("request");
            final boolean success = (requestId!=null);


            MagicWingdomActivity.my_static_activity_ref.queueEventRender(new Runnable() { public void run() {
                if ( success ) MagicWingdomActivity.ndkFacebookOnAskCoinsResult(1);
                else MagicWingdomActivity.ndkFacebookOnAskCoinsResult(0);} });
        }


        @Override
        public void onFacebookError(FacebookError error) {
            MagicWingdomActivity.my_static_activity_ref.queueEventRender(new Runnable() { public void run() { MagicWingdomActivity.ndkFacebookOnAskCoinsResult(0); } });
        }


        @Override
        public void onError(DialogError e) {
            MagicWingdomActivity.my_static_activity_ref.queueEventRender(new Runnable() { public void run() { MagicWingdomActivity.ndkFacebookOnAskCoinsResult(0); } });
        }


        @Override
        public void onCancel() {
            MagicWingdomActivity.my_static_activity_ref.queueEventRender(new Runnable() { public void run() { MagicWingdomActivity.ndkFacebookOnAskCoinsResult(0); } });
        }
    }

    /**
     * Reply to FacebookDeleteAppRequest's DELETE: true reports 1 to native code, anything else or an
     * error 0, on the render queue.
     */
    static class DeleteAppRequestListener implements AsyncFacebookRunner.RequestListener {

        @Override
        public void onComplete(String response, Object state) {
            // Only the exact reply "true" counts; onFacebookError passes null, which also gives 0.
            final boolean success = "true".equals(response);

            MagicWingdomActivity.my_static_activity_ref.queueEventRender(new Runnable() { public void run() {
                if ( success ) MagicWingdomActivity.ndkFacebookOnAcceptCoinsResult(1);
                else MagicWingdomActivity.ndkFacebookOnAcceptCoinsResult(0);} });
        }


        @Override
        public void onFacebookError(FacebookError error, Object state) {
            onComplete(null, state);
        }
    }

    /**
     * FacebookInviteFriend's runnable: an apprequests dialog inviting the friend to play. Native code
     * has no call for the result, so none is sent.
     */
    static class InviteFriendDialog implements Runnable, Facebook.DialogListener {

        final String userId;

        InviteFriendDialog(String userId) {
            this.userId = userId;
        }

        @Override
        public void run() {
            Bundle params = new Bundle();
            // The message matches neither pattern in AppRequestsListener, so invites are not
            // passed to native code when requests are checked.
            params.putString("message", "Come and play Magic Wingdom with me!");
            params.putString("notification_text", "Invitation");
            params.putString("title", "Invite Friend");
            params.putString("to", userId);

            MagicWingdomActivity.my_static_activity_ref.facebook.dialog(MagicWingdomActivity.my_static_activity_ref, "apprequests", params, this);
        }

        @Override
        public void onComplete(Bundle values) {
        }

        @Override
        public void onFacebookError(FacebookError error) {
        }

        @Override
        public void onError(DialogError e) {
        }

        @Override
        public void onCancel() {
        }
    }

    /**
     * FacebookPostToWall's runnable: a feed dialog with the text. A post id in the result reports 1 to
     * native code; no id, an error or cancel 0, on the render queue.
     */
    static class PostToWallDialog implements Runnable, Facebook.DialogListener {

        final String text;

        PostToWallDialog(String text) {
            this.text = text;
        }

        @Override
        public void run() {
            Bundle params = new Bundle();
            params.putString("message", text);

            MagicWingdomActivity.my_static_activity_ref.facebook.dialog(MagicWingdomActivity.my_static_activity_ref, "feed", params, this);
        }

        @Override
        public void onComplete(Bundle values) {
            // The feed dialog gives a post id only when a post was made; a dismissed dialog
            // without one reports 0.
            final boolean success = (values.getString("post_id")!=null);

            MagicWingdomActivity.my_static_activity_ref.queueEventRender(new Runnable() { public void run() {
                if ( success ) MagicWingdomActivity.ndkFacebookOnWallPost(1);
                else MagicWingdomActivity.ndkFacebookOnWallPost(0);} });
        }

        @Override
        public void onFacebookError(FacebookError error) {
            onCancel();
        }

        @Override
        public void onError(DialogError e) {
            onCancel();
        }

        @Override
        public void onCancel() {
            MagicWingdomActivity.my_static_activity_ref.queueEventRender(new Runnable() { public void run() { MagicWingdomActivity.ndkFacebookOnWallPost(0); } });
        }
    }
}
