/*
 * Robolectric tests of the main screen against the local recipe site. They cover category tabs and
 * their lists with ad slots, paging, premium mode, drawer entries, billing and the rate prompt.
 * Several tests advance the main looper by hand with idle or idleFor, so delayed work such as the
 * rate prompt's timer runs at set simulated times.
 */
package evritra.arts.app;

import static evritra.arts.app.AppTestSupport.categoryList;
import static evritra.arts.app.AppTestSupport.launchMain;
import static evritra.arts.app.AppTestSupport.rows;
import static evritra.arts.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import evritra.arts.app.utils.AdHelper;
import evritra.arts.app.utils.RatingView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainActivityTest {

    @Before
    public void unpaid() {
        // AdHelper is a static singleton, so premium is reset here so that each test starts
        // unpaid, whatever an earlier test set.
        AdHelper.getInstance().setPremium(false);
    }

    @Test
    public void eachTabListsItsCategoryWithAdsAndAnInterstitial() throws Exception {
        MainActivity activity = launchMain();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Ten categories become tabs. The drawer's 14 entries add favourites at 10, mail at 11,
        // disable ads at 12 and privacy at 13, as the tests click them.
        assertEquals(10, tabs.getTabCount());
        assertEquals("Первые блюда", tabs.getTabAt(0).getText());
        RecyclerView soups = categoryList(activity, 0);
        // Five recipes, with an ad inserted at index 3; the next candidate index, 7, is past the
        // end.
        assertEquals(Arrays.asList("Борщ украинский", "Куриный суп с лапшой", "Щи из свежей капусты", "Реклама",
                "Грибной суп", "Уха по-домашнему"), rows(soups));
        assertEquals("12.01.2024", ((TextView) soups.getChildAt(0).findViewById(R.id.date)).getText());
        // A page with fewer than three recipes gets no ad slot.
        assertEquals(Arrays.asList("Котлеты по-киевски", "Плов с бараниной"), rows(categoryList(activity, 1)));
        // The launch shows exactly one interstitial.
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPage() throws Exception {
        RecyclerView soups = categoryList(launchMain(), 0);
        // Scrolling to the end fires onLoadMore. A two-recipe page with no ad takes the count from
        // 6 to 8.
        soups.scrollBy(0, 5000);
        waitFor(() -> soups.getAdapter().getItemCount() == 8);
        assertEquals(Arrays.asList("Рассольник", "Гороховый суп с копченостями"), rows(soups).subList(6, 8));
    }

    @Test
    public void premiumRemovesAdsAndBlanksTheDrawerEntry() throws Exception {
        AdHelper.getInstance().setPremium(true);
        MainActivity activity = launchMain();
        // Premium is set before launch, so no ad slots are inserted and no interstitial is shown.
        assertFalse(rows(categoryList(activity, 0)).contains("Реклама"));
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
        ListView menu = activity.findViewById(R.id.menu_list);
        // In premium mode the disable-ads entry at 12 shows empty text instead of its label.
        assertEquals("", ((TextView) menu.getAdapter().getView(12, null, menu)).getText());
    }

    @Test
    public void drawerCategorySelectsItsTabAndCloses() throws Exception {
        MainActivity activity = launchMain();
        ListView menu = activity.findViewById(R.id.menu_list);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertEquals(14, menu.getAdapter().getCount());
        assertEquals("Соусы", ((TextView) menu.getAdapter().getView(9, null, menu)).getText());
        assertEquals("Отключить рекламу", ((TextView) menu.getAdapter().getView(12, null, menu)).getText());
        drawer.openDrawer(Gravity.START);
        menu.performItemClick(null, 3, 3);
        // Closing the drawer is animated, so the looper is run until it is shut.
        waitFor(() -> !drawer.isDrawerOpen(Gravity.START));
        assertEquals(3, ((TabLayout) activity.findViewById(R.id.tabs)).getSelectedTabPosition());
    }

    @Test
    public void mailAndPrivacyOpenTheirIntents() throws Exception {
        MainActivity activity = launchMain();
        ListView menu = activity.findViewById(R.id.menu_list);
        menu.performItemClick(null, 11, 11);
        // Mail goes through a chooser, so the real intent is under EXTRA_INTENT; privacy below is
        // started directly.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:developer@example.com", mail.getDataString());
        menu.performItemClick(null, 13, 13);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://example.com/privacy", privacy.getDataString());
    }

    @Test
    public void disableAdsLaunchesBillingWhichLeavesTheAppUnpaidUntilAPurchase() throws Exception {
        MainActivity activity = launchMain();
        // Runs work posted during launch before the drawer click.
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) activity.findViewById(R.id.menu_list)).performItemClick(null, 12, 12);
        shadowOf(Looper.getMainLooper()).idle();
        // The billing flow ends without a purchase, which leaves premium off.
        assertEquals("billing flow for ad_remove ended without a purchase", ShadowLog.getLogsForTag("BillingClient").get(0).msg);
        assertFalse(AdHelper.getInstance().isPremium());

        // Reflection reaches the activity's billing client and its listener to simulate a finished
        // purchase. An OK response turns premium on even with an empty purchase list.
        BillingClient billingClient = ReflectionHelpers.getField(activity, "mBillingClient");
        PurchasesUpdatedListener listener = ReflectionHelpers.getField(billingClient, "listener");
        listener.onPurchasesUpdated(BillingClient.BillingResponse.OK, new ArrayList<>());
        assertTrue(AdHelper.getInstance().isPremium());
        assertEquals("Реклама отключена", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateDialogAfterAMinuteIgnoresNoStarsAndSendsFourToTheStore() throws Exception {
        MainActivity activity = launchMain();
        // The first launch asks after 60 seconds: nothing at 50, a dialog by 60. Its positive
        // button opens the rating dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog rate = ShadowDialog.getLatestDialog();
        rate.findViewById(R.id.rate_button).performClick();
        // With no stars, the rate button leaves the dialog open.
        assertTrue(rate.isShowing());
        ((RatingView) rate.findViewById(R.id.ratingBar)).setRating(4);
        // With four stars, the dialog closes, the store page opens and rateDone becomes 1.
        rate.findViewById(R.id.rate_button).performClick();
        assertFalse(rate.isShowing());
        assertEquals("market://details?id=evritra.arts.app", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(1, activity.getSharedPreferences("main", 0).getInt("rateDone", 0));
    }

    @Test
    public void laterLaunchAsksAfterHalfAMinuteUnlessRatedAndFewStarsSkipTheStore() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("main", 0);
        // launchCount 1 makes this a later launch, with a 30-second delay; rateDone 1 suppresses
        // the prompt.
        prefs.edit().putInt("launchCount", 1).putInt("rateDone", 1).apply();
        launchMain();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(ShadowDialog.getLatestDialog());
        prefs.edit().putInt("rateDone", 0).apply();
        // A launch destroyed before its 30 seconds pass shows no prompt either.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(ShadowDialog.getLatestDialog());
        // With rateDone cleared, this later launch asks after 30 seconds.
        MainActivity activity = launchMain();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog rate = ShadowDialog.getLatestDialog();
        ((RatingView) rate.findViewById(R.id.ratingBar)).setRating(2);
        // Two stars close the dialog without opening the store but still set rateDone to 1.
        rate.findViewById(R.id.rate_button).performClick();
        assertFalse(rate.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, prefs.getInt("rateDone", 0));
    }
}
