/*
 * Holds per-uri cache records and derives each uri's download file name. Setters create a record
 * on first use, while getters fall back to a fresh empty CacheItem, so reads never add entries.
 * Status changes go to a single listener. The map travels in intent extras as a Parcelable,
 * without that listener.
 */
package com.obneria.megamix;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

// uri からキャッシュ項目への対応表
public class AudioCacheMap implements AudioCacheStore, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Insertion order sets the order in which entries are written to parcels and by
	 * AudioCacheSaver, which reads this field directly.
	 */
	final Map<String, CacheItem> items = new LinkedHashMap<>();
	private AudioCacheListener listener;

	// 未知の uri なら項目を追加する
	private CacheItem item(String uri) {
		CacheItem item = this.items.get(uri);
		if (item == null) {
			item = new CacheItem();
			this.items.put(uri, item);
		}
		return item;
	}

	@Override
	public void setStatus(String uri, CacheStatus status) {
		CacheItem item = this.item(uri);
		// The listener hears only real transitions: setting READY on an item that is already READY
		// calls nothing.
		if (item.status != status) {
			item.status = status;
			if (this.listener != null) {
				this.listener.onStatusChanged(uri, status);
			}
		}
	}

	@Override
	public CacheStatus getStatus(String uri) {
		return this.getItem(uri).status;
	}

	@Override
	public void setProgress(String uri, int progress) {
		this.item(uri).progress = progress;
	}

	@Override
	public void setProgressWithStatus(String uri, int progress, CacheStatus status) {
		// Progress is stored first, so a listener that reacts to the status already sees the new
		// progress.
		this.setProgress(uri, progress);
		this.setStatus(uri, status);
	}

	@Override
	public void setCompleted(String uri, boolean completed) {
		this.item(uri).completed = completed;
	}

	@Override
	public void setPath(String uri, String path) {
		this.item(uri).path = path;
	}

	// uri のハッシュに元の拡張子を付けた名前
	@Override
	public String getFileName(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		int dot = name == null ? -1 : name.lastIndexOf('.');
		try {
			byte[] hash = MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8));
			// The positive BigInteger and %040x keep leading zero bytes, so the 20-byte SHA-1
			// digest always gives exactly 40 hex digits.
			return String.format("%040x", new BigInteger(1, hash)) + (dot < 0 ? "" : name.substring(dot));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String getPath(String uri) {
		return this.getItem(uri).path;
	}

	@Override
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.obneria.megamix/cache/audio").getPath();
	}

	@Override
	public CacheItem getItem(String uri) {
		CacheItem item = this.items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public boolean isCached(String uri) {
		return this.getItem(uri).completed;
	}

	@Override
	public void setListener(AudioCacheListener listener) {
		this.listener = listener;
	}

	@Override
	public String generatePath(String uri) {
		return new File(this.getCacheDirectory(), this.getFileName(uri)).getPath();
	}

	@Override
	public boolean contains(String uri) {
		return this.items.containsKey(uri);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	// リスナーは書き出さない
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order here must match createFromParcel; it differs from the file layout that
		// AudioCacheSaver uses.
		dest.writeInt(this.items.size());
		for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.path);
			dest.writeString(item.status.name());
			dest.writeInt(item.progress);
			dest.writeInt(item.completed ? 1 : 0);
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			for (int n = source.readInt(); n > 0; n--) {
				// Fields are set directly, so no listener runs during the rebuild; an unknown
				// status name throws IllegalArgumentException.
				CacheItem item = map.item(source.readString());
				item.path = source.readString();
				item.status = CacheStatus.valueOf(source.readString());
				item.progress = source.readInt();
				item.completed = source.readInt() != 0;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
