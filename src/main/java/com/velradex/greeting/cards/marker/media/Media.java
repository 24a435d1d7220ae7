/*
 * Lets a saved card be passed between screens in a Bundle or Intent: writeToParcel writes the
 * three fields, and the Parcel constructor, reached through CREATOR, reads them back.
 */
package com.velradex.greeting.cards.marker.media;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One saved card: its content Uri (path), display name and MediaStore id.
 */
public class Media implements Parcelable {

    /**
     * Required by Parcelable; the platform uses it to rebuild Media objects and arrays from a
     * Parcel.
     */
    public static final Creator<Media> CREATOR = new Creator<Media>() {
        @Override
        public Media createFromParcel(Parcel in) {
            return new Media(in);
        }

        @Override
        public Media[] newArray(int size) {
            return new Media[size];
        }
    };

    private String path;
    private String name;
    private long id;

    public Media() {
    }

    /**
     * Reads in the same order writeToParcel writes (path, name, id); changing one order without
     * the other mixes up the fields.
     */
    protected Media(Parcel in) {
        path = in.readString();
        name = in.readString();
        id = in.readLong();
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** The editor names the same content Uri string "uri". */
    public void setUri(String uri) {
        this.path = uri;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(name);
        dest.writeLong(id);
    }
}
