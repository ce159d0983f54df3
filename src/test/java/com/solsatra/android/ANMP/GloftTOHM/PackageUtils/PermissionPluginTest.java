/*
 * Drives the camera permission flow the way the native engine does. requestCameraPermission blocks
 * on a worker thread while the test answers dialogs and PermissionActivity on the main looper,
 * which TestSupport.waitFor keeps running. A request that needs asking shows an explanation
 * dialog, then starts PermissionActivity for result with code 700. That activity asks the system
 * with code 701 and finishes with one of PermissionPlugin's RESULT_ codes, which is handed back to
 * the app. A denial leads to a retry dialog, or, once rationale is no longer shown, to a dialog
 * that opens the app's settings. The first-time counter in the "permissions" preferences and the
 * alias lookup are tested on their own.
 */
package com.solsatra.android.ANMP.GloftTOHM.PackageUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.solsatra.android.ANMP.GloftTOHM.GL2JNIActivity;
import com.solsatra.android.ANMP.GloftTOHM.GLUtils.SUtils;
import com.solsatra.android.ANMP.GloftTOHM.R;
import com.solsatra.android.ANMP.GloftTOHM.TestSupport;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runtime permissions asked through PermissionPlugin, as the start attaches it. */
@RunWith(RobolectricTestRunner.class)
public class PermissionPluginTest {
    private static final String CAMERA = "android.permission.CAMERA";
    /**
     * requestCameraPermission blocks until it has an answer. Called on the test thread it would
     * hang, because dialogs only advance while waitFor idles the main looper.
     */
    private final ExecutorService engine = Executors.newSingleThreadExecutor();
    private GL2JNIActivity app;

    @Before
    public void start() {
        app = TestSupport.startApp().get();
    }

    /** Asks for the camera as the engine does, from a thread of its own. */
    private Future<Integer> askForCamera() {
        return engine.submit(() -> PermissionPlugin.requestCameraPermission(true));
    }

    /**
     * The future only completes after main-thread work has run, so this idles the looper until it
     * is done; get then returns at once.
     */
    private static int answer(Future<Integer> asked) throws Exception {
        TestSupport.waitFor(asked::isDone);
        return asked.get();
    }

    /** Presses OK on the explanation, then gives the system dialog's answer through PermissionActivity. */
    private AlertDialog answerSystem(AlertDialog previous, int grant) throws Exception {
        AlertDialog explanation = nextDialog(previous);
        assertEquals(app.getString(R.string.request_camera_permission_explanation),
                shadowOf(explanation).getMessage().toString());
        // Clicking the negative button is what moves the flow on to starting PermissionActivity.
        explanation.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(700, request.requestCode);
        // Robolectric only records the start request, so the activity is built by hand from the
        // intent the app sent.
        PermissionActivity system = Robolectric.buildActivity(PermissionActivity.class, request.intent).setup().get();
        assertEquals(CAMERA, shadowOf(system).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).getNextStartedActivityForResult(); // the system's own dialog
        // An empty queue makes the next answerSystem call wait for a fresh request instead of
        // reading this one again.
        shadowOf(app).clearNextStartedActivities();
        system.onRequestPermissionsResult(701, new String[] {CAMERA}, new int[] {grant});
        // Passes PermissionActivity's result code back to the app, as onActivityResult would,
        // which advances or ends the waiting request.
        shadowOf(app).receiveResult(request.intent, shadowOf(system).getResultCode(), null);
        return explanation;
    }

    /**
     * getLatestAlertDialog keeps returning the last dialog shown, so the wait is for one different
     * from previous. Passing null accepts any dialog.
     */
    private static AlertDialog nextDialog(final AlertDialog previous) throws Exception {
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * True means the user denied before but may be asked again. False, after a denial, is the
     * never-ask-again case.
     */
    private void setRationale(boolean show) {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, show);
    }

    @Test
    public void grantedPermissionGivesOne() throws Exception {
        // Already granted, so the request returns RESULT_GRANTED without showing any dialog.
        shadowOf(app.getApplication()).grantPermissions(CAMERA);

        assertEquals(PermissionPlugin.RESULT_GRANTED, answer(askForCamera()));
        assertTrue(PermissionPlugin.isCameraPermissionEnabled());
    }

    @Test
    public void retryAfterADenialAsksAgain() throws Exception {
        setRationale(true);
        Future<Integer> asked = askForCamera();
        // With rationale on, the first denial brings up a second dialog that offers a retry.
        AlertDialog explanation = answerSystem(null, PackageManager.PERMISSION_DENIED);

        AlertDialog denial = nextDialog(explanation);
        assertEquals(app.getString(R.string.request_camera_permission_message), shadowOf(denial).getMessage().toString());
        assertEquals(app.getString(R.string.UTILS_SKB_RETRY), denial.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Retry repeats the whole explanation, PermissionActivity and system sequence, this time
        // granted. The original future gets the outcome of this second round.
        denial.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        answerSystem(denial, PackageManager.PERMISSION_GRANTED);
        assertEquals(PermissionPlugin.RESULT_GRANTED, answer(asked));
    }

    @Test
    public void cancelledDenialGivesZeroThenNeverAskAgainOffersTheSettings() throws Exception {
        setRationale(true);
        Future<Integer> asked = askForCamera();
        AlertDialog explanation = answerSystem(null, PackageManager.PERMISSION_DENIED);
        AlertDialog denial = nextDialog(explanation);
        // Cancelling the denial dialog ends the request with RESULT_NONE, not RESULT_DENIED.
        denial.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(PermissionPlugin.RESULT_NONE, answer(asked));

        // Rationale off on the next request means the plugin skips the explanation and goes
        // straight to the settings dialog.
        setRationale(false);
        asked = askForCamera();
        AlertDialog settingsDialog = nextDialog(denial);
        assertEquals(app.getString(R.string.request_camera_permission_deny_all_message),
                shadowOf(settingsDialog).getMessage().toString());
        // The request stays open while the settings dialog is showing.
        assertFalse(asked.isDone());
        settingsDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent carries a package: URI for this app, so the details screen of this
        // app opens.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // Opening the settings still ends the request with RESULT_NONE, never a grant.
        assertEquals(PermissionPlugin.RESULT_NONE, answer(asked));
    }

    @Test
    public void permissionActivityFinishesWithTheAnswer() {
        // PermissionActivity reads the "permissionType" extra at setup to know which permission to
        // request.
        Intent intent = new Intent(app, PermissionActivity.class).putExtra("permissionType", CAMERA);
        PermissionActivity granted = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        granted.onRequestPermissionsResult(701, new String[] {CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(PermissionPlugin.RESULT_GRANTED, shadowOf(granted).getResultCode());
        assertTrue(granted.isFinishing());

        PermissionActivity denied = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        denied.onRequestPermissionsResult(701, new String[] {CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(PermissionPlugin.RESULT_DENIED, shadowOf(denied).getResultCode());

        PermissionActivity interrupted = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        // Empty arrays, as from an interrupted system request, count as a denial and still finish
        // the activity.
        interrupted.onRequestPermissionsResult(701, new String[0], new int[0]);
        assertEquals(PermissionPlugin.RESULT_DENIED, shadowOf(interrupted).getResultCode());
        assertTrue(interrupted.isFinishing());

        // Without the extra there is nothing to ask, so the activity finishes at setup with
        // RESULT_DENIED.
        PermissionActivity empty = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertEquals(PermissionPlugin.RESULT_DENIED, shadowOf(empty).getResultCode());
        assertTrue(empty.isFinishing());
    }

    @Test
    public void firstTimeCounterMovesFromUnsetToOneToZero() {
        // The key is "firstTimeAskingFor_" plus the alias, here Camera. Unset means first time.
        // The first SetAskedForPermission stores 1, which already reads as not first. The next
        // call stores 0, and further calls keep 0.
        assertTrue(PermissionPlugin.IsFirstTimeAskingForPermission(CAMERA));
        PermissionPlugin.SetAskedForPermission(CAMERA);
        assertEquals(1, SUtils.getPreferenceInt("firstTimeAskingFor_Camera", -1, "permissions"));
        assertFalse(PermissionPlugin.IsFirstTimeAskingForPermission(CAMERA));
        PermissionPlugin.SetAskedForPermission(CAMERA);
        assertEquals(0, SUtils.getPreferenceInt("firstTimeAskingFor_Camera", -1, "permissions"));
        PermissionPlugin.SetAskedForPermission(CAMERA);
        assertEquals(0, SUtils.getPreferenceInt("firstTimeAskingFor_Camera", -1, "permissions"));
    }

    @Test
    public void unlistedPermissionsShareTheStorageAlias() {
        // A permission without an alias of its own maps to "Storage", so such permissions share
        // one first-time counter.
        assertEquals("Storage", PermissionPlugin.GetAliasOfPermission("android.permission.BODY_SENSORS"));
        assertEquals("Camera", PermissionPlugin.GetAliasOfPermission(CAMERA));
    }
}
