/*
 * Carries one song between components as a Parcelable: its catalogue data, stored flags and
 * counts, and two extra fields, dwnPerc and dwning. DatabaseHelper neither reads nor writes these
 * two, so their values exist only in memory and in parcels. The private parcel constructor reads
 * fields back in the exact order writeToParcel writes them, so the two must change together.
 */
package calnetix.karaoke.sing.en.object;

import android.os.Parcel;
import android.os.Parcelable;

public class Song implements Parcelable {
    private int number;
    private String name;
    private String lyrics;
    private String path;
    private String keyword;
    private String type;
    private long upDate;
    private boolean fav;
    private boolean dwn;
    private int dwnTimes;
    private int sngTimes;
    private int dwnPerc;
    private boolean dwning;

    /**
     * Order matters: upDate comes before the flags and type after the counts, mirroring
     * writeToParcel; a mismatch shifts every later field.
     */
    private Song(Parcel in) {
        number = in.readInt();
        name = in.readString();
        lyrics = in.readString();
        path = in.readString();
        keyword = in.readString();
        upDate = in.readLong();
        // Booleans travel as one byte each, 1 for true and 0 for false.
        fav = in.readByte() == 1;
        dwn = in.readByte() == 1;
        dwnTimes = in.readInt();
        sngTimes = in.readInt();
        type = in.readString();
        dwnPerc = in.readInt();
        dwning = in.readByte() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(number);
        dest.writeString(name);
        dest.writeString(lyrics);
        dest.writeString(path);
        dest.writeString(keyword);
        dest.writeLong(upDate);
        dest.writeByte((byte) (fav ? 1 : 0));
        dest.writeByte((byte) (dwn ? 1 : 0));
        dest.writeInt(dwnTimes);
        dest.writeInt(sngTimes);
        dest.writeString(type);
        dest.writeInt(dwnPerc);
        dest.writeByte((byte) (dwning ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // Zero marks the parcel as holding no special objects such as file descriptors.
        return 0;
    }

    /**
     * Parcelable needs this public static CREATOR to rebuild single songs and arrays from a
     * parcel.
     */
    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }

        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }
    };

    public Song() {
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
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

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public long getUpDate() {
        return upDate;
    }

    public void setUpDate(long upDate) {
        this.upDate = upDate;
    }

    public boolean isFavorite() {
        return fav;
    }

    public void setFavorite(boolean fav) {
        this.fav = fav;
    }

    public boolean isDownload() {
        return dwn;
    }

    public void setDownload(boolean dwn) {
        this.dwn = dwn;
    }

    public int getDownloadTimes() {
        return dwnTimes;
    }

    public void setDownloadTimes(int dwnTimes) {
        this.dwnTimes = dwnTimes;
    }

    public int getSingTimes() {
        return sngTimes;
    }

    public void setSingTimes(int sngTimes) {
        this.sngTimes = sngTimes;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getDwnPercent() {
        return dwnPerc;
    }

    public void setDwnPercent(int dwnPerc) {
        this.dwnPerc = dwnPerc;
    }

    public boolean isDownloading() {
        return dwning;
    }

    public void setDownloading(boolean dwning) {
        this.dwning = dwning;
    }

}
