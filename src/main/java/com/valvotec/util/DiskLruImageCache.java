/*
 * Stores compressed bitmaps as files in a cache subdirectory, each named after its key's hash code
 * in hex. put writes the file, then deletes files oldest-modified first until the total fits
 * maxSize. getBitmap refreshes the file's modification time, so reads count as use. All public
 * methods are synchronized on the instance.
 */
package com.valvotec.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Bitmap cache on disk (cache directory/uniqueName). When the files exceed the given size the
 * least recently used ones are deleted.
 */
public class DiskLruImageCache {

	private final File dir;
	private final long maxSize;
	private final Bitmap.CompressFormat format;
	private final int quality;

	public DiskLruImageCache(Context context, String uniqueName, int diskCacheSize, Bitmap.CompressFormat format, int quality) {
		this.dir = new File(context.getCacheDir(), uniqueName);
		this.dir.mkdirs();
		this.maxSize = diskCacheSize;
		this.format = format;
		this.quality = quality;
	}

	private File file(String key) {
		// For example "abc" hashes to 96354, which gives the file "17862". Keys with equal hash
		// codes share one file, so a later put overwrites the earlier one.
		return new File(dir, Integer.toHexString(key.hashCode()));
	}

	public synchronized void put(String key, Bitmap bitmap) {
		try {
			FileOutputStream out = new FileOutputStream(file(key));
			// Uses the format and quality from the constructor; a write failure is only printed,
			// and trimming still runs.
			bitmap.compress(format, quality, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		File[] files = dir.listFiles();
		if (files == null) return;
		// Sorted by ascending modification time, so the least recently used files come first.
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		long size = 0;
		for (File f : files) size += f.length();
		// With maxSize 100 KB and files of 60, 50 and 40 KB from oldest to newest, only the 60 KB
		// file is deleted, leaving 90 KB. A single file larger than maxSize is deleted as well,
		// even the one just written.
		for (int i = 0; i < files.length && size > maxSize; i++) {
			size -= files[i].length();
			files[i].delete();
		}
	}

	/**
	 * Returns the cached bitmap or null.
	 */
	public synchronized Bitmap getBitmap(String key) {
		File f = file(key);
		if (!f.exists()) return null;
		// Touched before decoding so this entry moves to the end of the eviction order at the next
		// put.
		f.setLastModified(System.currentTimeMillis());
		// BitmapFactory returns null when the file cannot be decoded, the same result as a cache
		// miss.
		return BitmapFactory.decodeFile(f.getPath());
	}

	public synchronized void clearCache() {
		File[] files = dir.listFiles();
		if (files != null) for (File f : files) f.delete();
	}
}
