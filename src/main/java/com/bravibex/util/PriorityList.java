package com.bravibex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * A PriorityList is a list of Sortable objects, which is sorted by
 * priority. When creating the PriorityList, the objects will be
 * copied into an appropriately sorted list (the originally supplied
 * list will not be affected).
 *
 * <p> The PriorityList can be iterated over in 2 different manners:
 * 
 * <p> The method 'getNextByDart()' picks an object at random, with
 * each object's chance proportional to its weight.
 *
 * <p> The method 'getNextByPriority()' will return objects in order
 * by their priority, regardless of weight. Each object can be
 * successfully chosen in this manner only once.
 *
 * <p> Objects picked by getNextByDart() are marked as used, so they
 * will not be returned by getNextByPriority() afterwards.
 * 
 * <p> To reuse a PriorityList, call the 'reset()' method. 
 */

public class PriorityList<T extends PriorityList.Sortable> implements Iterable<T> {

	public static interface Sortable {
		public int getPriority();
		public float getWeight();
	}
	
	protected List<T> mObjects;
	
	protected float mTotalWeight;
	
	protected Set<Integer> mUsed;
	protected int mPriorityIndex;

	public PriorityList(List<T> objects) {
		mObjects = new ArrayList<T>(objects);
		// Ascending order, so a lower getPriority() value is tried first. Collections.sort is
		// stable, so items with equal priority keep their input order.
		Collections.sort(mObjects, new Comparator<T>() {
			public int compare(T lhs, T rhs) {
				int priority = lhs.getPriority();
				int otherPriority = rhs.getPriority();
				return priority < otherPriority ? -1
					: (priority > otherPriority ? 1 : 0);  
		    }
		});
		mTotalWeight = 0;
		// Sums the weights over the original list. Because the sorted list holds the same
		// elements, the total is the same either way.
		for (T object : objects) {
			
			mTotalWeight += object.getWeight();	
		}
		reset();
	}

	/**
	 * Clears both the priority position and every used mark, including marks set by getNextByDart.
	 */
	public void reset() {
		mPriorityIndex = 0;
		mUsed = new HashSet<Integer>();
	}

	/**
	 * Items already used can still be drawn again by dart; only getNextByPriority skips used
	 * indexes.
	 */
	public T getNextByDart() {
		Random random = new Random();
		
		float total = 0;
		// The dart lands in [0, total). With weights 1 and 3, the first item is picked when the
		// dart is at most 1, which gives it about 25% odds.
		float dart = random.nextFloat() * mTotalWeight;
		
		Log.d("Dart is <" + dart + "> of <" + mTotalWeight + ">");
		
		T object = null;
		
		int ii = 0;

		// If float rounding leaves the total just under the dart, the loop ends without breaking
		// and the last item is returned with ii equal to size. That marks an index no item has, so
		// the returned item stays available to getNextByPriority. An empty list returns null.
		for (ii = 0; ii < mObjects.size(); ++ii) {
			object = mObjects.get(ii);
			total += object.getWeight();
			if (total >= dart) break;
		}
		if (object != null) {
			mUsed.add(ii);
		}
		return object;
	}

	public T getNextByPriority() {
		T object = null;
		// mPriorityIndex is not advanced after a pick, because the item is marked used instead and
		// will be skipped on the next call.
		while (mPriorityIndex < mObjects.size()) {
			if (!mUsed.contains(mPriorityIndex)) {
				mUsed.add(mPriorityIndex);
				object = mObjects.get(mPriorityIndex);
				break;
			}
			++mPriorityIndex;
		}
		return object;
	}

	public int size() { return mObjects.size(); }

	public Iterator<T> iterator() { return mObjects.iterator(); }
}
