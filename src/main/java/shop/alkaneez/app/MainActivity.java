/*
 * Hosts the Alkaneez shopping site in one WebView, with a native welcome screen, toolbar, bottom
 * bar and slide-in account drawer built in code and stacked in a single root FrameLayout. openPage
 * is the one entry for loading a page: it checks the URL with AppNavigation, swaps the welcome
 * screen for the shell and records retryUrl for retries. AppClient and AppChrome follow each load.
 * They decide which links stay in the WebView, go to another app or are blocked, read the page's
 * auth meta tag to switch member chrome on or off, and host gesture-opened popups in dialogs. File
 * picking and document saving each go out to a system picker and come back through
 * onActivityResult, with fileCallback and downloadUrl holding the pending request in between.
 */
package shop.alkaneez.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends Activity {
    /**
     * Request codes that onActivityResult uses to tell a file-picker result (PICK_FILE) from a
     * save-location result (SAVE_FILE).
     */
    private static final int PICK_FILE = 110;
    private static final int SAVE_FILE = 111;
    /**
     * Brand palette shared by every view built here; GREEN also tints the progress bar, icons and
     * outline buttons.
     */
    private static final int GREEN = Color.rgb(0, 88, 63);
    private static final int INK = Color.rgb(24, 49, 40);
    private static final int CREAM = Color.rgb(251, 250, 245);
    private static final int MUTED = Color.rgb(105, 123, 114);
    /**
     * Non-web schemes that may be handed to another app: external accepts them directly, and an
     * intent: URL is launched only when its data URI uses one of them. Matching is an exact,
     * case-sensitive lookup of Uri.getScheme().
     */
    private static final Set<String> APP_SCHEMES = new HashSet<>(Arrays.asList(
            "upi", "tez", "phonepe", "paytmmp", "gpay", "mailto", "tel", "sms", "whatsapp"));
    /**
     * Main-thread handler; the download thread posts its toasts through it, because a Toast needs
     * a Looper thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Popup dialogs opened by onCreateWindow. Each one removes itself from this set in its dismiss
     * listener, so code that dismisses them all iterates over a copy.
     */
    private final Set<Dialog> paymentDialogs = new HashSet<>();
    /**
     * Views built once in onCreate. root receives shell, then welcome, then drawer in that order,
     * so later layers draw above earlier ones.
     */
    private FrameLayout root, drawer;
    private LinearLayout shell, error, toolbar;
    private FrameLayout navigationButton;
    private ScrollView welcome;
    private LinearLayout bottom;
    private FrameLayout content;
    private WebView web;
    private ProgressBar progress;
    private TextView heading, errorText;
    /**
     * Pending callback from the page's file input. The code answers it, with a result or null,
     * before replacing or clearing it.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Set by saveDownload while the save-location picker is open; cleared by onActivityResult when
     * the copy starts.
     */
    private String downloadUrl, downloadMime;
    /**
     * Page that Retry and the refresh dialog load after a failure; openPage overwrites it with
     * every URL it accepts.
     */
    private String retryUrl = "https://alkaneez.shop/login";
    /**
     * authenticated drives the drawer and bottom bar. pageFailed makes onPageFinished and
     * onPageCommitVisible skip a failed load. loggingOut marks that the next own /shop or /login
     * page to finish completes a logout.
     */
    private boolean authenticated, pageFailed, loggingOut;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new FrameLayout(this);
        root.setBackgroundColor(CREAM);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Lay out behind the system bars and own the insets.
            getWindow().setDecorFitsSystemWindows(false);
        }
        // Pads root by the system bar and cutout insets so the toolbar and bottom bar stay clear
        // of them. On API 30+ the bottom padding is the larger of the bars and the keyboard; e.g.
        // a 48px navigation bar with an 800px keyboard gives 800px, which lifts the bottom bar
        // above the keyboard.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
                root.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
            } else {
                // Older releases only report the combined system-window insets, so the keyboard is
                // not handled separately here.
                root.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        setContentView(root);
        buildShell();
        buildWelcome();
        buildDrawer();
        // From API 33 back gestures arrive through this callback; older releases reach
        // onBackPressed instead, and both paths run goBack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
        }
        if (savedInstanceState != null && savedInstanceState.getBoolean("web_screen")) {
            // getString falls back to the shop page when no URL was saved or the saved value was
            // null, as happens when the WebView had not loaded anything yet.
            String url = savedInstanceState.getString("url", "https://alkaneez.shop/shop");
            // Restore the last shopping page, but never resume a logout request.
            openPage(AppNavigation.isShoppingUrl(url) && !url.contains("/logout") ? url : "https://alkaneez.shop/shop");
        } else if (getPreferences(MODE_PRIVATE).getBoolean("resume_member", false)) {
            // Resume the member session kept in the WebView cookie jar.
            openPage("https://alkaneez.shop/shop");
        } else {
            // Do not load any page until the user leaves this screen.
            showWelcome();
        }
    }

    /**
     * Builds the scrollable welcome screen. Its Login, Register and Browse buttons each go through
     * openPage, so no page loads until one of them is tapped.
     */
    private void buildWelcome() {
        welcome = new ScrollView(this);
        welcome.setFillViewport(true);
        LinearLayout page = column();
        page.setGravity(Gravity.CENTER);
        page.setPadding(dp(30), dp(32), dp(30), dp(32));
        TextView eyebrow = text("WELCOME TO YOUR ALKANEEZ", 12, MUTED);
        eyebrow.setLetterSpacing(0.16f);
        eyebrow.setGravity(Gravity.CENTER);
        page.addView(eyebrow, linear(MATCH_PARENT, WRAP_CONTENT));
        space(page, 28);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.coin_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("Al Kaneez logo");
        page.addView(logo, linear(228, 228));
        space(page, 30);
        TextView title = text("Everyday shopping.\nMade simple.", 32, INK);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setGravity(Gravity.CENTER);
        page.addView(title, linear(MATCH_PARENT, WRAP_CONTENT));
        space(page, 14);
        TextView copy = text("Browse essentials, fill your basket,\nand track your orders.", 16, MUTED);
        copy.setGravity(Gravity.CENTER);
        copy.setLineSpacing(dp(4), 1);
        page.addView(copy, linear(MATCH_PARENT, WRAP_CONTENT));
        space(page, 36);
        Button login = button("Login", true);
        login.setOnClickListener(v -> openPage("https://alkaneez.shop/login"));
        page.addView(login, linear(MATCH_PARENT, 56));
        space(page, 12);
        Button register = button("Register", false);
        register.setOnClickListener(v -> openPage("https://alkaneez.shop/register"));
        page.addView(register, linear(MATCH_PARENT, 56));
        space(page, 24);
        Button browse = button("Browse the shop", false);
        browse.setOnClickListener(v -> openPage("https://alkaneez.shop/shop"));
        page.addView(browse, linear(MATCH_PARENT, 52));
        space(page, 16);
        TextView note = text("Physical goods. Secure checkout.", 12, MUTED);
        note.setGravity(Gravity.CENTER);
        page.addView(note, linear(MATCH_PARENT, WRAP_CONTENT));
        space(page, 16);
        addPolicyLink(page, "Privacy Policy", "/app/privacy-policy");
        addPolicyLink(page, "Delete Account", "/app/delete-account");
        welcome.addView(page);
        root.addView(welcome, frame(MATCH_PARENT, MATCH_PARENT));
    }

    /**
     * Builds the web screen as a vertical column: toolbar, a 3dp progress bar, a content frame
     * holding the WebView with the error panel stacked over it, and the member bottom bar, which
     * stays hidden until setAuthenticated(true).
     */
    private void buildShell() {
        shell = column();
        // The toolbar sits above the WebView, so page content starts below it.
        toolbar = new LinearLayout(this);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(dp(8), dp(4), dp(8), dp(4));
        toolbar.setBackgroundColor(CREAM);
        navigationButton = iconButton("back", "Back to welcome");
        // The same button opens the drawer for members and acts as Back for guests;
        // setAuthenticated swaps its icon and description to match.
        navigationButton.setOnClickListener(v -> {
            if (authenticated) openDrawer();
            else goBack();
        });
        toolbar.addView(navigationButton, linear(48, 48));
        heading = text("Alkaneez", 20, INK);
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        toolbar.addView(heading, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        FrameLayout refresh = iconButton("refresh", "Refresh page");
        refresh.setOnClickListener(v -> {
            // Taps are ignored while a load is below 100%. After a failure, confirming goes
            // through openPage with retryUrl instead of reload, which also hides the error panel
            // and resets pageFailed.
            if (web.getProgress() < 100) return;
            new AlertDialog.Builder(this).setTitle("Refresh this page?")
                    .setMessage("Unsaved form entries may be lost.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Refresh", (d, which) -> {
                        if (pageFailed) openPage(retryUrl);
                        else web.reload();
                    }).show();
        });
        toolbar.addView(refresh, linear(48, 48));
        shell.addView(toolbar, linear(MATCH_PARENT, 60));
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgressTintList(ColorStateList.valueOf(GREEN));
        shell.addView(progress, linear(MATCH_PARENT, 3));
        content = new FrameLayout(this);
        web = new WebView(this);
        configure(web);
        content.addView(web, frame(MATCH_PARENT, MATCH_PARENT));
        // The error panel overlays the WebView in the same frame. showError makes it visible, and
        // openPage or onPageStarted hide it again.
        error = column();
        error.setGravity(Gravity.CENTER);
        error.setPadding(dp(32), dp(24), dp(32), dp(24));
        error.setBackgroundColor(CREAM);
        TextView title = text("Let’s get you connected", 24, INK);
        title.setGravity(Gravity.CENTER);
        error.addView(title, linear(MATCH_PARENT, WRAP_CONTENT));
        space(error, 12);
        errorText = text("Check your connection and try again.", 15, MUTED);
        errorText.setGravity(Gravity.CENTER);
        error.addView(errorText, linear(MATCH_PARENT, WRAP_CONTENT));
        space(error, 24);
        Button retry = button("Try again", true);
        retry.setOnClickListener(v -> openPage(retryUrl));
        error.addView(retry, linear(MATCH_PARENT, 52));
        space(error, 12);
        Button back = button("Back to welcome", false);
        back.setOnClickListener(v -> showWelcome());
        error.addView(back, linear(MATCH_PARENT, 52));
        error.setVisibility(View.GONE);
        content.addView(error, frame(MATCH_PARENT, MATCH_PARENT));
        // Zero height with weight 1 gives the content frame all the height left over by the
        // toolbar, progress bar and bottom bar.
        shell.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        bottom = new LinearLayout(this);
        bottom.setGravity(Gravity.CENTER);
        bottom.setBackgroundColor(Color.WHITE);
        bottom.setPadding(dp(4), dp(4), dp(4), dp(4));
        // Three tabs open fixed site paths; More passes a null path, which addBottom turns into
        // opening the drawer.
        addBottom("Shop", "dashboard", "/shop");
        addBottom("Basket", "orders", "/shop/cart");
        addBottom("Account", "profile", "/app/account");
        addBottom("More", "menu", null);
        shell.addView(bottom, linear(MATCH_PARENT, 66));
        root.addView(shell, frame(MATCH_PARENT, MATCH_PARENT));
        bottom.setVisibility(View.GONE);
    }

    /**
     * Applies the same settings and clients to the main WebView and to every popup WebView made in
     * onCreateWindow, so popups also route links through AppClient and downloads through
     * saveDownload. Multiple windows are enabled while automatic JavaScript window opening is off,
     * so new-window requests reach onCreateWindow.
     */
    private void configure(WebView view) {
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        // The appended token is added to every request from this WebView. The same string is read
        // back in onActivityResult and reused as the User-Agent for document downloads.
        settings.setUserAgentString(settings.getUserAgentString() + " AlkaneezAndroid/" + BuildConfig.VERSION_NAME);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Text zoom is fixed at 100%, so the system font-size setting does not rescale page text.
        settings.setTextZoom(100);
        view.setBackgroundColor(CREAM);
        // WebView state saving is off; onSaveInstanceState keeps only the URL, and onCreate
        // reloads it.
        view.setSaveEnabled(false);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, true);
        WebView.setWebContentsDebuggingEnabled(false);
        view.setWebViewClient(new AppClient());
        view.setWebChromeClient(new AppChrome());
        // Downloads go to saveDownload, which asks the user for a destination; onActivityResult
        // then copies the bytes.
        view.setDownloadListener((url, ua, disposition, mime, length) -> saveDownload(url, disposition, mime));
    }

    /**
     * Each tab gets an equal share of the bar (width 0, weight 1) at full bar height. A null path
     * marks the tab that opens the drawer instead of a page.
     */
    private void addBottom(String label, String icon, String path) {
        LinearLayout item = column();
        item.setGravity(Gravity.CENTER);
        item.setBackground(selectable());
        item.addView(new MenuIcon(this, icon, GREEN), linear(23, 23));
        TextView text = text(label, 11, GREEN);
        text.setGravity(Gravity.CENTER);
        item.addView(text, linear(MATCH_PARENT, WRAP_CONTENT));
        item.setContentDescription(label);
        item.setFocusable(true);
        item.setOnClickListener(v -> {
            if (path == null) openDrawer();
            else openPage(AppNavigation.BASE_URL + path);
        });
        bottom.addView(item, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
    }

    /**
     * Builds the drawer as a full-screen translucent scrim holding a left-aligned menu panel.
     * Tapping the scrim closes the drawer. The panel is clickable, so taps on it are consumed and
     * do not reach the scrim.
     */
    private void buildDrawer() {
        drawer = new FrameLayout(this);
        drawer.setBackgroundColor(0x6600291C);
        drawer.setVisibility(View.GONE);
        drawer.setOnClickListener(v -> closeDrawer());
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(CREAM);
        scroll.setClickable(true);
        LinearLayout menu = column();
        menu.setPadding(dp(20), dp(20), dp(20), dp(24));
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.brand_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("Alkaneez");
        top.addView(logo, linear(76, 76));
        TextView brand = text("Alkaneez\nShopping account", 18, INK);
        brand.setPadding(dp(14), 0, 0, 0);
        top.addView(brand, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        FrameLayout close = iconButton("close", "Close menu");
        close.setOnClickListener(v -> closeDrawer());
        top.addView(close, linear(48, 48));
        menu.addView(top, linear(MATCH_PARENT, 86));
        space(menu, 20);
        TextView label = text("YOUR ACCOUNT", 11, MUTED);
        label.setLetterSpacing(0.12f);
        menu.addView(label, linear(MATCH_PARENT, 26));
        // Each AppNavigation.PAGES entry is read as label, path and icon name at indexes 0, 1 and
        // 2. The icon name logout turns the row red and sends it to confirmLogout instead of
        // openPage.
        for (String[] item : AppNavigation.PAGES) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(10), 0, dp(8), 0);
            row.setBackground(selectable());
            row.setFocusable(true);
            boolean logout = item[2].equals("logout");
            row.addView(new MenuIcon(this, item[2], logout ? Color.rgb(161, 50, 43) : GREEN),
                    linear(24, 24));
            TextView text = text(item[0], 16, logout ? Color.rgb(161, 50, 43) : INK);
            text.setPadding(dp(18), 0, 0, 0);
            row.addView(text, linear(MATCH_PARENT, WRAP_CONTENT));
            row.setContentDescription(item[0]);
            row.setOnClickListener(v -> {
                closeDrawer();
                if (logout) confirmLogout();
                else openPage(AppNavigation.BASE_URL + item[1]);
            });
            menu.addView(row, linear(MATCH_PARENT, 54));
        }
        addPolicyLink(menu, "Privacy Policy", "/app/privacy-policy");
        addPolicyLink(menu, "Delete Account", "/app/delete-account");
        space(menu, 18);
        menu.addView(text("Alkaneez • Version " + BuildConfig.VERSION_NAME, 12, MUTED), linear(MATCH_PARENT, WRAP_CONTENT));
        scroll.addView(menu);
        FrameLayout.LayoutParams params = frame(336, MATCH_PARENT);
        params.gravity = Gravity.START;
        // The panel is 336dp wide, capped so at least 32dp of scrim stays visible. For example, a
        // 720px-wide screen at density 2 gives min(672, 720 - 64) = 656px.
        params.width = Math.min(dp(336), getResources().getDisplayMetrics().widthPixels - dp(32));
        drawer.addView(scroll, params);
        root.addView(drawer, frame(MATCH_PARENT, MATCH_PARENT));
    }

    private void openDrawer() {
        // Guests cannot open the drawer; both the navigation button and the More tab call through
        // here.
        if (!authenticated) return;
        drawer.setVisibility(View.VISIBLE);
        // bringToFront keeps the drawer above the shell and welcome layers.
        drawer.bringToFront();
        drawer.announceForAccessibility("Account menu opened");
    }

    /**
     * Adds a policy button, used both on the welcome screen and inside the drawer. A tap closes
     * the drawer if it exists, then loads the path through openPage.
     */
    private void addPolicyLink(LinearLayout menu, String title, String path) {
        Button item = button(title, false);
        item.setOnClickListener(v -> {
            closeDrawerIfReady();
            openPage(AppNavigation.BASE_URL + path);
        });
        menu.addView(item, linear(MATCH_PARENT, 52));
    }

    private void closeDrawer() {
        drawer.setVisibility(View.GONE);
    }

    private void showWelcome() {
        closeDrawerIfReady();
        welcome.setVisibility(View.VISIBLE);
        shell.setVisibility(View.GONE);
    }

    /**
     * drawer is null only before buildDrawer runs in onCreate.
     */
    private void closeDrawerIfReady() {
        if (drawer != null) closeDrawer();
    }

    /**
     * Switches the shell between member and guest chrome and stores the state under resume_member,
     * which onCreate reads on the next cold start to skip the welcome screen. The chrome consists
     * of the bottom bar, the navigation button icon and its description.
     */
    private void setAuthenticated(boolean enabled) {
        getPreferences(MODE_PRIVATE).edit().putBoolean("resume_member", enabled).apply();
        authenticated = enabled;
        bottom.setVisibility(enabled ? View.VISIBLE : View.GONE);
        navigationButton.removeAllViews();
        navigationButton.addView(new MenuIcon(this, enabled ? "menu" : "back", GREEN), center(24, 24));
        navigationButton.setContentDescription(enabled ? "Open account menu" : "Back");
    }

    /**
     * Single gate for loading pages. A URL that AppNavigation.isShoppingUrl rejects is dropped
     * silently and the current screen stays as it is. Otherwise the shell is shown, any error
     * state is cleared, the URL is kept for Retry and the toolbar title is set before the load
     * starts.
     */
    private void openPage(String url) {
        if (!AppNavigation.isShoppingUrl(url)) return;
        closeDrawerIfReady();
        welcome.setVisibility(View.GONE);
        shell.setVisibility(View.VISIBLE);
        error.setVisibility(View.GONE);
        pageFailed = false;
        retryUrl = url;
        heading.setText(AppNavigation.title(url));
        web.loadUrl(url);
    }

    /**
     * Logout is an ordinary page load; loggingOut tells onPageFinished that the next own /shop or
     * /login page to finish ends the logout.
     */
    private void confirmLogout() {
        new AlertDialog.Builder(this).setTitle("Log out of Alkaneez?")
                .setMessage("You can log in again using your website account.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Logout", (d, which) -> {
                    loggingOut = true;
                    openPage("https://alkaneez.shop/logout");
                }).show();
    }

    /**
     * Clears member state in the app after the site's logout. Popups are closed first. Only after
     * every cookie has been removed are history and cache cleared, the WebView blanked and the
     * welcome screen shown, so the welcome screen does not appear while cookies still exist.
     */
    private void logoutFinished() {
        loggingOut = false;
        setAuthenticated(false);
        web.stopLoading();
        // Iterates over a copy because each dismiss listener removes its dialog from
        // paymentDialogs.
        for (Dialog dialog : new HashSet<>(paymentDialogs)) dialog.dismiss();
        CookieManager.getInstance().removeAllCookies(ignored -> {
            CookieManager.getInstance().flush();
            web.clearHistory();
            web.clearCache(true);
            web.loadUrl("about:blank");
            showWelcome();
        });
    }

    /**
     * Back first closes an open drawer. On the welcome screen it leaves the app. Otherwise it
     * walks WebView history, and when history is empty it returns to the welcome screen instead of
     * finishing.
     */
    private void goBack() {
        if (drawer.getVisibility() == View.VISIBLE) closeDrawer();
        else if (welcome.getVisibility() == View.VISIBLE) finish();
        else if (web.canGoBack()) web.goBack();
        else showWelcome();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        goBack();
    }

    /**
     * Marks the load as failed, so onPageFinished and onPageCommitVisible skip it, and shows the
     * message over the WebView.
     */
    private void showError(String message) {
        pageFailed = true;
        errorText.setText(message);
        error.setVisibility(View.VISIBLE);
        progress.setVisibility(View.INVISIBLE);
    }

    private class AppClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (AppNavigation.isAdminUrl(url)) {
                toast("This app is for member accounts. Please use the website for administration.");
                return true;
            }
            if (AppNavigation.isOwnUrl(url)) {
                if (!AppNavigation.isShoppingUrl(url)) {
                    toast("This feature is not part of the shopping app.");
                    return true;
                }
                return false;
            }
            if (AppNavigation.isPaymentUrl(url)) return false;
            // Any other top-frame navigation never stays in the WebView. Non-https targets go to
            // external, and https pages outside the site are not opened at all.
            if (request.isForMainFrame()) {
                if (!"https".equals(request.getUrl().getScheme())) external(url);
                return true;
            }
            // Subframe requests: https loads in place, known app schemes and intent: are handed to
            // external, and anything else is dropped.
            String scheme = request.getUrl().getScheme();
            if ("https".equals(scheme)) return false;
            if (APP_SCHEMES.contains(scheme) || "intent".equals(scheme)) external(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (view != web) return;
            boolean homeScreen = AppNavigation.isOwnUrl(url) && "/app/home".equals(Uri.parse(url).getPath());
            toolbar.setVisibility(homeScreen ? View.GONE : View.VISIBLE);
            pageFailed = false;
            error.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            if (AppNavigation.isOwnUrl(url)) heading.setText(AppNavigation.title(url));
            if (AppNavigation.isOwnUrl(url) && !AppNavigation.isShoppingUrl(url)) {
                view.stopLoading();
                showError("This feature is not part of the shopping app.");
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Skipped for popups, foreign pages and failed loads. The logout check runs before the
            // auth probe, so a finished logout returns here without probing.
            if (view != web || !AppNavigation.isOwnUrl(url) || pageFailed) return;
            progress.setVisibility(View.INVISIBLE);
            CookieManager.getInstance().flush();
            String path = Uri.parse(url).getPath();
            if (loggingOut && ("/shop".equals(path) || "/login".equals(path))) {
                logoutFinished();
                return;
            }
            // The probe reads the alkaneez-app-auth meta tag and returns an empty string when the
            // tag is absent.
            view.evaluateJavascript("(function(){var m=document.querySelector('meta[name=alkaneez-app-auth]');return m?m.content:'';})()", value -> {
                // The result arrives asynchronously. If the WebView has moved to another URL by
                // then, the answer belongs to the old page and is ignored.
                if (!url.equals(view.getUrl())) return;
                String auth = "";
                try {
                    // evaluateJavascript hands back a JSON value, so nextValue unwraps it; e.g.
                    // the quoted string "user" becomes user. If parsing fails, auth stays empty
                    // and only the path rules below decide.
                    auth = new JSONTokener(value).nextValue().toString();
                } catch (Exception ignored) {
                }
                // The meta tag wins. Without it, the login, register and forgot-password paths
                // mean guest, a fixed set of member paths means member, and any other page leaves
                // the current state unchanged.
                if ("user".equals(auth)) setAuthenticated(true);
                else if ("guest".equals(auth) || "/login".equals(path) || "/register".equals(path)
                        || "/forgot-password".equals(path)) {
                    setAuthenticated(false);
                } else if ("/dashboard".equals(path) || "/withdrawals".equals(path)
                        || "/shop/my-orders".equals(path) || path.startsWith("/user/")) {
                    setAuthenticated(true);
                }
            });
            // The stylesheet is injected both at commit and here. The element-id check in
            // applyMobilePresentation turns the second call into a no-op when the style is already
            // present.
            applyMobilePresentation(view);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            // Apply the mobile stylesheet as soon as the page becomes visible.
            if (view == web && AppNavigation.isOwnUrl(url) && !pageFailed) applyMobilePresentation(view);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError resourceError) {
            // Only main-frame failures of the main WebView replace the page; failed subresources
            // and popup errors are ignored.
            if (view == web && request.isForMainFrame()) {
                showError("We couldn’t reach Alkaneez. Check your internet connection, then try again.");
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            // Only main-frame responses of 500 or above show the error panel; 4xx pages are left
            // for the site to render.
            if (view == web && request.isForMainFrame() && response.getStatusCode() >= 500) {
                showError("Alkaneez is temporarily unavailable. Please try again shortly.");
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError sslError) {
            // Never proceed through certificate errors.
            handler.cancel();
            // Popups are cancelled the same way but show no error panel.
            if (view == web) showError("A secure connection could not be verified. Please try again later.");
        }
    }

    /**
     * Injects a style element that hides the site's header, sidebar, footer, preloader and
     * breadcrumbs and removes the margins they leave. JSONObject.quote turns the CSS into a
     * JavaScript string literal. The fixed element id makes repeat calls on the same document do
     * nothing.
     */
    private void applyMobilePresentation(WebView view) {
        String css = "body{background:#fbfaf5!important}.main-header,.main-sidebar,.main-footer,#sidebar-overlay,#header,#footer,#preloader,.scroll-top,.breadcrumbs{display:none!important}.content-wrapper{margin-left:0!important;margin-top:0!important;min-height:100vh!important}#main{margin-top:0!important;padding-top:0!important}#main>section{padding-top:20px!important;padding-bottom:24px!important}.content-header{padding-top:18px!important}.table-responsive{overflow-x:auto!important}.auth-wrap{max-width:100%!important}.alk-register-page{padding:18px!important}.content .small-box h3{font-size:1.65rem!important}";
        view.evaluateJavascript("(function(){if(document.getElementById('alkaneez-native-style'))return;var s=document.createElement('style');s.id='alkaneez-native-style';s.textContent="
                + JSONObject.quote(css)
                + ";document.head.appendChild(s);})()", null);
    }

    private class AppChrome extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Feeds the shell's progress bar; popup progress is ignored.
            if (view == web) progress.setProgress(newProgress);
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            if (view != web || !AppNavigation.isOwnUrl(view.getUrl())) {
                callback.onReceiveValue(null);
                return true;
            }
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            fileCallback = callback;
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            String[] types = params.getAcceptTypes();
            intent.setType(types.length > 0 && types[0].contains("/") ? types[0] : "*/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
            try {
                startActivityForResult(intent, PICK_FILE);
            } catch (ActivityNotFoundException exception) {
                // With no picker available, the callback is answered with null right away, so the
                // page's file input is not left waiting.
                fileCallback.onReceiveValue(null);
                fileCallback = null;
                toast("No file picker is available on this device.");
            }
            return true;
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean gesture, Message message) {
            if (!gesture) return false;
            Dialog host = new Dialog(MainActivity.this);
            LinearLayout layout = column();
            layout.setBackgroundColor(CREAM);
            Button close = button("Close and return to Alkaneez", false);
            close.setOnClickListener(v -> host.dismiss());
            layout.addView(close, linear(MATCH_PARENT, 52));
            WebView child = new WebView(MainActivity.this);
            configure(child);
            child.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onCloseWindow(WebView closed) {
                    host.dismiss();
                }

                // Nested popups opened from inside a popup are refused.
                @Override
                public boolean onCreateWindow(WebView w, boolean d, boolean g, Message m) {
                    return false;
                }
            });
            layout.addView(child, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
            host.setContentView(layout);
            // However the dialog is dismissed (button, window.close, logout or onDestroy), the
            // child WebView is stopped and destroyed and the dialog leaves the set.
            host.setOnDismissListener(d -> {
                child.stopLoading();
                child.destroy();
                paymentDialogs.remove(host);
                CookieManager.getInstance().flush();
            });
            host.show();
            // Stretches the dialog window to full width and height.
            host.getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
            paymentDialogs.add(host);
            WebView.WebViewTransport transport = (WebView.WebViewTransport) message.obj;
            transport.setWebView(child);
            message.sendToTarget();
            return true;
        }
    }

    /**
     * Hands a URL to another app as a browsable VIEW intent, or shows a toast instead. Any
     * exception, such as a malformed intent: URI or no app to handle it, ends in the same fallback
     * toast.
     */
    private void external(String url) {
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            Intent intent;
            if ("intent".equals(scheme)) {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                Uri target = intent.getData();
                // Only known app schemes are allowed; explicit targets chosen by the page are dropped.
                if (target == null || !APP_SCHEMES.contains(target.getScheme())) {
                    toast("This link cannot be opened in the app.");
                    return;
                }
                // With component and selector cleared and ACTION_VIEW plus CATEGORY_BROWSABLE
                // forced, only the data URI decides which app receives the intent.
                intent.setComponent(null);
                intent.setSelector(null);
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
            } else if ("https".equals(scheme) || APP_SCHEMES.contains(scheme)) {
                intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
            } else {
                toast("This link cannot be opened in the app.");
                return;
            }
            startActivity(intent);
        } catch (Exception exception) {
            toast("No app is available to open this link. Choose another payment option if needed.");
        }
    }

    /**
     * Downloads are limited to URLs that AppNavigation.isShoppingUrl accepts. The URL and MIME
     * type wait in fields while the user picks a save location, so a second download before the
     * picker returns replaces the first. A missing or slash-less MIME type defaults to
     * application/pdf.
     */
    private void saveDownload(String url, String disposition, String mimeType) {
        if (!AppNavigation.isShoppingUrl(url)) {
            toast("Only Alkaneez account documents can be downloaded here.");
            return;
        }
        downloadUrl = url;
        downloadMime = mimeType == null || !mimeType.contains("/") ? "application/pdf" : mimeType;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(downloadMime);
        intent.putExtra(Intent.EXTRA_TITLE, URLUtil.guessFileName(url, disposition, downloadMime));
        try {
            startActivityForResult(intent, SAVE_FILE);
        } catch (ActivityNotFoundException exception) {
            toast("A document storage app is required to save this file.");
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == PICK_FILE && fileCallback != null) {
            fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
            fileCallback = null;
            return;
        }
        if (request != SAVE_FILE || result != RESULT_OK || data == null || data.getData() == null || downloadUrl == null) return;
        String target = downloadUrl;
        String cookie = CookieManager.getInstance().getCookie(target);
        String ua = web.getSettings().getUserAgentString();
        Uri destination = data.getData();
        // Cleared before the thread starts, so a repeated result finds no pending URL and cannot
        // start the same copy twice.
        downloadUrl = null;
        toast("Saving your document…");
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(target).openConnection();
                // Keep session cookies on the shopping origin only.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(30_000);
                connection.setRequestProperty("User-Agent", ua);
                if (cookie != null) connection.setRequestProperty("Cookie", cookie);
                // Any status but 200 counts as failure, including redirects, since following them
                // is turned off.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Download failed");
                String responseType = connection.getContentType();
                // An HTML response is treated as an expired session and is not written into the
                // document.
                if (responseType != null && responseType.toLowerCase(Locale.ROOT).contains("text/html")) {
                    throw new IOException("Session expired");
                }
                try (InputStream in = connection.getInputStream();
                     OutputStream out = getContentResolver().openOutputStream(destination, "w")) {
                    if (out == null) throw new IOException("Storage unavailable");
                    // Copies in 8 KiB chunks until read returns -1; try-with-resources closes both
                    // streams even when a step fails.
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
                }
                // Toasts go through the main-thread handler because this code runs on the download
                // thread.
                main.post(() -> toast("Document saved."));
            } catch (Exception exception) {
                main.post(() -> toast("Couldn’t save the document. Please log in and try again."));
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "Alkaneez-document").start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only whether the web screen was showing and its current URL are saved; onCreate uses
        // them to reload that page.
        outState.putBoolean("web_screen", shell.getVisibility() == View.VISIBLE);
        outState.putString("url", web.getUrl());
    }

    @Override
    protected void onPause() {
        // Cookies are flushed to persistent storage on every pause, so the member session that
        // onCreate resumes is still there after the process ends.
        CookieManager.getInstance().flush();
        web.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
    }

    @Override
    protected void onDestroy() {
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        for (Dialog dialog : new HashSet<>(paymentDialogs)) dialog.dismiss();
        if (web != null) {
            web.stopLoading();
            ((ViewGroup) web.getParent()).removeView(web);
            web.destroy();
        }
        super.onDestroy();
    }

    /**
     * Converts dp to pixels with rounding; e.g. 48dp at density 2.75 is 132px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int sp, int color) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextSize(sp);
        text.setTextColor(color);
        return text;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Non-negative sizes are in dp. MATCH_PARENT and WRAP_CONTENT are negative, so they pass
     * through unchanged.
     */
    private LinearLayout.LayoutParams linear(int width, int height) {
        return new LinearLayout.LayoutParams(width >= 0 ? dp(width) : width, height >= 0 ? dp(height) : height);
    }

    private FrameLayout.LayoutParams frame(int width, int height) {
        return new FrameLayout.LayoutParams(width >= 0 ? dp(width) : width, height >= 0 ? dp(height) : height);
    }

    private FrameLayout.LayoutParams center(int width, int height) {
        FrameLayout.LayoutParams params = frame(width, height);
        params.gravity = Gravity.CENTER;
        return params;
    }

    /**
     * Adds a blank 1dp-wide view of the given height as vertical spacing.
     */
    private void space(LinearLayout parent, int height) {
        parent.addView(new View(this), linear(1, height));
    }

    /**
     * Returns a rectangle with 15dp rounded corners. A color of 0 gives a transparent fill and a
     * stroke of 0 means no outline, so outline buttons pass fill 0 and stroke GREEN.
     */
    private GradientDrawable shape(int color, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(15));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * Resolves the theme's selectableItemBackground, so rows, tabs and icon buttons show standard
     * touch feedback.
     */
    private Drawable selectable() {
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        return getDrawable(value.resourceId);
    }

    /**
     * Filled buttons show white text on green; the others show green text inside a green outline
     * over a transparent background.
     */
    private Button button(String label, boolean filled) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setTextColor(filled ? Color.WHITE : GREEN);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setBackground(shape(filled ? GREEN : 0, filled ? 0 : GREEN));
        return button;
    }

    /**
     * The icon is a centred 24dp child. setAuthenticated later replaces this child on
     * navigationButton.
     */
    private FrameLayout iconButton(String icon, String description) {
        FrameLayout button = new FrameLayout(this);
        button.setContentDescription(description);
        button.setFocusable(true);
        button.setBackground(selectable());
        button.addView(new MenuIcon(this, icon, GREEN), center(24, 24));
        return button;
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
