/*
 * Shows the promotion list from BraviBex in a ListActivity, with one PromotionView per row, and
 * opens a tapped row's URL with an ACTION_VIEW intent. The adapter and the click handler both call
 * BraviBex.getPromotions() on every call instead of keeping a copy, so rows follow the current
 * list. Each of them also guards against a null list or a position past its end.
 */
package com.bravibex.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.bravibex.BraviBex;
import com.bravibex.obj.Promotion;
import com.bravibex.view.PromotionView;

import java.util.List;

/**
 * Lists the promotions held by BraviBex; the list is read fresh on every call, so rows always
 * follow the current static list.
 */
public class BraviBexAppsActivity extends ListActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BraviBexAppsListAdapter adapter = new BraviBexAppsListAdapter(this);
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The list is read again here, so the position is checked against its current size. A tap
		// on a promotion with no URL does nothing.
		List<Promotion> promotions = BraviBex.getPromotions();
		if (promotions != null && position < promotions.size()) {
			Promotion promotion = promotions.get(position);
			String url = promotion.getUrl();
			if (url != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
		}
	}

	private class BraviBexAppsListAdapter extends BaseAdapter {
		protected Context mContext;

		public BraviBexAppsListAdapter(Context context) {
			mContext = context;
		}

		/**
		 * With a single view type, any recycled convertView passed to getView was built by this
		 * adapter, which is what lets the PromotionView cast below hold.
		 */
		public int getViewTypeCount() {
			return 1;
		}

		public int getItemViewType(int position) {
			return 0;
		}

		public int getCount() {
			List<Promotion> promotions = BraviBex.getPromotions();
			return (promotions == null ? 0 : promotions.size());
		}

		public Object getItem(int position) {
			List<Promotion> promotions = BraviBex.getPromotions();
			return (promotions != null && position < promotions.size() ? promotions.get(position) : null);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			List<Promotion> promotions = BraviBex.getPromotions();
			// If the list is null or no longer reaches this position, no view is built and null is
			// returned.
			if (promotions != null && position < promotions.size()) {
				PromotionView promotionView = (PromotionView) convertView;
				if (promotionView == null) {
					promotionView = new PromotionView(mContext);
				}
				Promotion promotion = promotions.get(position);
				promotionView.setPromotion(promotion);
				view = promotionView;
			}
			return view;
		}
	}

}
