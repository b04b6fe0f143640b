/*
 * Robolectric tests for the premium purchase flow on the configure screen, with one Google account
 * signed in and IabHelper's test hooks deciding each purchase's outcome. The tests cover a failed
 * purchase, an owned purchase restored on opening, a completed purchase that Add must persist, and
 * a purchase under another account that is refused. In each case the toast, the premium button's
 * visibility and WidgetSettings.isPremium are checked.
 */
package com.alnenex.timelysmswidget;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.view.View;

import com.alnenex.timelysmswidget.start.HomeScreen;
import com.alnenex.timelysmswidget.util.IabHelper;
import com.alnenex.timelysmswidget.util.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PremiumTest extends WidgetTestCase {

    /**
     * A purchase counts only if it carries this account name.
     */
    private static final String ACCOUNT = "me@example.com";

    @Before
    public void signedIn() {
        HomeScreen.installPhone(app, Collections.<String>emptyList());
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
    }

    private SmsWidgetConfigureActivity buyPremium() {
        SmsWidgetConfigureActivity screen = ConfigureScreenTest.launch(7);
        screen.findViewById(R.id.premium_button).performClick();
        return screen;
    }

    @Test
    public void unpaidPurchaseFailsAndPremiumStaysUnset() {
        SmsWidgetConfigureActivity screen = buyPremium();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.purchase_failure)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.premium_button).getVisibility());
        assertFalse(WidgetSettings.isPremium());
    }

    @Test
    public void ownedPremiumWithTheAccountNameIsRestoredOnOpening() {
        // Already owned under the signed-in account, so opening the screen restores premium and
        // hides the button.
        IabHelper.ownForTest(new Purchase(SmsWidgetConfigureActivity.SKU_PREMIUM, ACCOUNT));
        SmsWidgetConfigureActivity screen = ConfigureScreenTest.launch(7);

        assertEquals(app.getString(R.string.purchase_restored), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.premium_button).getVisibility());
        assertTrue(WidgetSettings.isPremium());
    }

    @Test
    public void completedPurchaseSetsPremiumSavedWithAdd() {
        IabHelper.sellForTest(new Purchase(SmsWidgetConfigureActivity.SKU_PREMIUM, ACCOUNT));
        SmsWidgetConfigureActivity screen = buyPremium();

        assertEquals(app.getString(R.string.purchase_success), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.premium_button).getVisibility());
        screen.findViewById(R.id.add_button).performClick();
        // Clearing the flag in memory and reloading proves premium came from the saved settings.
        WidgetSettings.setIsPremium(false);
        WidgetSettings.loadSettings(app);
        assertTrue(WidgetSettings.isPremium());
    }

    @Test
    public void purchaseForAnotherAccountIsRefused() {
        // A purchase made for a different account is refused with the authorisation message.
        IabHelper.sellForTest(new Purchase(SmsWidgetConfigureActivity.SKU_PREMIUM, "someone@example.com"));
        SmsWidgetConfigureActivity screen = buyPremium();

        assertEquals(app.getString(R.string.purchase_failure_auth), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.premium_button).getVisibility());
        assertFalse(WidgetSettings.isPremium());
    }
}
