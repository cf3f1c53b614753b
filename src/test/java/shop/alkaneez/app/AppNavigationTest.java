/*
 * Checks the static URL rules of AppNavigation: which paths count as admin or shopping pages,
 * which hosts count as the shop's own or as payment hosts, and which title each path gets. Each
 * test passes literal URLs and checks only the returned boolean or string, so the cases read as a
 * table of accepted and refused shapes.
 */
package shop.alkaneez.app;

import org.junit.Test;

import static org.junit.Assert.*;

public class AppNavigationTest {
    @Test
    public void adminPathsAreFoundAfterNormalising() {
        // Dot segments are resolved and letter case is ignored before the check, so this URL
        // counts as admin; the prefix-only case below shows that matching is by whole path
        // segment.
        assertTrue(AppNavigation.isAdminUrl("https://alkaneez.shop/shop/../ADMIN/x"));
        assertTrue(AppNavigation.isAdminUrl("https://alkaneez.shop/admin"));
        assertFalse(AppNavigation.isAdminUrl("https://alkaneez.shop/administrator"));
        assertFalse(AppNavigation.isAdminUrl("https://example.com/admin"));
    }

    @Test
    public void shoppingPathsRejectEscapingPieces() {
        assertTrue(AppNavigation.isShoppingUrl("https://alkaneez.shop/shop/item/7"));
        assertTrue(AppNavigation.isShoppingUrl("https://alkaneez.shop/reset-password/abc"));
        // Each path tries to leave the shopping area through a parent segment, a backslash, an
        // encoded parent segment or an empty segment; the backslash is percent-encoded so the URL
        // still parses.
        for (String path : new String[] {"/shop/../admin", "/shop/a\\b", "/shop/%2e%2e/admin", "/shop//admin"}) {
            assertFalse(path, AppNavigation.isShoppingUrl("https://alkaneez.shop" + path.replace("\\", "%5C")));
        }
        assertFalse(AppNavigation.isShoppingUrl("https://alkaneez.shop/shopping"));
        assertFalse(AppNavigation.isShoppingUrl("https://alkaneez.shop/dashboard"));
    }

    @Test
    public void ownAndPaymentHostsNeedHttpsDefaultPortAndNoUserInfo() {
        // An explicit 443 port is accepted, while plain http, any other port or user info in the
        // authority is refused.
        assertTrue(AppNavigation.isOwnUrl("https://ALKANEEZ.shop:443/shop"));
        assertFalse(AppNavigation.isOwnUrl("http://alkaneez.shop/shop"));
        assertFalse(AppNavigation.isOwnUrl("https://alkaneez.shop:8443/shop"));
        assertFalse(AppNavigation.isOwnUrl("https://user@alkaneez.shop/shop"));
        assertFalse(AppNavigation.isOwnUrl(null));
        assertTrue(AppNavigation.isPaymentUrl("https://api.razorpay.com/v1"));
        assertTrue(AppNavigation.isPaymentUrl("https://rzp.io:443/l/x"));
        // A host that only ends with the payment domain's text is refused, so the match is by
        // domain label and not by string suffix.
        assertFalse(AppNavigation.isPaymentUrl("https://evilrazorpay.com/"));
        assertFalse(AppNavigation.isPaymentUrl("https://api.razorpay.com:8443/"));
        assertFalse(AppNavigation.isPaymentUrl("https://me@api.razorpay.com/"));
        assertFalse(AppNavigation.isPaymentUrl("mailto:x"));
    }

    @Test
    public void titlesFollowThePath() {
        assertEquals("Reset password", AppNavigation.title("https://alkaneez.shop/reset-password/abc"));
        assertEquals("My Orders", AppNavigation.title("https://alkaneez.shop/shop/my-orders"));
        assertEquals("Storefront Shop", AppNavigation.title("https://alkaneez.shop/shop/item/7"));
        assertEquals("Storefront", AppNavigation.title("https://alkaneez.shop/dashboard"));
        assertEquals("Storefront", AppNavigation.title("mailto:x"));
    }
}
