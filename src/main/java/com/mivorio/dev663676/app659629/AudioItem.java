package com.mivorio.dev663676.app659629;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: an asset file, a remote audio file or a live stream.
 * Parcelable, because it travels in intents and saved instance state.
 */
public class AudioItem implements Parcelable {

	/** Where a track comes from; decided by the playlist's track types array. */
	public enum StreamType {
		ASSET, FILE, STREAM;

		public boolean isLive() {
			return this == STREAM;
		}
	}

	public String title;
	/** Asset file name (relative to the playlist's folder) or http url. */
	public String uri;
	public String description;
	public String album;
	public String artist;
	public String year;
	public StreamType streamType = StreamType.FILE;

	private static final AudioItem EMPTY = new AudioItem("", null, "", StreamType.FILE);

	public AudioItem(String title, String uri, String description, StreamType streamType) {
		this.title = title;
		this.uri = uri;
		this.description = description;
		this.streamType = streamType;
	}

	/** An item that is the same as no other item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return streamType == StreamType.ASSET;
	}

	/** A remote url (file or live stream) that can be fetched by others. */
	public boolean hasShareableUrl() {
		return !isAsset() && uri != null && uri.length() > 0;
	}

	/** A remote url that the cache could download (callers exclude live streams themselves). */
	public boolean isDownloadable() {
		return hasShareableUrl();
	}

	/** Same track: same uri (an item without uri is the same as nothing). */
	public boolean isSameAs(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri);
	}

	/** Null-safe {@link #isSameAs}; two nulls are the same. */
	public static boolean isSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameAs(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(uri);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		dest.writeString(streamType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), StreamType.FILE);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.streamType = StreamType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
