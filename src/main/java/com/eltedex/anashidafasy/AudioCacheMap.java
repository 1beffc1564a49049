package com.eltedex.anashidafasy;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: a map from a file URL to its CacheItem. Setters create the entry a URL lacks,
 * and a status change is reported to the listener. It travels in intents as a Parcelable and is
 * stored by AudioCacheSaver and AudioCacheLoader, both in the format of writeTo and readFrom.
 */
public final class AudioCacheMap implements AudioCacheStore, Parcelable {

	/** Shared empty map; AudioCacheService replaces it before setting a listener. */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	/** The entry for the URL, created with status NONE when there is none. */
	private CacheItem entry(String fileUrl) {
		CacheItem item = items.get(fileUrl);
		if (item == null) {
			item = CacheItem.empty();
			items.put(fileUrl, item);
		}
		return item;
	}

	private void changeStatus(String fileUrl, CacheItem item, DownloadStatus status) {
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				listener.onStatusChanged(fileUrl, status);
			}
		}
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	/**
	 * A file in the cache folder named by the hash of the whole URL and its last path segment,
	 * e.g. "1a2b3c4d_track.mp3".
	 */
	@Override
	public String createPath(String fileUrl) {
		String segment = Uri.parse(fileUrl).getLastPathSegment();
		String name = segment != null ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "";
		return getCacheFolder() + "/" + Integer.toHexString(fileUrl.hashCode()) + "_" + name;
	}

	@Override
	public boolean hasFile(String fileUrl) {
		CacheItem item = items.get(fileUrl);
		return item != null && item.downloaded;
	}

	@Override
	public boolean containsItem(String fileUrl) {
		return items.containsKey(fileUrl);
	}

	@Override
	public String getFilePath(String fileUrl) {
		return getItem(fileUrl).path;
	}

	@Override
	public String getFileName(String fileUrl) {
		return new File(getFilePath(fileUrl)).getName();
	}

	/** The app's cache folder on external storage; it needs no Context. */
	@Override
	public String getCacheFolder() {
		return Environment.getExternalStorageDirectory() + "/Android/data/com.eltedex.anashidafasy/cache";
	}

	@Override
	public void setPath(String fileUrl, String filePath) {
		entry(fileUrl).path = filePath;
	}

	@Override
	public void setProgress(String fileUrl, int progress) {
		entry(fileUrl).progress = progress;
	}

	@Override
	public void setItem(String fileUrl, int progress, DownloadStatus status) {
		CacheItem item = entry(fileUrl);
		item.progress = progress;
		changeStatus(fileUrl, item, status);
	}

	@Override
	public void setStatus(String fileUrl, DownloadStatus status) {
		changeStatus(fileUrl, entry(fileUrl), status);
	}

	@Override
	public void setDownloaded(String fileUrl, boolean downloaded) {
		entry(fileUrl).downloaded = downloaded;
	}

	@Override
	public CacheItem getItem(String fileUrl) {
		CacheItem item = items.get(fileUrl);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public DownloadStatus getStatus(String fileUrl) {
		return getItem(fileUrl).status;
	}

	/** Writes every entry: URL, path, progress, status name, downloaded flag. */
	void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeUTF(item.path);
			out.writeInt(item.progress);
			out.writeUTF(item.status.name());
			out.writeBoolean(item.downloaded);
		}
	}

	/** Reads a map written by writeTo. */
	static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		for (int n = in.readInt(); n > 0; n--) {
			String url = in.readUTF();
			map.items.put(url, new CacheItem(in.readUTF(), in.readInt(),
					DownloadStatus.valueOf(in.readUTF()), in.readBoolean()));
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/** The entries only, in the writeTo format; the listener stays behind. */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			writeTo(new DataOutputStream(bytes));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		dest.writeByteArray(bytes.toByteArray());
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			try {
				return readFrom(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
