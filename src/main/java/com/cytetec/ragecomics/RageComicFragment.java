/*
 * Shows one comic, either as a web page in a WebView or, for image comics, as the whole image or
 * as a pager of panels cut out by a native slicer. Loading starts in onResume through
 * fetchComicIfNeeded. If only an id is known, a worker thread fetches the comic's JSON and posts
 * setComic, which resets all per-comic state and fetches again. For image comics, fetchComicImage
 * reads cached or downloaded bytes, decodes a bitmap, may slice it into rectangles, and then picks
 * panels or the whole image on the UI thread. Background threads share mWorkerThread as a
 * cancellation token: each checks that it is still the current thread before publishing results.
 * Results reach the UI thread through mHandler, which onCreateView creates.
 */
package com.cytetec.ragecomics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.bravibex.BraviBex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RageComicFragment extends SherlockFragment {
	/**
	 * Menu item ids. onPrepareOptionsMenu removes every one of them and re-adds only those that
	 * apply, and onOptionsItemSelected dispatches on the same ids.
	 */
	protected static final int OPTIONS_MENU_SAVE_IMAGE_ITEM_ID = 103;
	protected static final int OPTIONS_MENU_SHARE_ITEM_ID = 106;
	protected static final int OPTIONS_MENU_ADD_FAVORITE_ITEM_ID = 102;
	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate.
	 */
	protected static final String ComicKey = "comic";
	protected static final String PageIndexKey = "pageIndex";
	protected static final String ShowsPanelsKey = "showsPanels";
	protected static final String RestoredKey = "restored";
	protected static final int OPTIONS_MENU_SWITCH_MODE_ITEM_ID = 101;
	protected static final int OPTIONS_MENU_SHARE_IMAGE_ITEM_ID = 104;
	protected static final int OPTIONS_MENU_SHARE_FACEBOOK_ITEM_ID = 105;
	protected static final String TAG = "RageComics";
	/**
	 * These tags name the dialog fragments in the fragment manager, and showDialog also uses them
	 * to choose the message text.
	 */
	protected static final String LOADING_DIALOG_TAG = "loading";
	protected static final String SLICING_DIALOG_TAG = "slicing";
	protected static final int OPTIONS_MENU_REFRESH_ITEM_ID = 107;
	/**
	 * Set at the start of every slicing attempt and cleared when a new comic is set or cancel
	 * runs; while it is false, the switch-mode item stays visible even though no panels are known
	 * yet.
	 */
	protected boolean mHasTriedPanels;
	/**
	 * Identity token for the current background job: a thread that finds it no longer equals
	 * itself treats its work as cancelled and stops publishing.
	 */
	protected Thread mWorkerThread;
	/**
	 * Panel rectangles in the decoded bitmap's pixel coordinates; null means slicing has not run
	 * or found nothing.
	 */
	protected List<Rect> mRects;
	protected Bitmap mComicImage;
	/**
	 * Holds the raw image only between fetch and decode; fetchComicIfNeeded skips a new fetch
	 * while it or mComicImage is set.
	 */
	protected byte[] mImageBytes;
	protected LinearLayout mMainLayout;
	protected WebView mWebView;
	/**
	 * Last URL given to the WebView, so loadUrl can skip reloading the same address.
	 */
	protected String mWebUrl;
	/**
	 * Pager page to reopen after a restore; it is saved as -1 in whole-image mode, which
	 * loadPanels ignores.
	 */
	protected int mCurrentPage;
	/**
	 * True when the state was saved with no worker running, so the saved mode can be replayed as
	 * it was.
	 */
	protected boolean mRestored;
	protected boolean mShowsPanels;
	protected LinearLayout mPagerLayout;
	protected ViewPager mViewPager;
	protected PageControlView mPageControl;
	protected RageComicFragmentListener mListener;
	protected FacebookHelper mFacebookHelper;
	protected String mComicId;
	protected Handler mHandler;
	/**
	 * Guards fetchComicIfNeeded against starting a second fetch; it is cleared on success, on
	 * decode failure and in showFetchError.
	 */
	protected boolean mIsLoading;
	/**
	 * Holds a single pending dismissal; a later schedule overwrites an earlier tag.
	 */
	protected String mDialogTag;

	protected RageComic mComic;

	static {
		// Loads the native library that backs the native slicing methods; if it cannot be loaded,
		// the class fails to initialise.
		System.loadLibrary("comicslice");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the framework would never call onPrepareOptionsMenu, and the comic's
		// actions would not appear.
		setHasOptionsMenu(true);
		mFacebookHelper = new FacebookHelper(getActivity());

		// When a key is absent, each getter falls back to its default, so a fragment saved without
		// a comic restores with panels off, page 0 and mRestored false.
		if (savedInstanceState != null) {
			byte[] data = savedInstanceState.getByteArray(ComicKey);
			if (data != null) {
				Object obj = Utils.unserializeObjectFromByteArray(data);
				if (obj != null && obj instanceof RageComic) {
					mComic = (RageComic)obj;
				}
			}

			mShowsPanels = savedInstanceState.getBoolean(ShowsPanelsKey, false);
			mCurrentPage = savedInstanceState.getInt(PageIndexKey, 0);
			mRestored = savedInstanceState.getBoolean(RestoredKey, false);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved without a comic, since there is nothing to restore.
		if (mComic != null) {
			byte[] data = Utils.serializeObjectToByteArray(mComic);
			outState.putByteArray(ComicKey, data);

			outState.putBoolean(ShowsPanelsKey, mShowsPanels);
			if (mShowsPanels) {
				if (mViewPager != null) {
					outState.putInt(PageIndexKey, mViewPager.getCurrentItem());
				} else {
					outState.putInt(PageIndexKey, 0);
				}
			} else {
				// A page index of -1 marks whole-image mode; loadPanels applies only indices above
				// 0.
				outState.putInt(PageIndexKey, -1);
			}

			// The fragment counts as restored only when no fetch or slice was running. An
			// interrupted job is redone under the normal rules instead of replaying a
			// half-finished mode.
			outState.putBoolean(RestoredKey, (mWorkerThread == null));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Bound to the main thread's looper; runOnUiThread posts through it, so this must run
		// before any worker posts results.
		mHandler = new Handler();

		Activity activity = getActivity();

		// The main layout holds at most one child at a time; setMainView swaps it.
		mMainLayout = new LinearLayout(activity);
		mMainLayout.setBackgroundColor(Color.WHITE);
		mMainLayout.setOrientation(LinearLayout.VERTICAL);
		mMainLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

		return mMainLayout;
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mFacebookHelper != null) {
			mFacebookHelper.onResume();
		}

		// Replays a dismissal that dismissDialog deferred while the fragment was not resumed.
		if (mDialogTag != null) {
			dismissDialog(mDialogTag);
			mDialogTag = null;
		}

		// Loading starts from here, and setComic calls it again only when already resumed.
		fetchComicIfNeeded();
	}

	@Override
	public void onDestroy() {
		// The WebView is stopped and destroyed first, so no client callback fires into a torn-down
		// fragment.
		if (mWebView != null) {
			mWebView.stopLoading();
			mWebView.destroy();
			mWebView = null;
		}

		if (mViewPager != null) {
			unbindDrawables(mViewPager);

			for (int ii = 0; ii < mViewPager.getChildCount(); ii ++) {
				View child = mViewPager.getChildAt(ii);

				if (child instanceof ImageView) {
					ImageView imageView = (ImageView)child;
					Drawable drawable = imageView.getDrawable();
					drawable.setCallback(null);

					if (drawable instanceof BitmapDrawable) {
						BitmapDrawable bd = (BitmapDrawable)drawable;
						Bitmap bitmap = bd.getBitmap();

						if (bitmap != null) {
							bitmap.recycle();
						}
					}

					imageView.setImageBitmap(null);
				}
			}

			// Drops the adapter's reference to the full bitmap, so any later getBitmap returns
			// null before mComicImage is recycled below.
			ImagesAdapter adapter = (ImagesAdapter)mViewPager.getAdapter();
			if (adapter != null) {
				adapter.willDestroy();
			}

			mViewPager.setOnPageChangeListener(null);
			mViewPager.setAdapter(null);
			mViewPager.removeAllViews();
			mViewPager = null;
		}

		if (mPageControl != null) {
			mPageControl.setOnCurrentPageChangedLister(null);
			mPageControl = null;
		}

		if (mPagerLayout != null) {
			mPagerLayout.removeAllViews();
			mPagerLayout = null;
		}

		if (mMainLayout != null) {
			mMainLayout.removeAllViews();
			mMainLayout = null;
		}

		if (mComicImage != null) {
			mComicImage.recycle();
			mComicImage = null;
		}

		// Any worker still running sees itself as stale at its next identity check and stops
		// publishing.
		mWorkerThread = null;

		if (mFacebookHelper != null) {
			mFacebookHelper.setActivity(null);
		}

		System.gc();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (mFacebookHelper != null) {
			mFacebookHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Every item is removed first, so each invalidateOptionsMenu rebuilds the menu from the
		// current state without duplicates.
		menu.removeItem(OPTIONS_MENU_ADD_FAVORITE_ITEM_ID);
		menu.removeItem(OPTIONS_MENU_REFRESH_ITEM_ID);
		menu.removeItem(OPTIONS_MENU_SAVE_IMAGE_ITEM_ID);
		menu.removeItem(OPTIONS_MENU_SHARE_IMAGE_ITEM_ID);
		menu.removeItem(OPTIONS_MENU_SHARE_FACEBOOK_ITEM_ID);
		menu.removeItem(OPTIONS_MENU_SHARE_ITEM_ID);
		menu.removeItem(OPTIONS_MENU_SWITCH_MODE_ITEM_ID);

		if (mComic != null) {
			if (mComic.isImage()) {
				// Once a slicing attempt has found no panels, the switch item is hidden until a
				// new comic or cancel resets the flag.
				if (canShowPanels() || !mHasTriedPanels) {
					// The item label names the mode the user would switch to, not the current one.
					if (mShowsPanels) {
						menu.add(
								Menu.NONE,
								OPTIONS_MENU_SWITCH_MODE_ITEM_ID,
								Menu.NONE,
								R.string.show_comic)
							.setIcon(android.R.drawable.ic_menu_crop);
					} else {
						menu.add(
								Menu.NONE,
								OPTIONS_MENU_SWITCH_MODE_ITEM_ID,
								Menu.NONE,
								R.string.show_panels)
							.setIcon(android.R.drawable.ic_menu_slideshow);
					}
				}

				menu.add(
						Menu.NONE,
						OPTIONS_MENU_SAVE_IMAGE_ITEM_ID,
						Menu.NONE,
						R.string.save_image)
					.setIcon(android.R.drawable.ic_menu_save);
			} else {
				// Web comics get a refresh action instead of the image actions.
				menu.add(
						Menu.NONE,
						OPTIONS_MENU_REFRESH_ITEM_ID,
						Menu.NONE,
						R.string.refresh)
					.setIcon(R.drawable.ic_menu_refresh);
			}

			if (!RageComicsFavoritesFragment.isComicFavorite(mComic)) {
				menu.add(
						Menu.NONE,
						OPTIONS_MENU_ADD_FAVORITE_ITEM_ID,
						Menu.NONE,
						R.string.add_to_favorites)
					.setIcon(R.drawable.ic_menu_favorites);
			}

			menu.add(
					Menu.NONE,
					OPTIONS_MENU_SHARE_FACEBOOK_ITEM_ID,
					Menu.NONE,
					R.string.share_on_facebook)
				.setIcon(R.drawable.ic_menu_facebook);

			if (mComic.isImage()) {
				menu.add(
						Menu.NONE,
						OPTIONS_MENU_SHARE_IMAGE_ITEM_ID,
						Menu.NONE,
						R.string.share_image)
					.setIcon(android.R.drawable.ic_menu_gallery);
			}

			// A new provider is built on each prepare, so its intent always carries the current
			// comic's title and link.
			ShareActionProvider shareActionProvider =
					new ShareActionProvider(getActivity());
			shareActionProvider.setShareHistoryFileName("share_history.xml");
			shareActionProvider.setShareIntent(getShareLinkIntent());
			menu.add(
					Menu.NONE,
					OPTIONS_MENU_SHARE_ITEM_ID,
					Menu.NONE,
					R.string.share)
				.setIcon(android.R.drawable.ic_menu_share)
				.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)
				.setActionProvider(shareActionProvider);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final Activity activity = getActivity();

		switch (item.getItemId()) {
		// This has three cases: from panels go back to the whole image, reuse panels already
		// tried, or slice on a worker thread for the first time.
		case OPTIONS_MENU_SWITCH_MODE_ITEM_ID:
			if (mShowsPanels) {
				loadComicImage();
			} else if (mHasTriedPanels) {
				loadPanels();
			} else {
				showDialog(SLICING_DIALOG_TAG);

				mWorkerThread = new Thread(new Runnable() {
					@Override
					public void run() {
						sliceComicImage();

						// This is read once, after slicing; cancel, onDestroy or a newer worker
						// replacing mWorkerThread all make it true.
						final boolean cancelled =
								(Thread.currentThread() != mWorkerThread);

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!cancelled) {
									if (canShowPanels()) {
										loadPanels();
									} else if (activity != null) {
										Toast.makeText(
												activity,
												R.string.could_not_find_panels,
												Toast.LENGTH_LONG)
											.show();
									}

									invalidateOptionsMenu();
								}

								// The slicing dialog is dismissed even when the job was cancelled,
								// so it never stays on screen.
								dismissDialog(SLICING_DIALOG_TAG);
							}
						});

						// This is cleared on the worker thread after the UI work is posted, but only
						// while it still points at this thread, so a newer thread keeps its link.
						if (mWorkerThread == Thread.currentThread()) {
							mWorkerThread = null;
						}
					}
				});
				mWorkerThread.start();
			}
			return true;
		case OPTIONS_MENU_ADD_FAVORITE_ITEM_ID:
			// Favorites need mounted external storage; otherwise requireExternalStorage shows a
			// toast and nothing is added.
			if (requireExternalStorage()) {
				RageComicsFavoritesFragment.addFavoriteComic(mComic);
			}
			return true;
		case OPTIONS_MENU_REFRESH_ITEM_ID:
			if (mWebView != null) {
				// The forced load reloads even when the URL equals the one last loaded.
				loadUrl(mComic.getUrl(), true);
			}
			return false;
		case OPTIONS_MENU_SAVE_IMAGE_ITEM_ID:
			File comicsDir = Utils.getExternalStorageDirectory();
			comicsDir.mkdirs();

			// Runs of non-word characters become one underscore, and a leading or trailing
			// underscore is then stripped: "Me gusta!" becomes "Me_gusta_" and then "Me_gusta".
			String basename = mComic.getTitle()
					.replaceAll("\\W+", "_")
					.replaceAll("^_|_$", "");
			String path = basename + ".png";
			File comicFile = new File(comicsDir, path);

			// Each retry is built from the unsuffixed path with a growing counter: Me_gusta.png,
			// then Me_gusta-1.png, then Me_gusta-2.png, until a name is free.
			for (int ii = 1; comicFile.exists(); ii ++) {
				int dot = path.lastIndexOf('.');
				String extension = path.substring(dot + 1);
				String baseName = path.substring(0, dot);
				String newPath = String.format("%s-%d.%s", baseName, ii, extension);
				comicFile = new File(comicsDir, newPath);
			}

			if (activity != null) {
				Toast.makeText(activity, R.string.saving_image, Toast.LENGTH_SHORT).show();
			}

			final File file = comicFile;

			// The write happens on a background thread, and the runnable is posted to the UI
			// thread only after it succeeds.
			saveComicImage(comicFile, new Runnable() {
				@Override
				public void run() {
					String fmt = getString(R.string.saved_image_s);
					String message = String.format(fmt, file.getAbsolutePath());

					if (activity != null) {
						// Scanning the new file makes it visible to media apps.
						SingleMediaScanner.scanFile(activity, file);

						Toast.makeText(
								activity,
								message,
								Toast.LENGTH_LONG).show();
					}					
				}
			});
			return true;
		case OPTIONS_MENU_SHARE_FACEBOOK_ITEM_ID:
			shareOnFacebook();
			return true;
		case OPTIONS_MENU_SHARE_IMAGE_ITEM_ID:
			shareComicImage();
			return true;
		case OPTIONS_MENU_SHARE_ITEM_ID:
			shareComicLink();
			return true;
		}
		return false;
	}

	public RageComic getComic() {
		return mComic;
	}

	public void setComic(RageComic comic) {
		// Acts only when the comic actually changes: different ids, or either side null. Setting
		// the same comic again keeps the loaded image and panels.
		if (mComic == null || comic == null || !mComic.getComicId().equals(comic.getComicId())) {
			if (comic != null) {
				Activity activity = getActivity();
				if (activity != null) {
					// Only a non-null comic is marked read and logged as a "Comic" event with its
					// id.
					ReadManager.markComicRead(activity, comic);
				}

				Map<String, Object> parameters = new HashMap<String, Object>();
				parameters.put("id", comic.getComicId());
				BraviBex.logEventWithName("Comic", parameters);
			}

			mComic = comic;
			mComicId = (comic != null) ? comic.getComicId() : null;
			// Every per-comic field is reset, so nothing from the previous comic, such as its
			// bitmap, rects or mode, leaks into the new one.
			mRects = null;

			if (mComicImage != null) {
				mComicImage.recycle();
				mComicImage = null;
			}

			mImageBytes = null;
			mShowsPanels = false;
			mHasTriedPanels = false;
			mIsLoading = false;
			mRestored = false;
			System.gc();

			if (mListener != null) {
				mListener.onTitleUpdated((comic != null) ? comic.getTitle() : null);
			}

			invalidateOptionsMenu();

			// If the fragment is not resumed, onResume performs the fetch later.
			if (isResumed()) {
				fetchComicIfNeeded();
			}
		}
	}

	public String getComicId() {
		// An explicitly set id wins over the loaded comic's id.
		return (mComicId != null ? mComicId : (mComic != null ? mComic.getComicId() : null));
	}

	public void setComicId(String comicId) {
		if (comicId != null) {
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("id", comicId);
			BraviBex.logEventWithName("ComicFromId", parameters);
		}
		// Only stores the id; the fetch happens in fetchComicIfNeeded, and only while mComic is
		// null.
		mComicId = comicId;
	}

	public RageComicFragmentListener getListener() {
		return mListener;
	}

	public void setListener(RageComicFragmentListener listener) {
		mListener = listener;
	}

	public void cancel() {
		// Running workers detect the cleared token and abandon their results.
		mWorkerThread = null;
		// Lets the next switch-mode tap slice again, which may return cached rects.
		mHasTriedPanels = false;
	}

	protected void setMainView(View view) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		view.setLayoutParams(params);

		if (mMainLayout != null) {
			// Index 0 is the only child, so this replaces the current view instead of stacking.
			if (mMainLayout.getChildCount() > 0) {
				mMainLayout.removeViewAt(0);
			}
			mMainLayout.addView(view);
		}
	}

	protected boolean loadWebView() {
		// One WebView is created lazily and reused for both web pages and the generated
		// whole-image page; without an activity it stays null and callers do nothing.
		if (mWebView == null) {
			Activity activity = getActivity();

			if (activity != null) {
				mWebView = new WebView(activity);

				mWebView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						super.onPageStarted(view, url, favicon);

						// Only http and https page starts show the loading dialog and record the
						// URL; pages with other schemes load without it.
						if (url != null && (
								url.startsWith("http://") ||
								url.startsWith("https://"))) {
							mWebUrl = url;
							showDialog(LOADING_DIALOG_TAG);
						}
					}

					@Override
					public void onPageFinished(WebView view, final String url) {
						super.onPageFinished(view, url);
						dismissDialog(LOADING_DIALOG_TAG);
						mWebUrl = url;

						// After 150 ms the view is re-set as the main view, but only while it is
						// still attached to a parent.
						view.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (view.getParent() != null) {
									setMainView(view);
								}
							}
						}, 150);
					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description,
							String failingUrl) {
						super.onReceivedError(view, errorCode, description, failingUrl);

						Activity activity = getActivity();

						if (activity != null) {
							String format = activity.getString(R.string.error_loading_url_s);
							String text = String.format(format, description);
							Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
						}

						dismissDialog(LOADING_DIALOG_TAG);
						// Clearing the URL lets a later loadUrl of the same address go through
						// instead of being skipped.
						mWebUrl = null;
					}
				});

				WebSettings settings = mWebView.getSettings();
				// Wide viewport mode makes the WebView honour the viewport meta tag that
				// loadComicImage writes.
				settings.setJavaScriptEnabled(false);
				settings.setBuiltInZoomControls(true);
				settings.setUseWideViewPort(true);
			}
		}

		return mWebView != null;
	}

	protected void loadComicWeb() {
		if (loadWebView()) {
			loadUrl(mComic.getUrl(), false);
			setMainView(mWebView);
			mShowsPanels = false;
			invalidateOptionsMenu();
		}
	}

	protected void loadUrl(String url, boolean force) {
		// A null URL is ignored. The same URL reloads only when forced, which the refresh item
		// uses. mWebView must already exist.
		if (url != null && (!url.equals(mWebUrl) || force)) {
			mWebView.stopLoading();
			mWebView.loadUrl(url);
			mWebUrl = url;
		}
	}

	protected void loadComicImage() {
		if (loadWebView()) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// Converts the layout's pixel width to density-independent pixels; a layout not yet
			// measured gives 0 here and so a scale of 0.
			int width = (int)(mMainLayout.getWidth() / metrics.density);
			int imageWidth = mComicImage.getWidth();
			// The scale maps the decoded bitmap's pixel width, which the page below uses, onto the
			// layout width in density-independent pixels. For example, a 480 dp layout and a
			// 960 px bitmap give a scale of 0.5.
			float scale = (float)width / (float)imageWidth;
			String url = null;
			// A cached image file is preferred, and the page falls back to the remote URL when
			// none is present.
			File comicFile = Storage.getPresentCachedComicImageFile(mComic);
			if (comicFile != null) {
				url = String.format("file://%s", comicFile.getAbsolutePath());
			} else {
				url = mComic.getUrl();
			}

			String fmt = "<!doctype html><html style=\"paddding:0\">" +
					"<head><meta name=\"viewport\" content=\"width=%d," +
					"initial-scale=%f\"></head><body style=\"paddding:0\"><center style=\"paddding:0\">" +
					"<img style=\"paddding:0\" width=\"%d\" height=\"%d\" src=\"%s\"></center></body></html>";
			String html = String.format(
					fmt,
					imageWidth,
					scale,
					imageWidth,
					mComicImage.getHeight(),
					url);
			// The page is given as a string, and the img tag's width and height are the decoded
			// bitmap's pixel size.
			mWebView.loadDataWithBaseURL("file://", html, "text/html", "ASCII", "fuck://");
			setMainView(mWebView);
			mShowsPanels = false;

			invalidateOptionsMenu();
		}
	}

	protected void loadPanels() {
		View view = getView();
		if (view == null) {
			return;
		}

		Context ctx = view.getContext();

		// The pager and its page control are built once and reused on later switches; only the
		// adapter is replaced.
		if (mPagerLayout == null) {
			mPagerLayout = new LinearLayout(ctx);
			mPagerLayout.setOrientation(LinearLayout.VERTICAL);
			mPagerLayout.setBackgroundColor(Color.WHITE);

			mViewPager = new ViewPager(ctx);
			mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					// This listener and the one on the page control below keep pager and control
					// in step in both directions.
					mPageControl.setCurrent(position);
				}
			});

			// A height of 0 with weight 1 gives the pager all the space left above the control.
			LinearLayout.LayoutParams pagerParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					0,
					1);
			mPagerLayout.addView(mViewPager, pagerParams);

			mPageControl = new PageControlView(ctx);
			mPageControl.setOnCurrentPageChangedLister(new PageControlView.CurrentPageChangedListener() {
				@Override
				public void
				onCurrentPageChanged(PageControlView pageControl, int current) {
					mViewPager.setCurrentItem(current);
				}
			});
			LinearLayout.LayoutParams controlParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			mPagerLayout.addView(mPageControl, controlParams);
		}

		setMainView(mPagerLayout);

		// Both widgets are reset to page 0 before the new adapter is set; mRects must be non-null
		// here.
		mPageControl.setCurrent(0);
		mPageControl.setCount(mRects.size());

		mViewPager.setCurrentItem(0);
		// Each call makes a fresh adapter over the current bitmap and rects.
		mViewPager.setAdapter(new ImagesAdapter(ctx, mComicImage, mRects));
		mShowsPanels = true;
		// A restored page is applied only when it is within range; 0 and the -1 saved for image
		// mode leave page 0.
		if (mCurrentPage > 0 && mCurrentPage < mRects.size()) {
			mViewPager.setCurrentItem(mCurrentPage);
		}

		invalidateOptionsMenu();
	}

	protected void showError(final int resId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissDialog(LOADING_DIALOG_TAG);

				Activity activity = getActivity();
				if (activity != null) {
					Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	protected void showFetchError() {
		// Clearing the flag lets the next fetchComicIfNeeded, for example on resume, retry.
		mIsLoading = false;

		if (hasConnectivity()) {
			showError(R.string.fetch_comic_error);
		} else {
			showError(R.string.fetch_comic_error_no_connectivity);
		}
	}

	protected void fetchComicImage() {
		// Set before the thread starts, so a second fetchComicIfNeeded in between returns early.
		mIsLoading = true;
		showDialog(LOADING_DIALOG_TAG);

		mWorkerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The cache is tried first; a download is cached only when it succeeds.
				mImageBytes = Storage.getCachedComicImageData(mComic);
				if (mImageBytes == null) {
					mImageBytes = Utils.fetchUrlBytes(mComic.getUrl());

					if (mImageBytes == null) {
						showFetchError();
						return;
					}

					Storage.cacheComicImageData(mComic, mImageBytes);
				}

				// Checked again after each long step, namely I/O, decoding and slicing, so a
				// cancelled job does no UI work.
				if (Thread.currentThread() != mWorkerThread) {
					return;
				}

				BitmapFactory.Options options = new BitmapFactory.Options();

				options.inSampleSize = 1;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;

				// Decoding retries with a larger inSampleSize after each OutOfMemoryError: 1, 2, 3
				// and so on. The loop ends only on a successful decode or a null result.
				for (;;) {
					try {
						mComicImage = BitmapFactory.decodeByteArray(
								mImageBytes,
								0,
								mImageBytes.length,
								options);
					} catch (OutOfMemoryError e) {
						options.inSampleSize += 1;
						continue;
					}

					break;
				}

				// The compressed bytes are dropped once decoded; from here mComicImage alone marks
				// the comic as fetched.
				mImageBytes = null;
				System.gc();

				// A null decode result means the bytes were not a readable image.
				if (mComicImage == null) {
					showError(R.string.decoding_error);
					mIsLoading = false;
					return;
				}

				if (Thread.currentThread() != mWorkerThread) {
					return;
				}

				// A fragment restored in panel mode needs the panels whatever the setting says.
				if (getInitiallyShowsPanels() || (mRestored && mShowsPanels)) {
					sliceComicImage();
				}

				if (Thread.currentThread() != mWorkerThread) {
					return;
				}

				// Restored fragments replay their saved mode. Otherwise panels are shown whenever
				// slicing produced rects, and the whole image otherwise.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mRestored) {
							if (mShowsPanels) {
								loadPanels();
							} else {
								loadComicImage();
							}
						} else if (mRects != null) {
							loadPanels();
						} else {
							loadComicImage();
						}

						dismissDialog(LOADING_DIALOG_TAG);
						mIsLoading = false;
						invalidateOptionsMenu();
					}
				});

				if (mWorkerThread == Thread.currentThread()) {
					mWorkerThread = null;
				}
			}
		});
		mWorkerThread.start();
	}

	private native boolean supportsNativeGraphics();
	private native Rect[] sliceBitmap(Bitmap bitmap);
	private native boolean isDebuggingSlice();
	private native Rect[] sliceBytes(byte []bytes, int width, int height, int bpp);
	private native Rect[] sliceBuffer(Buffer buf, int width, int height, int bpp);

	private Rect[] reallySliceComicImage() {
		System.gc();
		Rect []images = null;

		// The native side either reads the bitmap directly or, on the other path, gets a copy of
		// its pixels as a byte array.
		if (supportsNativeGraphics()) {
			images = sliceBitmap(mComicImage);
		} else {
			// The code passed to sliceBytes depends on the bitmap config; configs other than
			// ARGB_8888 and RGB_565 leave bytes at 0, so nothing is sliced and null is returned.
			int bpp = 0;

			int width = mComicImage.getWidth();
			int height = mComicImage.getHeight();
			// For example, an 800 by 2000 ARGB_8888 bitmap has 1,600,000 pixels, which needs
			// 6,400,000 bytes at 4 bytes each.
			int pixels = width * height;
			int bytes = 0;
			Bitmap.Config config = mComicImage.getConfig();

			if (config == Bitmap.Config.ARGB_8888) {
				bytes = pixels * 4;
				bpp = 6;
			} else if (config == Bitmap.Config.RGB_565) {
				bytes = pixels * 2;
				bpp = 4;
			}

			if (bytes > 0) {
				byte[] array = new byte[bytes];
				ByteBuffer buf = ByteBuffer.wrap(array);
				if (buf != null) {
					// Wrapping the array makes copyPixelsToBuffer fill it in place, so the array
					// passed to sliceBytes holds the pixels.
					mComicImage.copyPixelsToBuffer(buf);
					System.gc();
					images = sliceBytes(array, width, height, bpp);
				}
			}
		}

		System.gc();
		return images;
	}

	private void sliceComicImage() {
		// Set before any work, so a failed or empty attempt still counts as tried and hides the
		// switch item.
		mHasTriedPanels = true;

		// Cached rects are reused unless the native side reports slice debugging; an empty cached
		// list is ignored and slicing runs again.
		if (!isDebuggingSlice()) {
			List<Rect> cachedRects = Storage.cachedComicRects(mComic);
			if (cachedRects != null && cachedRects.size() > 0) {
				Log.d(TAG, "Using cached rects");
				mRects = cachedRects;
				return;
			}
		}

		Rect []images = null;

		try {
			images = reallySliceComicImage();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		// Null, from an unsupported config or an OutOfMemoryError, leaves mRects unchanged.
		if (images == null) {
			return;
		}

		Log.d(TAG, String.format("%d images", images.length));

		// Only a non-empty result is cached; zero panels sets mRects to null, so canShowPanels is
		// false.
		if (images.length > 0) {
			mRects = new ArrayList<Rect>(Arrays.asList(images));
			Storage.cacheComicRects(mComic, mRects);
		} else {
			mRects = null;
		}
	}

	protected void saveComicImage(final File file, final Runnable runnable) {
		// A bare thread, not tied to mWorkerThread, so cancel does not stop a save.
		new Thread(new Runnable() {
			@Override
			public void run() {
				saveComicImageThread(file, runnable);
			}
		}).start();
	}

	private boolean canShowPanels() {
		return mRects != null && mRects.size() > 0;
	}

	private SharedPreferences getDefaultSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(getActivity());
	}

	protected boolean requireExternalStorage() {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(
							getActivity(),
							R.string.external_media_not_available,
							Toast.LENGTH_LONG).show();
				}
			});
			return false;
		}

		return true;
	}

	protected void saveComicImageThread(File file, Runnable runnable) {
		final Activity activity = getActivity();

		// With no activity or no decoded image, the save ends silently and the runnable never
		// runs.
		if (activity == null || mComicImage == null) {
			return;
		}

		if (requireExternalStorage() == false) {
			return;
		}

		try {
			// When the file already exists, createNewFile returns false and nothing is written,
			// but the runnable below still runs.
			if (file.createNewFile()) {
				OutputStream os = new FileOutputStream(file);
				mComicImage.compress(Bitmap.CompressFormat.PNG, 100, os);
				os.close();
			}
		} catch (IOException e) {
			e.printStackTrace();

			final String fmt = activity.getString(R.string.could_not_save_s);
			final String message = String.format(fmt,
					e.getLocalizedMessage());
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
				}
			});
			return;
		}

		// Posted to the UI thread because the callers' runnables show toasts or start activities.
		runOnUiThread(runnable);
	}

	private boolean getInitiallyShowsPanels() {
		// The preference defaults to "panels", so new comics are sliced right after decoding
		// unless the user picked otherwise.
		return getDefaultSharedPreferences().getString("initially_show", "panels").equals("panels");
	}

	private void shareComicImage() {
		File tmpDir = new File(Utils.getExternalStorageDirectory(), ".tmp");
		tmpDir.mkdirs();

		final File tmpFile = new File(tmpDir, "comic.png");
		// The old temp file is deleted so that createNewFile in saveComicImageThread succeeds and
		// the current image is written.
		if (tmpFile.exists()) {
			tmpFile.delete();
		}

		saveComicImage(tmpFile, new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/png");
				intent.putExtra(Intent.EXTRA_SUBJECT, mComic.getTitle());
				// Shares the file by a file URI, and the type is set again on the intent returned
				// by putExtra.
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tmpFile)).setType("image/png");
				startActivity(Intent.createChooser(intent, getString(R.string.share_image)));
			}
		});
	}

	private Intent getShareLinkIntent() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, mComic.getTitle());

		String link;
		// Image comics share their short link, and other comics share the source URL.
		if (mComic.isImage()) {
			link = mComic.getRageComicsShortUrl();
		} else {
			link = mComic.getUrl();
		}
		intent.putExtra(Intent.EXTRA_TEXT, link);

		return intent;
	}

	private void shareComicLink() {
		startActivity(Intent.createChooser(
				getShareLinkIntent(),
				getString(R.string.share_url)));
	}

	/**
	 * Connects on construction, scans the single file once connected, and disconnects when the
	 * scan completes.
	 */
	private static class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
		private final File mFile;
		private final MediaScannerConnection mConnection;

		public SingleMediaScanner(Context context, File file) {
			mFile = file;
			// connect is asynchronous; onMediaScannerConnected is called back once the connection
			// is made.
			mConnection = new MediaScannerConnection(context, this);
			mConnection.connect();
		}

		@Override
		public void onMediaScannerConnected() {
			mConnection.scanFile(mFile.getAbsolutePath(), null);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			mConnection.disconnect();
		}

		public static void scanFile(Context context, File file) {
			new SingleMediaScanner(context, file);
		}
	}

	/**
	 * Each page's bitmap is cut from the full image when the pager instantiates the page and
	 * recycled when the page is destroyed.
	 */
	private class ImagesAdapter extends PagerAdapter {
		protected Bitmap mImage;
		protected List<Rect> mRects;
		protected Context mContext;

		public ImagesAdapter(Context context, Bitmap image, List<Rect> rects) {
			super();
			mContext = context;
			mImage = image;
			mRects = rects;
		}

		public void willDestroy() {
			// After this, getBitmap returns null, so no new page reads the full bitmap once it is
			// recycled.
			mImage = null;
		}

		@Override
		public int getCount() {
			return mRects.size();
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			// The item object is the ImageView itself, as instantiateItem returns it.
			ImageView imageView = (ImageView)view;
			Drawable drawable = imageView.getDrawable();
			if (drawable != null) {
				drawable.setCallback(null);
			}

			if (drawable instanceof BitmapDrawable) {
				BitmapDrawable bd = (BitmapDrawable)drawable;
				Bitmap bitmap = bd.getBitmap();

				if (bitmap != null) {
					bitmap.recycle();
				}
			}
			imageView.setImageBitmap(null);

			((ViewPager) collection).removeView(imageView);
			System.gc();
		}

		@Override
		public void finishUpdate(View collection) {
		}

		private Bitmap getBitmap(int position) {
			// Without a source image the page shows no bitmap.
			if (mImage == null) {
				return null;
			}

			Rect rect = mRects.get(position);

			Bitmap bmp = null;
			try {
				bmp = Bitmap.createBitmap(
						mImage,
						rect.left,
						rect.top,
						rect.width(),
						rect.height());
			} catch (RuntimeException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				System.gc();
			}

			return bmp;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// The padding is 5 dp on each side: at density 2 that is 10 px, so the minimum width
			// is the screen width minus 20 px.
			int padding = (int)(5 * metrics.density);

			// Pages use ZoomImageView instead of a plain ImageView.
			ImageView imageView = new ZoomImageView(mContext);
			imageView.setImageBitmap(getBitmap(position));
			imageView.setMinimumWidth(metrics.widthPixels - padding * 2);
			imageView.setPadding(padding, 0, padding, 0);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

			((ViewPager) collection).addView(imageView, 0);

			return imageView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Matches by identity, because instantiateItem returns the view as the key.
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// The adapter saves no state; pages are rebuilt from the bitmap and rects.
			return null;
		}

		@Override
		public void startUpdate(View view) {
		}
	}

	private boolean hasConnectivity() {
		return Utils.getHasConnectivity(getActivity());
	}

	public void fetchComicIfNeeded() {
		// An image fetch already under way blocks every branch, including the id lookup.
		if (mIsLoading) {
			return;
		}

		if (mComic != null) {
			if (mComic.isImage()) {
				// Only fetches when neither bytes nor a bitmap exist, so resuming after a load
				// does not refetch.
				if (mImageBytes == null && mComicImage == null) {
					fetchComicImage();
				}
			} else {
				// Web comics call this on every resume; loadUrl skips the reload when the URL has
				// not changed.
				loadComicWeb();
			}
		} else if (mComicId != null) {
			showDialog(LOADING_DIALOG_TAG);

			mWorkerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					RageComic tmpComic = null;

					// With only an id known, the comic's JSON record is fetched from the by_id
					// endpoint.
					String url = String.format(
							"http://www.reddit.com/by_id/t3_%s.json",
							mComicId);
					String jsonData = Utils.fetchUrl(url);

					if (jsonData != null) {
						try {
							JSONObject result = new JSONObject(jsonData);
							// The comic is built from data.children[0].data; an empty children
							// array or a JSON error leaves tmpComic null, which leads to the fetch
							// error.
							JSONArray children = result.getJSONObject("data").getJSONArray("children");
							if (children.length() > 0) {
								JSONObject object = children.getJSONObject(0).getJSONObject("data");
								tmpComic = new RageComic(object);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// Results are published only if no cancel or newer job has replaced this
					// thread.
					if (mWorkerThread == Thread.currentThread()) {
						if (tmpComic != null) {
							final RageComic rageComic = tmpComic;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setComic(rageComic);
								}
							});
						} else {
							showFetchError();
						}
					}

					// The posted setComic may already have started the image fetch, which keeps
					// its link.
					if (mWorkerThread == Thread.currentThread()) {
						mWorkerThread = null;
					}
				}
			});

			mWorkerThread.start();
		}
	}

	public static interface RageComicFragmentListener {
		void onTitleUpdated(String title);
	}

	private void shareOnFacebook() {
		String title = mComic.getTitle();
		String link;
		// Image comics share their page link on the comics site, and other comics share their
		// source URL.
		if (mComic.isImage()) {
			link = mComic.getRageComicsUrl();
		} else {
			link = mComic.getUrl();
		}

		if (mFacebookHelper != null) {
			mFacebookHelper.share(title, link);
		}
	}

	private void unbindDrawables(View view) {
		// Clearing callbacks walks the whole tree first, then each group's children are removed.
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}

		if (view instanceof ViewGroup) {
			for (int ii = 0; ii < ((ViewGroup) view).getChildCount(); ii++) {
				unbindDrawables(((ViewGroup) view).getChildAt(ii));
			}

			((ViewGroup) view).removeAllViews();
		}
	}

	private void runOnUiThread(Runnable r) {
		// This always posts, even on the UI thread, so the runnable runs later and never inline.
		mHandler.post(r);
	}

	private void showDialog(String dialogTag) {
		DialogFragment dialog = null;

		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		// A dialog already showing under this tag is not shown twice.
		Fragment dialogFragment = getFragmentManager().findFragmentByTag(dialogTag);
		if (dialogFragment != null) {
			return;
		}

		// Only the two known tags produce a dialog; any other tag shows nothing.
		if (dialogTag.equals(LOADING_DIALOG_TAG)) {
			String text = activity.getText(R.string.loading_comic).toString();
			dialog = new LoadingDialogFragment(text);
		} else if (dialogTag.equals(SLICING_DIALOG_TAG)) {
			String text = activity.getText(R.string.slicing_comic).toString();
			dialog = new LoadingDialogFragment(text);
		}

		// dialog.show commits the transaction itself, so no separate commit is needed.
		if (dialog != null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			dialog.show(ft, dialogTag);
		}
	}

	protected void scheduleDialogDismissal(String dialogTag) {
		// Stored for onResume, which dismisses the tag and clears it.
		mDialogTag = dialogTag;
	}

	private void dismissDialog(final String dialogTag) {
		// Fragment transactions are not run while paused, so the dismissal waits for onResume.
		if (!isResumed()) {
			scheduleDialogDismissal(dialogTag);
			return;
		}

		FragmentManager fm = getFragmentManager();

		if (fm == null) {
			return;
		}

		DialogFragment dialogFragment = (DialogFragment)fm.findFragmentByTag(dialogTag);
		if (dialogFragment != null) {
			try {
				dialogFragment.dismiss();
			} catch (IllegalArgumentException e) {
				// A dismiss that throws is deferred to onResume instead of being retried now.
				scheduleDialogDismissal(dialogTag);
				e.printStackTrace();
				return;
			}

			// Check again shortly until the dialog is gone.
			View view = getView();
			if (view != null) {
				view.postDelayed(new Runnable() {
					@Override
					public void run() {
						dismissDialog(dialogTag);
					}
				}, 200);
			}
		}
	}

	private void invalidateOptionsMenu() {
		Activity activity = getActivity();

		if (activity != null) {
			try {
				// This triggers onPrepareOptionsMenu, which rebuilds the items from the current
				// comic and mode.
				activity.invalidateOptionsMenu();
			} catch (NoSuchMethodError e) {
				// Not available on this platform version.
			}
		}
	}
}
