/*
 * Robolectric test of the subscription shop, driven through the billing client's test hooks:
 * setSkuDetailsForTest supplies the product on offer, and setPurchasedForTest decides whether a
 * purchase flow ends as bought. The test reaches the shop from the drawer and checks the price
 * text. It then shows that a purchase only makes the user premium once billing reports the product
 * as bought. After each test both hooks and the premium flag are cleared, because they live in
 * static or singleton state that would otherwise carry over into later tests.
 */
package com.taldario.common;

import android.content.Intent;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.taldario.TestSupport;
import com.taldario.puzzle.Fragment_Shop;
import com.taldario.puzzle.MainActivity;
import com.taldario.puzzle.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    @Before
    public void picasso() {
        TestSupport.startPicasso();
    }

    @After
    public void reset() {
        BillingClient.setSkuDetailsForTest();
        BillingClient.setPurchasedForTest();
        CommonData.getInstance().isPremium.setValue(false);
    }

    /**
     * Returns the container's fragment only when it is the shop, so it can be polled while another
     * screen is still shown; null means the shop is not there yet.
     */
    private static Fragment_Shop shop(MainActivity main) {
        Object f = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return f instanceof Fragment_Shop ? (Fragment_Shop) f : null;
    }

    @Test
    public void shopFromTheDrawerShowsThePriceAndOnlyABoughtAnswerMakesPremium() {
        // The amount 4990000 is expected to appear as 4.99 below, that is, in millionths of the
        // currency unit.
        BillingClient.setSkuDetailsForTest(new SkuDetails(Constants.SKU_MONTHLY_CURRENT, "EUR", 4990000));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        // The drawer stays locked until the app configuration has loaded, so opening it any
        // earlier would have no effect.
        TestSupport.waitFor(() -> main.drawer.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_UNLOCKED);
        main.drawer.openDrawer(GravityCompat.START);
        // Drawer menu item 0 is the entry that opens the shop.
        shadowOf((ListView) main.findViewById(R.id.drawer_menu)).performItemClick(0);

        // Waits both for the fragment swap and for buy_1's text to carry the price, which arrives
        // after the screen appears.
        TestSupport.waitFor(() -> shop(main) != null && shop(main).buy_1.getText().toString().contains("4.99"));
        Fragment_Shop shop = shop(main);
        assertEquals("Subscribe to the premium version of Magic Jigsaw Puzzle.", shop.desc_exp.getText().toString());
        assertFalse(shop.desc.getText().toString().isEmpty());
        assertEquals("Subscribe for 4.99 € a month", shop.buy.getText().toString());

        // billing answers "not bought": the flow ends with nothing changed
        shop.buy.performClick();
        TestSupport.waitFor(() -> true);
        assertFalse(CommonData.getInstance().isPremium());
        assertTrue(shop.buy_1.isEnabled());
        assertEquals("Subscribe for 4.99 € a month", shop.buy.getText().toString());

        // From here on billing reports the monthly product as bought, so the next flow, started
        // from buy_1, succeeds.
        BillingClient.setPurchasedForTest(Constants.SKU_MONTHLY_CURRENT);
        shop.buy_1.performClick();
        // buy_1 turning disabled marks the end of the successful flow; the premium flag and the
        // "Manage subscription" label are checked once it has.
        TestSupport.waitFor(() -> !shop.buy_1.isEnabled());
        assertTrue(CommonData.getInstance().isPremium());
        assertEquals("Manage subscription", shop.buy.getText().toString());
    }
}
