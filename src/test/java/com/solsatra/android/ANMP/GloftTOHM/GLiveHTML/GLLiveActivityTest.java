/*
 * Robolectric tests that start the app and serve GLive answers from a local HTTP server. The
 * server's address reaches the screen through the glive.server system property. The tests drive
 * GLLiveActivity through its intent extras, key events, JavaScript bridge, WebView client and
 * static calls. Helpers read private fields by reflection and poll with TestSupport.waitFor for
 * work the screen finishes later. @After destroys every screen still open, clears the property,
 * stops the server and restores the US locale, so each test starts from the same state.
 */
package com.solsatra.android.ANMP.GloftTOHM.GLiveHTML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solsatra.android.ANMP.GloftTOHM.DataSharing;
import com.solsatra.android.ANMP.GloftTOHM.GL2JNIActivity;
import com.solsatra.android.ANMP.GloftTOHM.GLUtils.Encrypter;
import com.solsatra.android.ANMP.GloftTOHM.R;
import com.solsatra.android.ANMP.GloftTOHM.TestSupport;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The GLive portal screen and the game's static GLive calls, against a GLive server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class GLLiveActivityTest {
    /**
     * Maps a path to its {status, body} answer. The server looks the path up on each request, so a
     * test can change an answer between calls. The map is concurrent because server threads read
     * it while the test writes.
     */
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    private final List<ActivityController<GLLiveActivity>> opened = new ArrayList<>();
    private HttpServer server;
    private String base;
    private GL2JNIActivity app;

    @Before
    public void start() throws Exception {
        app = TestSupport.startApp().get();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // Settings answer asking for portrait only; opensTheGamePageWithTheDeviceAndLogin waits
        // for the screen to apply it.
        answers.put("/scripts/settings.php", new Object[] {200, "Orientation:\nPortrait: YES\nLandscape: NO\n"});
        server = TestSupport.serve(answers);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Set before any screen opens, because the screen's requests go to this base;
        // trophyErrorsAreReported later points it at an unreachable port.
        System.setProperty("glive.server", base);
    }

    @After
    public void stop() {
        for (ActivityController<GLLiveActivity> controller : opened)
            controller.pause().stop().destroy();
        System.clearProperty("glive.server");
        server.stop(0);
        // Undoes the locale change made by portugueseGetsTheBrazilianTexts, so it cannot leak into
        // later tests.
        Locale.setDefault(Locale.US);
    }

    private GLLiveActivity open(Intent extras) {
        Intent intent = new Intent(app, GLLiveActivity.class).putExtras(extras);
        // setup runs create, start, resume and visible, so the returned screen has already built
        // and loaded its page.
        ActivityController<GLLiveActivity> controller = Robolectric.buildActivity(GLLiveActivity.class, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private static WebView webView(GLLiveActivity screen) {
        return ReflectionHelpers.getField(screen, "webView");
    }

    /** The page the screen built and loaded (javascript: calls to the page come after it). */
    private static String pageUrl() {
        return ReflectionHelpers.getStaticField(GLLiveActivity.class, "currentUrl");
    }

    private static Object bridge(GLLiveActivity screen) {
        // The object registered on the WebView under the name GLIVE; its methods are the ones the
        // page calls.
        return shadowOf(webView(screen)).getJavascriptInterface("GLIVE");
    }

    private static void call(Object bridge, String method, String value) {
        // Calls a one-string bridge method by name, as the page would.
        ReflectionHelpers.callInstanceMethod(bridge, method, ClassParameter.from(String.class, value));
    }

    private static AlertDialog nextDialog(final AlertDialog previous) throws Exception {
        // Waits for a dialog other than previous, so a test can tell a new dialog from one it has
        // already handled.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles the main looper so the button's handler, and anything it posts, runs before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted(Activity activity) throws Exception {
        // Waits for the next started intent and takes it off the queue, so each routing check sees
        // only its own launch.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String textIn(ViewGroup group) {
        StringBuilder text = new StringBuilder();
        // Collects the text of every TextView under the group, depth first, so a popup's message
        // can be found without knowing its layout.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView)
                text.append(((TextView) child).getText());
            else if (child instanceof ViewGroup)
                text.append(textIn((ViewGroup) child));
        }
        return text.toString();
    }

    private byte[] image() throws Exception {
        // A drawable's bytes, served as the trophy images so the downloads return valid image
        // data.
        InputStream in = app.getResources().openRawResource(R.drawable.gl_cursor);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    @Test
    public void opensTheGamePageWithTheDeviceAndLogin() throws Exception {
        GLLiveActivity screen = open(new Intent().putExtra("gginame", "61000").putExtra("trophies", "t1,t2")
                .putExtra("username", "Alice").putExtra("password", "pw1"));

        String url = pageUrl();
        // The page URL starts with the hdidfv, the upper-cased language and the country, then a d
        // parameter.
        assertTrue(url, url.startsWith(base + "/glive3d/?hdidfv=9774d56d682e549c&lg=EN&country=US&d="));
        assertTrue(url, url.contains("&GGI=61000&game_ver=2.9.5&"));
        // Login values travel as Encrypter.crypt text.
        assertTrue(url, url.contains("&username=" + Encrypter.crypt("Alice") + "&password=" + Encrypter.crypt("pw1")));
        // The trophies list is URL-encoded, so its comma becomes %2C, and the URL always ends with
        // the store type and enc=1.
        assertTrue(url, url.endsWith("&quicklogin=no&trophies=t1%2Ct2&type=GOOGLEMP&enc=1"));
        // A username passed as an extra also becomes the saved one.
        assertEquals("Alice", GLLiveActivity.getUsername());
        // Orientation follows the server's settings answer and is applied once that answer
        // arrives, so the test polls for it.
        TestSupport.waitFor(() -> screen.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Test
    public void aScreenOpenedAgainKeepsRunningWhenTheOldOneCloses() throws Exception {
        GLLiveActivity old = open(new Intent());
        // The first screen is paused before the second opens. The old screen then finishes, and
        // destroying it afterwards still leaves GLLiveActivity.running true.
        opened.get(0).pause();
        open(new Intent());
        assertTrue(old.isFinishing());
        opened.remove(0).stop().destroy();
        assertTrue(GLLiveActivity.running);
    }

    @Test
    public void pageFollowsTheSavedLoginAndThePageAskedFor() throws Exception {
        GLLiveActivity.saveUsername("bob");
        GLLiveActivity.savePassword("pw2");
        // With no login extras, the saved login is used, and goto_page becomes scrollto.
        open(new Intent().putExtra("goto_page", "mywall"));
        String url = pageUrl();
        assertTrue(url, url.contains("&username=" + Encrypter.crypt("bob") + "&password=" + Encrypter.crypt("pw2")));
        assertTrue(url, url.endsWith("&scrollto=mywall&type=GOOGLEMP&enc=1"));

        // After a logout no login is sent, and ismplogout=yes appears both before and after the
        // type parameter, next to createaccount=yes.
        GLLiveActivity.setMPLogout();
        open(new Intent().putExtra("createaccount", true));
        url = pageUrl();
        assertFalse(url, url.contains("&username="));
        assertTrue(url, url.endsWith("&createaccount=yes&ismplogout=yes&type=GOOGLEMP&ismplogout=yes&enc=1"));
    }

    @Test
    public void portugueseGetsTheBrazilianTexts() throws Exception {
        // A Portuguese locale gives language PT and country BR, and the back dialog uses the _BR
        // strings.
        Locale.setDefault(new Locale("pt", "BR"));
        GLLiveActivity screen = open(new Intent());
        assertTrue(pageUrl().contains("&lg=PT&country=BR&"));

        screen.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = nextDialog(null);
        assertEquals(app.getString(R.string.GLIVE_EMBED_B2G_CONFIRM_BR), shadowOf(dialog).getMessage().toString());
        assertEquals(app.getString(R.string.GLIVE_EMBED_YES_BR), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        GLLiveActivity screen = open(new Intent());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);

        // Back on key up opens the leave dialog. The negative button keeps the screen; the
        // positive one finishes it.
        screen.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        AlertDialog stay = nextDialog(null);
        assertEquals(app.getString(R.string.GLIVE_EMBED_B2G_CONFIRM_EN), shadowOf(stay).getMessage().toString());
        click(stay, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(screen.isFinishing());

        screen.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        // nextDialog(stay) waits for the second dialog, not the one already clicked.
        click(nextDialog(stay), DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> screen.isFinishing());
    }

    @Test
    public void bridgeSavesAndForgetsTheLogin() throws Exception {
        GLLiveActivity screen = open(new Intent());
        Object bridge = bridge(screen);

        // After the bridge stores 4711, getUserId_2 still returns it with the static userId field
        // emptied, so the value is kept elsewhere too.
        call(bridge, "getUserId", "4711");
        ReflectionHelpers.setStaticField(GLLiveActivity.class, "userId", "");
        assertEquals("4711", GLLiveActivity.getUserId_2());

        // Logout comes first, then a bridge login. The name is saved lower-cased and the password
        // as given, and the next page no longer carries ismplogout.
        GLLiveActivity.setMPLogout();
        call(bridge, "getAutoLogin", "1");
        call(bridge, "getPassword", "Secret");
        call(bridge, "getUserName", "Carol");
        assertTrue(GLLiveActivity.isAutoLogin());
        assertEquals("carol", GLLiveActivity.getUsername());
        assertEquals("Secret", GLLiveActivity.getPassword());
        open(new Intent());
        assertFalse(pageUrl().contains("ismplogout"));

        // getLoginPage with "yes", called on the second screen, forgets the saved name and
        // password.
        call(bridge(opened.get(1).get()), "getLoginPage", "yes");
        assertEquals("", GLLiveActivity.getUsername());
        assertEquals("", GLLiveActivity.getPassword());
    }

    @Test
    public void keyboardInputGoesBackToThePage() throws Exception {
        GLLiveActivity screen = open(new Intent());
        // ShowKeyboard takes the current text, the field name and a hint. The keyboard bar is
        // attached later, so the test polls for it.
        ReflectionHelpers.callInstanceMethod(bridge(screen), "ShowKeyboard", ClassParameter.from(String.class, "old"),
                ClassParameter.from(String.class, "username"), ClassParameter.from(String.class, "Your name"));
        Object keyboard = ReflectionHelpers.getField(screen, "softKeyboard");
        EditText input = ReflectionHelpers.getField(keyboard, "input");
        View bar = ReflectionHelpers.getField(keyboard, "layout");
        TestSupport.waitFor(() -> bar.getParent() != null && bar.getVisibility() == View.VISIBLE);
        assertEquals("old", input.getText().toString());

        // Quotes typed in come back backslash-escaped inside the javascript call, and submitting
        // detaches the bar.
        input.setText("new \"name\"");
        View done = ReflectionHelpers.getField(keyboard, "submitButton");
        done.performClick();
        assertEquals(null, bar.getParent());
        assertEquals("javascript:UpdateKeyboardInput(\"new \\\"name\\\"\", \"username\")",
                shadowOf(webView(screen)).getLastLoadedUrl());
    }

    @Test
    public void gamepadKeysMoveTheCursor() {
        GLLiveActivity screen = open(new Intent());
        ImageView cursor = ReflectionHelpers.getField(screen, "cursor");
        float x = cursor.getX();
        float y = cursor.getY();

        // Each D-pad press moves the cursor 10 pixels, so right then down adds 10 to x and 10 to
        // y.
        screen.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        screen.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(x + 10, cursor.getX(), 0.01);
        assertEquals(y + 10, cursor.getY(), 0.01);
    }

    @Test
    public void linksAreRouted() throws Exception {
        GLLiveActivity screen = open(new Intent());
        WebView view = webView(screen);
        WebViewClient client = shadowOf(view).getWebViewClient();

        // link: opens the rest as a URL, market: goes out as given, and vnd.youtube: becomes a
        // watch URL; each returns true, as every routed link does.
        assertTrue(client.shouldOverrideUrlLoading(view, "link:https://news.example.org/item"));
        assertEquals("https://news.example.org/item", nextStarted(screen).getDataString());
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=com.other.game"));
        assertEquals("market://details?id=com.other.game", nextStarted(screen).getDataString());
        assertTrue(client.shouldOverrideUrlLoading(view, "vnd.youtube:dQw4w9WgXcQ"));
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", nextStarted(screen).getDataString());

        // play: launches an installed package's launcher activity, so one with a MAIN/LAUNCHER
        // filter is registered first; the query part is not part of the package.
        ComponentName game = new ComponentName("com.other.game", "com.other.game.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
        assertTrue(client.shouldOverrideUrlLoading(view, "play:com.other.game?from=glive"));
        assertEquals("com.other.game", nextStarted(screen).getPackage());

        // A page on the GLive server is loaded in the same WebView rather than sent out.
        assertTrue(client.shouldOverrideUrlLoading(view, base + "/glive3d/page2"));
        assertEquals(base + "/glive3d/page2", shadowOf(view).getLastLoadedUrl());

        // exit: closes the screen.
        assertTrue(client.shouldOverrideUrlLoading(view, "exit:"));
        TestSupport.waitFor(() -> screen.isFinishing());
    }

    @Test
    public void quickLoginLeaves() throws Exception {
        // The quicklogin extra adds quicklogin=yes, and the bridge's getQuickLogin with "yes"
        // closes the screen.
        GLLiveActivity screen = open(new Intent().putExtra("quicklogin", true));
        assertTrue(pageUrl().contains("&quicklogin=yes"));
        call(bridge(screen), "getQuickLogin", "yes");
        TestSupport.waitFor(() -> screen.isFinishing());
    }

    @Test
    public void failedPageOffersRetryAndExit() throws Exception {
        GLLiveActivity screen = open(new Intent());
        WebView failed = webView(screen);
        WebViewClient client = shadowOf(failed).getWebViewClient();
        // A load error followed by page finished for the same URL brings up the retry dialog.
        client.onReceivedError(failed, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", pageUrl());
        client.onPageFinished(failed, pageUrl());

        AlertDialog retry = nextDialog(null);
        assertEquals(app.getString(R.string.GLIVE_EMBED_NET_ERROR_EN), shadowOf(retry).getMessage().toString());
        assertEquals(app.getString(R.string.GLIVE_EMBED_RETRY_EN), retry.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Retry replaces the WebView with a new one and loads a GLive page again.
        click(retry, DialogInterface.BUTTON_POSITIVE);
        WebView reloaded = webView(screen);
        assertNotSame(failed, reloaded);
        assertTrue(pageUrl().startsWith(base + "/glive3d/"));

        // The first client is called again for the new WebView. A second failure offers exit,
        // whose negative button closes the screen.
        client.onReceivedError(reloaded, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", pageUrl());
        client.onPageFinished(reloaded, pageUrl());
        AlertDialog exit = nextDialog(retry);
        assertEquals(app.getString(R.string.GLIVE_EMBED_EXIT_EN), exit.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(exit, DialogInterface.BUTTON_NEGATIVE);
        TestSupport.waitFor(() -> screen.isFinishing());
    }

    /** Records what popupTrophy reports. */
    static class Trophies implements GLLiveActivity.TrophyCallback {
        /**
         * Reports in arrival order; next waits for the first one and removes it.
         */
        final List<String> reports = new ArrayList<>();

        @Override
        public void onTrophyLoaded(Activity activity, int trophyID) {
            reports.add("loaded " + trophyID);
        }

        @Override
        public void onTrophyError(Activity activity, int trophyID, String errMsg) {
            reports.add("error " + trophyID + ": " + errMsg);
        }

        String next() throws Exception {
            TestSupport.waitFor(() -> !reports.isEmpty());
            return reports.remove(0);
        }
    }

    @Test
    public void unlockedTrophyShowsThePopup() throws Exception {
        // The unlock answer names the served image as header and icon and gives the message. The
        // callback reports loaded, and the message text is added to the container later.
        answers.put("/img.png", new Object[] {200, image()});
        answers.put("/scripts/unlock.php", new Object[] {200,
                "Header: " + base + "/img.png\nIcon: " + base + "/img.png\nMessage: Trophy unlocked: First steps\n"});
        RelativeLayout container = new RelativeLayout(app);
        Trophies trophies = new Trophies();

        GLLiveActivity.popupTrophy(app, container, 7, trophies);
        assertEquals("loaded 7", trophies.next());
        TestSupport.waitFor(() -> textIn(container).contains("Trophy unlocked: First steps"));
    }

    @Test
    public void trophyErrorsAreReported() throws Exception {
        answers.put("/img.png", new Object[] {200, image()});
        RelativeLayout container = new RelativeLayout(app);
        Trophies trophies = new Trophies();

        // A body of just "0" is an error, and so is a missing icon. An unreachable server on port
        // 1 gives the same error as "0", and none of these failures adds a view to the container.
        answers.put("/scripts/unlock.php", new Object[] {200, "0\n"});
        GLLiveActivity.popupTrophy(app, container, 8, trophies);
        assertEquals("error 8: Error: response \"0\" or null", trophies.next());

        answers.put("/scripts/unlock.php", new Object[] {200, "Header: " + base + "/img.png\nMessage: No icon\n"});
        GLLiveActivity.popupTrophy(app, container, 9, trophies);
        assertEquals("error 9: Error parsing response: header, icon or message missing", trophies.next());

        System.setProperty("glive.server", "http://127.0.0.1:1");
        GLLiveActivity.popupTrophy(app, container, 10, trophies);
        assertEquals("error 10: Error: response \"0\" or null", trophies.next());
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void welcomePopupShowsTheServersMessage() throws Exception {
        List<String> queries = new CopyOnWriteArrayList<>();
        // A handler of its own records the raw query, so the test can see how the password was
        // encoded.
        server.createContext("/scripts/ckecklogin.php", exchange -> {
            queries.add(exchange.getRequestURI().getRawQuery());
            byte[] body = "Message: Welcome back, bob\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        GLLiveActivity.saveUsername("bob");
        // A password with &, =, + and % shows that the welcome request sends it URL-encoded rather
        // than as Encrypter text.
        GLLiveActivity.savePassword("a&b=c+d%");
        RelativeLayout container = new RelativeLayout(app);

        GLLiveActivity.popupWelcomeUser(app, container);
        TestSupport.waitFor(() -> textIn(container).contains("Welcome back, bob"));
        String query = queries.get(0);
        assertTrue(query, query.contains("&username=bob&password=" + URLEncoder.encode("a&b=c+d%", "UTF-8") + "&GGI="));
    }

    @Test
    public void savedCredentialsComeBackAndLogoutClearsThem() {
        GLLiveActivity.saveUsername("dave");
        GLLiveActivity.savePassword("pw3");
        assertEquals("dave", GLLiveActivity.getUsername());
        assertEquals("pw3", GLLiveActivity.getPassword());
        // The password is stored as Encrypter.crypt text under the key pass-2 in DataSharing.
        assertEquals(Encrypter.crypt("pw3"), DataSharing.getSharedValue("pass-2"));

        // Logout clears both values.
        GLLiveActivity.setMPLogout();
        assertEquals("", GLLiveActivity.getUsername());
        assertEquals("", GLLiveActivity.getPassword());
    }
}
