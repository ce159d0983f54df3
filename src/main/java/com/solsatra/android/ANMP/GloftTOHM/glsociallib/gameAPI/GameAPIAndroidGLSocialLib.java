/*
 * Bridges a native game layer to Google Play Games and Google+ through one shared GameHelper,
 * reporting each request's outcome back through the native callbacks (complete, complete with
 * data, did not complete, canceled, logout, +1). The constructor stores the activity and layout in
 * static fields, and InitGameAPI then configures the helper, starts it and creates the achievement
 * and leaderboard managers and the +1 button. The other entry points read the requestedClients
 * bitmask to choose between the Games and Plus clients. Sign-in results arrive through the
 * GameHelperListener callbacks and onActivityResult, which use the static listening flags to
 * decide which native callback to fire.
 */
package com.solsatra.android.ANMP.GloftTOHM.glsociallib.gameAPI;

import static com.solsatra.GLSocialLib.ConsoleAndroidGLSocialLib.Log_Debug;
import static com.solsatra.GLSocialLib.ConsoleAndroidGLSocialLib.Log_Info;
import static com.solsatra.GLSocialLib.ConsoleAndroidGLSocialLib.Log_Major_Error;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.RelativeLayout;

import com.solsatra.GLSocialLib.GameAPI.AchievementManager;
import com.solsatra.GLSocialLib.GameAPI.GameHelper;
import com.solsatra.GLSocialLib.GameAPI.GameHelper.GameHelperListener;
import com.solsatra.GLSocialLib.GameAPI.LeadearboardManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Games.GamesOptions;
import com.google.android.gms.games.Player;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.People.LoadPeopleResult;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.Plus.PlusOptions;
import com.google.android.gms.plus.PlusOneButton;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameAPIAndroidGLSocialLib implements GameHelperListener {
	public static final int GAMES_CLIENT = 1;
	public static final int FLAG_RESERVED_4 = 4;
	public static final int PLUS_CLIENT = 2;
	/**
	 * Bitwise OR of all three flags: 1 | 2 | 4 = 7.
	 */
	public static final int ALL_CLIENTS = GAMES_CLIENT | PLUS_CLIENT | FLAG_RESERVED_4;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to route each
	 * returning activity.
	 */
	public final static int AUTH_REQUEST_CODE = 1001;
	public final static int AUTH_RETRY_REQUEST_CODE = 1002;
	public final static int GAME_HELPER_REQUEST_CODE = 9001;
	public final static int SHARE_REQUEST_CODE = 1004;
	public final static int PLUS_ONE_REQUEST_CODE = 1005;
	public final static int OPEN_BROWSER_REQUEST_CODE = 1006;
	public final static int EXTRA_REQUEST_CODE = 9002;
		
	/**
	 * Set by the constructor and passed to GameHelper.setup as the sign-in listener.
	 */
	public static GameAPIAndroidGLSocialLib instance;
	
	static Activity gameActivity;
	/**
	 * Attached to every nativeGameAPICompleteWithData call; SetData replaces the reference.
	 */
	static byte[] payloadData;
	static AchievementManager achievementManager;
	static LeadearboardManager leaderboardManager;

	private static boolean helperReady = false;
	
	/**
	 * Bitmask of GAMES_CLIENT and PLUS_CLIENT, filled by InitGameAPI or overwritten by
	 * SetRequestedClients; every API call tests its bits to pick a client or refuse.
	 */
	protected static int requestedClients = 0;
	public static boolean isInitialized = false;
	public static boolean plusOneShown = false;
	public static String plusOneUrl = "";
	protected static GameHelper gameHelper = null;
	public static RelativeLayout gameLayout;
	static PlusOneButton plusOneButton = null;


	/**
	 * Accumulates friend entries across paged loads; GetFriends with a null token and the other
	 * loaders replace it with a fresh array before loading.
	 */
	static JSONArray friendsArray = null;
	
	/**
	 * When true, the next sign-in callback outside init is swallowed and the flag is reset, so
	 * native gets no report for that one result.
	 */
	private static boolean suppressSignInCallback = false;

	// -------------------- Listening States
	/** True while a sign-in or sign-out is running */
	static boolean signInInProgress = false;
	
	/** Set during init so that the next sign-in result completes the native call */
	static boolean completeOnSignIn = false;
	
	/** Set when a user-initiated sign-in was started */
	static boolean signInRequested = false;
	// -------------------- End Listening States
	
	public static native void nativeInit();
	public static native void nativeGameAPIComplete();
	public static native void nativeGameAPICompleteWithData(String str, boolean loadReturnImage, byte[] payload);
	public static native void nativeGameAPIDidNotComplete(String str);
	public static native void nativeGameAPINotifyLogout();
	public static native void nativeGameAPISetCanceled();
	public static native void nativeGameAPIDidPlusOneButton();

	/**
	 * All state is static, so the most recent construction wins; the activity must be set here
	 * before any other method runs, because GetGameHelper and every UI-thread post use it.
	 */
	public GameAPIAndroidGLSocialLib(Activity _activity, RelativeLayout _gameLayout)
	{
		Log_Debug("Google: GameAPIAndroidGLSocialLib constructor");
		
		gameActivity = _activity;
		instance = this;
		gameLayout = _gameLayout;
	}
	
	/**
	 * Starts a user-initiated sign-in on the UI thread; the result comes back through
	 * onSignInSucceeded or onSignInFailed, not from this method.
	 */
	public static void ConnectToService()
	{
		Log_Debug("ConnectToService()");
			
        gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
				try
				{
					// Both flags are raised before the call so that onResume can tell a pending
					// user sign-in apart, and the sign-in callbacks clear them again.
					signInInProgress = true;
					signInRequested = true;
					GetGameHelper().beginUserInitiatedSignIn();
				}
				catch (Exception e)
				{
					signInInProgress = false;
					signInRequested = false;
					nativeGameAPIDidNotComplete("Not logged in! Exception: " + e.toString());
				}
            }
        });
	}
	

	/**
	 * Signs out on the UI thread and reports completion right after signOut returns, without
	 * waiting for any listener callback.
	 */
	public static void DisconnectFromService()
	{
		Log_Debug("Signing out!!");
		
        gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
				try
				{
					signInInProgress = true;
										
					GetGameHelper().signOut();
					
					// Completion is reported only when signOut did not throw; an exception leads
					// to the failure callback instead.
					nativeGameAPIComplete();
				}
				catch (Exception e)
				{
					signInInProgress = false;
					Log_Debug("Sign out Exception: " + e.toString());
					nativeGameAPIDidNotComplete("Sign out Exception: " + e.toString());
				}
            }
        });
	}

	/**
	 * Lazily creates the single shared helper from gameActivity, so the constructor must have run
	 * first; later calls return the same object.
	 */
	public static GameHelper GetGameHelper()
	{
		if (gameHelper == null)
		{
			Log_Debug("GameAPIAndroidGLSocialLib create a new GameHelper");
			gameHelper = new GameHelper(gameActivity);
		}
		return gameHelper;
	}

	/**
	 * Replaces the whole mask rather than adding bits; InitGameAPI later ORs its own bits onto
	 * whatever value is set here.
	 */
	public static void SetRequestedClients(int clients)
	{
		requestedClients = clients;
	}

    // SIGN-IN/SIGN-OUT
    public static boolean IsLoggedIn()
    {
        // Checks for null first, so asking for login state never creates the helper.
        return gameHelper != null && gameHelper.isSignedIn();
    }  

	/**
	 * Sends the player id as data, preferring the Games client: with mask 3 (both clients) the
	 * Games branch runs and the Plus branch is skipped.
	 */
	public static void GetPlayerID() 
	{
		if (IsLoggedIn())
		{
			try
			{
				String id;
				// The Plus branch is reached only when the Games bit is clear, for example with
				// mask 2.
				if ((requestedClients & GAMES_CLIENT) != 0)
				    id = Games.o.a(GetGameHelper().getApiClient());
				else if ((requestedClients & PLUS_CLIENT) != 0)
				{
					Person currentPerson = Plus.g.a(GetGameHelper().getApiClient());
					if (currentPerson == null)
					{
						 // no user data retrieved
						nativeGameAPIDidNotComplete("No Id could be retrieved");
						return;
					}
					id = currentPerson.B();
				}
				else // both clients are missing!
				{
					nativeGameAPIDidNotComplete("No Game Client & No Plus Client connected");
					return;
				}
				// Reached only when a branch assigned id; every other path has already reported
				// failure and returned.
				nativeGameAPICompleteWithData(id, false, payloadData);
			} 
			catch (Exception e) 
			{
				nativeGameAPIDidNotComplete("Exception raised when attempting to retrieve user id: " + e.toString());
			}
		}
		else
		{
			nativeGameAPIDidNotComplete("Not logged in!");
		}
	}

	/**
	 * Same client order as GetPlayerID: the Games player is tried first, and the Plus person only
	 * when the Games bit is unset; a null player or person is reported as failure rather than
	 * sent.
	 */
	public static void GetPlayerName() //returns the player name or the user name
    {
		if (IsLoggedIn())
		{
			try 
			{
				String name;
				// With mask 3 a missing Games player fails the call even though a Plus client is
				// also requested, because the Plus branch is never tried.
				if ((requestedClients & GAMES_CLIENT) != 0)
				{
					Player player = Games.o.b(GetGameHelper().getApiClient());
					if (player == null)
					{
						// no user data retrieved
						nativeGameAPIDidNotComplete("No player could be retrieved\n");
						return;
					}
					else
						name = player.b();
				}
				else if ((requestedClients & PLUS_CLIENT) != 0)
				{
					Person currentPerson = Plus.g.a(GetGameHelper().getApiClient());
					if (currentPerson == null)
					{
						// no user data retrieved
						nativeGameAPIDidNotComplete("No person could be retrieved");
						return;
					}
					name = currentPerson.x();
				}
				else // both clients are missing!
				{
					nativeGameAPIDidNotComplete("No Game Client & No Plus Client connected");
					return;
				}
				nativeGameAPICompleteWithData(name, false, payloadData);
			} 
			catch (Exception e) 
			{
				nativeGameAPIDidNotComplete("Exception raised when attempting to retrieve user name: " + e.toString());
			}
		}
		else
		{
			nativeGameAPIDidNotComplete("Not logged in!");
		}
    }

	/**
	 * Unlike the id and name getters, there is no login check here; any exception from the client
	 * calls is caught and reported as a not-logged-in failure.
	 */
	public static void GetPlayerAvatar() 
	{
		try
		{
			Log_Debug("GetPlayerAvatar");
			// Plus is checked before Games here, the reverse of GetPlayerID and GetPlayerName, so
			// with mask 3 the avatar comes from the Plus person.
			if ((requestedClients & PLUS_CLIENT) != 0)
			{
				Log_Debug("GetCurrentPerson");
				Person currentPerson = Plus.g.a(GetGameHelper().getApiClient());
				// The person must be non-null and pass both checks before its image value is sent;
				// otherwise failure is reported.
				if (currentPerson != null && currentPerson.F() && currentPerson.D().i())
					nativeGameAPICompleteWithData(currentPerson.D().f(), false, payloadData);
				else 
				{
					nativeGameAPIDidNotComplete("No Avatar could be retrieved");
				}
			}
			else if ((requestedClients & GAMES_CLIENT) != 0)
			{
				Log_Debug("GetCurrentPlayer");
				Player p = Games.o.b(GetGameHelper().getApiClient());
				if (p == null)
				{
					nativeGameAPIDidNotComplete("No player was retrieved");
				}
				else
				{
					if (p.c())
						nativeGameAPICompleteWithData(p.d().toString(), false, payloadData);
					else
						nativeGameAPIDidNotComplete("No Avatar could be retrieved");
				}
			}
			else // no clients
			{
				nativeGameAPIDidNotComplete("No Game Client & No Plus Client connected");
			}
		}
		catch (Exception e)
		{
			nativeGameAPIDidNotComplete("Not logged in! Exception: " + e.toString());
		}
	}

	/**
	 * Shows the +1 button at offset 0,0 with fixed size and annotation values, applied on the UI
	 * thread before the shared show logic runs.
	 */
	public static void ShowPlusOneButton(final String url)
    {
    	class localRunnable implements Runnable 
    	{
			public void run()
            {
        		if (gameHelper != null)
        		{
					// plusOneButton is created only in InitGameAPI, so these calls rely on init
					// having finished on the UI thread.
					plusOneButton.b(3);
					plusOneButton.a(2);
					insideShowPlusOneButton(url, 0, 0);
        		}
            }
        }
		
		gameActivity.runOnUiThread(new localRunnable());
    }

	/**
	 * Same as the one-argument overload, but size, annotation and the left/top margins come from
	 * the caller.
	 */
	public static void ShowPlusOneButton(final String url, final int size, final int btnAnnotation, final int offsetsLeft, final int offsetsTop)
    {
    	class localRunnable implements Runnable 
    	{
			public void run()
            {
        		if (gameHelper != null)
        		{
					plusOneButton.b(size);
					plusOneButton.a(btnAnnotation);
					insideShowPlusOneButton(url, offsetsLeft, offsetsTop);
        		}
            }
        }
		
		gameActivity.runOnUiThread(new localRunnable());
    }

	/**
	 * Attaches the click listener and URL, then puts the button into gameLayout with the given
	 * margins; it does nothing unless the helper is signed in, and errors are only logged, never
	 * reported to native.
	 */
	public static void insideShowPlusOneButton(String url, int leftMargin, int topMargin)
	{
		try
		{
			// When not signed in, no native callback fires and plusOneShown is left unchanged.
			if (gameHelper != null && gameHelper.isSignedIn())
			{
				plusOneButton.a(plusOneClickListener);
				plusOneUrl = url;
				Log_Debug("Google:  mPlusOneButton.initialize");
				plusOneButton.a(url, plusOneClickListener);

				Log_Debug("Google: GameAPIAndroidGLSocialLib ShowPlusOneButton");
				plusOneShown = true;
				// Removing the button first keeps repeated shows from failing, since addView
				// rejects a view that already has a parent.
				gameLayout.removeViewInLayout(plusOneButton);
				gameLayout.addView(plusOneButton);
				// The params are read after addView, so they are the RelativeLayout params the
				// layout assigned, and the cast holds.
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) plusOneButton.getLayoutParams();

				// setup button offsets
				lp.leftMargin = leftMargin;
				lp.topMargin = topMargin;
				plusOneButton.setLayoutParams(lp);
			}
		}
		catch (Exception e)
		{
			// Failures here are logged only; the native side gets no callback for a show request.
			Log_Debug("Google: Error on initialize mPlusOneButton: " + e.toString());
		}
	}

	/**
	 * Removes the button only if it was shown, clearing plusOneShown so that onResume stops
	 * reinitializing it.
	 */
	public static void HidePlusOneButton()
    {
    	class localRunnable implements Runnable 
    	{
			public void run()
            {
				if (gameHelper != null && plusOneShown)
				{
					Log_Debug("Google: GameAPIAndroidGLSocialLib HidePlusOneButton");
					plusOneShown = false;
					gameLayout.removeView(plusOneButton);
				}
			}
		}
		gameActivity.runOnUiThread(new localRunnable());
    }
	
	/**
	 * Shared by insideShowPlusOneButton and onResume; a click launches the given intent under
	 * PLUS_ONE_REQUEST_CODE, and its result is handled in onActivityResult.
	 */
	public static PlusOneButton.OnPlusOneClickListener plusOneClickListener =
            new PlusOneButton.OnPlusOneClickListener() {

		@Override
		public void onPlusOneClick(final Intent intent) {
			// The user clicked on the button!
			gameActivity.runOnUiThread(new Runnable() {
	            public void run() {
	            	Log_Debug("Google:  mGameActivity.startActivityForResult(intent, PLUS_ONE_REQUEST_CODE);");

					gameActivity.startActivityForResult(intent, PLUS_ONE_REQUEST_CODE);
	            }
	        });
			
		}
		
	}; // PlusOneButton.OnPlusOneClickListener plusOneClickListener
    

	/**
	 * Builds a Google+ share intent on the calling thread and starts it on the UI thread; the
	 * outcome arrives in onActivityResult under SHARE_REQUEST_CODE, and only a missing Plus bit is
	 * reported from here.
	 */
	public static void PostToWall(String linkText, String url, String actionLabel, String deepLinkId)
	{
		Log_Info("postToWall()");
		Log_Info("postToWall() msg: " + linkText);
		Log_Info("postToWall() link: " + url);
		Log_Info("postToWall() actionLabel: " + actionLabel);
		Log_Info("postToWall() deepLinkID: " + deepLinkId);
		if ((requestedClients & PLUS_CLIENT) == 0)
		{
			nativeGameAPIDidNotComplete("No Plus Client");
			return;
		}

		PlusShare.Builder builder = new PlusShare.Builder(gameActivity);
		builder.a((CharSequence) linkText).a("text/plain");
		// An empty url shares text only; url must not be null, because length() is called on it.
		if (url.length() > 0)
		{
			Uri uriURL = Uri.parse(url);
			builder.b(uriURL).a(actionLabel, uriURL, deepLinkId).b(deepLinkId);
		}
		// CLEAR_TOP is added before the intent is handed to the UI thread, so the flag is set by
		// the time it starts.
		final Intent intent = builder.a();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// The intent is captured as final so the UI-thread runnable can start it after this method
		// has returned.
		gameActivity.runOnUiThread(new Runnable() {
	        public void run() {
	        	gameActivity.startActivityForResult(intent, SHARE_REQUEST_CODE);
	        }
		});
	}
	
	/**
	 * Shares a local image file; a missing file is reported at once, while a started share reports
	 * later through SHARE_REQUEST_CODE.
	 */
	public static void PostPhotoToWall(String filename, String linkText)
	{
		if ((requestedClients & PLUS_CLIENT) == 0)
		{
			nativeGameAPIDidNotComplete("No Plus Client");
			return;
		}

		File file = new File(filename);
		Uri downloadedFileUri = Uri.fromFile(file);
		// The Uri is built before the existence check, but it is used only when the file exists.
		if (file.exists())
		{
			final Intent intent = new PlusShare.Builder(gameActivity).
					a(downloadedFileUri).
					a((CharSequence) linkText).
					a("image/png").
					a();
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			gameActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						gameActivity.startActivityForResult(intent, SHARE_REQUEST_CODE);
					}
					catch (Exception e)
					{
				    	nativeGameAPIDidNotComplete("startActivity failed! exception: " + e.toString());						
					}
				}
	        });
		}
		else
			nativeGameAPIDidNotComplete("File not found!");
	
	}
	
	/**
	 * Shares a message addressed to a comma-separated list of people; an empty or null id list and
	 * a missing Plus bit fail immediately, and anything else waits for the share activity's
	 * result.
	 */
	public static void sendGameRequestToFriends(final String userIds, final String message, final String userNames)
    {
        if (userIds == null || userIds.isEmpty())
        {
        	nativeGameAPIDidNotComplete("You didn't select any user to get your invitation!");
        }
        else
        {
    		if (message != null)
        		Log_Info("sendGameRequestToFriends() message: " + message);
    		Log_Info("sendGameRequestToFriends() uids: " + userIds);

    		if ((requestedClients & PLUS_CLIENT) == 0)
    		{
    			nativeGameAPIDidNotComplete("No Plus Client");
    			return;
    		}

    		ArrayList<Person> people = new ArrayList<Person>();
    		// String.split drops trailing empty strings, so "a,b," yields 2 ids.
    		String[] userArray = userIds.split(",");
    		int size = userArray.length;
    		String[] nameArray;
    		// Without names, each person's id doubles as its name; for ids "a,b" the people become
    		// ("a","a") and ("b","b").
    		if (userNames == null || userNames.equals(""))
    			nameArray = userArray;
    		else
    			nameArray = userNames.split(",");
    		for (int n = 0; n < size; n++) 
    		{
    			// When userNames is given, it needs at least as many comma-separated entries as
    			// userIds, because index n is read from both arrays.
    			people.add(PlusShare.createPerson(userArray[n], nameArray[n]));
    		}
    		final Intent intent = new PlusShare.Builder(gameActivity).
    				a((CharSequence) message).
    				a("text/plain").
    				a(people).
    				a();
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		
    		gameActivity.runOnUiThread(new Runnable() {
    	        public void run() {
    	        	gameActivity.startActivityForResult(intent, SHARE_REQUEST_CODE);
    	        }
    		});
        }
    }

	/**
	 * All four arguments are ignored; this always starts a full, paged friends load from the first
	 * page.
	 */
	public static void GetFriendsData(
			boolean preloadIconImages, 
			boolean preloadLeaderboards,
			final int leaderboardRows, 
			final int achievementRows)
	{
		try
		{	
			GetFriends(null);
		}
		catch (Exception e)
		{
			nativeGameAPIDidNotComplete("Not logged in! Exception: " + e.toString());						
		}
	}
	
	/**
	 * Loads the first friends page through a different Plus call than GetFriends; later pages go
	 * through GetFriends(nextPageToken), which keeps appending to the friendsArray reset here.
	 */
	public static void getFriendsInApp() {
		// check if we have a google plus client
		try
		{
			if ((requestedClients & PLUS_CLIENT) == 0)
			{
				Log_Debug("No Plus Client");
				nativeGameAPIDidNotComplete("No Plus Client");
			}
			else
			{
				// The array is reset before the login check, so a not-logged-in result also leaves
				// an empty list.
				friendsArray = new JSONArray();
				GameHelper myHelper = GetGameHelper();

				// Not signed in: the failure is reported and nothing is loaded.
				if (myHelper == null || !myHelper.isSignedIn())
				{
					nativeGameAPIDidNotComplete("Not logged in!");
					return;
				}

				Log_Debug("Google: GetFriendsInApp - IsSignedIn");

				// The callback runs asynchronously; this method returns before any friend is
				// loaded, and the result reaches native only from onResult.
				Plus.g.b(myHelper.getApiClient()).a(
						new ResultCallback<People.LoadPeopleResult>() {
							@Override
							public void onResult(LoadPeopleResult result) {
								Log_Debug("Google: GetFriendsInApp - onResult");
								
								Status status = result.A_();

								// On the failed branch of the status check, a list that already
								// holds entries is reported as a failure, while an empty list is
								// sent as a successful "[]".
								if (!status.e()) {
									Log_Debug("GetFriendsInApp - : " + status.toString());
									// This branch runs only for the first page of this load, when
									// friendsArray has just been reset and is empty, so the
									// success path with "[]" is the one taken here.
									if (friendsArray.length() > 0)
										nativeGameAPIDidNotComplete("Load GetFriendsInApp Failed:" + status.toString());
									else
										//if there is nothing to return just return an empty array
										nativeGameAPICompleteWithData(friendsArray.toString(), false, payloadData);
								}
								else {
									Log_Debug("Google: GetFriendsInApp - onResult - success");
									PersonBuffer personBuffer = result.E_();
									
									Log_Debug("Google: Number of persons loaded = " + personBuffer.b());

									try {			
										// Each person adds an object with id and name, plus
										// picture only when its check passes; a JSONException
										// stops adding the remaining people on this page but still
										// lets paging continue.
										for (Person p : personBuffer) {
											Log_Debug("Person: id = " + p.B() + " name = " + p.x());

											JSONObject friendObj = new JSONObject();
			                                if(p != null)
			                                {             
			                                	friendObj.put("id", p.B());
				                                friendObj.put("name", p.x());
											
												if(p.F()) {
				                                    friendObj.put("picture", p.D().f());
												}
	
				                                friendsArray.put(friendObj);
			                                }
											
										}
									} catch (JSONException e) {
										Log_Debug("Exception raised while adding person id's to JSON array: " + e.toString());
									}	

									// A non-null token chains another request that appends to the
									// same array; only the last page sends the accumulated JSON to
									// native.
									String nextPageToken = result.c();
									Log_Debug("nextPageToken = " + nextPageToken);
									if (nextPageToken != null)
										// fetch the next page
										GetFriends(nextPageToken);
									else
										nativeGameAPICompleteWithData(friendsArray.toString(), false, payloadData);

									personBuffer.c();
								}
							}

						});
			}
		}
		catch (Exception e)
		{
			nativeGameAPIDidNotComplete("Not logged in! Exception: " + e.toString());						
		}

	}
	
	/**
	 * Paged friends load: a null token starts a fresh list, and each later page appends to it. For
	 * example, three pages of 10 people send one array of 30 after the third callback, with no
	 * native call in between.
	 */
	public static void GetFriends(String nextPageToken)
	{
		// checking if we have a google plus client
		Log_Debug("GetFriends - pageToken = " + nextPageToken);
		try
		{
			if ((requestedClients & PLUS_CLIENT) == 0)
			{
				Log_Debug("No Plus Client");
				nativeGameAPIDidNotComplete("No Plus Client");
				return;
			}
			
			// Only the initial call resets the array; recursive calls carry a token and must keep
			// the entries already loaded.
			if (nextPageToken == null)
			{
				//this is the initial request -> reset friends list
				Log_Debug("nextPageToken = null -> clear friends buffer");
				friendsArray = new JSONArray();
			}
			GameHelper myHelper = GetGameHelper();
			
			if (myHelper == null || !myHelper.isSignedIn())
			{
				nativeGameAPIDidNotComplete("Not logged in!");
				return;
			}
			
			Log_Debug("Google: GetFriends - IsSignedIn");
			
			// The request is asynchronous; the next page is requested from inside this callback,
			// so pages load strictly one after another.
			Plus.g.a(myHelper.getApiClient(), nextPageToken).a(
			    new ResultCallback<People.LoadPeopleResult>() {
			        @Override
			        public void onResult(LoadPeopleResult result) {
			        	Log_Debug("Google: GetFriends - onResult");
			            Status status = result.A_();
			            if (!status.e()) {
			                Log_Major_Error("GetFriends - : " + status.toString());
			        		// A failure after earlier pages discards what was loaded and reports
			        		// failure; a failure on the first page yields a successful empty "[]".
			        		if (friendsArray.length() > 0)
			        			nativeGameAPIDidNotComplete("LoadVisible Failed:" + status.toString());
			        		else
			        			//if there is nothing to return just return an empty array
			        			nativeGameAPICompleteWithData(friendsArray.toString(), false, payloadData);
			            } else {			            	
			                // -- status is ok --
			            	Log_Debug("Google: GetFriends - onResult - success");
			            	PersonBuffer personBuffer = result.E_();
			            
			            	Log_Debug("Google: Number of persons loaded = " + personBuffer.b());
	
			                try {			
			                	for (Person p : personBuffer) {
			                		Log_Debug("Person: id = " + p.B() + " name = " + p.x());

									JSONObject friendObj = new JSONObject();
	                                if(p != null)
	                                {             
	                                	friendObj.put("id", p.B());
		                                friendObj.put("name", p.x());
										
										if(p.F()) {
		                                    friendObj.put("picture", p.D().f());
										}

		                                friendsArray.put(friendObj);
	                                }
								}
							} catch (JSONException e) {
								Log_Debug("Exception raised while adding person id's to JSON array: " + e.toString());
							}	
		                	
		        			// The local nextPageToken shadows the method parameter; it is this
		        			// response's token that decides between fetching more and sending the
		        			// result.
		        			String nextPageToken = result.c();
		        			Log_Debug("nextPageToken = " + nextPageToken);
		        			if (nextPageToken != null)
		        				// fetch the next page
		        				GetFriends(nextPageToken);
		        			else
		        				nativeGameAPICompleteWithData(friendsArray.toString(), false, payloadData);
			                personBuffer.c();
			            }
			        }
			    });
		}
		catch (Exception e)
		{
			nativeGameAPIDidNotComplete("Not logged in! Exception: " + e.toString());						
		}
	}
	
	/**
	 * Loads people for a comma-separated id list in one request and sends the result as a JSON
	 * array of id, name and optional picture objects.
	 */
	public static void GetUserData(String arrayUserIDs)
	{
		// checking if we have a google plus client
		try
		{
			if ((requestedClients & PLUS_CLIENT) == 0)
			{
				nativeGameAPIDidNotComplete("No Plus Client");
				return;
			}
			// String.split drops trailing empty strings, so "x,y," yields 2 ids.
			final String[] userIDs = arrayUserIDs.split(",");
			
			if ((requestedClients & PLUS_CLIENT) == 0)
			{
				Log_Debug("No Plus Client");
				nativeGameAPIDidNotComplete("No Plus Client");
			}
			else
			{
				friendsArray = new JSONArray();
				GameHelper myHelper = GetGameHelper();

				if (myHelper == null || !myHelper.isSignedIn())
				{
					nativeGameAPIDidNotComplete("Not logged in!");
					return;
				}

				Log_Debug("Google: GetUserData - IsSignedIn");

				// Only one page is read: a returned next-page token is logged, and the first page
				// is still sent as the complete result.
				Plus.g.a(myHelper.getApiClient(), userIDs).a(
						new ResultCallback<People.LoadPeopleResult>() {
							@Override
							public void onResult(LoadPeopleResult result) {
								Log_Debug("Google: GetUserData - onResult");
								
								Status status = result.A_();

								if (!status.e()) {
									Log_Major_Error("Load Failed:" + status.toString());
									nativeGameAPIDidNotComplete("Load Failed:" + status.toString());
								}
								else {
									// -- status is ok --
					            	Log_Debug("Google: GetUserData - onResult - success");
					            	PersonBuffer personBuffer = result.E_();
					            
					            	Log_Debug("Google: Number of persons loaded = " + personBuffer.b());
			
					                try {			
					                	for (Person p : personBuffer) {
					                		Log_Debug("Person: id = " + p.B() + " name = " + p.x());

											JSONObject friendObj = new JSONObject();
			                                if(p != null)
			                                {             
			                                	friendObj.put("id", p.B());
				                                friendObj.put("name", p.x());
												
												if(p.F()) {
				                                    friendObj.put("picture", p.D().f());
												}

				                                friendsArray.put(friendObj);
			                                }
										}
									} catch (JSONException e) {
										Log_Major_Error("Exception raised while adding person id's to JSON array: " + e.toString());
									}	

					                // Unlike GetFriends, this never chains another request, so any
					                // people past the first page are left out of the sent array.
					                String nextPageToken = result.c();
					                if(nextPageToken != null)
					                {
					                    Log_Major_Error("The number of users exceded the maximum imposed by Google! nextPageToken = " + nextPageToken);
					                }
					                
				        			nativeGameAPICompleteWithData(friendsArray.toString(), false, payloadData);

					                personBuffer.c();
					            }
							}
						});
			}
		}
		catch (Exception e)
		{
			nativeGameAPIDidNotComplete("Not logged in! Exception: " + e.toString());						
		}
	}
	
	/**
	 * LEADEARBOARD SECTION
	 **/
	 
	public static void ShowAllLeadearboards()
	{
		try
		{
			// The leaderboard and achievement wrappers below turn any exception into a failure
			// carrying the exception text, including the null manager seen before InitGameAPI has
			// run.
			leaderboardManager.showAllLeadearboards();
		}
		catch (Exception e)
		{
			nativeGameAPIDidNotComplete("Not logged in! Exception: " + e.toString());						
		}	
	}
	
	public static void ShowLeadearboardWithId(String leadearboardID)
	{
		try
		{
			leaderboardManager.ShowLeadearboard(leadearboardID);
		}
		catch (Exception e)
		{
			nativeGameAPIDidNotComplete("Not logged in! Exception: " + e.toString());						
		}
	}
	
	public static void SubmitScore(String leaderboardID, int score)
	{
		try
		{
			leaderboardManager.submitScore(score, leaderboardID);
		}
		catch (Exception e)
		{
			nativeGameAPIDidNotComplete("Not logged in! Exception: " + e.toString());						
		}
	}
	
	/**
	 * ACHIEVEMENT SECTION
	 */
	public static void UnlockAchievement(String achievementID)
	{
		try 
		{
			// Any exception here is reported with both its string form and its message appended.
			achievementManager.unlockAchievement(achievementID);
		} 
		catch (Exception e)
		{
			nativeGameAPIDidNotComplete("Not logged in! Exception: " + e.toString() + " " + e.getMessage());						
		}
	}
 
	public static void IncrementAchievement(String achievementID, int NoOfSteps)
	{
		try
		{
			achievementManager.incrementAchievement(achievementID, NoOfSteps);
		}
		catch (Exception e)
		{
			nativeGameAPIDidNotComplete("Not logged in! Exception: " + e.toString());						
		}
	}
 
	public static void ShowAchievements()
	{
		try
		{
			achievementManager.showAchievements();
		}
		catch (Exception e)
		{
			nativeGameAPIDidNotComplete("Not logged in! Exception: " + e.toString());						
		}
	}
 
	public static void ResetAchievements() 
	{
		try
		{
			// The string "all" is passed as the achievement id together with the activity.
			achievementManager.resetAchievement("all", gameActivity);
		}
		catch (Exception e)
		{
			nativeGameAPIDidNotComplete("Not logged in! Exception: " + e.toString());						
		}
	}

	/**
	 * Configures and starts the helper on the UI thread; the first parameter is ignored. Options
	 * must be set before setup and setup before onStart, and the managers and +1 button are
	 * created last. Init completes through the sign-in callbacks, not here.
	 */
	public static void InitGameAPI(boolean OS_not_Used, final boolean useGames, final boolean usePlus)
	{
		Log_Debug("Setting up Game Services & Plus Client");
        gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	// With this flag set, the next sign-in callback, success or failure, calls
            	// nativeGameAPIComplete, so init finishes whatever the sign-in outcome.
            	completeOnSignIn = true;
            	signInInProgress = true;
            	// Bits are ORed into the existing mask, so clients requested by an earlier
            	// SetRequestedClients or init call stay set.
            	if (useGames)
            	{
					GamesOptions.Builder builder = GamesOptions.builder()
						.a(false);
            		GetGameHelper().setGamesApiOptions(builder.a());
        			requestedClients |= GAMES_CLIENT;
            	}
            	if (usePlus)
            	{
            		PlusOptions.Builder builder = new PlusOptions.Builder();
            		GetGameHelper().setPlusApiOptions(builder.a());
        			requestedClients |= PLUS_CLIENT;
            	}            	
				// Receives the mask built above, so it sees every client enabled by the options
				// just set.
				GetGameHelper().setup(instance, requestedClients);
				
				
				// Starting the helper begins its sign-in; the result reaches onSignInSucceeded or
				// onSignInFailed, where completeOnSignIn completes the native init call.
				GetGameHelper().onStart(gameActivity);
				achievementManager = AchievementManager.getInstance();
				leaderboardManager = LeadearboardManager.getInstance();
				// The button is built from the application context and stays detached until
				// insideShowPlusOneButton adds it to gameLayout.
				plusOneButton = new PlusOneButton(gameActivity.getApplicationContext());
				plusOneButton.a(2);
            }
        });
	}

	/**
	 * Makes sure the helper exists before reading GameHelper's static accessToken, and returns
	 * whatever value that field holds.
	 */
	public static String GetAccessToken()
	{
		Log_Debug("GetAccessToken");
		GetGameHelper();
		return GameHelper.accessToken;
	}
	
	/**
	 * Routes each returning activity by request code to the helper or to the matching native
	 * callback; codes not listed are ignored.
	 */
	public void onActivityResult(int requestCode, int responseCode,
			Intent intent)
	{
		Log_Debug("Google: onActivityResult() requestCode=" + requestCode + " and resultCode=" + responseCode);
		switch (requestCode) {
		// The helper sees the result first; a cancel is then also reported to native as a separate
		// canceled notice.
		case GAME_HELPER_REQUEST_CODE:
			if (gameHelper == null)
				Log_Debug("Google: mHelper is null");
			else
				gameHelper.onActivityResult(requestCode, responseCode, intent);
    		if (responseCode == Activity.RESULT_CANCELED) 
    		{
    			/*Called when user cancels the sign in Request*/
    			nativeGameAPISetCanceled();
    		}

			break;
		// If the helper is missing, sign-in fails. Otherwise, when the Play services check is not
		// SUCCESS, success requires both a signed-in helper and RESULT_OK; when it is SUCCESS, a
		// fresh user-initiated sign-in is started.
		case OPEN_BROWSER_REQUEST_CODE:
			Log_Debug("OPEN_BROWSER: resultCode=" + responseCode);
			if (gameHelper == null) 
			{				
				Log_Debug("Google: mHelper is null");
				onSignInFailed();
				break;
			}
			// This comparison against ConnectionResult.SUCCESS matches the one in onResume, which
			// uses the same three outcomes.
			if (GetGameHelper().isGooglePlayServicesAvailable() != ConnectionResult.SUCCESS)
			{
				if(IsLoggedIn() && responseCode == Activity.RESULT_OK)   
				{
					onSignInSucceeded();
				}
				else
				{
					onSignInFailed();
				}
			}
			else
			{
				ConnectToService();
			}
			break;
		case AUTH_REQUEST_CODE: 
		case AUTH_RETRY_REQUEST_CODE:

			// Any auth result completes the pending native call once. With response code 10001 the
			// sign-out completes it, then the games client is re-added and the logout notified.
			if (responseCode == 10001) 
			{
				// sign the games client out, re-add it and notify the logout
				GetGameHelper().removeClient(GAMES_CLIENT);
				// DisconnectFromService runs its sign-out at once when called on the UI thread, or
				// posts it otherwise, so whether signOut precedes addClient depends on the calling
				// thread. Its own completion callback fires before the logout notice only in the
				// immediate case.
				DisconnectFromService();
				GetGameHelper().addClient(GAMES_CLIENT);
				nativeGameAPINotifyLogout();
			}
			else
				nativeGameAPIComplete();
			break;
		// RESULT_OK completes the share; a cancel sends both the canceled notice and a failure,
		// and each listed code maps to its own failure string, with UNKNOWN_ERROR for the rest.
		case SHARE_REQUEST_CODE:
			if (responseCode == Activity.RESULT_OK)
				nativeGameAPIComplete();
			else
				switch (responseCode) {
				case Activity.RESULT_CANCELED:
					nativeGameAPISetCanceled();
					nativeGameAPIDidNotComplete("USER CANCELED!");
					break;
				case 10002:
					nativeGameAPIDidNotComplete("RESULT_SIGN_IN_FAILED!");
					break;
				case 10006:
					nativeGameAPIDidNotComplete("RESULT_NETWORK_FAILURE!");
					break;
				case 10007:
					nativeGameAPIDidNotComplete("RESULT_SEND_REQUEST_FAILED!");
					break;
				default:
					nativeGameAPIDidNotComplete("UNKNOWN_ERROR!");
					break;
				}
			break;
		// Any result other than RESULT_CANCELED counts as a +1 and is reported to native.
		case PLUS_ONE_REQUEST_CODE: {
			Log_Debug("PLUS_ONE_REQUEST_CODE: resultCode=" + responseCode);
			if(responseCode != Activity.RESULT_CANCELED)
			{
				Log_Debug("onPlusOneButton: You set +1 for this app!");
				nativeGameAPIDidPlusOneButton();
			}
			break;
		}
		default:
			break;
		}
	}

	// --------------------- Override for GameHelperListener
	@Override
	public void onSignInFailed() 
	{
		// Failure results come in three cases: during init the call is reported as complete; a
		// suppressed callback is swallowed once and the suppression is cleared; otherwise the user
		// request is reported as failed and signInRequested is cleared.
		signInInProgress = false;
		Log_Debug("onSignInFailed");
		// Init's pending call finishes as complete even though sign-in failed, and the flag is
		// cleared so later results go through the normal path.
		if(completeOnSignIn) 
		{
			completeOnSignIn = false;
			// !!! error message is nulfied by this call
			nativeGameAPIComplete();
		}
		else
		{
			// The suppression lasts for one callback, since its reset happens in the same branch
			// that skips the report.
			if (!suppressSignInCallback)
			{
				signInRequested = false;
				nativeGameAPIDidNotComplete("Sign In Failed!");
			}
			else
				suppressSignInCallback = false;
		}

	}

	@Override
	public void onSignInSucceeded() 
	{
		
		// Mirrors onSignInFailed, except that every non-suppressed path reports completion instead
		// of failure.
		signInInProgress = false;
		Log_Debug("onSignInSucceeded");
		if(completeOnSignIn)
		{
			completeOnSignIn = false;
			nativeGameAPIComplete();
		}
		else
		{
			if (!suppressSignInCallback)
			{
				signInRequested = false;
				nativeGameAPIComplete();
			}
			else
				suppressSignInCallback = false;
		}
	}

	public Activity getGameActivity() {
		return gameActivity;
	}
	
	/**
	 * The button is null until InitGameAPI has run on the UI thread.
	 */
	public PlusOneButton getPlusOneButton()
	{
		Log_Debug("Google: getPlusOneButton()");
		return plusOneButton;
	}

	/**
	 * Resume plusonebutton after pause
	 */
	public void onResume() 
	{
		// On the UI thread, reinitializes a shown +1 button with its saved URL, then settles a
		// user sign-in whose result is still pending, using the same Play services test as the
		// browser result.
		gameActivity.runOnUiThread(new Runnable() 
	    {
	    	public void run() 
	    	{
				Log_Debug("Google: onResume");
	    		if(gameHelper == null)
	            	Log_Debug("Google: mHelper is null");
	    		if(  plusOneShown && 
	    			   gameHelper != null && 
	    			   gameHelper.isSignedIn())
	    		{
	    			// Re-applies the saved URL and listener only while the button is shown and the
	    			// helper is signed in.
	    			plusOneButton.a(plusOneUrl, plusOneClickListener);
			    }
	    		
	    		// The pending flag is cleared before acting, so one resume settles a pending
	    		// sign-in only once. Unlike the browser case, success here needs only IsLoggedIn,
	    		// with no result code.
	    		if (signInRequested && gameHelper.signInResultPending)
	    		{
					gameHelper.signInResultPending = false;
					if(GetGameHelper().isGooglePlayServicesAvailable() != ConnectionResult.SUCCESS)
					{
						if(IsLoggedIn())   
						{
							onSignInSucceeded();
						}
						else
						{
							onSignInFailed();
						}
					}
					else
					{
						ConnectToService();
					}
	    		}
	    	}
	    });
	}
	
	/**
	 * The array is stored by reference and sent with every later CompleteWithData call until it is
	 * replaced.
	 */
	public void SetData(byte[] data) {
		payloadData = data;
	}
}
