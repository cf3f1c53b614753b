/*
 * Starts the app: Robolectric hosts the real MainActivity, and this launcher prints what its
 * screen shows. With -Dtap=<label> it taps the button of that label (for example Login) and prints
 * the screen again, with the page that the WebView was asked to load and any toast. With
 * -Dlink=<url> it then follows a link to that URL on the page, as the WebView asks the app's own
 * client. It is not a test; the README gives the command that runs it.
 */
package shop.alkaneez.app;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View root = activity.getWindow().getDecorView();
        print(root);
        String tap = System.getProperty("tap", "");
        if (!tap.isEmpty()) {
            View button = find(root, tap);
            if (button == null) {
                System.out.println("No button \"" + tap + "\" on this screen.");
                return;
            }
            button.performClick();
            System.out.println("-- tapped " + tap + " --");
            print(root);
        }
        String link = System.getProperty("link", "");
        if (link.isEmpty()) return;
        WebView web = find(root);
        boolean kept = !shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new LinkRequest(link, true));
        System.out.println("-- followed link " + link + ": " + (kept ? "loads in the app" : "not loaded here") + " --");
        print(root);
    }

    /** A link that the user tapped on the page, or in a frame of it. */
    static final class LinkRequest implements WebResourceRequest {
        private final Uri url;
        private final boolean mainFrame;

        LinkRequest(String url, boolean mainFrame) {
            this.url = Uri.parse(url);
            this.mainFrame = mainFrame;
        }

        @Override public Uri getUrl() { return url; }
        @Override public boolean isForMainFrame() { return mainFrame; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return true; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    }

    static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void print(View root) {
        System.out.println("== Alkaneez screen ==");
        show(root);
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("Toast: " + toast);
    }

    /** Prints every shown text, buttons in brackets, and the URL that a shown WebView loads. */
    private static void show(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) {
            System.out.println("Web page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            System.out.println(view instanceof android.widget.Button ? "[" + text + "]" : text);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) show(group.getChildAt(i));
        }
    }

    static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())
                || label.equals(view.getContentDescription())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
