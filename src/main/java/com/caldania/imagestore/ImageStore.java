package com.caldania.imagestore;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Process-wide bitmap store. It looks in the soft-reference memory cache first, then in files
 * under mStoreDir, and finally downloads over HTTP on a pool of MaximumNumberOfThreads threads.
 */
public class ImageStore
{
	protected static String TAG = "ImageStore";
	protected static int MaximumNumberOfThreads = 5;
	protected static ImageStore SharedInstance = null;

	/**
	 * Thread pool.
	 */
	protected ExecutorService mService;

	/**
	 * Image cache.
	 */
	protected HashMap<String, SoftReference<Bitmap>> mMemoryCache;

	/**
	 * Base cache dir; cached bitmaps are stored in mStoreDir inside it.
	 */
	protected File mCacheDir;
	protected File mStoreDir;

	/**
	 * Internal message queue.
	 */
	protected Handler mHandler;

	/**
	 * Counts the disk writes, so two writes in the same millisecond get their own temporary files.
	 */
	protected int mWriteCount;

	private ImageStore(File cacheDir)
	{
		mService = Executors.newFixedThreadPool(MaximumNumberOfThreads);
		mMemoryCache = new HashMap<String, SoftReference<Bitmap>>();
		// The Handler binds to the thread that calls initialize, which must have a Looper.
		// Callbacks and cache writes are all posted to that thread.
		mHandler = new Handler();
		mCacheDir = cacheDir;
		mStoreDir = new File(cacheDir, ".ImageStore/");

		// Create the store dir if necessary.
		new Thread(new java.lang.Runnable()
		{
			@Override
			public void run()
			{
				mStoreDir.mkdirs();
			}
		}).start();
	}

	public static ImageStore getInstance()
	{
		return SharedInstance;
	}

	/**
	 * Only the first call's cacheDir is used. getInstance returns null until this has been called.
	 */
	public static ImageStore initialize(File cacheDir)
	{
		if (SharedInstance == null)
			SharedInstance = new ImageStore(cacheDir);

		return SharedInstance;
	}

	public synchronized void clearMemoryCache()
	{
		mMemoryCache.clear();
		Log.d(TAG, "Cleared memory cache");
	}

	/**
	 * Saves a bitmap object into the memory cache.
	 * 
	 * @param url
	 *            Url of the image
	 * @param bitmap
	 *            Bitmap object to be cached
	 */
	protected synchronized void cacheBitmapInMemory(String url, Bitmap bitmap)
	{
		SoftReference<Bitmap> cache = new SoftReference<Bitmap>(bitmap);
		mMemoryCache.put(url, cache);
	}

	/**
	 * Finds the destination file given its url.
	 * 
	 * @param url
	 *            Url of the image
	 * @return A File object representing where the bitmap is cached
	 */
	protected File fileForUrl(String url)
	{
		return new File(mStoreDir, url.replaceAll("/|:", "_"));
	}

	/**
	 * Saves a bitmap into the memory cache and schedule asynchronous save on disk.
	 * 
	 * @param url
	 *            Url of the image
	 * @param bitmap
	 *            Bitmap object to be cached
	 * @param data
	 *            Raw encoded image data
	 */
	protected synchronized void cacheBitmap(final String url, final Bitmap bitmap, final byte[] data)
	{
		// Add bitmap to memory cache.
		cacheBitmapInMemory(url, bitmap);

		// Save to disk the raw image data, asynchronously so we don't block this task.
		final File file = new File(mStoreDir, String.format("%d-%d", System.currentTimeMillis(), ++mWriteCount));
		// The data is written under a temporary name and then renamed to the URL's file, so the
		// URL's name never refers to a half-written file.
		new Thread(new java.lang.Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// If a file with this temporary name already exists, nothing is written, but the
					// rename is still attempted.
					if (file.createNewFile())
					{
						OutputStream out = new FileOutputStream(file);
						try
						{
							out.write(data, 0, data.length);
						} finally
						{
							out.close();
						}
					}

					file.renameTo(fileForUrl(url));

				} catch (IOException e)
				{
					// A partly written temporary file is not kept.
					file.delete();
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Attempts to load the bitmap for the given url from disk.
	 * 
	 * @param url
	 *            Url of the image
	 * @return A Bitmap object, null if not present on cache
	 */
	protected synchronized Bitmap getBitmapFromDiskCache(String url)
	{
		File file = fileForUrl(url);
		InputStream in;

		try
		{
			if (file.exists())
			{
				in = new FileInputStream(file);
				// The whole file is read into one buffer sized from its length.
				byte data[] = new byte[(int) file.length()];

				try
				{
					in.read(data, 0, data.length);
				} finally
				{
					in.close();
				}

				// Data that cannot be decoded is treated the same as a missing file and gives
				// null.
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bitmap != null)
					return bitmap;
			}

		} catch (FileNotFoundException e)
		{
			// Do nothing
		} catch (IOException e)
		{
			// Do nothing
		}

		return null;
	}

	/**
	 * Attempts to load the bitmap for the given url from the memory cache.
	 * 
	 * @param url
	 *            Url of the image
	 * @return A Bitmap object, null if not present on cache
	 */
	protected synchronized Bitmap getBitmapFromMemoryCache(String url)
	{
		SoftReference<Bitmap> ref = mMemoryCache.get(url);
		return (ref != null) ? ref.get() : null;
	}

	/**
	 * Public method for getting any cached Bitmap. It will attempt to load from the memory cache first,
	 * and if not present will attempt load from disk. If it misses, it will return null.
	 * 
	 * @param url
	 *            Url of the image
	 * @return A Bitmap object, null if not present on cache
	 */
	public Bitmap getCachedBitmap(String url)
	{
		Bitmap bitmap = getBitmapFromMemoryCache(url);
		if (bitmap == null)
			bitmap = getBitmapFromDiskCache(url);

		return bitmap;
	}

	/**
	 * Public method for getting a Bitmap. If cached (memory or disk), it will return the corresponding Bitmap. If not
	 * present, will attempt to download and cache it. Note: this is a synchronous method, so it will block for
	 * loading/downloading the Bitmap.
	 * 
	 * @param url
	 * @return A Bitmap object, null if not present on cache and gets Interrupted/Timeout while downloading
	 */
	public Bitmap getBitmap(String url)
	{
		Bitmap bitmap = null;

		if (url != null && url.length() > 0)
		{
			// Do not queue the task, required that it runs on the same thread.
			Task task = new Task(url, null);
			// Blocks the calling thread for the lookup or download, with no callback.
			task.run();

			// Load it from cache. It should be fully downloaded by now, but could be null if it timeouts.
			bitmap = getCachedBitmap(url);
		}

		return bitmap;
	}

	/**
	 * Asynchronously download or load a Bitmap for the given url. It will invoke the Runnable object when finished, and
	 * pass a reference to the downloaded Bitmap (as a safety measure, callback will be skipped if the task was
	 * cancelled.)
	 * 
	 * @param url
	 *            Url of the image
	 * @param runnable
	 *            Runnable object that is executed once the task is finished. Can be null
	 * @return The task that was queued for execution. As a safety measure, the callback is not invoked if its
	 *         cancelled.
	 */
	public Task getFromUrl(String url, Runnable runnable)
	{
		final Task task = new Task(url, runnable);
		// Submission goes through the handler, so tasks reach the pool in the order they were
		// posted on the handler thread.
		mHandler.post(new java.lang.Runnable()
		{
			@Override
			public void run()
			{
				mService.submit(task);
			}
		});

		return task;
	}

	/**
	 * Runnable interface, that will receive the downloaded Bitmap once finished.
	 */
	public interface Runnable
	{
		public void run(Bitmap image);
	}

	/**
	 * Task to be queued to download or load images.
	 */
	public class Task implements java.lang.Runnable
	{
		protected String mUrl;
		protected Runnable mRunnable;
		protected boolean mCancelled;

		public Task(String url, Runnable runnable)
		{
			this.mUrl = url;
			this.mRunnable = runnable;
			this.mCancelled = false;
		}

		/**
		 * Cancels the task. The ImageStore.Runnable callback will be skipped but the task will not actually be
		 * stopped. This can be useful to e.g. cache an image for later usage for an hypothetical adapterView.
		 */
		public void cancel()
		{
			// Only the callback is suppressed. The download and the caching still happen.
			this.mCancelled = true;
		}

		/**
		 * Convenience method for committing the final bitmap to the callback.
		 */
		protected void commitBitmap(final Bitmap bitmap)
		{
			if (mRunnable != null)
			{
				mHandler.post(new java.lang.Runnable()
				{
					@Override
					public void run()
					{
						// The flag is checked on the handler thread at delivery time, so a cancel
						// that happens before delivery still suppresses the callback.
						if (!mCancelled)
							mRunnable.run(bitmap);
					}
				});
			}
		}

		/**
		 * Task work.
		 */
		@Override
		public void run()
		{
			// Attempt to load bitmap from memory cache
			Bitmap bitmap = getBitmapFromMemoryCache(mUrl);
			if (bitmap != null)
			{
				commitBitmap(bitmap);
			}
			else
			{
				// Attempt to load from disk cache
				bitmap = getBitmapFromDiskCache(mUrl);
				if (bitmap != null)
				{
					// Bitmap loaded. Save it to memory cache.
					commitBitmap(bitmap);

					final Bitmap bm = bitmap;
					// The memory-cache write is posted after the callback, so it runs on the
					// handler thread after the callback is delivered.
					mHandler.post(new java.lang.Runnable()
					{
						@Override
						public void run()
						{
							cacheBitmapInMemory(mUrl, bm);
						}
					});
				}
				else
				{
					DefaultHttpClient client = new DefaultHttpClient();
					try
					{
						// Download the bitmap
						HttpGet request = new HttpGet(mUrl);
						HttpResponse response = client.execute(request);

						// Make sure the response code is 200 OK
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
						{
							HttpEntity entity = response.getEntity();

							if (entity != null)
							{
								// Retrieve raw data and decode to bitmap
								final byte[] bytes = EntityUtils.toByteArray(entity);
								bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

								if (bitmap != null)
								{
									// Bitmap now loaded. Save it in memory cache, and asynchronously save the raw data
									// to disk. The memory cache is written here at once too, so a synchronous
									// getBitmap finds the bitmap right after this task.
									cacheBitmapInMemory(mUrl, bitmap);

									commitBitmap(bitmap);

									final Bitmap bm = bitmap;
									mHandler.post(new java.lang.Runnable()
									{
										@Override
										public void run()
										{
											cacheBitmap(mUrl, bm, bytes);
										}
									});
								}
							}
						}
					} catch (IOException e)
					{
						// An IOException ends the task without invoking the callback.
						Log.e(TAG, "Error downloading " + mUrl + " (" + e.getMessage() + ")");
					} finally
					{
						// Closes the connection, whatever the response was.
						client.getConnectionManager().shutdown();
					}
				}
			}
		}
	}
}
