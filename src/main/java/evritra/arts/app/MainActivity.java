/*
 * Runs the main screen: it loads the parsed sections through ParserService, shows them as tabs in
 * a ViewPager, and mirrors them in a navigation drawer list that has four fixed extra entries.
 * onCreate also reads the "main" preferences to decide whether to post a delayed rating prompt. It
 * connects a BillingClient whose setup callback fills the SKU detail cache and turns on premium
 * status in AdHelper. Drawer clicks go through selectItem, which either switches tabs or opens
 * favorites, mail, billing or the policy page, and a submitted search query is handed to
 * SearchActivity.
 */
package evritra.arts.app;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import evritra.arts.app.adapter.MenuItemsAdapter;
import evritra.arts.app.parser.ParserService;
import evritra.arts.app.ui.main.SectionsPagerAdapter;
import evritra.arts.app.utils.AdHelper;
import evritra.arts.app.utils.RatingView;

public class MainActivity extends AppCompatActivity {

    /**
     * Parsed sections, used both for the pager tabs and as the head of the drawer list.
     */
    private MenuItem[] menuItems;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawer;
    private TabLayout tabs;
    private BillingClient mBillingClient;
    /**
     * Subscription details keyed by SKU id; querySkuDetails fills it asynchronously and
     * launchBilling reads it, so a SKU is absent until that query has returned OK.
     */
    private Map<String, SkuDetails> mSkuDetailsMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Data must be initialised before getMenuItems is called further down.
        ParserService.getInstance().initData(this);
        SharedPreferences prefs = getSharedPreferences("main", MODE_PRIVATE);
        // launchCount is only ever written as 1, so this is true just when the preferences have
        // never been written.
        isFirstLaunch = prefs.getInt("launchCount", 0) == 0;

        if (isFirstLaunch) {
            // Stamping the time here makes the first-launch prompt count as the last showing for
            // the interval check below.
            prefs.edit().putLong("lastTimeRateDialogShown", new Date().getTime()).apply();
            isRateDialogAvailable = true;
        }

        prefs.edit().putInt("launchCount", 1).apply();

        lastTimeRateDialogShown = prefs.getLong("lastTimeRateDialogShown", 0);

        rateDone = prefs.getInt("rateDone", 0) != 0;
        if (!rateDone) {
            // 25,920,000 ms is 7.2 hours, so a user who has not rated is offered the prompt again
            // once that long has passed since the last stamp: stamped at time t, it becomes
            // available after t + 7.2 h.
            if ((lastTimeRateDialogShown + 25920000L) < (new Date().getTime())) {
                isRateDialogAvailable = true;
            }
        }

        drawer = findViewById(R.id.drawer_layout);

        mBillingClient = BillingClient.newBuilder(this).setListener(
                (responseCode, purchases) -> {
                    if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                        AdHelper.getInstance().setPremium(true);
                        Toast.makeText(MainActivity.this, getString(R.string.ad_is_removed), Toast.LENGTH_SHORT).show();
                    }
                }).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode) {
                // Runs only on a successful connection. The detail query completes later, while
                // queryPurchases returns the cached subscriptions at once, and owning the
                // ad-removal SKU turns premium on.
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    // The billing client is ready. You can query purchases here.
                    querySkuDetails();
                    List<Purchase> purchaseList = queryPurchases();
                    for (int i = 0; i < purchaseList.size(); i++) {
                        String purchaseId = purchaseList.get(i).getSku();
                        if (TextUtils.equals(getString(R.string.ad_remove_sku_id), purchaseId)) {
                            AdHelper.getInstance().setPremium(true);
                        }
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        if (drawerToggle == null) {
            // The empty overrides replace the toggle's own drawer-event handling; the toggle still
            // ties the toolbar button to the drawer.
            drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
                @Override
                public void onDrawerOpened(View drawerView) {
                }

                @Override
                public void onDrawerClosed(View view) {
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                }
            };
            drawer.addDrawerListener(drawerToggle);
        }

        menuItems = ParserService.getInstance().getMenuItems(this);
        ListView menuList = findViewById(R.id.menu_list);
        // The copy has four extra slots for fixed entries. The loop copies each non-null parsed
        // item to the same index, skips indices past the parsed array and leaves null items null.
        // Example: 6 parsed items give length 10, copies at 0..5 and fixed entries at 6..9.
        MenuItem[] localMenuItems = new MenuItem[menuItems.length + 4];
        for (int i = localMenuItems.length - 1; i >= 0; i--) {
            if (menuItems.length > i) {
                if (menuItems[i] != null) {
                    localMenuItems[i] = new MenuItem(menuItems[i]);
                }
            }
        }
        localMenuItems[menuItems.length] = new MenuItem(8, getString(R.string.menu_fav), "", "");
        localMenuItems[menuItems.length + 1] = new MenuItem(9, getString(R.string.menu_send_mail), "", "");
        // Premium users get an empty title, but the entry keeps its slot, so the policy entry does
        // not move.
        localMenuItems[menuItems.length + 2] = new MenuItem(10, (AdHelper.getInstance().isPremium() ? "" : getString(R.string.menu_disable_ad)), "", "");
        localMenuItems[menuItems.length + 3] = new MenuItem(11, getString(R.string.menu_policy), "", "");
        menuList.setAdapter(new MenuItemsAdapter(this, R.layout.menu_list_item, localMenuItems));
        // The list position is passed unchanged to selectItem.
        menuList.setOnItemClickListener((parent, view, position, id) -> selectItem(position));

        // The pager gets the original array, not the extended copy, so only parsed sections become
        // tabs.
        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager(), menuItems);
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(sectionsPagerAdapter);
        tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);

        // Syncs the toolbar icon with the drawer's current open or closed state once the views are
        // set up.
        drawerToggle.syncState();

        if (isRateDialogAvailable) {
            handler = new Handler();
            // The handler is kept in a field so onDestroy can cancel this post. The delay is
            // 60,000 ms on the first launch and 30,000 ms otherwise.
            handler.postDelayed(() -> runOnUiThread(() -> {

                // Yes opens the star-rating dialog and No does nothing more; either way the
                // question dialog is dismissed.
                DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            showRateDialog();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                    dialog.dismiss();
                };

                // The stamp is written when the question appears, whatever the answer, so the
                // 7.2-hour gap restarts from this showing.
                prefs.edit().putLong("lastTimeRateDialogShown", new Date().getTime()).apply();

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                // Asks "Did you like the app?" with Yes and No buttons.
                builder.setMessage("Вам понравилось приложение?").setPositiveButton("Да", dialogClickListener)
                        .setNegativeButton("Нет", dialogClickListener).show();
            }), (isFirstLaunch ? 60000 : 30000));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The interstitial is requested after the activity has finished its creation steps.
        AdHelper.getInstance().showInterstitialAd();
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Drops the pending prompt so it cannot build a dialog on a destroyed activity.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    private void selectItem(int position) {
        // Positions 10 to 13 open favorites, mail, ad removal and the privacy page; any other
        // position selects the tab at the same index.
        if (position == 10) {
            startActivity(new Intent(MainActivity.this, FavoriteActivity.class));
        } else if (position == 11) {
            // A mailto URI with SENDTO is answered only by apps that handle mail.
            String mailto = "mailto:" + getString(R.string.developer_mail);
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse(mailto));
            try {
                startActivity(Intent.createChooser(emailIntent, getString(R.string.menu_send_mail)));
            } catch (ActivityNotFoundException ex) {
                // If the chooser cannot be started, a plain SEND of HTML type carries the address
                // in EXTRA_EMAIL instead.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/html");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.developer_mail)});
                startActivity(Intent.createChooser(sendIntent, getString(R.string.menu_send_mail)));
            }
        } else if (position == 12) {
            // Premium users get no billing flow. launchBilling needs details already cached for
            // this SKU.
            if (!AdHelper.getInstance().isPremium()) {
                launchBilling(getString(R.string.ad_remove_sku_id));
            }
        } else if (position == 13) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_url))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            // getTabAt returns null for positions that have no tab, so such clicks only close the
            // drawer.
            TabLayout.Tab tab = tabs.getTabAt(position);
            if (tab != null) {
                tabs.setScrollPosition(position, 0f, true);
                tab.select();
            }
        }
        // Every branch ends by closing the drawer.
        drawer.closeDrawer(Gravity.START);
    }

    android.view.MenuItem searchItem;
    String searchText;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setIconified(true);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                Intent intent = new Intent(MainActivity.this, SearchActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("text", text);
                intent.putExtras(bundle);
                startActivity(intent);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                return false;
            }
        });

        searchItem.setOnActionExpandListener(new android.view.MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(android.view.MenuItem item) {
                // Expanding the action refills the field with the remembered query, if there is
                // one.
                if (searchText != null) {
                    searchView.onActionViewExpanded();
                    searchView.setQuery(searchText, false);
                }
                // Returning true lets the expand go ahead; the collapse handler below does the
                // same.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(android.view.MenuItem item) {
                return true;
            }
        });

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /*
     * Запросить данные о продуктах
     * */
    private void querySkuDetails() {
        // Only the ad-removal SKU is requested, as a subscription, and each returned entry is
        // stored under its own SKU.
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        List<String> skuList = new ArrayList<>();
        skuList.add(getString(R.string.ad_remove_sku_id));
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        mBillingClient.querySkuDetailsAsync(params.build(),
                (responseCode, skuDetailsList) -> {
                    if (responseCode == BillingClient.BillingResponse.OK) {
                        for (SkuDetails skuDetails : skuDetailsList) {
                            mSkuDetailsMap.put(skuDetails.getSku(), skuDetails);
                        }
                    }
                });
    }

    /*
     * Запросить покупки
     * */
    private List<Purchase> queryPurchases() {
        // Reads the subscription purchases synchronously; it is called only from the setup
        // callback after an OK response.
        return mBillingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
    }

    /*
     * Запустить процесс покупки
     * */
    public void launchBilling(String skuId) {
        // The details come from the cache, so the SKU must have arrived through querySkuDetails
        // before the flow is launched.
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(mSkuDetailsMap.get(skuId))
                .build();

        mBillingClient.launchBillingFlow(this, flowParams);
    }

    /**
     * Rating-prompt state set in onCreate: first-launch flag, availability, last stamp, and
     * rateDone, which is replaced by the stored flag.
     */
    boolean isFirstLaunch = true;
    boolean isRateDialogAvailable = false;
    private Handler handler;
    long lastTimeRateDialogShown = 0;
    boolean rateDone = true;

    /*
     * Метод показа диалога для оценки приложения
     * */
    private void showRateDialog() {
        SharedPreferences prefs = getSharedPreferences("main", MODE_PRIVATE);
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent because the dialog takes it as its content view.
        View rateLayout = inflater.inflate(R.layout.rate_dialog, null);
        View rateButton = rateLayout.findViewById(R.id.rate_button);
        RatingView ratingBar = rateLayout.findViewById(R.id.ratingBar);
        builder.setView(rateLayout);
        AlertDialog dialog = builder.create();
        dialog.show();
        // A rating of 0 keeps the dialog open. A rating above 3 also opens the store page, and any
        // nonzero rating stores rateDone, which stops the 7.2-hour re-prompt on later launches.
        rateButton.setOnClickListener(v -> {
            if (ratingBar.getRating() == 0) {
                return;
            }
            if (ratingBar.getRating() > 3) {
                openPlayStoreForApp();
            }
            prefs.edit().putInt("rateDone", 1).apply();
            dialog.dismiss();
        });
    }

    /*
     * Метод перехода в Play Market для оставления отзыва
     * */
    public void openPlayStoreForApp() {
        final String appPackageName = getPackageName();
        try {
            // Tries the market scheme first and falls back to the web listing when no app handles
            // it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

}
