package com.calrera.lagurohanilirik;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The URI is the file name relative to the playlist's folder for assets,
 * a file path for local files, and a URL otherwise. Travels in intents and saved state as a
 * Parcelable.
 */
public class AudioItem implements Parcelable {

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()),
					in.readString(), in.readString(), in.readString(), in.readString(), in.readInt());
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	private final String uri;
	private final String title;
	private final String description;
	private final TrackType trackType;
	private final String artist;
	private final String album;
	private final String year;
	private final String date;
	/** Length in seconds; 0 or less when unknown. */
	private final int duration;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this(uri, title, description, trackType, "", "", "", "", 0);
	}

	public AudioItem(String uri, String title, String description, TrackType trackType, String artist,
			String album, String year, String date, int duration) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.date = date;
		this.duration = duration;
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getYear() {
		return year;
	}

	public String getDate() {
		return date;
	}

	public int getDuration() {
		return duration;
	}

	public TrackType getTrackType() {
		return trackType;
	}

	public boolean isLiveStream() {
		return trackType.isLiveStream();
	}

	/** A file on the device, bundled in the assets or not, played straight away. */
	public boolean isLocal() {
		return trackType == TrackType.LOCAL || trackType == TrackType.ASSET;
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/** A remote file that can be downloaded to the cache. */
	public boolean isDownloadable() {
		return trackType == TrackType.REMOTE;
	}

	/** A link with nothing to play. */
	public boolean isExternalLink() {
		return trackType == TrackType.LINK;
	}

	/**
	 * True when both items are the same track: same URI, title and type. Null never matches.
	 */
	public static boolean isSameItem(AudioItem a, AudioItem b) {
		return a != null && b != null && TextUtils.equals(a.uri, b.uri) && TextUtils.equals(a.title, b.title)
				&& a.trackType == b.trackType;
	}

	public boolean isSameAs(AudioItem other) {
		return isSameItem(this, other);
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
		out.writeString(trackType.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(date);
		out.writeInt(duration);
	}
}
