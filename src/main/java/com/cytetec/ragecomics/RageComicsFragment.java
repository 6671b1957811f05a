/*
 * Shows a list of comics as RageComicView rows and keeps it across recreation by serializing the
 * list and the scroll position into the saved state. The adapter is attached in onResume and
 * detached in onPause, where the scroll position is recorded, so setComics only stores the list
 * while the fragment is not resumed. A click opens the comic in RageComicActivity unless the
 * listener declines, and marks the comic read. Subclasses can add a trailing loading row through
 * getHasMore, loadMore and getLoadingMoreView; in this class the list never has more.
 */
package com.cytetec.ragecomics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.List;

public class RageComicsFragment extends SherlockListFragment {
    protected static final String ComicsKey = "__comics__";
    protected static final String ScrollIndexKey = "__scrollindex__";
    protected static final String ScrollTopKey = "__scrolltop__";
    protected List<RageComic> mComics;
    protected RageComicsFragmentListener mListener;
    protected int mScrollIndex, mScrollTop;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mComics = null;
        // -1 means no saved position; with it, setComics leaves the scroll wherever the new
        // adapter starts.
        mScrollIndex = -1;
        mScrollTop = 0;

        if (savedInstanceState != null) {
            mScrollIndex = savedInstanceState.getInt(ScrollIndexKey, mScrollIndex);
            mScrollTop = savedInstanceState.getInt(ScrollTopKey, mScrollTop);

            byte[] byteArray = savedInstanceState.getByteArray(ComicsKey);
            if (byteArray != null) {
                Object object = Utils.unserializeObjectFromByteArray(byteArray);
                if (object != null && object instanceof List) {
                    // Because the fragment is not yet resumed, this call only stores the list.
                    List<RageComic> comics = (List<RageComic>) object;
                    setComics(comics);
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mComics != null) {
            setComics(mComics);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mComics != null) {
            setComics(mComics);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ListView listView = getListView();
        // Records the first visible row and its top offset in pixels. For example, row 12 scrolled
        // 30px off the top is saved as 12 and -30, which setSelectionFromTop restores exactly.
        mScrollIndex = listView.getFirstVisiblePosition();
        View topView = listView.getChildAt(0);
        mScrollTop = (topView != null) ? topView.getTop() : 0;
        try {
            // Detaching the adapter lets the rows and their thumbnails be released while paused;
            // onResume builds a new one.
            listView.setAdapter(null);
        } catch (Throwable t){
            t.printStackTrace();
        }
        System.gc();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole list is serialized, so a restored fragment shows the same comics.
        byte[] byteArray = Utils.serializeObjectToByteArray(mComics);
        outState.putByteArray(ComicsKey, byteArray);
        outState.putInt(ScrollIndexKey, mScrollIndex);
        outState.putInt(ScrollTopKey, mScrollTop);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The size check keeps the loading row, which sits past the last comic, from being treated
        // as a comic.
        if (mComics != null && position < mComics.size()) {
            RageComic comic = mComics.get(position);
            // With no listener, every click opens the comic. A listener that returns false stops
            // the opening, but the comic is still marked read.
            boolean shouldOpen = mListener == null || mListener.shouldOpenComic(comic);
            if (shouldOpen) {
                Intent intent = new Intent(getActivity(), RageComicActivity.class);
                byte[] byteArray = Utils.serializeObjectToByteArray(comic);
                intent.putExtra(RageComicActivity.ComicKey, byteArray);
                startActivity(intent);
            }

            Activity activity = getActivity();
            if (activity != null && !ReadManager.isComicRead(activity, comic)) {
                // Rebinding the row right after marking the comic read hides its new marker. The
                // cast holds because positions inside the list use RageComicView rows.
                ReadManager.markComicRead(activity, comic);
                ((RageComicView) v).setComic(comic);
            }
        }
    }

    public List<RageComic> getComics() {
        return mComics;
    }

    public void setComics(List<RageComic> comics) {
        mComics = comics;
        if (isResumed()) {
            // A new adapter is built on each call. It keeps the list itself rather than a copy, so
            // edits made in place appear after notifyDataSetChanged.
            setListAdapter(new RageComicsListAdapter(this, comics));
            if (mScrollIndex >= 0) {
                getListView().setSelectionFromTop(mScrollIndex, mScrollTop);
            }
        }
    }

    public RageComicsFragmentListener getListener() {
        return mListener;
    }

    public void setListener(RageComicsFragmentListener listener) {
        mListener = listener;
    }

    public boolean getHasComics() {
        return mComics != null && mComics.size() > 0;
    }

    protected boolean getHasMore() {
        return false;
    }

    protected void loadMore() {}
    protected View getLoadingMoreView() { return null; }

    private class RageComicsListAdapter extends BaseAdapter {
        protected RageComicsFragment mFragment;
        protected List<RageComic> mComics;

        public RageComicsListAdapter(RageComicsFragment fragment, List<RageComic> comics) {
            mFragment = fragment;
            mComics = comics;
        }

        @Override
        public int getViewTypeCount() {
            // Type 0 is a comic row and type 1 is the trailing loading row. Keeping the two types
            // apart stops ListView from recycling one kind into the other.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return (mComics == null || position >= mComics.size()) ? 1 : 0;
        }

        @Override
        public int getCount() {
            // One extra row is added when the subclass has more: 20 comics with more gives 21, and
            // position 20 is the loading row. A null list gives 0.
            return (mComics != null) ? mFragment.getHasMore()? mComics.size() + 1 : mComics.size() : 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // The loading row cannot be clicked.
            return (mComics != null) && (position < mComics.size());
        }

        @Override
        public Object getItem(int position) {
            return (mComics == null || position >= mComics.size()) ?
                    null : mComics.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            View result = null;
            if (mComics == null || position >= mComics.size()) {
                result = (view != null) ? view : mFragment.getLoadingMoreView();
                // loadMore runs each time the loading row is bound, that is, whenever it scrolls
                // into view.
                mFragment.loadMore();
            } else {
                // Thanks to the view types, a recycled view here is always a comic row, so the
                // cast holds.
                RageComicView comicView = (RageComicView)view;
                result = comicView;
                if (result == null) {
                    result = new RageComicView(mFragment.getActivity());
                }
                ((RageComicView) result).setComic(mComics.get(position));
            }
            return result;
        }
    }

    /**
     * Lets the host decide whether a clicked comic is opened.
     */
    public interface RageComicsFragmentListener {
        public boolean shouldOpenComic(RageComic comic);
    }
}
