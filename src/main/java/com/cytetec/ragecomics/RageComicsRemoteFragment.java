/*
 * Shows a list of comics pulled from a remote JSON feed, fetched on a background thread and paged
 * with an "after" cursor. fetchComics starts a thread that downloads the source URL, parses
 * data.children into RageComic objects and posts the result back through mHandler, where it either
 * replaces or extends the list. mFetchThread marks the one fetch whose result may still be
 * applied: cancel() or a newer fetch replaces it, and stale results are dropped. mSourceUrl and
 * mAfter survive recreation through the saved Bundle. A loading dialog is shown for first-page
 * loads and dismissed when loading ends, deferred to onResume if the fragment is not resumed.
 */
package com.cytetec.ragecomics;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RageComicsRemoteFragment extends RageComicsFragment {

    /**
     * Feed URL; while it is null, onResume never starts a fetch.
     */
    protected String mSourceUrl;
    /**
     * Paging cursor taken from the last response's data.after; null means the next fetch loads the
     * first page and replaces the list, and getHasMore reports more pages only while it is
     * non-null.
     */
    protected String mAfter;
    /**
     * The fetch whose result may be applied; set to null by cancel() and after a result is
     * applied, which is what isLoading reports.
     */
    protected Thread mFetchThread;
    protected Handler mHandler;
    /**
     * Blocks a second fetch while one runs, unless fetchComics is called with shouldCancel.
     */
    protected boolean mLoading;
    /**
     * Tag of a dialog whose dismissal has to wait until the next onResume.
     */
    protected String mDialogTag;

    public static final String LOADING_DIALOG_TAG = "loading";

    public static final int OPTIONS_MENU_REFRESH_ITEM_ID = Menu.FIRST;

    protected static final String SourceKey = "__source__";
    protected static final String AfterKey = "__after__";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here on the UI thread, so runOnUiThread can post back to it; it must exist
        // before any fetch starts.
        mHandler = new Handler();
        if (savedInstanceState != null) {
            mSourceUrl = savedInstanceState.getString(SourceKey);
            mAfter = savedInstanceState.getString(AfterKey);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SourceKey, mSourceUrl);
        outState.putString(AfterKey, mAfter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list is shown at once because progress is shown by the loading dialog instead.
        setListShownNoAnimation(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Order 1 puts refresh before the activity's settings (2) and more apps (3) items.
        menu.add(Menu.NONE, OPTIONS_MENU_REFRESH_ITEM_ID, 1,
                R.string.refresh_comics).setIcon(R.drawable.ic_menu_refresh);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == OPTIONS_MENU_REFRESH_ITEM_ID) {
            refreshComics();
            return true;
        }
        return false;
    }

    public String getSourceUrl() {
        return mSourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        mSourceUrl = sourceUrl;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Carries out a dismissal that was deferred while the fragment was not resumed.
        if (mDialogTag != null) {
            dismissDialog(mDialogTag);
            mDialogTag = null;
        }
        // Fetches only when there is nothing to show and a source is set; otherwise
        // onFinishedLoading closes any leftover loading dialog.
        if ((mComics == null || mComics.size() == 0) && mSourceUrl != null) {
            mAfter = null;
            fetchComics(false);
        } else {
            onFinishedLoading();
        }
    }

    /**
     * Clear existing comics and repopulate fetching from a remote location
     */
    public void refreshComics() {
        // Clearing the cursor makes the result replace the list and shows the dialog; passing true
        // starts even while a fetch runs, and the older thread's result is then ignored.
        mAfter = null;
        fetchComics(true);
    }

    /**
     * Starts a fetch unless one is running or shouldCancel is true; a started fetch supersedes the
     * previous one by replacing mFetchThread.
     */
    protected void fetchComics(boolean shouldCancel) {
        if (!mLoading || shouldCancel) {
            mLoading = true;
            mFetchThread = null;
            mScrollIndex = -1;
            String tmpSourceUrl = mSourceUrl;
            if (mAfter != null) {
                if (tmpSourceUrl.contains("?")) {
                    tmpSourceUrl = tmpSourceUrl + "&after=" + mAfter;
                } else {
                    tmpSourceUrl = tmpSourceUrl + "?after=" + mAfter;
                }
            } else {
                // Only first-page loads show the loading dialog.
                onStartedLoading();
            }
            final String sourceUrl = tmpSourceUrl;
            mFetchThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Connect to source url
                    String html = Utils.fetchUrl(sourceUrl);
                    final Thread fetchThread = Thread.currentThread();
                    if (html != null) {
                        // The thread is stale once cancel() or a newer fetch has replaced
                        // mFetchThread, so its result is discarded. The loading flag is cleared
                        // only after cancel(); a newer fetch still owns it.
                        if (fetchThread != mFetchThread) {
                            if (mFetchThread == null) {
                                mLoading = false;
                            }
                            return;
                        }
                        final List<RageComic> comics = new ArrayList<RageComic>();
                        // A non-null cursor at parse time means this request was for a further
                        // page, so its comics are appended.
                        final boolean append = mAfter != null;
                        String tmpAfter = null;
                        try {
                            JSONObject json = new JSONObject(html);
                            JSONObject data = json.getJSONObject("data");
                            // A JSON null "after" becomes Java null, which ends paging.
                            tmpAfter = data.isNull("after") ? null : data.getString("after");
                            JSONArray children = data.getJSONArray("children");

                            for (int i = 0; i < children.length(); ++i) {
                                JSONObject comicData = children.getJSONObject(i)
                                        .getJSONObject("data");
                                RageComic comic = new RageComic(comicData);
                                comics.add(comic);
                            }
                        } catch (JSONException e) {
                            // On a parse error the cursor is dropped so no more pages are
                            // requested; comics parsed before the error are still applied.
                            tmpAfter = null;
                            e.printStackTrace();
                        } finally {
                            // Get back to the UI thread for updating
                            final String after = tmpAfter;
                            // Running this in finally means mLoading is cleared and the dialog
                            // dismissed even after a parse error.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A newer fetch started since the check above owns the
                                    // state, so this result is dropped.
                                    if (mFetchThread != null && mFetchThread != fetchThread) {
                                        return;
                                    }
                                    // Clearing it makes isLoading report false from here on.
                                    mFetchThread = null;
                                    mAfter = after;
                                    if (comics.size() > 0) {
                                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                                        // The list is replaced for a first page, or when no
                                        // adapter exists yet to extend.
                                        if (!append || adapter == null) {
                                            setComics(comics);
                                        } else {
                                            // Extends the current list in place and tells the
                                            // adapter, keeping the existing rows.
                                            getComics().addAll(comics);
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        // The fragment may already be detached, so the message
                                        // is skipped then.
                                        Activity activity = getActivity();
                                        if (activity != null) {
                                            String message = activity
                                                    .getText(R.string.no_comics).toString();
                                            onErrorMessage(message);
                                        }
                                    }
                                    mLoading = false;
                                    onFinishedLoading();
                                }
                            });
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A newer fetch owns the state and shows its own outcome.
                                if (mFetchThread != null && mFetchThread != fetchThread) {
                                    return;
                                }
                                Activity activity = getActivity();
                                if (activity != null) {
                                    String errorMessage;
                                    // The message depends on whether the failure happened with or
                                    // without a network connection.
                                    if (hasConnectivity()) {
                                        errorMessage = activity.getString(R.string.fetch_error);
                                    } else {
                                        errorMessage = activity
                                                .getString(R.string.fetch_error_no_connectivity);
                                    }
                                    onErrorMessage(errorMessage);
                                }
                                // Cleared even when the activity is gone, so later fetches are not
                                // blocked.
                                mLoading = false;
                                onFinishedLoading();
                            }
                        });
                    }
                }
            });
            mFetchThread.start();
        }
    }

    /**
     * The running thread is not stopped; its download completes, it sees mFetchThread is null,
     * discards the result and clears mLoading.
     */
    public void cancel() {
        mFetchThread = null;
    }

    /**
     * Reads mFetchThread rather than mLoading, so it turns false right after cancel() even while
     * the discarded thread is still running.
     */
    public boolean isLoading() {
        return mFetchThread != null;
    }

    @Override
    protected boolean getHasMore() {
        return mAfter != null;
    }

    @Override
    protected View getLoadingMoreView() {
        // Inflated without a parent and disabled.
        View result = View.inflate(getView().getContext(), R.layout.loading_more, null);
        result.setEnabled(false);
        return result;
    }

    @Override
    protected void loadMore() {
        // Uses the current cursor without cancelling, so it does nothing while a fetch is running.
        fetchComics(false);
    }

    protected void onStartedLoading() {
        // Skips showing when a dialog with this tag already exists, so repeated refreshes don't
        // stack dialogs.
        if (getFragmentManager().findFragmentByTag(LOADING_DIALOG_TAG) == null) {
            String message = getActivity().getText(R.string.loading_comics).toString();
            LoadingDialogFragment dialog = new LoadingDialogFragment(message);
            // show() can throw IllegalStateException once the state has been saved; the dialog is
            // then just not shown.
            try {
                dialog.show(getFragmentManager(), LOADING_DIALOG_TAG);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    protected void scheduleDialogDismissal(String dialogTag) {
        mDialogTag = dialogTag;
    }

    /**
     * When the fragment is not resumed, dismissal is recorded in mDialogTag and done in onResume.
     */
    protected void dismissDialog(final String dialogTag) {
        if (!isResumed()) {
            mDialogTag = dialogTag;
            return;
        }
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            Fragment fragment = fm.findFragmentByTag(dialogTag);
            if (fragment != null) {
                try {
                    ((DialogFragment) fragment).dismiss();
                    View view = getView();
                    if (view != null) {
                        // Post a second dismissal attempt to the UI queue.
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismissDialog(dialogTag);
                            }
                        }, 200);
                    }
                } catch (IllegalArgumentException e) {
                    // On failure, dismissal is retried at the next onResume.
                    scheduleDialogDismissal(dialogTag);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Called when loading ends, whether it went fine or there was an error.
     */
    protected void onFinishedLoading() {
        dismissDialog(LOADING_DIALOG_TAG);
    }

    /**
     * Called when an error message should be shown to the user.
     */
    protected void onErrorMessage(String message) {
        Activity activity = getActivity();
        if (activity != null) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs an action on the UI thread.
     */
    protected void runOnUiThread(Runnable action) {
        // Works because mHandler was created on the UI thread in onCreate.
        mHandler.post(action);
    }

    public boolean hasConnectivity() {
        return Utils.getHasConnectivity(getActivity());
    }

}
