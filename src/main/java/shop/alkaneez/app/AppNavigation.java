/*
 * Classifies URLs by scheme, host, port and path, and maps URL paths to page titles. isOwnUrl is
 * the shared gate: it requires https, the store host, no user info and the default port.
 * isShoppingUrl and isAdminUrl check that gate first, then check the path. isPaymentUrl applies
 * the same scheme, user-info and port rules to the payment domains instead. Every method catches
 * any exception, including a null argument, and returns a fixed fallback instead of throwing.
 */
package shop.alkaneez.app;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class AppNavigation {
    public static final String BASE_URL = "https://alkaneez.shop";
    /**
     * Each row is {label, path, icon kind}, and title matches the second column to return the
     * first; "menu" has no MenuIcon case, so it would draw the default bars.
     */
    public static final String[][] PAGES = {
        {"Shop", "/shop", "dashboard"},
        {"Basket", "/shop/cart", "orders"},
        {"My Orders", "/shop/my-orders", "orders"},
        {"My Account", "/app/account", "profile"},
        {"Help", "/app/support", "menu"},
        {"Logout", "/logout", "logout"},
    };
    /**
     * A host matches a root either exactly or as a subdomain, by ending in "." plus the root, so a
     * host that only shares trailing letters without the dot is not accepted.
     */
    private static final Set<String> PAYMENTS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "razorpay.com", "rzp.io", "razorpay.in")));

    private AppNavigation() { }

    public static boolean isShoppingUrl(String value) {
        if (!isOwnUrl(value)) return false;
        try {
            String path = new URI(value).getPath();
            // Rejecting these pieces keeps a path like "/shop/../admin" out, even though it starts
            // with "/shop/".
            if (path.contains("..") || path.contains("\\") || path.contains("%") || path.contains("//")) return false;
            return path.equals("/shop") || path.startsWith("/shop/")
                || path.equals("/login") || path.equals("/register")
                || path.equals("/logout") || path.equals("/forgot-password")
                || path.equals("/reset-password") || path.startsWith("/reset-password/")
                || path.equals("/app/account") || path.equals("/app/support")
                || path.equals("/app/privacy-policy") || path.equals("/app/delete-account");
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean isOwnUrl(String value) {
        try {
            URI uri = new URI(value);
            // A URI without a host gives null from getHost, which equalsIgnoreCase treats as
            // unequal, so the result is false.
            return "https".equalsIgnoreCase(uri.getScheme()) && "alkaneez.shop".equalsIgnoreCase(uri.getHost())
                && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean isAdminUrl(String value) {
        if (!isOwnUrl(value)) return false;
        try {
            // Normalizing and lowercasing first means "/shop/../ADMIN/x" becomes "/admin/x" and is
            // treated as admin.
            String path = new URI(value).normalize().getPath().toLowerCase(Locale.ROOT);
            return path.equals("/admin") || path.startsWith("/admin/");
        } catch (Exception ignored) {
            return true; // An own URL that cannot be parsed is treated as an admin URL.
        }
    }

    public static boolean isPaymentUrl(String value) {
        try {
            URI uri = new URI(value);
            // Operator precedence groups the port test as (port != -1 && port != 443), so only an
            // absent port or 443 passes.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getUserInfo() != null
                || uri.getPort() != -1 && uri.getPort() != 443) return false;
            // A host-less URI gives null here, and the resulting exception is caught so the method
            // returns false.
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            for (String root : PAYMENTS) {
                if (host.equals(root) || host.endsWith("." + root)) return true;
            }
        } catch (Exception ignored) { }
        return false;
    }

    public static String title(String value) {
        try {
            // An opaque URI such as "mailto:x" has a null path, so equals throws and the catch
            // returns "Storefront".
            String path = new URI(value).getPath();
            if (path.equals("/login")) return "Login";
            if (path.equals("/app/home")) return "Storefront Shop";
            if (path.equals("/app/privacy-policy")) return "Privacy Policy";
            if (path.equals("/app/delete-account")) return "Delete Account";
            if (path.equals("/register")) return "Create account";
            // The prefix test also covers token subpaths such as "/reset-password/abc".
            if (path.equals("/forgot-password") || path.startsWith("/reset-password")) return "Reset password";
            for (String[] page : PAGES) {
                if (path.equals(page[1])) return page[0];
            }
            // Shop pages missing from PAGES, for example "/shop/item/7", still get "Storefront
            // Shop".
            return path.startsWith("/shop") ? "Storefront Shop" : "Storefront";
        } catch (Exception ignored) {
            return "Storefront";
        }
    }
}
