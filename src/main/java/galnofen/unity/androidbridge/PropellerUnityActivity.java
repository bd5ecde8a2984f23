/*
 * Bridges a Unity game to Google Play Games sign-in and achievements, and opens a terms or privacy
 * web page. Unity calls the static methods, which work on one static GoogleApiClient built in
 * onCreate, so onCreate must run before any of them. A request made while signed out sets the
 * showAchievement or saveAchievement flag and starts a connection. runDeferredRequests then
 * replays it, either right away or from onConnected. Sign-in state goes back to Unity through
 * UnitySendMessage as "true" or "false", and sign-in failures are resolved through an activity
 * result handled in onActivityResult.
 */
package galnofen.unity.androidbridge;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.google.example.games.basegameutils.BaseGameUtils;
import com.lorrario.google.hkOrchard.R;
import com.unity3d.player.UnityPlayer;

public class PropellerUnityActivity extends MyPluginsMainApplicationActivity implements
		 GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
		 {
	private final static String TAG = "HKAchievement";
	
	/**
	 * Returns the instance stored by the latest onCreate, or null if none has been created yet.
	 */
	public static PropellerUnityActivity getInstance() {
		return sContext;
	}

	 	private WebView webView;
		/**
		 * Static so the static Unity entry points can reach it; replaced each time onCreate runs.
		 */
		private static GoogleApiClient mGoogleApiClient;
		/**
		 * Set while a sign-in resolution is on screen; onConnectionFailed ignores failures until
		 * onActivityResult for RC_SIGN_IN clears it.
		 */
		private boolean mResolvingConnectionFailure = false;
	    private static boolean mSignInClicked = false;
	    /**
	     * Allows one automatic resolution on the first connection failure and is cleared once
	     * used.
	     */
	    private boolean mAutoStartSignInFlow = true;
	    private static boolean showAchievement = false;
	    
	    /**
	     * Pending unlock request: fallbackString is the ID passed to Games.Achievements.unlock,
	     * while achievementId is only stored and logged.
	     */
	    private static boolean saveAchievement = false;
	    private static int achievementId = 0;
	    private static String fallbackString = null;
	    /**
	     * True selects the terms page and false the privacy page; WebViewActivity reads it.
	     */
	    public boolean urlCalled=false;
		private static final int RC_SIGN_IN = 9001;
		/**
		 * Request code for the achievements screen; onActivityResult has no branch for it.
		 */
		private static final int RC_UNUSED = 5001;
		// GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED
		private static final int RESULT_RECONNECT_REQUIRED = 10001;
		static PropellerUnityActivity sContext = null;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			Log.d(TAG, "onCreate()");
	        super.onCreate(savedInstanceState);
	        sContext = this;
	        System.out.print("OnCreate...reeerrrrrrrrrrrrrrrrrrrrrrrrrrrrrrr...>>>>>>");
	        Log.d(TAG, "onCreate()1234");
	        
			mGoogleApiClient = new GoogleApiClient.Builder(this)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).addApi(Plus.API)
					.addScope(Plus.SCOPE_PLUS_LOGIN).addApi(Games.API)
					.addScope(Games.SCOPE_GAMES)
					.build();			
			
		}

		@Override
		protected void onStart() {
			Log.d(TAG, "onStart()");
			super.onStart();
		}
		@Override
		protected void onStop() {
			Log.d(TAG, "onStop()");
			super.onStop();
		}
			
		@Override
	    protected void onActivityResult(int requestCode, int responseCode,Intent intent) {
			Log.i(TAG,  "onConnected onActivityResult" + requestCode + "...." + responseCode);
			super.onActivityResult(requestCode,responseCode,intent);
			// The player signed out from a Play Games screen (achievements)
			if (responseCode == RESULT_RECONNECT_REQUIRED) {
				CheckLoggedIn();
			}
	        // A finished sign-in resolution: clearing both flags lets later failures be resolved
	        // again, and an OK result retries the connection.
	        if (requestCode == RC_SIGN_IN) {
	        	mSignInClicked = false;
	            mResolvingConnectionFailure = false;
	            Log.d(TAG, "onConnected activity1");
	            if (responseCode == RESULT_OK) {
	            	Log.d(TAG, "onConnected activity2");
	                mGoogleApiClient.connect();
	            } else {
	            	Log.d(TAG, "onConnected activity3");
	            	UnityPlayer.UnitySendMessage("ConfirmScreenGooglepopup", "ShowGoogleError", "signin_other_error");
	            }
	        }
	    }

		public static void signIntoGooglePlayStore() {
			Log.d(TAG, "onConnected Sign-in button clicked");
	        mSignInClicked = true;
			// connect() is asynchronous, so isSignedIn is true here only if the client was already
			// connected; otherwise onConnected reports the result later.
			mGoogleApiClient.connect();
			if(isSignedIn()){
				 Log.d(TAG, "onConnected Sign-in button clicked1");
				 UnityPlayer.UnitySendMessage("(singleton) HKMonoDevelopSingleton", "ResponseCheckGoogleLoggedIn", "true");
			}
			// Deferred requests only run once the client is connected
			runDeferredRequests();
		}
		
		// Runs the show and unlock requests deferred while signed out
		private static void runDeferredRequests() {
	        // Each flag is cleared before its request runs, so a deferred request is replayed
	        // once; while still signed out both flags stay set.
	        if(showAchievement && isSignedIn()) {
	        	showAchievement = false;
	        	onShowAchievementsRequested();
	        }
			
	        if(saveAchievement && isSignedIn()) {
	        	saveAchievement = false;
	        	// Replays with the stored values, so only the latest unlockAchievement call
	        	// survives a deferral.
	        	unlockAchievement(achievementId, fallbackString);
	        }
		}
		
	    private static boolean isSignedIn() {
	        return (mGoogleApiClient != null && mGoogleApiClient.isConnected());
	    }

	    public static void startWebView(String url)
	    {
	    	Log.i("Unity", "Start web view" +url);
	    	
	    	// Needs an activity created by onCreate, because getInstance returns null before that.
	    	getInstance().webViewOPen(url);
	    }
	    
	    public void webViewOPen(String url){
	    	String termslink= "http://games-company.example/content/terms-use-non-apple-platforms";
	    	String privacylink= "http://games-company.example/mobile/PrivacyPolicy.php";
	    	// Only the two known URLs change urlCalled; any other URL leaves it as it was, so
	    	// WebViewActivity shows the page picked last, or the privacy page if none was. For
	    	// example, the terms link sets urlCalled to true and WebViewActivity loads the terms
	    	// page.
	    	if(url.equals(termslink)){
	    		Log.i("Unity", "Start web view12 if" );
	    		urlCalled=true;
	    	}else if(url.equals(privacylink)){
	    		Log.i("Unity", "Start web view12 elseif" );
	    		urlCalled=false;
	    	}
	    	Log.i("Unity", "Start web view12" );
	    	// The URL is not put in the Intent; WebViewActivity rebuilds it from urlCalled.
	    	Intent i = new Intent(sContext, WebViewActivity.class);
			startActivity(i);
			Log.i("Unity", "Start web view13" );
	    }
		
		public static void onShowAchievementsRequested() {
			Log.i(TAG, "Show Achievement Progress Android......>>>" + isSignedIn());
	        if (isSignedIn()) {
		            UnityPlayer.UnitySendMessage("(singleton) HKMonoDevelopSingleton", "ResponseCheckGoogleLoggedIn", "true");
	           // Opens the achievements screen from Unity's current activity, with RC_UNUSED as
	           // the request code.
	           UnityPlayer.currentActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient),
	            		RC_UNUSED);
	        } else {
	        	showAchievement = true;
	        	signIntoGooglePlayStore();
	        }
	    }
 
		public static void unlockAchievement(int _achievementId, String _fallbackString) {
			// Stored before the sign-in check so runDeferredRequests can replay them after
			// connecting.
			achievementId = _achievementId;
			fallbackString = _fallbackString;
			Log.i(TAG, "Achievement " +fallbackString + "ID: " + achievementId);
			if(isSignedIn()){
				UnityPlayer.UnitySendMessage("(singleton) HKMonoDevelopSingleton", "ResponseCheckGoogleLoggedIn", "true");
				Games.Achievements.unlock(mGoogleApiClient, fallbackString);
			}else{
				saveAchievement = true;
				signIntoGooglePlayStore();
			}		
		}

		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
			Log.i(TAG, "onConnected fail ");
			// Reports signed-out to Unity on every failure, including one that is then resolved.
			UnityPlayer.UnitySendMessage("(singleton) HKMonoDevelopSingleton", "ResponseCheckGoogleLoggedIn", "false");
			if (mResolvingConnectionFailure) {
	            // Already resolving
	            Log.d(TAG, "onConnectionFailed() ignoring connection failure; already resolving.");
	            return;
	        }
			// Launch the sign-in flow if the button was clicked or if auto
            // sign-in is enabled
            if (mSignInClicked || mAutoStartSignInFlow) {
            	// Clearing both flags means a click or the first automatic attempt triggers one
            	// resolution; later failures are resolved only after another sign-in click.
            	mAutoStartSignInFlow = false;
            	mSignInClicked = false;
	            // The returned value becomes the resolving flag, which blocks further resolutions
	            // until onActivityResult for RC_SIGN_IN.
	            mResolvingConnectionFailure = BaseGameUtils.resolveConnectionFailure(this,mGoogleApiClient, connectionResult, RC_SIGN_IN, getString(R.string.signin_other_error));
	        }
			
		}
		@Override
		public void onConnected(Bundle arg0) {
			Log.i(TAG, "onConnected ");
			UnityPlayer.UnitySendMessage("(singleton) HKMonoDevelopSingleton", "ResponseCheckGoogleLoggedIn", "true");			
			// Requests deferred while signed out run now that the client is connected
	        runDeferredRequests();
		}

		@Override
		public void onConnectionSuspended(int arg0) {
			Log.i(TAG, "onConnectedSuspended ");
		}

		  public void onDisconnected() {
			Log.i(TAG, "onConnected onDisconnected");
		  }

		  public void disconnect() {
			Log.i(TAG, "onConnected disconnect");
		  }	  
		  
		  /**
		   * Disconnects without telling Unity, unlike CheckLoggedIn and Logout.
		   */
		  public static void CheckGoogleLoggedIn(){
			  if(isSignedIn()){
				  	mGoogleApiClient.disconnect();
			  }
		  }
		  
		  
		
		  /**
		   * Also called from onActivityResult when a Play Games screen reports that reconnecting
		   * is required.
		   */
		  public  void CheckLoggedIn() {
			  if(isSignedIn()){
				  	mGoogleApiClient.disconnect();
				  	UnityPlayer.UnitySendMessage("(singleton) HKMonoDevelopSingleton", "ResponseCheckGoogleLoggedIn", "false");
				  Log.d(TAG, "onConnected LoggedIn");

			  }else{
				  Log.d(TAG, "onConnected NotLoggedIn");
			  }
			
			}
		  
		  public static void Logout(){
			  if(isSignedIn()){
				  mGoogleApiClient.disconnect();
			  }
			  // Sent whether or not a connection existed, so Unity always ends up signed out.
			  UnityPlayer.UnitySendMessage("(singleton) HKMonoDevelopSingleton", "ResponseCheckGoogleLoggedIn", "false");
		  }

}
