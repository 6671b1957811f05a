/*
 * Keeps per-comic files on external storage: image bytes in a hidden ".cache" folder or a
 * "Favorites" folder, plus a text file of rectangles in ".cache". Image writes run on a new
 * background thread. That thread takes its bytes from the caller, else from an existing cache
 * copy, else from the network. Reads look in the cache first and then in Favorites. The cache
 * folder is trimmed by deleting the oldest files until its total size fits a limit, which is 10
 * MiB in the default call.
 */
package com.cytetec.ragecomics;

import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class Storage {
	/**
	 * Written as the first field of every rects file. A file that starts with any other number is
	 * ignored when read, so raising this value discards older files.
	 */
	private static final int RECTS_CACHE_VERSION = 2;
	
	/**
	 * The folder is created on each call if needed. The name joins the comic id and the last URL
	 * path segment with a hyphen: id 42 with a URL ending in /img/b.png gives "42-b.png". A URL
	 * with no path segments gives the id alone.
	 */
	private static File getComicImageFile(RageComic comic, String dirname) {
		File dir = new File(Utils.getExternalStorageDirectory(), dirname);
		dir.mkdirs();
		String filename = null;
		Uri uri = Uri.parse(comic.getUrl());
		if (uri != null) {
			List<String> paths = uri.getPathSegments();
			if (paths != null && paths.size() > 0) {
				filename = paths.get(paths.size() - 1);
			}
		}
		if (filename != null) {
			filename = String.format("%s-%s", comic.getComicId(), filename);
		}
		else {
			filename = comic.getComicId();
		}
		return new File(dir, filename);
	}
	
	public static File getCachedComicImageFile(RageComic comic) {
		return getComicImageFile(comic, ".cache");
	}
	
	public static File getStoredComicImageFile(RageComic comic) {
		return getComicImageFile(comic, "Favorites");
	}
	
	/**
	 * Returns null when neither the cache copy nor the Favorites copy exists.
	 */
	public static File getPresentCachedComicImageFile(RageComic comic) {
		File file = getCachedComicImageFile(comic);
		if (!file.exists()) {
			// The comic isn't cached, check if it's stored
			file = getStoredComicImageFile(comic);
			if (!file.exists()) {
				file = null;
			}
		}

		return file;
	}

	static byte[] getCachedComicImageData(RageComic comic) {
		byte[] data = null;
		File file = getPresentCachedComicImageFile(comic);
		if (file != null && file.exists()) {
			InputStream stream = null;
			try {
				stream = new FileInputStream(file);
				data = new byte[(int) file.length()];
				stream.read(data);
				stream.close();
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
				data = null;
			}
			catch (IOException e) {
				e.printStackTrace();
				data = null;
			}
			finally {
				IOUtils.closeQuietly(stream);
			}
		}
		return data;
	}
	
	private static void writeComicData(final RageComic comic, final File file, final byte[] data) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] bytes = data;

				// Without caller bytes, an existing copy is reused before downloading. When the
				// target is the cache file itself, that lookup is skipped.
				if (bytes == null) {
					// Cache has priority
					File cache = Storage.getCachedComicImageFile(comic);
					if (!file.equals(cache))
						bytes = Storage.getCachedComicImageData(comic);
				}

				// If the download also returns null, nothing is written.
				if (bytes == null)
					bytes = Utils.fetchUrlBytes(comic.getUrl());

				if (bytes != null) {
					OutputStream stream = null;
					try {
						stream = new FileOutputStream(file);
						stream.write(bytes, 0, bytes.length);
						stream.close();
					}
					catch (IOException e) {
						// A partial file is removed, so it is never read as the image.
						IOUtils.closeQuietly(stream);
						file.delete();
						e.printStackTrace();
					}
					catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Returns at once, because the write happens later on its own thread; the file may not exist
	 * yet when this returns.
	 */
	public static void cacheComicImageData(final RageComic comic, final byte[] data) {
		File file = getCachedComicImageFile(comic);
		writeComicData(comic, file, data);
	}
	
	static void storeComicImageData(final RageComic comic, final byte[] data) {
		File file = getStoredComicImageFile(comic);
		writeComicData(comic, file, data);
	}

	private static File getComicRectsFile(RageComic comic) {
		File dir = new File(Utils.getExternalStorageDirectory(), ".cache");
		dir.mkdirs();
		String filename = String.format("rects-%s.text", comic.getComicId());
		return new File(dir, filename);
	}
	
	/**
	 * Format is the version, then one colon-separated "left,top,right,bottom" group per rect. Two
	 * rects give "2:0,0,10,20:0,20,10,40", and an empty list gives just "2". Write errors are only
	 * logged.
	 */
	static void cacheComicRects(RageComic comic, List<Rect> rects) {
		File file = getComicRectsFile(comic);
		StringBuilder builder = new StringBuilder();
		builder.append(RECTS_CACHE_VERSION);
		for (Rect rect : rects) {
			builder.append(":");
			String value = String.format("%d,%d,%d,%d", rect.left, rect.top, rect.right, rect.bottom);
			builder.append(value);
		}
		try {
			FileUtils.writeStringToFile(file, builder.toString());
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when the file is missing, unreadable, has another version, or has a group whose
	 * numbers fail to parse. A file holding only "2" yields an empty list.
	 */
	static List<Rect> cachedComicRects(RageComic comic) {
		File file = getComicRectsFile(comic);
		String value = null;
		if (file.exists()) {
			try {
				value = FileUtils.readFileToString(file, "ASCII");
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (value != null) {
			String[] pieces = value.split(":");
			if (pieces != null && pieces.length > 0) {
				int version = -1;
				try {
					version = Integer.parseInt(pieces[0]);
				}
				catch (NumberFormatException e) {
					e.printStackTrace();
				}
				if (version == RECTS_CACHE_VERSION) {
					List<Rect> rects = new ArrayList<Rect>();
					for (int i = 1; i < pieces.length; i++) {
						String piece = pieces[i];
						String[] points = piece.split(",");
						try {
							int left = Integer.parseInt(points[0]);
							int top = Integer.parseInt(points[1]);
							int right = Integer.parseInt(points[2]);
							int bottom = Integer.parseInt(points[3]);
							Rect rect = new Rect(left, top, right, bottom);
							rects.add(rect);
						}
						catch (NumberFormatException e) {
							e.printStackTrace();
							rects = null;
							break;
						}
					}
					return rects;
				}
			}
		}
		return null;
	}

	private static void deleteFile(File file) {
		if (file != null)
			if (file.exists())
				file.delete();
	}
	
	static void cleanComicImageData(RageComic comic) {
		deleteFile(getCachedComicImageFile(comic));
		deleteFile(getStoredComicImageFile(comic));
	}
	
	protected static long getFilesSize(File[] files) {
		long result = 0;
		if (files != null) {
			for (File file : files) {
				if (file != null)
					result += file.length();
			}
		}
		return result;
	}
	
	public static void cleanCacheDir(File cacheDir, long maxCacheSize) {
		File[] files = cacheDir.listFiles();
		
		long cacheSize = getFilesSize(files);
		Log.d("RAGE", String.format("Cache size is %d", cacheSize));
		
		if (cacheSize > maxCacheSize) {
			// Files are sorted oldest first by modification time. Removal goes from the start of
			// the list, so the oldest files are deleted first.
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					return (new Long(a.lastModified())).compareTo(b.lastModified());
				}
			});
			
			List<File> fileList = new ArrayList<File>(Arrays.asList(files));
			while (cacheSize > maxCacheSize) {
				int index = 0;
				File file = fileList.get(index);
				file.delete();
				
				// Size is recomputed after each deletion. The deleted file now has length 0, so it
				// drops out of the sum before it leaves the list.
				cacheSize = getFilesSize(fileList.toArray(new File[0]));
				Log.d("RAGE", String.format("Cache size is %d", cacheSize));
				
				fileList.remove(index);
			}
		}
	}
	
	public static void cleanCacheDirs() {
		File cacheDir = getRootCacheDir();
		// 10 * 1024 * 1024 = 10,485,760 bytes.
		long maxCacheSize = 10 * 1024 * 1024;
		cleanCacheDir(cacheDir, maxCacheSize);
	}
	
	public static File getRootCacheDir() {
		return new File(Utils.getExternalStorageDirectory(), ".cache");
	}
}
