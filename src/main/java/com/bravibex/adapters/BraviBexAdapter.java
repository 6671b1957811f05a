/*
 * Serves as the base for ad network adapters and as the factory that picks one for a Ration.
 * handle(layout, ration) maps the ration's network type to an adapter: a few are constructed
 * directly, the rest are loaded by class name through reflection, and several first probe for the
 * network SDK's view class. Any failure gives null, which handle turns into an exception; this
 * covers an unknown type, a missing class, a VerifyError or a reflection error. Otherwise handle
 * calls the new adapter's handle(). Subclasses reach the layout only through a weak reference, so
 * every helper that forwards to it checks for null first.
 */
package com.bravibex.adapters;

import android.app.Activity;
import android.view.ViewGroup;

import com.bravibex.BraviBexLayout;
import com.bravibex.obj.Ration;
import com.bravibex.util.BraviBexUtil;
import com.bravibex.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;

/**
 * Adapter is the abstract base class that all ad network adapters extend.
 */
public abstract class BraviBexAdapter {
	/**
	 * Weak so the adapter does not keep the layout alive. get() may return null once the layout is
	 * collected, and every accessor here handles that.
	 */
	protected final WeakReference<BraviBexLayout> braviBexLayoutReference;
	protected Ration ration;

	/**
	 * These are static, so the AdSense values are shared by every adapter instance and stay set
	 * until a setter replaces them.
	 */
	protected static String googleAdSenseCompanyName;
	protected static String googleAdSenseAppName;
	protected static String googleAdSenseChannel;
	protected static String googleAdSenseExpandDirection;

	public BraviBexAdapter(BraviBexLayout braviBexLayout, Ration ration) {
		braviBexLayoutReference = new WeakReference<BraviBexLayout>(braviBexLayout);
		this.ration = ration;
	}

	/**
	 * Returns null rather than throwing for every unsupported or unloadable case; only handle()
	 * turns that into an error.
	 */
	private static BraviBexAdapter getAdapter(BraviBexLayout braviBexLayout, Ration ration) {
		BraviBexAdapter adapter = null;
		try {
			switch (ration.getType()) {
			case BraviBexUtil.NETWORK_TYPE_JUMPTAP: {
				adapter = getNetworkAdapter("com.bravibex.adapters.JumptapAdapter", braviBexLayout, ration);
				break;
			}
			case BraviBexUtil.NETWORK_TYPE_ADSENSE: {
				// Class.forName throws ClassNotFoundException when the SDK class is not on the
				// classpath. So when the SDK is absent, the catch below handles it rather than the
				// else branch.
				if (Class.forName("com.google.ads.GoogleAdView") != null) {
					adapter = getNetworkAdapter("com.bravibex.adapters.AdSenseAdapter", braviBexLayout, ration);
				} else {
					adapter = unknownAdNetwork(braviBexLayout, ration);
				}
				break;
			}
			case BraviBexUtil.NETWORK_TYPE_GENERIC: {
				adapter = new GenericAdapter(braviBexLayout, ration);
				break;
			}
			case BraviBexUtil.NETWORK_TYPE_MOBCLIX: {
				adapter = getNetworkAdapter("com.bravibex.adapters.MobclixAdapter", braviBexLayout, ration);
				break;
			}
			case BraviBexUtil.NETWORK_TYPE_CUSTOM: {
				adapter = new CustomAdapter(braviBexLayout, ration);
				break;
			}
			case BraviBexUtil.NETWORK_TYPE_MILLENNIAL: {
				if (Class.forName("com.millennialmedia.android.MMAdView") != null) {
					adapter = getNetworkAdapter("com.bravibex.adapters.MillennialAdapter", braviBexLayout, ration);
				} else {
					adapter = unknownAdNetwork(braviBexLayout, ration);
				}
				break;
			}
			case BraviBexUtil.NETWORK_TYPE_QUATTRO: {
				if (Class.forName("com.qwapi.adclient.android.view.QWAdView") != null) {
					adapter = getNetworkAdapter("com.bravibex.adapters.QuattroAdapter", braviBexLayout, ration);
				} else {
					adapter = unknownAdNetwork(braviBexLayout, ration);
				}
				break;
			}
			case BraviBexUtil.NETWORK_TYPE_INMOBI: {
				if (Class.forName("com.inmobi.androidsdk.IMAdView") != null) {
					adapter = getNetworkAdapter("com.bravibex.adapters.InMobiAdapter", braviBexLayout, ration);
				} else {
					adapter = unknownAdNetwork(braviBexLayout, ration);
				}
				break;
			}
			case BraviBexUtil.NETWORK_TYPE_MOPUB: {
				adapter = getNetworkAdapter("com.bravibex.adapters.MopubAdapter", braviBexLayout, ration);
				break;
			}
			case BraviBexUtil.NETWORK_TYPE_EVENT: {
				adapter = new EventAdapter(braviBexLayout, ration);
				break;
			}
			case BraviBexUtil.NETWORK_TYPE_ONERIOT: {
				adapter = getNetworkAdapter("com.bravibex.adapters.OneRiotAdapter", braviBexLayout, ration);
				break;
			}
			case BraviBexUtil.NETWORK_TYPE_TAPIT: {
				adapter = getNetworkAdapter("com.bravibex.adapters.TapitAdapter", braviBexLayout, ration);
				break;
			}
			case BraviBexUtil.NETWORK_TYPE_MDOTM: {
				adapter = getNetworkAdapter("com.bravibex.adapters.MdotMAdapter", braviBexLayout, ration);
				break;
			}
			case BraviBexUtil.NETWORK_TYPE_NEXAGE: {
				adapter = getNetworkAdapter("com.bravibex.adapters.NexageAdapter", braviBexLayout, ration);
				break;
			}
			case BraviBexUtil.NETWORK_TYPE_ADMOB: {
				if (Class.forName("com.google.ads.AdView") != null) {
					adapter = getNetworkAdapter("com.bravibex.adapters.GoogleAdMobAdsAdapter", braviBexLayout, ration);
				} else {
					adapter = unknownAdNetwork(braviBexLayout, ration);
				}
				break;
			}
			case BraviBexUtil.NETWORK_TYPE_ZESTADZ: {
				if (Class.forName("com.zestadz.android.ZestADZAdView") != null) {
					adapter = getNetworkAdapter("com.bravibex.adapters.ZestAdzAdapter", braviBexLayout, ration);
				} else {
					adapter = unknownAdNetwork(braviBexLayout, ration);
				}
				break;
			}
			default: {
				adapter = unknownAdNetwork(braviBexLayout, ration);
				break;
			}
			}
		} catch (ClassNotFoundException e) {
			adapter = unknownAdNetwork(braviBexLayout, ration);
		} catch (VerifyError e) {
			Log.e("Caught VerifyError", e);
			adapter = unknownAdNetwork(braviBexLayout, ration);
		}

		return adapter;
	}

	@SuppressWarnings("unchecked")
	private static BraviBexAdapter getNetworkAdapter(String networkAdapter, BraviBexLayout braviBexLayout, Ration ration) {
		BraviBexAdapter braviBexAdapter = null;
		try {
			Class<? extends BraviBexAdapter> braviBexAdapterClass;
			braviBexAdapterClass = (Class<? extends BraviBexAdapter>) Class.forName(networkAdapter);
			Class[] braviBexAdapterArgTypes = { BraviBexLayout.class, Ration.class };
			Constructor<? extends BraviBexAdapter> braviBexAdapterConstructor = braviBexAdapterClass
					.getConstructor(braviBexAdapterArgTypes);
			Object[] braviBexAdapterArgs = { braviBexLayout, ration };
			braviBexAdapter = braviBexAdapterConstructor.newInstance(braviBexAdapterArgs);
		} catch (ReflectiveOperationException | SecurityException exception) {
			Log.e("Could not create " + networkAdapter, exception);
		}
		return braviBexAdapter;
	}

	/**
	 * Always returns null after logging the ration's type, so the caller sees an unsupported
	 * network.
	 */
	private static BraviBexAdapter unknownAdNetwork(BraviBexLayout braviBexLayout, Ration ration) {
		Log.w("Unsupported ration type: " + ration.getType());
		return null;
	}

	/**
	 * Throws Exception("Invalid adapter") when no adapter could be made. Otherwise it returns the
	 * adapter after its handle() has run.
	 */
	public static BraviBexAdapter handle(BraviBexLayout braviBexLayout, Ration ration) throws Throwable {
		BraviBexAdapter adapter = getAdapter(braviBexLayout, ration);

		if (adapter != null) {
			Log.d("Valid adapter, calling handle()");
			adapter.handle();
		} else {
			throw new Exception("Invalid adapter");
		}

		return adapter;
	}

	/**
	 * Base logging method. Logs the given message.
	 */
	protected void log(String message) {
		Log.d(adapterName() + " " + message);
	}

	/**
	 * Called right after the adapter is created for the current ration.
	 */
	public abstract void handle();

	/**
	 * Convenience method to retrieve, by name, the adapter we're currently
	 * using.
	 */
	public abstract String adapterName();

	/**
	 * Asks the layout to move on from this ration. Does nothing if the layout has already been
	 * collected.
	 */
	protected void rollover() {
		log("Rolling over");
		BraviBexLayout braviBexLayout = braviBexLayoutReference.get();
		if (braviBexLayout != null) {
			braviBexLayout.rollover();
		}
	}

	protected void showAd(ViewGroup adView, int size) {
		log("Showing ad with enumerated size " + size);
		BraviBexLayout braviBexLayout = getLayout();
		if (braviBexLayout != null) {
			braviBexLayout.showAd(adView, size);
		}
	}

	protected void showAd(ViewGroup adView, int w, int h) {
		log("Showing ad with size " + w + "x" + h);
		BraviBexLayout braviBexLayout = getLayout();
		if (braviBexLayout != null) {
			braviBexLayout.showAd(adView, w, h);
		}
	}

	/**
	 * The ration's own "size" value takes priority. Any negative result, including -1 when the key
	 * is missing, falls back to the layout, and to 0 if the layout is gone. Example: with no
	 * "size" key, getRationAdSize gives -1, so the layout's getNonAutoAdSize() is returned.
	 */
	protected int getNonAutoAdSize() {
		int adSize = getRationAdSize();
		if (adSize < 0) {
			BraviBexLayout braviBexLayout = getLayout();
			adSize = (braviBexLayout == null ? 0 : braviBexLayout.getNonAutoAdSize());
		}

		return adSize;
	}

	/**
	 * Uses the same fallback as getNonAutoAdSize, but asks the layout for getAdSize().
	 */
	protected int getAdSize() {
		int adSize = getRationAdSize();
		if (adSize < 0) {
			BraviBexLayout braviBexLayout = getLayout();
			adSize = (braviBexLayout == null ? 0 : braviBexLayout.getAdSize());
		}
		return adSize;
	}

	protected int getRationAdSize() {
		String adSizeString = ration.getStringForKey("size");
		// Gives -1 when the ration has no "size" entry, which callers read as "use the layout's
		// size".
		return (adSizeString != null ? BraviBexLayout.getAdSizeFromString(adSizeString) : -1);
	}

	protected BraviBexLayout getLayout() {
		return braviBexLayoutReference.get();
	}

	protected Activity getActivity() {
		BraviBexLayout braviBexLayout = braviBexLayoutReference.get();
		// Null when the layout has been collected or its activity reference yields null.
		return (braviBexLayout == null ? null : braviBexLayout.activityReference.get());
	}

	/**
	 * To be called by BraviBex when its time for an adapter to stop and
	 * destroy any resources it may have.
	 */
	public void willDestroy() {
		Log.d("Adapter " + adapterName() + " will get destroyed");
	}

	public static void setGoogleAdSenseCompanyName(String companyName) {
		googleAdSenseCompanyName = companyName;
	}

	public static void setGoogleAdSenseAppName(String appName) {
		googleAdSenseAppName = appName;
	}

	public static void setGoogleAdSenseChannel(String channel) {
		googleAdSenseChannel = channel;
	}

	public static void setGoogleAdSenseExpandDirection(String expandDirection) {
		googleAdSenseExpandDirection = expandDirection;
	}
}
