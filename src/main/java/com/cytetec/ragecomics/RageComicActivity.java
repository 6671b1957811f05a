/*
 * Shows one comic by feeding a tagged RageComicFragment a comic or comic id taken from the
 * launching intent. The comic or id is held in a field by onCreate or onNewIntent and is only
 * handed to the fragment in onResume, which then clears it so a later resume does not apply it
 * again. A connectivity receiver asks the fragment to fetch when a connection is present; it is
 * registered in onCreate and unregistered in onDestroy. The ad view is paused, resumed and
 * destroyed along with the activity, and static helpers build and read intents that carry a
 * serialized comic.
 */
package com.cytetec.ragecomics;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.bravibex.BraviBex;
import com.bravibex.BraviBexLayout;

public class RageComicActivity extends SherlockFragmentActivity
        implements RageComicFragment.RageComicFragmentListener, LoadingDialogFragment.Listener {
    public static final String ComicKey = "__comic__";
    public static final String ComicIdKey = "__comic_id__";
    /**
     * mComic and mComicId hold pending input: they are set from extras or onNewIntent, then
     * consumed and nulled in onResume.
     */
    protected RageComic mComic;
    protected RageComicFragment mFragment;
    protected String mComicId;
    protected BraviBexLayout mAdView;
    protected BroadcastReceiver mReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the views created after it use it.
        Utils.setCurrentTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.comic);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String fragmentTag = "comicFragment";
        FragmentManager fm = getSupportFragmentManager();
        // After a recreation the fragment manager already holds the fragment under this tag, and
        // reusing it avoids adding a second copy over the restored one.
        Fragment fragment = fm.findFragmentByTag(fragmentTag);
        if (fragment != null && fragment instanceof RageComicFragment) {
            mFragment = (RageComicFragment) fragment;
        } else {
            mFragment = new RageComicFragment();
        }
        // This runs for a reused fragment too, because onDestroy cleared its listener.
        mFragment.setListener(this);

        if (!mFragment.isAdded()) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.comic, mFragment, fragmentTag).commit();
        }

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Connectivity broadcasts also arrive when the network drops, so the fetch runs
                // only when a connection is present.
                boolean connectivity = Utils.getHasConnectivity(context);
                if (connectivity && mFragment != null) {
                    mFragment.fetchComicIfNeeded();
                }
            }
        };
        registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            byte[] byteArray = extras.getByteArray(ComicKey);
            if (byteArray != null) {
                // If the extras hold both a comic and an id, onResume applies the comic.
                Object object = Utils.unserializeObjectFromByteArray(byteArray);
                if (object != null) {
                    mComic = (RageComic) object;
                }
            }

            String comicId = extras.getString(ComicIdKey);
            if (comicId != null) {
                mComicId = comicId;
            }
        }

        mAdView = (BraviBexLayout) findViewById(R.id.bravibex_view);
    }

    @Override
    public void onDestroy() {
        // With its listener cleared, the fragment no longer calls back into this destroyed
        // activity.
        if (mFragment != null) {
            mFragment.setListener(null);
            mFragment = null;
        }

        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }
        unregisterReceiver(mReceiver);

        // Any Throwable from the superclass teardown is printed and swallowed.
        try {
            super.onDestroy();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTitleUpdated(String title) {
        setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            result = true;
        }
        return result;
    }

    @Override
    public void onPause() {
        BraviBex.onActivityPaused(this);
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        BraviBex.onActivityResumed(this);
        if (mAdView != null) {
            mAdView.resume();
        }

        if (mFragment != null) {
            // Only one pending value is applied per resume, and the comic takes priority. Each is
            // nulled once it is passed, so coming back from another screen does not reset the
            // fragment.
            if (mComic != null) {
                mFragment.setComic(mComic);
                mComic = null;
            } else if (mComicId != null) {
                mFragment.setComicId(mComicId);
                mComicId = null;
            }
        }
    }

    @Override
    public void onLoadingDialogCancel() {
        if (mFragment != null)
            mFragment.cancel();
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        RageComic comic = getComicFromIntent(intent);
        // If the fragment has no comic yet, the new one waits in mComic for onResume. If the
        // fragment shows a different comic, a new activity is started for the new one. The same id
        // is ignored.
        if (comic != null) {
            if (mFragment == null || mFragment.getComic() == null) {
                mComic = comic;
            } else if (!mFragment.getComic().getComicId().equals(comic.getComicId())) {
                openNewComic(this, comic, 0);
            }
        }
    }

    public static void openNewComic(Activity activity, RageComic comic, int flags) {
        Intent intent = new Intent(activity, RageComicActivity.class);
        // Zero keeps the intent's default flags.
        if (flags != 0) {
            intent.setFlags(flags);
        }
        byte[] byteArray = Utils.serializeObjectToByteArray(comic);
        intent.putExtra(ComicKey, byteArray);
        activity.startActivity(intent);
    }

    public static RageComic getComicFromIntent(Intent intent) {
        // Returns null for a missing intent, missing extras or key, or bytes that do not
        // unserialize to a RageComic.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                byte[] byteArray = extras.getByteArray(ComicKey);
                if (byteArray != null) {
                    Object object = Utils.unserializeObjectFromByteArray(byteArray);
                    if (object != null && object instanceof RageComic) {
                        return (RageComic) object;
                    }
                }
            }
        }
        return null;
    }
}
