/*
 * Makes items Parcelable so they can travel in intents and bundles. Two items count as the same
 * track when their uri matches. The source tells AudioService whether to open an asset from the
 * playlist folder or hand the uri to MediaPlayer.
 */
package com.ixlerel.dev6716.app753441;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.URLUtil;

/**
 * A track of a playlist: where it comes from, its address and what is known about it.
 */
public class AudioItem implements Parcelable {

  /**
   * Where a track comes from; the track types of the playlist arrays name these in lower case.
   */
  public enum Source {
    ASSET, FILE, REMOTE, STREAM, PLAYLIST;

    public boolean isLive() {
      return this == STREAM;
    }
  }

  public String title;
  public String description;
  /* An asset's name in the playlist's folder, a file's path, or a URL. */
  public String uri;
  public String album;
  public String artist;
  public String year;
  /**
   * Defaults to REMOTE. It must not be null, because writeToParcel calls name() on it.
   */
  public Source source = Source.REMOTE;

  public AudioItem() {
  }

  public static AudioItem emptyItem() {
    AudioItem item = new AudioItem();
    // Only uri and title are set, so callers can read them without null checks. The other fields
    // stay null.
    item.uri = "";
    item.title = "";
    return item;
  }

  /* The address is a web address, which a share names. */
  public boolean isActive() {
    return URLUtil.isNetworkUrl(uri);
  }

  /* The track is fetched from a server, so it can be downloaded unless it is live. */
  public boolean isPlayable() {
    return source == Source.REMOTE || source == Source.STREAM;
  }

  public boolean isAsset() {
    return source == Source.ASSET;
  }

  public boolean isSameItem(AudioItem other) {
    return areSameItems(this, other);
  }

  /* Two items are the same track when they have the same address. */
  public static boolean areSameItems(AudioItem first, AudioItem second) {
    // Two null references count as the same. TextUtils.equals also treats two items whose uri are
    // both null as the same track.
    return first == second
        || (first != null && second != null && TextUtils.equals(first.uri, second.uri));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // createFromParcel reads the fields back in this exact order. A field added or moved here must
    // be changed there as well.
    out.writeString(title);
    out.writeString(description);
    out.writeString(uri);
    out.writeString(album);
    out.writeString(artist);
    out.writeString(year);
    out.writeString(source.name());
  }

  public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      AudioItem item = new AudioItem();
      item.title = in.readString();
      item.description = in.readString();
      item.uri = in.readString();
      item.album = in.readString();
      item.artist = in.readString();
      item.year = in.readString();
      // An unknown source name makes valueOf throw IllegalArgumentException.
      item.source = Source.valueOf(in.readString());
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
