/*
 * Holds one saved recording (id, name, lyrics, file path, share URL and date) and carries it
 * through a Parcel. writeToParcel and the private Parcel constructor must handle the same six
 * fields in the same order: a long, four strings, then a long. Android uses CREATOR to rebuild the
 * object on the receiving side.
 */
package calnetix.karaoke.sing.en.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A saved recording; Parcelable so it can be passed to PlayRecord as the "rec2play" extra.
 */
public class Record implements Parcelable {
    private long recId;
    private String name;
    private String lyrics;
    private String path;
    private String shareUrl;
    private long recDate;

    /**
     * Fields are read in the order writeToParcel writes them.
     */
    private Record(Parcel in) {
        recId = in.readLong();
        name = in.readString();
        lyrics = in.readString();
        path = in.readString();
        shareUrl = in.readString();
        recDate = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field added or moved here must change the same way in the Parcel constructor, or
        // every later value is read into the wrong field.
        dest.writeLong(recId);
        dest.writeString(name);
        dest.writeString(lyrics);
        dest.writeString(path);
        dest.writeString(shareUrl);
        dest.writeLong(recDate);
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no content flags are set.
        return 0;
    }

    /**
     * Android looks this field up by name when it unparcels a Record, so it must stay public,
     * static, final and named CREATOR.
     */
    public static final Creator<Record> CREATOR = new Creator<Record>() {
        @Override
        public Record[] newArray(int size) {
            return new Record[size];
        }

        @Override
        public Record createFromParcel(Parcel in) {
            return new Record(in);
        }
    };

    /**
     * Callers build a Record field by field from here, as the tests' record helper does. Numbers
     * start at 0 and strings at null.
     */
    public Record() {
    }

    public long getRecId() {
        return recId;
    }

    public void setRecId(long recId) {
        this.recId = recId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLyrics() {
        return lyrics;
    }

    public void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public long getRecDate() {
        return recDate;
    }

    public void setRecDate(long recDate) {
        this.recDate = recDate;
    }
}
