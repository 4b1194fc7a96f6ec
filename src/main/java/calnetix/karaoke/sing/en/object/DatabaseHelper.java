/*
 * Keeps songs and recordings in a local SQLite database with a song table and a record table. Each
 * method opens the database, does one query or write, and closes it again. Lists are paged 100
 * rows at a time, where page 1 starts at offset 0. A song row is kept while it is a favourite or
 * downloaded: actFavorite and actDownload update the flag or insert the song when no row exists,
 * and cleanDB deletes rows that have neither flag. Readers map columns by position, so their index
 * order must match the CREATE TABLE statements.
 */
package calnetix.karaoke.sing.en.object;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * onUpgrade does nothing, so raising this version alters no existing schema.
     */
    private static final int DB_VER = 1;
    private static final String DB_NAME = "eKaraoke.db";
    /**
     * RecordFragment treats exactly 100 returned rows as a full page, so that check has to follow
     * any change here.
     */
    private static final int ROW_PER_PAGE = 100;

    /**
     * Used only to build the download path of a song in getSongList.
     */
    private Context mContext;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VER);
        mContext = context;
    }

    /**
     * SQLiteOpenHelper calls this once, when the database file does not exist yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("@calnetix", "Creating database...");
        String query;

        //song
        query = "CREATE TABLE song(number INTEGER PRIMARY KEY, name TEXT, lyrics TEXT," +
                "path TEXT, keyword TEXT, sing INTEGER, down INTEGER, type TEXT, fav INTEGER," +
                " dwn INTEGER, date INTEGER)";
        // getSongList reads by index: number 0, name 1, lyrics 2, path 3, keyword 4, sing 5, down
        // 6, type 7, fav 8, dwn 9, date 10.
        db.execSQL(query);

        //record
        query = "CREATE TABLE record(rec_id INTEGER PRIMARY KEY, name TEXT, lyrics TEXT," +
                "path TEXT, url TEXT, date INTEGER)";
        // getRecordList reads by index: rec_id 0, name 1, lyrics 2, path 3, url 4, date 5.
        db.execSQL(query);

        Log.d("@calnetix", "Database created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    public void addSong(Song song) {
        ContentValues value = new ContentValues();
        SQLiteDatabase db = this.getWritableDatabase();

        value.put("number", song.getNumber());
        value.put("name", song.getName());
        value.put("lyrics", song.getLyrics());
        value.put("path", song.getPath());
        value.put("keyword", song.getKeyword());
        value.put("sing", song.getSingTimes());
        value.put("down", song.getDownloadTimes());
        value.put("type", song.getType());
        // A boolean is stored as 1 or 0, which is what the fav = 1 and dwn = 1 filters match.
        value.put("fav", song.isFavorite());
        value.put("dwn", song.isDownload());
        value.put("date", song.getUpDate());

        // SQLiteDatabase.insert returns -1 rather than throwing when the number already exists, so
        // a duplicate is dropped without error.
        db.insert("song", null, value);

        db.close();
    }

    public void addRecord(Record record) {
        ContentValues value = new ContentValues();
        SQLiteDatabase db = this.getWritableDatabase();

        value.put("rec_id", record.getRecId());
        value.put("name", record.getName());
        value.put("lyrics", record.getLyrics());
        value.put("path", record.getPath());
        value.put("url", record.getShareUrl());
        value.put("date", record.getRecDate());

        db.insert("record", null, value);

        db.close();

    }

    public void remRecord(Record record) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Only rec_id selects the row; the other fields of the record are not compared.
        db.delete("record", "rec_id = ?", new String[]{String.valueOf(record.getRecId())});

        db.close();
    }

    public void updateRecUrl(long id, String url) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues value = new ContentValues();
        value.put("url", url);

        db.update("record", value, "rec_id = ?", new String[]{String.valueOf(id)});

        db.close();
    }

    public List<Song> getSongList(int type, int page) {
        // Pages start at 1, e.g. page 1 gives offset 0 and page 3 gives offset 200.
        int offset = (page * ROW_PER_PAGE) - ROW_PER_PAGE;
        List<Song> data = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;

        // type 1 lists favorites, anything else lists downloads
        if (type == 1)
            cursor = db.rawQuery("SELECT * FROM song WHERE fav = 1 ORDER BY name COLLATE LOCALIZED ASC LIMIT " + ROW_PER_PAGE + " OFFSET " + offset, null);
        else
            cursor = db.rawQuery("SELECT * FROM song WHERE dwn = 1 ORDER BY name COLLATE LOCALIZED ASC LIMIT " + ROW_PER_PAGE + " OFFSET " + offset, null);

        if (cursor.moveToFirst()) {
            do {
                Song s = new Song();
                s.setNumber(cursor.getInt(0));
                s.setName(cursor.getString(1));
                s.setLyrics(cursor.getString(2));
                s.setKeyword(cursor.getString(4));
                s.setSingTimes(cursor.getInt(5));
                s.setDownloadTimes(cursor.getInt(6));
                s.setType(cursor.getString(7));
                s.setFavorite(cursor.getInt(8) == 1);
                s.setDownload(cursor.getInt(9) == 1);
                s.setUpDate(cursor.getLong(10));
                // A downloaded song's path is rebuilt as the app files directory plus "/" plus its
                // number, e.g. number 42 gives ".../42"; the stored path column is used only when
                // the song is not downloaded.
                s.setPath(s.isDownload() ? mContext.getFilesDir() + "/" + s.getNumber() : cursor.getString(3));
                data.add(s);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return data;
    }

    public List<Record> getRecordList(int page) {
        int offset = (page * ROW_PER_PAGE) - ROW_PER_PAGE;
        List<Record> data = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        // Ordered oldest first by date, so each new page continues after the rows already shown.
        Cursor cursor = db.rawQuery("SELECT * FROM record ORDER BY date ASC LIMIT " + ROW_PER_PAGE + " OFFSET " + offset, null);

        if (cursor.moveToFirst()) {
            do {
                Record r = new Record();
                r.setRecId(cursor.getLong(0));
                r.setName(cursor.getString(1));
                r.setLyrics(cursor.getString(2));
                r.setPath(cursor.getString(3));
                r.setShareUrl(cursor.getString(4));
                r.setRecDate(cursor.getLong(5));
                data.add(r);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return data;
    }

    public void actFavorite(boolean fav, Song sng) {
        int num;
        ContentValues value = new ContentValues();
        SQLiteDatabase db = this.getWritableDatabase();

        value.put("fav", fav);
        num = db.update("song", value, "number = ?", new String[]{String.valueOf(sng.getNumber())});
        // The database is closed before addSong, which opens its own connection.
        db.close();

        // A zero update count means no row exists yet; the inserted row takes its flags from the
        // Song object itself, not from the fav argument.
        if (num == 0)
            addSong(sng);
    }

    public void actDownload(boolean dwn, Song sng) {
        int num;
        ContentValues value = new ContentValues();
        SQLiteDatabase db = this.getWritableDatabase();

        value.put("dwn", dwn);
        num = db.update("song", value, "number = ?", new String[]{String.valueOf(sng.getNumber())});
        db.close();

        if (num == 0)
            addSong(sng);
    }

    public int[] getFavNumList() {
        SQLiteDatabase db = this.getReadableDatabase();
        // getCount sizes the array exactly, and numbers come back in ascending order.
        Cursor cursor = db.rawQuery("SELECT number FROM song WHERE fav = ? ORDER BY number ASC", new String[]{"1"});
        int num = cursor.getCount();
        int data[] = new int[num];
        int index = 0;

        if (cursor.moveToFirst()) {
            do {
                data[index] = cursor.getInt(0);
                index++;
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return data;
    }

    public int[] getDwnNumList() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT number FROM song WHERE dwn = ? ORDER BY number ASC", new String[]{"1"});
        int num = cursor.getCount();
        int data[] = new int[num];
        int index = 0;

        if (cursor.moveToFirst()) {
            do {
                data[index] = cursor.getInt(0);
                index++;
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return data;
    }

    /**
     * For each stored song number, finds the first Song in data with that number and copies only
     * its download and sing counts. Songs in data that have no row are ignored, and no rows are
     * inserted or deleted. The cost grows with stored rows times list size.
     */
    public void updateOffline(List<Song> data) {
        SQLiteDatabase dbr = this.getReadableDatabase();
        SQLiteDatabase dbw = this.getWritableDatabase();
        ContentValues value = new ContentValues();

        Cursor cursor = dbr.rawQuery("SELECT number FROM song", null);

        if (cursor.moveToFirst()) {
            do {
                int num = cursor.getInt(0);

                for (Song sng : data) {
                    if (sng.getNumber() != num) continue;

                    // One ContentValues is reused across updates, so it is cleared to keep fields
                    // from a previous song out.
                    value.clear();

                    value.put("down", sng.getDownloadTimes());
                    value.put("sing", sng.getSingTimes());

                    dbw.update("song", value, "number = ?", new String[]{String.valueOf(num)});

                    break;
                }

            } while (cursor.moveToNext());
        }

        cursor.close();
        dbw.close();
        dbr.close();
    }

    public void cleanDB() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Record rows are not touched; only songs with neither flag set are removed.
        db.delete("song", "fav = ? AND dwn = ?", new String[]{"0", "0"});
        db.close();
    }
}
