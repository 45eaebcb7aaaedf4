/*
 * Describes one playlist track by URI, title, description and ItemType, plus artist, album and
 * year, which are the only mutable fields. Parceling writes and reads the seven fields in the same
 * order, and Builder creates items with FILE as the default type. normalize and isSameTrack
 * compare tracks by location only, while equals and hashCode compare every field.
 */
package com.renveria.alanwalkernewalbum;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track comes from. The names are those of the Audio508196_track_types array.
	 */
	public enum ItemType {
		ASSET,
		FILE,
		REMOTE,
		LIVE;

		public boolean isLive() {
			return this == LIVE;
		}
	}

	/**
	 * Every empty() call returns this one instance, so its artist, album and year must not be set.
	 */
	private static final AudioItem EMPTY = new AudioItem("", null, null, ItemType.FILE);

	public final String uri;
	public final String title;
	public final String description;
	public final ItemType type;
	public String artist;
	public String album;
	public String year;

	AudioItem(String uri, String title, String description, ItemType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * Returns the shared item with no track
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * A remote, not live track can be downloaded to the cache
	 */
	public boolean isCacheable() {
		// Only REMOTE passes, so LIVE, ASSET and FILE items are never cached.
		return type == ItemType.REMOTE;
	}

	/**
	 * A file on the device
	 */
	public boolean isLocal() {
		return type == ItemType.FILE;
	}

	public boolean isAsset() {
		return type == ItemType.ASSET;
	}

	/**
	 * Returns an asset track's path in the assets: relative to the playlist's folder when one is
	 * set, for example folder "audio" and uri "a.mp3" give "audio/a.mp3"
	 */
	public String getAssetPath(String folder) {
		return (folder != null && folder.length() > 0) ? folder + "/" + uri : uri;
	}

	/**
	 * Returns a uri without its file scheme and surrounding blanks, "" for null
	 */
	public static String normalize(String uri) {
		if (uri == null) return "";
		uri = uri.trim();
		return uri.startsWith("file://") ? uri.substring(7) : uri;
	}

	/**
	 * Whether two items are the same track: both present, with the same normalized uri
	 */
	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		return a != null && b != null && normalize(a.uri).equalsIgnoreCase(normalize(b.uri));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof AudioItem)) return false;
		AudioItem other = (AudioItem)o;
		// Every field takes part here, unlike in isSameTrack. Keep hashCode's array in step with
		// this list.
		return ObjectUtils.equals(uri, other.uri) && ObjectUtils.equals(title, other.title)
				&& ObjectUtils.equals(description, other.description) && type == other.type
				&& ObjectUtils.equals(artist, other.artist) && ObjectUtils.equals(album, other.album)
				&& ObjectUtils.equals(year, other.year);
	}

	@Override
	public int hashCode() {
		return java.util.Arrays.hashCode(new Object[]{uri, title, description, type, artist, album, year});
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// type is written by name and must not be null. createFromParcel turns it back with
		// valueOf.
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {

		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so these reads match the write order: uri,
			// title, description, then type.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), ItemType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	/**
	 * Builds an item
	 */
	public static class Builder {
		public String uri;
		public String title;
		public String description;
		/**
		 * A builder whose type is never set gives a FILE item.
		 */
		public ItemType type = ItemType.FILE;

		public AudioItem build() {
			return new AudioItem(uri, title, description, type);
		}
	}
}
