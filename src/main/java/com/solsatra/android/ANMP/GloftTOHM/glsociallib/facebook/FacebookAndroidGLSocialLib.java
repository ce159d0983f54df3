/*
 * Connects native game code to the Facebook Android SDK through static entry points, each of which
 * runs a task on the UI thread (login, feed dialog, game requests) or posts one to
 * WorkerThread.handler. The constructor must run before Login, the dialogs, requestPermission,
 * Init or onActivityResult, because they all read the Activity or Context from the static
 * instance. Init installs the active Session, registers the shared status callback and starts a
 * WorkerThread. Static flags such as authorizationPending, logoutPending, permissionRequestPending
 * and pendingAction are shared with onSessionStateChange, and static fields keep the arguments of
 * a deferred action so handlePendingAction can replay it. ParseServerResponse,
 * ParseServerDialogResponse and onSessionStateChange report each outcome through the native
 * callbacks.
 */
package com.solsatra.android.ANMP.GloftTOHM.glsociallib.facebook;

import static com.solsatra.GLSocialLib.ConsoleAndroidGLSocialLib.Log_Debug;
import static com.solsatra.GLSocialLib.ConsoleAndroidGLSocialLib.Log_Info;
import static com.solsatra.GLSocialLib.ConsoleAndroidGLSocialLib.Log_Minor_Error;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.cd;
import com.facebook.ce;
import com.facebook.ci;
import com.facebook.widget.bp;
import com.solsatra.GLSocialLib.worker.WorkerThread;
import com.solsatra.android.ANMP.GloftTOHM.GL2JNIActivity;
import com.solsatra.android.ANMP.GloftTOHM.GL2JNILib;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAndroidGLSocialLib {

	/**
	 * Argument kept for a deferred score update; handlePendingAction passes it to updateScore for
	 * PENDING_UPDATE_SCORE.
	 */
	static int pendingScore;
	/**
	 * Shared by both achievement actions: handlePendingAction passes it to gotAchievement or
	 * resetAchievement, depending on pendingAction.
	 */
	static String pendingAchievementId;

	/**
	 * Init replaces this with the comma-split parts of its argument, or with null when that
	 * argument is empty; for example "111,222" gives ["111", "222"].
	 */
	static List<String> initIds;

	/**
	 * Set by the constructor; later constructions overwrite it, and any static method that reads
	 * activity or context needs it to be non-null.
	 */
	public static FacebookAndroidGLSocialLib instance;

	// native callbacks into the game code
	public static native void nativeOnFBDialogDidComplete();

	public static native void nativeOnFBDialogDidNotComplete();

	public static native void nativeOnFBFailWithError(String error);

	/**
	 * Receives the whole result as JSON text, either the graph response body or the {"to": [...]}
	 * object built for game requests.
	 */
	public static native void nativeOnFBDataLoad(String json);

	public static native void nativeInit();

	/**
	 * Only the context is used to start activities and build dialogs; the activity is used for
	 * UI-thread posting and for session calls that need an Activity.
	 */
	public FacebookAndroidGLSocialLib(Activity activity, Context context) {
		Log_Debug("FacebookAndroidGLSocialLib: FacebookAndroidGLSocialLib constructor");

		this.activity = activity;
		this.context = context;
		instance = this;
	}

	/**
	 * With no active session this returns false; otherwise it returns whatever the session's b()
	 * reports.
	 */
	public static boolean IsLoggedIn() {
		if (Session.getActiveSession() == null) {
			return false;
		}
		return Session.getActiveSession().b();
	}

	/**
	 * Forwards every result to the active session along with the stored activity, so the
	 * constructor must have run; any exception is logged and swallowed, so the caller never sees a
	 * failure.
	 */
	public static void onActivityResult(int requestCode, int responseCode, Intent data) {
		Log_Debug("FacebookAndroidGLSocialLib: onActivityResult");
		try {
			if (Session.getActiveSession() != null) {
				Session.getActiveSession().a(instance.activity, requestCode, responseCode, data);
			}
		} catch (Exception e) {
			Log_Debug("FacebookAndroidGLSocialLib: exception on onActivityResult: " + e.toString());
		}
	}

	// logout in progress
	static boolean logoutPending = false;

	// login to facebook
	public static void Login() {
		// Login runs on the UI thread, unlike the request methods below, which go to the worker
		// handler.
		instance.activity.runOnUiThread(new LoginTask());
	}

	// logout from facebook
	public static void Logout() {
		Log_Debug("FacebookAndroidGLSocialLib: Logout_facade()");
		// Completion is reported by onSessionStateChange only while logoutPending is set, and only
		// once the session reaches CLOSED.
		WorkerThread.handler.post(new LogoutTask());
	}

	// ask publish permissions
	static void hasPublishPermission(boolean permissionRequestInside)
	{
		WorkerThread.handler.post(new HasPublishPermissionTask(permissionRequestInside));
	}
	/**
	 * Like the other request methods, this only queues a task, so its result arrives later through
	 * a native callback and not as a return value.
	 */
	public static void hasPermission(String permission)
	{
		WorkerThread.handler.post(new HasPermissionTask(permission));
	}

	// ask video upload permissions
	static void hasVideoUploadPermission(boolean permissionRequestInside)
	{
		WorkerThread.handler.post(new HasVideoUploadPermissionTask(permissionRequestInside));
	}

	// request permissions
	public static void requestPermission(String permission, boolean login) {
		Log_Info("FacebookAndroidGLSocialLib: requestPermission");
		// An active session is required: with none, the call below throws a NullPointerException,
		// because nothing here checks for null.
		Session currentSession = Session.getActiveSession();
		List<String> permList = null;

		if (permission != null) {
			// A comma-separated string becomes one entry per part, for example
			// "publish_actions,video_upload" gives two entries; a null permission leaves the list
			// null.
			permList = Arrays.asList(permission.split(","));
		}

		ce request = new ce(
				instance.activity, permList);

		// The flag is set before the request is issued so that the next state change, which
		// onSessionStateChange handles, is read as the answer to this request.
		permissionRequestPending = true;
		// The login argument only selects which of the two session calls receives the same request
		// object.
		if (login)
			currentSession.a(request);
		else
			currentSession.b(request);

		return;
	}

	// check whether a permission is granted in a permissions response
	public static boolean searchPermissionFromResponse(Response response, String permission) {
		// The result stays false unless every step below succeeds, so a missing response, an error
		// object, an empty data array or a parse exception all give false.
		boolean found = false;
		Log_Debug("FacebookAndroidGLSocialLib: searchPermissionFromResponse");
		if (response != null && response.a() == null) {
			try {
				if (response.b() != null) {
					JSONObject json = response.b().getInnerJSONObject();
					if (json != null && !json.has("error") && json.has("data")) {
						JSONArray data = json.getJSONArray("data");
						if (data != null && data.length() > 0) {
							JSONObject entry = data.optJSONObject(0);
							// Only the first entry of data is checked, and the permission counts
							// only when its value is exactly 1; for example
							// [{"publish_actions":1}] gives true, while a value of 0 or a missing
							// key gives false.
							if (entry != null && entry.has(permission) && entry.getInt(permission) == 1) {
								found = true;
							}
						}
					}
				}
			} catch (JSONException jsonError) {
			} catch (Exception ex) {
			}
		}
		return found;
	}

	// launch stored pending action
	static void handlePendingAction() {
		// Replays the stored action through the same public method with the saved static
		// arguments; pendingAction itself is not reset here.
		switch (pendingAction) {
		case PENDING_UPDATE_SCORE:
			Log_Info("FacebookAndroidGLSocialLib: handlePendingAction: call updateScore");
			updateScore(pendingScore);
			break;
		case PENDING_DELETE_SCORE:
			Log_Info("FacebookAndroidGLSocialLib: handlePendingAction: call deleteScore");
			deleteScore();
			break;
		case PENDING_GOT_ACHIEVEMENT:
			Log_Info("FacebookAndroidGLSocialLib: handlePendingAction: call gotAchievement");
			gotAchievement(pendingAchievementId);
			break;
		case PENDING_RESET_ACHIEVEMENT:
			Log_Info("FacebookAndroidGLSocialLib: handlePendingAction: call resetAchievement");
			resetAchievement(pendingAchievementId);
			break;
		case PENDING_POST_OPENGRAPH:
			Log_Info("FacebookAndroidGLSocialLib: handlePendingAction: call postOpenGraphAction");
			postOpenGraphAction(graphActionType, graphObjectType, graphObjectUrl, graphObjectTitle);
			break;
		case PENDING_POST_TO_WALL_WITHOUT_DIALOG:
			Log_Info("FacebookAndroidGLSocialLib: handlePendingAction: call PostToWallWithoutDialog");
			// Uses the static message, link, title, pictureUrl, description and gameName fields.
			PostToWallWithoutDialog(message, link, title, pictureUrl, description, gameName);
			break;
		case PENDING_POST_PHOTO_TO_WALL_WITHOUT_DIALOG:
			Log_Info("FacebookAndroidGLSocialLib: handlePendingAction: call PostPhotoToWallWithoutDialog");
			PostPhotoToWallWithoutDialog(photoPath, message);
			break;
		case PENDING_VIDEO_UPLOAD:
			Log_Info("FacebookAndroidGLSocialLib: handlePendingAction: call ");
			// The static title and description fields used for wall posts are also passed here, as
			// the second and third arguments, along with the video fields.
			UploadVideoFile(videoFilePath, title, description, videoTitle, videoDescription);
			break;
		case PENDING_NONE:
		default:
			break;
		}
	}

	// SMS. To Phone Book.
	public static void Phonebook_SendMessageTo(String phonenumber) {
		// On any exception setSMSResponse(1) is skipped, the failure is logged and smsPending is
		// cleared.
		try {
			String info = Build.MODEL.toLowerCase();
			GL2JNIActivity.smsPending = true;
			GL2JNIActivity.smsMessage = phonenumber;

			Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri
					.parse("sms:"));
			sendIntent.putExtra("sms_body", phonenumber);
			sendIntent.setType("vnd.android-dir/mms-sms");
			instance.context.startActivity(sendIntent);

			GL2JNILib.setSMSResponse(1);
		} catch (Exception e) {
			GL2JNIActivity.smsPending = false;
			Log_Debug("FacebookAndroidGLSocialLib: exception on Phonebook_SendMessageTo: " + e.toString());
		}
	}

	// posting on user wall with dialog
	public static void PostToWall(String msg, String linkUrl, String postTitle, String picture,
			String desc, String game, String locale) {
		Log_Debug("FacebookAndroidGLSocialLib: postToWall()");
		Log_Debug("FacebookAndroidGLSocialLib: postToWall() msg: " + msg);
		Log_Debug("FacebookAndroidGLSocialLib: postToWall() link: " + linkUrl);
		Log_Debug("FacebookAndroidGLSocialLib: postToWall() title: " + postTitle);
		Log_Debug("FacebookAndroidGLSocialLib: postToWall() pictureUrl: " + picture);
		Log_Debug("FacebookAndroidGLSocialLib: postToWall() description: " + desc);
		Log_Debug("FacebookAndroidGLSocialLib: postToWall() gameName: " + game);
		Log_Debug("FacebookAndroidGLSocialLib: postToWall() locale: " + locale);

		Bundle params = new Bundle();
		params.putString("app_id", s_appId);
		params.putString("link", linkUrl);
		params.putString("name", postTitle);
		params.putString("picture", picture);
		// Neither game nor locale may be null here, since isEmpty() is called on both; an empty
		// game falls back to the fixed caption, and an empty locale omits the key.
		if (game.isEmpty()) {
			params.putString("caption", "by Example Studio");
		} else {
			params.putString("caption", game);
		}
		params.putString("description", desc);
		params.putString("message", msg);
		if (!locale.isEmpty()) {
			params.putString("locale", locale);
		}
		// The dialog is created with the active session and shown at once, so this must run on the
		// UI thread; PostToWall_facade posts a task there.
		new bp(instance.context, Session.getActiveSession(), params)
				.a(new FeedDialogCompleteListener()).a().show();
	}

	public static void PostToWall_facade(String message_, String l, String t, String picture,
			String d, String s, String locale) {
		Log_Debug("FacebookAndroidGLSocialLib: PostToWall_facade()");

		// The parameters are copied into final locals and handed to PostToWallTask, which runs on
		// the UI thread.
		final String message = message_;
		final String link = l;
		final String title = t;
		final String pictureUrl = picture;
		final String description = d;
		final String gameName = s;
		final String userLocale = locale;

		instance.activity.runOnUiThread(new PostToWallTask(message, link, title,
				pictureUrl, description, gameName, userLocale));
	}

	// Posting on my wall without dialog
	static String message;
	static String link;
	static String title;
	static String pictureUrl;
	static String description;
	static String gameName;

	public static void PostToWallWithoutDialog(String message_, String l, String t, String picture,
			String d, String s) {
		Log_Debug("FacebookAndroidGLSocialLib: PostToWallWithoutDialog()");

		// The arguments go into the task object, not into the static fields declared above, which
		// handlePendingAction reads.
		WorkerThread.handler.post(new PostToWallWithoutDialogTask(message_, l, t, picture, d,
				s));
	}

	// photo data
	static String photoPath;

	// upload photo without dialog
	public static void PostPhotoToWallWithoutDialog(String photo, String message) {
		Log_Debug("FacebookAndroidGLSocialLib: PostPhotoToWallWithoutDialog()");
		WorkerThread.handler.post(new PostPhotoToWallTask(message, photo));
	}

	public static void PostPhotoToWallWithoutDialog_facade(String photo, String message) {
		PostPhotoToWallWithoutDialog(photo, message);
	}

	// get Access Token
	public static String getAccessToken() {
		// Has no null check, so it throws if no session is active; Init passes this same value to
		// AccessToken.createFromExistingAccessToken.
		return Session.getActiveSession().f();
	}

	// action type
	static String graphActionType;
	/**
	 * Together with graphActionType, these hold the arguments handlePendingAction passes to
	 * postOpenGraphAction.
	 */
	static String graphObjectType;
	static String graphObjectUrl;
	static String graphObjectTitle;

	// posting open graph action
	public static void postOpenGraphAction_facade(String actionType, String objectType, String objectUrl, String objectTitle) {
		postOpenGraphAction(actionType, objectType, objectUrl, objectTitle);
	}

	public static void postOpenGraphAction(String actionType, String objectType,
			String objectUrl, String objectTitle) {
		WorkerThread.handler.post(new PostOpenGraphActionTask(actionType, objectType, objectUrl, objectTitle));
	}

	// score and achievement functions
	public static void updateScore(int score) {
		WorkerThread.handler.post(new UpdateScoreTask(score));
	}

	public static void deleteScore() {
		WorkerThread.handler.post(new DeleteScoreTask());
	}

	public static void gotAchievement(String achievementId) {
		WorkerThread.handler.post(new GotAchievementTask(achievementId));
	}

	public static void resetAchievement(String achievementId) {
		WorkerThread.handler.post(new ResetAchievementTask(achievementId));
	}

	/**
	 * These three fields, together with title and description, supply the arguments
	 * handlePendingAction uses to replay an upload.
	 */
	static String videoFilePath;
	static String videoTitle;
	static String videoDescription;

	public static void UploadVideoFile(String filePath, String titleV, String desc,
			String title_, String description_) {
		Log_Debug("FacebookAndroidGLSocialLib: UploadVideoFile() File Path:" + filePath);
		Log_Debug("FacebookAndroidGLSocialLib: UploadVideoFile() :" + description_);

		// The task receives the five arguments in the same order the method received them.
		WorkerThread.handler.post(new UploadVideoFileTask(filePath, titleV, desc, title_, description_));
	}

	public static void getAppScores(String pageAccessToken) {
		WorkerThread.handler.post(new GetAppScoresTask(pageAccessToken));
	}

	public static void getUserScore(String userId) {
		WorkerThread.handler.post(new GetUserScoreTask(userId));
	}

	public static void getUserAchievements(String userId) {
		WorkerThread.handler.post(new GetUserAchievementsTask(userId));
	}

	public static void getUserLikes(String message) {
		WorkerThread.handler.post(new GetUserLikesTask(message));
	}

	// parse server data
	public static void ParseServerResponse(Response response, String requestType) {
		Log_Debug("FacebookAndroidGLSocialLib: ParseServerResponse");
		// Check if response is valid
		if (response == null) {
			Log_Minor_Error("FacebookAndroidGLSocialLib: Error in "
					+ requestType + ": response is null");
			nativeOnFBFailWithError("Facebook Android SNS ERROR: response is null");
			return;
		}
		// Any non-null value from response.a() is treated as a failure; its d() text is added to
		// the message when present.
		if (response.a() != null) {
			if (response.a().d() != null) {
				Log_Minor_Error("FacebookAndroidGLSocialLib: Error in "
						+ requestType + " Request: " + response.a().d());
				nativeOnFBFailWithError("Facebook Android SNS ERROR: " + response.a().d());
			} else {
				Log_Minor_Error("FacebookAndroidGLSocialLib: Error in "
						+ requestType);
				nativeOnFBFailWithError("Facebook Android SNS ERROR");
			}
			return;
		}
		try {
			if (response == null || response.b() == null) {
				Log_Minor_Error("FacebookAndroidGLSocialLib: Error in "
						+ requestType + ": response.getGraphObject() is null");
				nativeOnFBFailWithError("Facebook Android SNS ERROR: response.getGraphObject() is null");
				return;
			}
			JSONObject json = response.b().getInnerJSONObject();
			// Check if JSONObject is valid
			if (json == null) {
				Log_Minor_Error("FacebookAndroidGLSocialLib: Error in "
						+ requestType
						+ ": esponse.getGraphObject().getInnerJSONObject() is null");
				nativeOnFBFailWithError("Facebook Android SNS ERROR: esponse.getGraphObject().getInnerJSONObject() is null");
				return;
			}
			// Check if error
			if (json.has("error")) {
				String errorMsg = json.getString("error");
				Log_Minor_Error("FacebookAndroidGLSocialLib: Error in "
						+ requestType + " Request: " + errorMsg);
				nativeOnFBFailWithError("Facebook Android SNS ERROR: " + errorMsg);
				return;
			}
			// If everything went OK inform the native part
			nativeOnFBDataLoad(json.toString());
		} catch (JSONException jsonError) {
			Log_Minor_Error("FacebookAndroidGLSocialLib: Error when tokenizing json response: "
					+ jsonError.toString());
			nativeOnFBFailWithError("Facebook Android SNS ERROR: " + jsonError.toString());
		} catch (Exception ex) {
			Log_Minor_Error("FacebookAndroidGLSocialLib: Error: " + ex.toString());

			nativeOnFBFailWithError("Facebook Android SNS ERROR: " + ex.toString());
		}
	}

	// get user names
	public static void GetUserNames(String json) {
		Log_Debug("FacebookAndroidGLSocialLib: GetUserNames()");

		if (json != null) {
			Log_Debug("FacebookAndroidGLSocialLib: GetUserNames() ids: "
					+ json);
		}
		WorkerThread.handler.post(new GetUserNamesTask(json));
	}

	// get user locale
	public static void GetUserLocale() {
		WorkerThread.handler.post(new GetUserLocaleTask());
	}

	public static void GetPicture() {
		WorkerThread.handler.post(new GetPictureTask());
	}

	// get app info
	public static void GetApp() {
		WorkerThread.handler.post(new GetAppTask());
	}

	// get user data
	public static void GetUserData(String json) {
		Log_Debug("FacebookAndroidGLSocialLib: GetUserData()");

		if (json != null) {
			Log_Debug("FacebookAndroidGLSocialLib: GetUserData() ids: "
					+ json);
		}
		WorkerThread.handler.post(new GetUserDataTask(json));
	}

	public static void GetFriends() {
		WorkerThread.handler.post(new GetFriendsTask());
	}

	public static void GetMyInfo() {
		WorkerThread.handler.post(new GetMyInfoTask());
	}

	public static void GetFriendsInGame() {
		WorkerThread.handler.post(new GetFriendsInGameTask());
	}

	public static void GetFriendsNotPlaying() {
		WorkerThread.handler.post(new GetFriendsNotPlayingTask());
	}

	public static void GetFriendsData(boolean first, boolean all, int limit, int offset) {
		// GetFriendsDataTask is given offset before limit, which is the reverse of this method's
		// parameter order.
		WorkerThread.handler.post(new GetFriendsDataTask(first, all, offset, limit));
	}

	// send request to play the game to friends
	public static void sendGameRequestToFriends(String gameRequestMessage, String title) {
		Log_Debug("FacebookAndroidGLSocialLib: sendGameRequestToFriends()");

		instance.activity.runOnUiThread(new SendGameRequestTask(title, gameRequestMessage));
	}

	// parse server dialog data
	public static void ParseServerDialogResponse(Bundle response, com.facebook.ak ex, String requestType) {
		Log_Debug("FacebookAndroidGLSocialLib: ParseServerDialogResponse");

		// A non-null exception wins over the bundle: an instance of com.facebook.am is reported as
		// not completed, and any other type as a failure.
		if (ex != null) {
			if (ex instanceof com.facebook.am) {
				Log_Info("FacebookAndroidGLSocialLib: User Canceled "
						+ requestType);
				nativeOnFBDialogDidNotComplete();
			} else {
				Log_Minor_Error("FacebookAndroidGLSocialLib: Network Error while "
						+ requestType + ":" + ex.toString());
				nativeOnFBFailWithError("Facebook Android SNS ERROR: " + ex.toString());
			}
		} else if (response != null && !response.isEmpty()) {
			String error = response.getString("error_code");
			if (error == null) {
				Log_Info("FacebookAndroidGLSocialLib: " + requestType + " successful. ");
				try {
					if (requestType.equals("PostToWall")) {
						// For PostToWall, a bundle that prints as "Bundle[{}]" is treated as a
						// cancelled share rather than a completed one.
						if (response.toString().equals("Bundle[{}]")) {
							Log_Info("FacebookAndroidGLSocialLib share cancelled");
							nativeOnFBDialogDidNotComplete();
						} else {
							Log_Info("FacebookAndroidGLSocialLib share valid");
							nativeOnFBDialogDidComplete();
						}
					} else if (requestType
							.equals("sendGameRequestToFriends")) {
						Log_Info("FacebookAndroidGLSocialLib: " + response.toString());
						JSONObject result = new JSONObject();
						JSONArray recipients = new JSONArray();
						int i = 0;
						String token;

						// Bundle.getString returns null for a missing key, so the loop collects
						// to[0], to[1], and so on until the first gap; for example to[0]="a" and
						// to[1]="b" give {"to":["a","b"]}.
						while ((token = response.getString("to[" + i + "]")) != null) {
							recipients.put(token);
							i++;
						}
						result.put("to", recipients);

						nativeOnFBDataLoad(result.toString());
					} else
						nativeOnFBDialogDidComplete();
				} catch (JSONException jsonError) {
					Log_Minor_Error("FacebookAndroidGLSocialLib: Error when tokenizing json response: "
							+ jsonError.toString());
					nativeOnFBFailWithError("Facebook Android SNS ERROR: " + jsonError.toString());
				}
			} else {
				// An error_code is present; error_msg is included when available, otherwise only
				// the code is reported.
				String errorMsg = response.getString("error_msg");
				if (errorMsg != null) {
					Log_Info("FacebookAndroidGLSocialLib: FacebookError while "
							+ requestType + " error_code = " + error
							+ " error_msg = " + errorMsg);
					nativeOnFBFailWithError("Facebook Android SNS ERROR: " + errorMsg);
				} else {
					Log_Info("FacebookAndroidGLSocialLib: FacebookError while "
							+ requestType + " error_code = " + error);
					nativeOnFBFailWithError("Facebook Android SNS ERROR: error_code = " + error);
				}
			}
		} else {
			// A null or empty bundle with no exception counts as a user cancel.
			Log_Info("FacebookAndroidGLSocialLib: User Canceled " + requestType);
			nativeOnFBDialogDidNotComplete();
		}
	}

	public static void Init(String appIds) {
		Log_Debug("FacebookAndroidGLSocialLib: Init()");
		initIds = null;
		// appIds must not be null, because isEmpty() is called on it before anything else.
		if (!appIds.isEmpty()) {
			initIds = Arrays.asList(appIds.split(","));
		}
		Session currentSession = Session.getActiveSession();
		// A new session is built only when none is active; an existing session is kept, and only
		// its id is read below.
		if (currentSession == null) {
			Log_Debug("FacebookAndroidGLSocialLib: m_session==null && s_appId!=null");
			cd settingsBuilder = new cd(instance.context);
			currentSession = settingsBuilder.a();
			Log_Debug("FacebookAndroidGLSocialLib: new Session");
			currentSession.a(sessionStatusCallback);
			// When the new session loaded a stored token, it is given a token rebuilt from its own
			// stored values together with the same status callback.
			if (currentSession.d() == SessionState.CREATED_TOKEN_LOADED) {
				Log_Debug("FacebookAndroidGLSocialLib: CREATED_TOKEN_LOADED");
				currentSession.a(AccessToken.createFromExistingAccessToken(currentSession.f(), currentSession.g(), null, null, currentSession.h()), sessionStatusCallback);
			}

			Session.setActiveSession(currentSession);
		}
		// s_appId is read from the session on every call, so PostToWall sends whatever id the
		// current session holds.
		s_appId = currentSession.e();

		Log_Debug("FacebookAndroidGLSocialLib: appID = " + s_appId);

		// Each call starts a new WorkerThread and replaces the reference to the previous one.
		worker = new WorkerThread();
		worker.start();
	}

	public static final int facebookRequestCode = 64206;

	Activity activity;
	Context context;
	/**
	 * Filled by Init and sent as app_id by PostToWall.
	 */
	static String s_appId = null;
	private static WorkerThread worker = null;
	/**
	 * Fixed-size lists built by Arrays.asList; the video list adds video_upload to
	 * publish_actions.
	 */
	final static List<String> publishPermissions = Arrays
			.asList("publish_actions");
	final static List<String> videoUploadPermissions = Arrays.asList(
			"publish_actions", "video_upload");

	// pending action to perform after authorized
	static PendingAction pendingAction = PendingAction.PENDING_NONE;
	// authorization in current session
	static boolean authorizationPending = false;
	private String[] permissions;

	// new session callback
	static ci sessionStatusCallback = new SessionStatusCallback();

	// session update
	static void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		// An error clears every pending flag, but the failure is reported to native code only if
		// some flag or action was actually waiting.
		if (exception != null) {
			Log_Minor_Error("FacebookAndroidGLSocialLib: Error while authorizing:"
					+ exception.toString());
			if (pendingAction != PendingAction.PENDING_NONE
					|| authorizationPending || permissionRequestPending) {
				pendingAction = PendingAction.PENDING_NONE;
				authorizationPending = false;
				permissionRequestPending = false;
				nativeOnFBFailWithError("Facebook Error while authorizing:" + exception.toString());
			}
		} else if (authorizationPending) {
			Log_Info("FacebookAndroidGLSocialLib: Authorization call");

			// States other than these four leave authorizationPending set, so a later state change
			// can still finish the authorization.
			if (state == SessionState.OPENED
					|| state == SessionState.OPENED_TOKEN_UPDATED) {
				Log_Info("FacebookAndroidGLSocialLib: Authorization successful.");
				authorizationPending = false;
				nativeOnFBDialogDidComplete();
			} else if (state == SessionState.CLOSED
					|| state == SessionState.CLOSED_LOGIN_FAILED) {
				Log_Info("FacebookAndroidGLSocialLib: User Canceled Authorization");
				authorizationPending = false;
				nativeOnFBDialogDidNotComplete();
			}

		} else if (logoutPending) {
			Log_Info("FacebookAndroidGLSocialLib: Logout called");

			if (state == SessionState.CLOSED) {
				logoutPending = false;
				nativeOnFBDialogDidComplete();
			}
		} else if (permissionRequestPending) {
			// The flag is cleared as soon as any state arrives, so a state outside both groups
			// below ends the request without any native callback.
			permissionRequestPending = false;
			Log_Info("FacebookAndroidGLSocialLib: Request permission call");

			if (state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED) {
				Log_Info("FacebookAndroidGLSocialLib: User allowed permissions");
				permissionRequestPending = false;
				nativeOnFBDialogDidComplete();
			} else if (state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED) {
				Log_Info("FacebookAndroidGLSocialLib: User denied permissions");
				permissionRequestPending = false;
				nativeOnFBDialogDidNotComplete();
			}
		} else if (pendingAction != PendingAction.PENDING_NONE
				&& (state == SessionState.OPENED_TOKEN_UPDATED)) {

			// A pending action resumes only on OPENED_TOKEN_UPDATED, by queuing a fresh
			// publish-permission check with permissionRequestInside set to false.
			hasPublishPermission(false);
		}
	}

	/**
	 * Set by requestPermission and cleared by onSessionStateChange on the next state change or
	 * error.
	 */
	private static boolean permissionRequestPending = false;

	// actions waiting for the session to be authorized
	enum PendingAction {
		/**
		 * The default value; any other value makes onSessionStateChange treat an action as waiting
		 * and makes handlePendingAction replay it.
		 */
		PENDING_NONE,
		PENDING_POST_TO_WALL_WITHOUT_DIALOG,
		PENDING_POST_PHOTO_TO_WALL_WITHOUT_DIALOG,
		PENDING_POST_OPENGRAPH,
		PENDING_UPDATE_SCORE,
		PENDING_DELETE_SCORE,
		PENDING_GOT_ACHIEVEMENT,
		PENDING_RESET_ACHIEVEMENT,
		PENDING_VIDEO_UPLOAD,
	}

}
