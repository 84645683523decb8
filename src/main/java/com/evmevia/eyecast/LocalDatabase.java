/*
 * Stores recorded video frames in a local SQLite database. One name table lists each saved video
 * with its camera count, and each video gets up to four frame tables of its own, named from the
 * encoded title plus a suffix "1stc" to "4stc". SaveVideoTitle records the title and creates the
 * frame tables. saveImageToDatabase then appends frames to one of them, and the cursor and
 * min/max-time queries read them back. Titles pass through Utility's encoding before they become a
 * row value or table name, and are decoded again when listed. How many frame tables are made
 * depends on the camera selection stored in LocalPref, not on the count passed in.
 */
package com.evmevia.eyecast;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import com.evmevia.eyecast.objects.Image;

import java.util.ArrayList;
import java.util.HashMap;

public class LocalDatabase extends SQLiteOpenHelper {

    private static final String DatabaseName = "img_db";
    public static final int DatabaseVersion = 2;
    private static final String TAG = "LocalDatabase";
    /**
     * Kept so CreateFramesTables can read the stored camera selection through LocalPref.
     */
    Context mContext;

    /**
     * Column names of the name table, with one row per saved video holding its encoded title and
     * camera count.
     */
    public static abstract class Table_VideoName implements BaseColumns {
        public static final String Table_Name = "videoImage";
        public static final String VideoName = "videoName";
        public static final String CameraCount = "ccount";
        public static final String Id = "id";
    }

    /**
     * Column names shared by every per-video frame table; there is no fixed table name because
     * each video's tables are named from its encoded title.
     */
    public static abstract class Table_Video_Image implements BaseColumns {
        public static final String Id = "id";
        public static final String Time = "time";
        public static final String ImgBytes = "img_byte";
        public static final String FrameRate = "frate";
    }

    public LocalDatabase(Context context) {
        super(context, DatabaseName, null, DatabaseVersion);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only the name table is made when the database is first created; frame tables are created
        // per video in createImageTable.
        String CREATE_TABLE_VIDEO_NAME_TABLE = "CREATE TABLE "
                + Table_VideoName.Table_Name
                + " ("
                + Table_VideoName.Id + " INTEGER PRIMARY KEY autoincrement,"
                + Table_VideoName.VideoName + " TEXT, "
                + Table_VideoName.CameraCount + " TEXT "
                + " );";
        db.execSQL(CREATE_TABLE_VIDEO_NAME_TABLE);
    }

    /**
     * Removes the video's row from the name table by its encoded title, then empties its four
     * frame tables in order; the tables themselves stay and only their rows go. A missing table
     * makes execSQL throw, which is caught and logged, so the later deletes are skipped. For a
     * two-camera video the "3stc" delete fails and "4stc" is not reached, after the name row and
     * the first two tables were already cleared.
     */
    public void deleteSavedVideo(String VideoName) {
        SQLiteDatabase mDb = LocalDatabase.this.getWritableDatabase();
        try {
            //delete entry from video name table
            String encoded_video_title = Utility.getEncodedTableName(VideoName);
            mDb.delete(Table_VideoName.Table_Name, Table_VideoName.VideoName + "=?", new String[]{encoded_video_title});
            //clear video 1st frame table
            mDb.execSQL("delete from " + quoteIdentifier(encoded_video_title + "1stc"));
            //clear video 2nd frame table
            mDb.execSQL("delete from " + quoteIdentifier(encoded_video_title + "2stc"));
            //clear video 3rd frame table
            mDb.execSQL("delete from " + quoteIdentifier(encoded_video_title + "3stc"));
            //clear video 4th frame table
            mDb.execSQL("delete from " + quoteIdentifier(encoded_video_title + "4stc"));
        } catch (SQLException SQL) {
            SQL.printStackTrace();
            Log.wtf(TAG, SQL.toString());
        } finally {
            // Runs whether or not a delete threw, so the handle is closed on both paths.
            mDb.close();
        }
    }

    /**
     * Empty, so raising DatabaseVersion changes no tables on a device that already has the
     * database.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Wraps a name in double quotes and doubles any quote inside, so a"b becomes "a""b" and is
     * read as one identifier rather than as SQL.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Takes the frame table name as given, without encoding, so callers pass the full name such as
     * an encoded title plus "1stc". Rows come ordered by the time column ascending, or null is
     * returned if the query throws, e.g. for a missing table; the caller owns and closes the
     * cursor.
     */
    public Cursor getVideoCursor(String VideoName) {
        SQLiteDatabase mDb = LocalDatabase.this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = mDb.query(quoteIdentifier(VideoName), null, null, null, null, null, Table_Video_Image.Time + " ASC");
        } catch (SQLiteException kse) {

        }
        return cursor;
    }

    /**
     * Reads MAX(time) from the named frame table, named the same way as in getVideoCursor; a
     * missing table makes the query throw, which is caught so 0 is returned.
     */
    public Long getMaxTime(String VideoType) {
        long maxTime = 0;
        try {
            SQLiteDatabase mDb = LocalDatabase.this.getReadableDatabase();
            Cursor cursor = mDb.query(quoteIdentifier(VideoType), new String[]{
                    "MAX(" + Table_Video_Image.Time + ")"}, null, null, null, null, null);
            cursor.moveToFirst();
            maxTime = cursor.getLong(0);
            cursor.close();
        } catch (SQLiteException sq) {
            sq.printStackTrace();
        }
        return maxTime;
    }

    /**
     * Same as getMaxTime but with MIN, and likewise 0 when the table is missing.
     */
    public Long getMinTime(String VideoType) {
        long minTime = 0;
        try {
            SQLiteDatabase mDb = LocalDatabase.this.getReadableDatabase();
            Cursor cursor = mDb.query(quoteIdentifier(VideoType), new String[]{
                    "MIN(" + Table_Video_Image.Time + ")"}, null, null, null, null, null);
            cursor.moveToFirst();
            minTime = cursor.getLong(0);
            cursor.close();
        } catch (SQLiteException sq) {
            sq.printStackTrace();
        }
        return minTime;
    }

    /**
     * Walks every name-table row and returns one map per row: the decoded title under the
     * videoName key and the camera count, read back as a string, under "kkamerac". Rows with the
     * same title give separate maps; an empty table gives an empty list, and a query error returns
     * whatever was collected before it.
     */
    public ArrayList<HashMap<String, String>> getAllVideoList() {

        ArrayList<HashMap<String, String>> list = new ArrayList<>();

        SQLiteDatabase mDb = LocalDatabase.this.getWritableDatabase();
        try {
            Cursor cursor = mDb.query(Table_VideoName.Table_Name,
                    new String[]{Table_VideoName.VideoName, Table_VideoName.CameraCount}, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    String cameraCount = cursor.getString(cursor.getColumnIndex(Table_VideoName.CameraCount));
                    String FrameTitle = cursor.getString(cursor.getColumnIndex(Table_VideoName.VideoName));
                    HashMap<String, String> hmap = new HashMap<>();
                    hmap.put(Table_VideoName.VideoName, Utility.getDecodedTableName(FrameTitle));
                    hmap.put("kkamerac", cameraCount);
                    list.add(hmap);
                } while (cursor.moveToNext());
            }
            mDb.close();
            cursor.close();
        } catch (SQLiteException se) {
            se.printStackTrace();
        }
        return list;
    }

    /**
     * Returns decoded titles in table order with duplicates dropped by the contains check, so two
     * rows for "a b" give one entry.
     */
    public ArrayList<String> getAllVideoNames() {
        ArrayList<String> list = new ArrayList<>();

        SQLiteDatabase mDb = LocalDatabase.this.getWritableDatabase();
        try {
            Cursor cursor = mDb.query(Table_VideoName.Table_Name,
                    new String[]{Table_VideoName.VideoName}, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    String mFrameTitle = cursor.getString(cursor.getColumnIndex(Table_VideoName.VideoName));
                    String FrameTitle = Utility.getDecodedTableName(mFrameTitle);
                    if (!list.contains(FrameTitle)) {
                        list.add(FrameTitle);
                    }
                } while (cursor.moveToNext());
            }
            mDb.close();
            cursor.close();
        } catch (SQLiteException se) {
            se.printStackTrace();
        }
        return list;
    }

    /**
     * Encodes the title, adds a name row, then creates the frame tables, closing the database only
     * after both. Any exception is logged rather than thrown. The count is stored as given, while
     * how many frame tables exist depends on LocalPref's camera list.
     */
    public void SaveVideoTitle(String Title, int cameraCount) {
        String VideoTitle = Utility.getEncodedTableName(Title);
        SQLiteDatabase mDb = LocalDatabase.this.getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put(Table_VideoName.VideoName, VideoTitle);
            cv.put(Table_VideoName.CameraCount, cameraCount);
            mDb.insert(Table_VideoName.Table_Name, null, cv);
            //create video frames tables
            CreateFramesTables(VideoTitle);
            mDb.close();
        } catch (Exception e) {
            Log.wtf("saving video name", e.toString());
        }
    }

    /**
     * Appends one frame to the table named by encoding name, so to reach a table made by
     * SaveVideoTitle the name is the raw title plus its suffix: "cam park1stc" maps to
     * "tablecam__park1stc". insert returns the new row id, or -1 when the insert fails, such as
     * for a repeated time that the unique constraint rejects, or for a missing table.
     */
    public void saveImageToDatabase(String name, Image image) {
        String tableName = Utility.getEncodedTableName(name);
        SQLiteDatabase mDb = LocalDatabase.this.getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put(Table_Video_Image.Time, image.getFrameTime());
            cv.put(Table_Video_Image.ImgBytes, image.getImageBytes());
            cv.put(Table_Video_Image.FrameRate, image.getFrameRate());
            long position = mDb.insert(quoteIdentifier(tableName), null, cv);
            Log.wtf("POSITION", "" + position);
            mDb.close();
        } catch (Exception e) {
            Log.wtf("saveimg", e.toString());
        }
    }

    /**
     * Builds one frame table with a unique time column. A CREATE failure, such as the table
     * already existing for a reused title, is caught and printed so saving continues.
     */
    private void createImageTable(String Table_Name) {
        SQLiteDatabase db = this.getWritableDatabase();
        String CREATE_IMG_TABLE = "CREATE TABLE "
                + quoteIdentifier(Table_Name)
                + " ("
                + Table_Video_Image.Id + " INTEGER PRIMARY KEY autoincrement,"
                + Table_Video_Image.Time + " TEXT unique,"
                + Table_Video_Image.FrameRate + " TEXT, "
                + Table_Video_Image.ImgBytes + " BOLB "
                + " );";
        try {
            db.execSQL(CREATE_IMG_TABLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates one table per selected camera, capped at four: a stored list "3,7" has size 2 and
     * gives the "1stc" and "2stc" tables. A stored empty string still splits into one element, so
     * one table is made; with no stored list none are.
     */
    private void CreateFramesTables(String VideoTitle) {
        LocalPref pref = new LocalPref(mContext);
        int size = pref.getSelectedCamsList().size();
        if (size > 0) {
            createImageTable(VideoTitle + "1stc");
        }
        if (size > 1) {
            createImageTable(VideoTitle + "2stc");
        }
        if (size > 2) {
            createImageTable(VideoTitle + "3stc");
        }
        if (size > 3) {
            createImageTable(VideoTitle + "4stc");
        }
    }
}
