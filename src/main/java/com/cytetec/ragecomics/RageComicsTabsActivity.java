/*
 * Hosts four action-bar tabs, three remote comic lists and a favorites list, and routes comic
 * selection, settings changes, connectivity changes and loading-dialog cancellation to the
 * fragment of the selected tab. Each tab's fragment is found by its tag in FragmentTags, so the
 * tab order and that array must match. The selected tab index is saved to shared preferences in
 * onPause and restored in onCreate. When the layout has a current_comic container, comics open in
 * an embedded RageComicFragment; otherwise they open in a separate activity. Listeners and a
 * connectivity receiver registered in onCreate are released in onDestroy.
 */
package com.cytetec.ragecomics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.BaseAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bravibex.BraviBex;
import com.bravibex.BraviBexLayout;
import com.bravibex.activity.BraviBexAppsActivity;
import com.bravibex.obj.Promotion;

import java.util.List;

public class RageComicsTabsActivity extends SherlockFragmentActivity implements
        RageComicsFragment.RageComicsFragmentListener, BraviBex.PromotionsListener,
        BraviBex.IntentListener, LoadingDialogFragment.Listener {

    /**
     * Fragment tag for each tab position; getCurrentFragment indexes this array by the selected
     * tab index, so the entries must stay in tab order.
     */
    protected static final String[] FragmentTags = {
        "featured",
        "recent",
        "top",
        "favorites"
    };

    protected static final String PREFERENCES_NAME = "RageComicsPreferences";
    protected static final String PREFERENCE_CURRENT_TAB = "CurrentTab";

    /**
     * Null when the layout has no current_comic container; comics then open in RageComicActivity.
     */
    protected RageComicFragment mComicFragment;
    protected BroadcastReceiver mReceiver;
    /**
     * Banner view, paused, resumed and destroyed together with the activity.
     */
    protected BraviBexLayout mAdView;

    public static final int SETTINGS_REQUEST_CODE = 300;

    /**
     * Menu ids after Menu.FIRST, which the remote fragment uses for its refresh item.
     */
    public static final int OPTIONS_MENU_SETTINGS_ITEM_ID = Menu.FIRST + 1;

    public static final int OPTIONS_MENU_MORE_APPS_ITEM_ID = Menu.FIRST + 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set theme
        Utils.setCurrentTheme(this);
        // Call super
        super.onCreate(savedInstanceState);
        // Both listeners are removed again in onDestroy.
        BraviBex.addPromotionsListener(this);
        BraviBex.addIntentListener(this);
        // Inflate view
        setContentView(R.layout.main);
        setTitle(R.string.rage_comics);
        // Create action bar
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Tab 1: Featured comics
        ActionBar.Tab tab = actionBar
                .newTab()
                .setText(R.string.featured)
                .setTabListener(
                        new TabListener<RageComicsRemoteFragment>(
                                this,
                                FragmentTags[0],
                                RageComicsRemoteFragment.class,
                                RageComicsApplication.FEATURED_SOURCE,
                                this
                                ));
        actionBar.addTab(tab);
        // Tab 2: Most recent comics
        tab = actionBar
                .newTab()
                .setText(R.string.recent)
                .setTabListener(
                        new TabListener<RageComicsRemoteFragment>(
                                this,
                                FragmentTags[1],
                                RageComicsRemoteFragment.class,
                                RageComicsApplication.NEW_SOURCE,
                                this
                                ));
        actionBar.addTab(tab);
        // Tab 3: Top rated
        tab = actionBar.newTab()
                .setText(R.string.top_rated)
                .setTabListener(
                        new TabListener<RageComicsRemoteFragment>(
                                this,
                                FragmentTags[2],
                                RageComicsRemoteFragment.class,
                                RageComicsApplication.TOP_SOURCE,
                                this
                                ));
        actionBar.addTab(tab);
        // Tab 4: favorites
        tab = actionBar.newTab()
                .setText(R.string.favorites)
                .setTabListener(
                        new TabListener<RageComicsFavoritesFragment>(
                                this,
                                FragmentTags[3],
                                RageComicsFavoritesFragment.class,
                                null,
                                this
                                ));
        actionBar.addTab(tab);
        // Optional reference to comic fragment
        if (findViewById(R.id.current_comic) != null) {
            final String fragmentTag = "comicFragment";
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
            // After recreation the fragment manager still holds the old pane, so it is reused
            // instead of adding a second one.
            if (fragment != null && fragment instanceof RageComicFragment) {
                // Reuse
                mComicFragment = (RageComicFragment) fragment;
            } else {
                mComicFragment = new RageComicFragment();
                final FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(R.id.current_comic, mComicFragment, fragmentTag);
                ft.commit();
            }
        }
        // Read preferences
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        // Get last selected tab
        int tabIndex = prefs.getInt(PREFERENCE_CURRENT_TAB, 0);
        // Guards against a stored index beyond the number of tabs.
        if (tabIndex < actionBar.getNavigationItemCount()) {
            actionBar.setSelectedNavigationItem(tabIndex);
        }
        // Network connectivity monitoring
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean connectivity = Utils.getHasConnectivity(context);
                if (connectivity) {
                    // We have connectivity, refresh if necessary
                    RageComicsFragment currentFragment = getCurrentFragment();
                    if (currentFragment != null && !currentFragment.getHasComics()) {
                        if (currentFragment instanceof RageComicsRemoteFragment) {
                            ((RageComicsRemoteFragment) currentFragment).refreshComics();
                        }
                    }
                }
            }
        };
        registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Check for AppRater
        final AppRater appRater = AppRater.getInstance(this);
        appRater.setAppName("Rage Comics");
        appRater.registerAppStarted();
        // Banner
        mAdView = (BraviBexLayout) findViewById(R.id.bravibex_view);
        // Read intent
        if (checkForComic(getIntent()) && !isTaskRoot()) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        BraviBex.removePromotionsListener(this);
        BraviBex.removeIntentListener(this);
        unregisterReceiver(mReceiver);
        // Banner
        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Orders 2 and 3 place these after the fragment's refresh item at order 1.
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, OPTIONS_MENU_SETTINGS_ITEM_ID, 2,
                R.string.settings).setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(Menu.NONE, OPTIONS_MENU_MORE_APPS_ITEM_ID, 3,
                R.string.more_apps_dots);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == OPTIONS_MENU_SETTINGS_ITEM_ID) {
            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            startActivityForResult(settingsIntent, SETTINGS_REQUEST_CODE);
            return true;
        } else if (item.getItemId() == OPTIONS_MENU_MORE_APPS_ITEM_ID && BraviBex.getHasPromotions()) {
            Intent appsIntent = new Intent(this, BraviBexAppsActivity.class);
            startActivity(appsIntent);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The settings screen signals a change with REQUIRES_RELOAD_RESULT_CODE. The current list
        // is then redrawn so it picks up the change.
        if (requestCode == SETTINGS_REQUEST_CODE
                && resultCode == SettingsActivity.REQUIRES_RELOAD_RESULT_CODE) {
            RageComicsFragment currentFragment = getCurrentFragment();
            if (currentFragment != null) {
                BaseAdapter adapter = (BaseAdapter) currentFragment.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        // Write preferences
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        // Save selected tab
        int tabIndex = getSupportActionBar().getSelectedNavigationIndex();
        editor.putInt(PREFERENCE_CURRENT_TAB, tabIndex);
        // Apply changes
        editor.commit();
        BraviBex.onActivityPaused(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BraviBex.onActivityResumed(this);
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onPromotionsUpdated(List<Promotion> promotions) {

    }

    @Override
    public boolean shouldOpenComic(RageComic comic) {
        if (mComicFragment != null) {
            mComicFragment.setComic(comic);
            return false;
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The result is ignored here because this instance is reused rather than created.
        checkForComic(intent);
    }

    @Override
    public boolean onOpenIntent(Intent intent) {
        startActivity(intent);
        return true;
    }

    /**
     * Returns true only when a new RageComicActivity was launched; a comic shown in the embedded
     * pane returns false.
     */
    private boolean checkForComic(Intent intent) {
        RageComic comic = RageComicActivity.getComicFromIntent(intent);
        if (comic != null) {
            BraviBex.logEventWithName("ComicFromWidget");
            if (mComicFragment == null) {
                // FLAG_ACTIVITY_SINGLE_TOP reuses a comic activity already on top instead of
                // stacking another.
                RageComicActivity.openNewComic(this, comic,
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                return true;
            } else {
                mComicFragment.setComic(comic);
            }
        }
        return false;
    }

    private RageComicsFragment getCurrentFragment() {
        int currentTabIndex = getSupportActionBar().getSelectedNavigationIndex();
        // Guards against a selected index with no matching tag.
        if (currentTabIndex < FragmentTags.length) {
            String tag = FragmentTags[currentTabIndex];
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment != null && fragment instanceof RageComicsFragment) {
                return (RageComicsFragment) fragment;
            }
        }
        return null;
    }

    @Override
    public void onLoadingDialogCancel() {
        RageComicsFragment currentFragment = getCurrentFragment();
        if (currentFragment != null && currentFragment instanceof RageComicsRemoteFragment) {
            RageComicsRemoteFragment remoteFragment = (RageComicsRemoteFragment) currentFragment;
            if (remoteFragment.isLoading()) {
                remoteFragment.cancel();
            }
        }
        if (mComicFragment != null) {
            mComicFragment.cancel();
        }
    }

}
