/*
 * Drives the real MainActivity under Robolectric and checks the start screen, link decisions,
 * error panels, back handling, uploads, downloads and popups. Tests find views by their shown text
 * or content description through StartApp's finder, tap them, and then idle the main looper so
 * that posted work runs before the assertions. Two shadows cover what Robolectric's WebView lacks:
 * one keeps every script callback so a test can answer the page's auth probe, and the other parses
 * a picker result. The controller, activity and WebView fields are set by start and must be
 * refreshed through attach after any recreate.
 */
package shop.alkaneez.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.AnsweringWebView.class, MainActivityTest.ChooserResult.class})
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;

    @Before
    public void clearCookies() {
        // CookieManager is process-wide, so a session cookie set by one test would otherwise still
        // be present in the next test.
        CookieManager.getInstance().removeAllCookies(null);
    }

    private void start() {
        // setup() takes the activity through create, start and resume, so the welcome screen or a
        // restored page is already in place before any lookup.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        attach(controller.get());
    }

    // Recreate builds a new activity and window, so both fields must be looked up again through
    // attach or they would point at the old views.
    private void attach(MainActivity started) {
        activity = started;
        web = StartApp.find(activity.getWindow().getDecorView());
    }

    private View view(String label) {
        return StartApp.find(activity.getWindow().getDecorView(), label);
    }

    private void tap(String label) {
        view(label).performClick();
        // A click may post work to the main looper; idling runs that work so the assertions that
        // follow see its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String loaded() {
        return shadowOf(web).getLastLoadedUrl();
    }

    private WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    private WebChromeClient chrome() {
        return shadowOf(web).getWebChromeClient();
    }

    /** Keeps every script callback, so a test can answer the auth probe that onPageFinished sends. */
    @Implements(WebView.class)
    public static class AnsweringWebView extends ShadowWebView {
        /**
         * Callbacks are added in call order, so the last entry belongs to the most recent script.
         */
        final List<ValueCallback<String>> answers = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Calling the parent keeps the script recorded, and the stylesheet test reads it back
            // through getLastEvaluatedJavascript.
            super.evaluateJavascript(script, callback);
            if (callback != null) answers.add(callback);
        }
    }

    /** Robolectric has no WebView engine to read a picker's result; this reads it as the engine does. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ChooserResult {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Only an OK result that carries a data URI yields a one-element array; a cancelled or
            // empty result gives null, which the upload test expects the page to receive.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                    ? new Uri[] {data.getData()} : null;
        }
    }

    /** Finishes loading an own page, as the WebView does, and answers the auth probe. */
    private void finish(String url, String auth) {
        web.loadUrl(url);
        client().onPageFinished(web, url);
        List<ValueCallback<String>> answers = ((AnsweringWebView) Shadow.extract(web)).answers;
        // Only the newest callback is answered, so the helper relies on onPageFinished having sent
        // the probe last; the answer is the JSON text a script returns, such as a quoted role or a
        // bare null.
        answers.get(answers.size() - 1).onReceiveValue(auth);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private StartApp.LinkRequest page(String url) {
        // Marked as a main-frame request, and because LinkRequest always reports a gesture, it
        // acts like a link the user tapped.
        return new StartApp.LinkRequest(url, true);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void startShowsWelcomeOrResumesMemberOrRestoresPage() {
        start();
        assertNotNull(view("Login"));
        assertNull(loaded());

        // The resume flag alone makes a fresh start skip the welcome screen and load the shop page
        // at once.
        activity.getPreferences(Activity.MODE_PRIVATE).edit().putBoolean("resume_member", true).commit();
        start();
        assertEquals("https://alkaneez.shop/shop", loaded());

        activity.getPreferences(Activity.MODE_PRIVATE).edit().clear().commit();
        // A session cookie without the flag still gives the welcome screen, so resuming follows
        // the preference and not the cookie.
        CookieManager.getInstance().setCookie("https://alkaneez.shop", "session=1");
        start();
        assertNotNull(view("Login"));
        assertNull(loaded());
        tap("Browse the shop");

        web.loadUrl("https://alkaneez.shop/shop/cart");
        // Recreate restores the last loaded page; the logout case below shows that a logout page
        // is not restored and the shop page is loaded instead.
        controller.recreate();
        attach(controller.get());
        assertEquals("https://alkaneez.shop/shop/cart", loaded());
        web.loadUrl("https://alkaneez.shop/logout");
        controller.recreate();
        attach(controller.get());
        assertEquals("https://alkaneez.shop/shop", loaded());
    }

    @Test
    public void welcomeButtonsOpenTheirPages() {
        start();
        assertNotNull(view("WELCOME TO YOUR ALKANEEZ"));
        // Columns are the button label, the path it must load, and a text that must then be
        // visible; the absence of Register afterwards shows that the welcome screen was hidden.
        String[][] buttons = {
            {"Login", "/login", "Login"},
            {"Register", "/register", "Create account"},
            {"Browse the shop", "/shop", "Shop"},
            {"Privacy Policy", "/app/privacy-policy", "Privacy Policy"},
            {"Delete Account", "/app/delete-account", "Delete Account"},
        };
        for (String[] button : buttons) {
            // A fresh activity for each row means every button is tapped from the welcome screen
            // and not from a page opened by the previous row.
            start();
            tap(button[0]);
            assertEquals("https://alkaneez.shop" + button[1], loaded());
            assertNotNull(view(button[2]));
            assertNull(view("Register"));
        }
    }

    @Test
    public void linksStayRefusedOrGoToAnotherApp() {
        start();
        WebViewClient client = client();
        // false lets the WebView load the page itself, while true means the app consumed the link;
        // each refusal is told apart by its toast.
        assertFalse(client.shouldOverrideUrlLoading(web, page("https://alkaneez.shop/shop/cart")));
        assertTrue(client.shouldOverrideUrlLoading(web, page("https://alkaneez.shop/admin/users")));
        assertEquals("This app is for member accounts. Please use the website for administration.", toast());
        assertTrue(client.shouldOverrideUrlLoading(web, page("https://alkaneez.shop/dashboard")));
        assertEquals("This feature is not part of the shopping app.", toast());
        assertFalse(client.shouldOverrideUrlLoading(web, page("https://api.razorpay.com/pay")));
        ShadowActivity shadow = shadowOf(activity);
        // A foreign link in the main frame is consumed without starting another app, yet the same
        // host inside a frame is left to the WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, page("https://example.com/")));
        assertNull(shadow.getNextStartedActivity());
        assertFalse(client.shouldOverrideUrlLoading(web, new StartApp.LinkRequest("https://example.com/frame", false)));

        // A upi: link is handed to the system as a plain view intent with the URL unchanged.
        assertTrue(client.shouldOverrideUrlLoading(web, page("upi://pay?pa=shop@bank")));
        Intent upi = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, upi.getAction());
        assertEquals("upi://pay?pa=shop@bank", upi.getDataString());
        // The intent: URL names an explicit component, but the started intent has none and is
        // marked browsable, so the page cannot choose which app receives it.
        assertTrue(client.shouldOverrideUrlLoading(web,
                page("intent://pay?pa=shop@bank#Intent;scheme=upi;component=evil/.Steal;end")));
        Intent intent = shadow.getNextStartedActivity();
        assertEquals("upi", intent.getData().getScheme());
        assertNull(intent.getComponent());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        // An intent: URL whose scheme resolves to http is refused with a toast and starts nothing.
        client.shouldOverrideUrlLoading(web, page("intent://x#Intent;scheme=http;end"));
        assertEquals("This link cannot be opened in the app.", toast());
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void memberPagesShowBottomBarAndDrawer() {
        start();
        tap("Browse the shop");
        // A quoted user role from the auth probe makes the four bottom tabs appear.
        finish("https://alkaneez.shop/shop", "\"user\"");
        for (String tab : new String[] {"Shop", "Basket", "Account", "More"}) assertNotNull(view(tab));
        tap("Open account menu");
        // Every row of AppNavigation.PAGES must appear in the drawer under its first column's
        // text.
        for (String[] row : AppNavigation.PAGES) assertNotNull(view(row[0]));
        tap("My Orders");
        assertEquals("https://alkaneez.shop/shop/my-orders", loaded());
        // Choosing a drawer row loads its page and also closes the drawer.
        assertNull(view("Close menu"));

        // An empty role on the login page hides the bottom bar and shows a Back control.
        finish("https://alkaneez.shop/login", "\"\"");
        assertNull(view("Basket"));
        assertNotNull(view("Back"));

        start();
        tap("Browse the shop");
        // With a null role the bar is hidden on the shop page but shown on my-orders, and a guest
        // role hides it again, so the expected bar varies with both the answer and the path.
        finish("https://alkaneez.shop/shop", "null");
        assertNull(view("Basket"));
        finish("https://alkaneez.shop/shop/my-orders", "null");
        assertNotNull(view("Basket"));
        finish("https://alkaneez.shop/shop", "\"guest\"");
        assertNull(view("Basket"));
    }

    @Test
    public void logoutClearsCookiesAndShowsWelcome() {
        CookieManager.getInstance().setCookie("https://alkaneez.shop", "session=1");
        start();
        tap("Login");
        finish("https://alkaneez.shop/shop", "\"user\"");
        tap("Open account menu");
        tap("Logout");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Log out of Alkaneez?", shadowOf(dialog).getTitle());
        // Confirming the dialog only loads the logout page; the cookie assertion right after shows
        // that nothing is cleared yet.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://alkaneez.shop/logout", loaded());
        assertTrue(CookieManager.getInstance().hasCookies());

        web.loadUrl("https://alkaneez.shop/shop");
        // The next finished page after logout clears cookies, brings back the welcome screen and
        // blanks the WebView.
        client().onPageFinished(web, "https://alkaneez.shop/shop");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CookieManager.getInstance().hasCookies());
        assertNotNull(view("Register"));
        assertEquals("about:blank", loaded());
        // The default of true makes this pass only if the flag was actually written as false.
        assertFalse(activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("resume_member", true));
    }

    @Test
    public void errorPanelShowsForFailuresAndOffersRetryAndWelcome() {
        start();
        tap("Browse the shop");
        // A failed request outside the main frame, such as an image, shows no error panel.
        client().onReceivedError(web, new StartApp.LinkRequest("https://alkaneez.shop/logo.png", false), null);
        assertNull(view("Try again"));
        client().onReceivedError(web, page("https://alkaneez.shop/shop"), null);
        assertNotNull(view("We couldn’t reach Alkaneez. Check your internet connection, then try again."));
        // Loading a blank page first lets the next assertion prove that Try again reloaded the
        // failed URL and not just the current one.
        web.loadUrl("about:blank");
        tap("Try again");
        assertEquals("https://alkaneez.shop/shop", loaded());
        assertNull(view("Try again"));

        // A 404 shows no panel while a 503 does, so only some HTTP statuses are treated as the
        // site being unreachable.
        client().onReceivedHttpError(web, page("https://alkaneez.shop/shop"),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertNull(view("Try again"));
        client().onReceivedHttpError(web, page("https://alkaneez.shop/shop"),
                new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
        assertNotNull(view("Alkaneez is temporarily unavailable. Please try again shortly."));
        tap("Back to welcome");
        assertNotNull(view("Register"));

        tap("Login");
        boolean[] cancelled = {false};
        // The anonymous handler records cancel so the test can confirm that the certificate error
        // was refused rather than let through.
        client().onReceivedSslError(web, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);
        assertNotNull(view("A secure connection could not be verified. Please try again later."));

        // While the page is still loading, a tap on refresh is ignored.
        tap("Refresh page");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backClosesDrawerWalksHistoryThenWelcomeThenLeaves() {
        start();
        tap("Browse the shop");
        finish("https://alkaneez.shop/shop", "\"user\"");
        tap("More");
        // The first back press only closes the drawer opened by More and leaves the bottom bar in
        // place.
        activity.onBackPressed();
        assertNull(view("Close menu"));
        assertNotNull(view("Basket"));
        // With history available, back must call goBack exactly once and not leave the page.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        // Without history, back returns to the welcome screen, and only a further back press there
        // finishes the activity.
        activity.onBackPressed();
        assertNotNull(view("Register"));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uploadHandsTheChosenFileToThePage() {
        start();
        tap("Login");
        List<Uri[]> results = new ArrayList<>();
        // createIntent returns null, yet the started intent has its own action and the accepted
        // type, so the picker intent is built by the activity from these parameters.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        // Returning true tells the WebView that a result will reach the callback later.
        assertTrue(chrome().onShowFileChooser(web, results::add, params));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The request code lets receiveResult route the picker result back to the activity by
        // matching this started intent.
        assertEquals(110, pick.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        Uri photo = Uri.parse("content://media/photo/1");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] {photo}, results.get(0));

        chrome().onShowFileChooser(web, results::add, params);
        pick = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled pick still calls the page's callback, with null.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(results.get(1));

        // On a foreign page the chooser answers null at once and opens no picker.
        web.loadUrl("https://example.com/");
        chrome().onShowFileChooser(web, results::add, params);
        assertNull(results.get(2));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /** Serves https://alkaneez.shop/ for the download thread: /shop/invoice.pdf is a PDF, any other path an HTML page. */
    private static boolean shopServed;

    private static void serveShop() {
        // URL.setURLStreamHandlerFactory may be set only once per JVM and throws an Error on a
        // second call, so the flag keeps later tests from installing it again.
        if (shopServed) return;
        shopServed = true;
        // Returning null for any protocol other than https leaves the JVM's default handlers in
        // place for those.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL url) {
                // Only this exact path returns a PDF body; any other path returns an HTML login
                // page, which is what an expired session looks like to the download code.
                boolean pdf = url.getPath().equals("/shop/invoice.pdf");
                return new HttpURLConnection(url) {
                    @Override public void connect() { }
                    @Override public void disconnect() { }
                    @Override public boolean usingProxy() { return false; }
                    @Override public int getResponseCode() { return HTTP_OK; }
                    @Override public String getContentType() { return pdf ? "application/pdf" : "text/html"; }
                    @Override public InputStream getInputStream() {
                        return new ByteArrayInputStream((pdf ? "%PDF invoice" : "<html>login</html>").getBytes());
                    }
                };
            }
        });
    }

    private void download(String url, Uri destination) throws InterruptedException {
        // The listener is the one registered on the WebView; a save picker with the request code
        // checked below must follow.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "UA", null, "application/pdf", 10);
        ShadowActivity.IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(111, save.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(destination));
        // The copy runs on a thread with this name; joining it with a ten-second limit lets the
        // following idle run whatever that thread posted, such as the result toast.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Alkaneez-document")) thread.join(10_000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadCopiesOwnDocumentsOnly() throws Exception {
        serveShop();
        start();
        // A document from a foreign host is refused before any save picker opens.
        shadowOf(web).getDownloadListener().onDownloadStart("https://example.com/a.pdf", "UA", null, "application/pdf", 1);
        assertEquals("Only Alkaneez account documents can be downloaded here.", toast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        Uri document = Uri.parse("content://documents/invoice.pdf");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(document, saved);
        download("https://alkaneez.shop/shop/invoice.pdf", document);
        assertEquals("%PDF invoice", saved.toString());
        assertEquals("Document saved.", toast());

        Uri expired = Uri.parse("content://documents/expired.pdf");
        ByteArrayOutputStream nothing = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(expired, nothing);
        // An HTML answer where a document was expected writes nothing to the chosen file and asks
        // the user to log in.
        download("https://alkaneez.shop/shop/orders/7/invoice", expired);
        assertEquals(0, nothing.size());
        assertEquals("Couldn’t save the document. Please log in and try again.", toast());
    }

    @Test
    public void gesturePopupOpensInDialogAndNestedPopupIsRefused() {
        start();
        tap("Browse the shop");
        Message request = Message.obtain(new Handler(Looper.getMainLooper()));
        request.obj = web.new WebViewTransport();
        // Without a user gesture the popup is refused; with one, a dialog with a child WebView
        // opens, and the child is handed back through the transport in the message.
        assertFalse(chrome().onCreateWindow(web, false, false, request));
        assertTrue(chrome().onCreateWindow(web, false, true, request));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View popup = dialog.getWindow().getDecorView();
        WebView child = StartApp.find(popup);
        assertSame(child, ((WebView.WebViewTransport) request.obj).getWebView());
        Message nested = Message.obtain(new Handler(Looper.getMainLooper()));
        nested.obj = child.new WebViewTransport();
        // The child's own chrome client refuses a further popup even when the gesture flag is set.
        assertFalse(shadowOf(child).getWebChromeClient().onCreateWindow(child, false, true, nested));
        // The close control in the popup dismisses the dialog.
        StartApp.find(popup, "Close and return to Alkaneez").performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void ownPagesGetTheMobileStylesheetAndHomeHidesToolbar() {
        start();
        // Only own pages get the stylesheet script; the assertion finds it by the marker id inside
        // the script.
        client().onPageCommitVisible(web, "https://example.com/");
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        client().onPageCommitVisible(web, "https://alkaneez.shop/shop");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("'alkaneez-native-style'"));

        tap("Browse the shop");
        // The app home path hides the toolbar with its refresh button, and any other shop path
        // brings it back.
        client().onPageStarted(web, "https://alkaneez.shop/app/home", null);
        assertNull(view("Refresh page"));
        client().onPageStarted(web, "https://alkaneez.shop/shop", null);
        assertNotNull(view("Refresh page"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void menuIconDrawsEachKind() {
        start();
        List<String> kinds = Arrays.asList("dashboard", "orders", "withdrawals", "wallet", "referrals", "profile",
                "tokens", "earnings", "password", "refresh", "logout", "back", "close", "menu");
        Set<List<Integer>> drawings = new HashSet<>();
        for (String kind : kinds) {
            // Every kind is drawn in the same colour into a 48 by 48 pixel area, so any difference
            // between bitmaps comes from the shape alone.
            MenuIcon icon = new MenuIcon(activity, kind, 0xff00583f);
            icon.layout(0, 0, 48, 48);
            Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
            icon.draw(new Canvas(bitmap));
            int[] pixels = new int[48 * 48];
            bitmap.getPixels(pixels, 0, 48, 0, 0, 48, 48);
            List<Integer> drawing = new ArrayList<>();
            for (int pixel : pixels) drawing.add(pixel);
            // Each drawing must have at least one pixel that is not fully transparent.
            assertTrue(kind, drawing.stream().anyMatch(pixel -> pixel != 0));
            drawings.add(drawing);
        }
        // The set only reaches the kind count when no two kinds produce identical pixels, so each
        // kind must draw a distinct shape.
        assertEquals(kinds.size(), drawings.size());
    }
}
