/*
 * Keeps one SQLite table, motp_user_reg, whose rows hold a unique_id with its salt, user_data and
 * a fail_count counter, all stored as text. One process-wide helper opens the motp_database file;
 * callers get an SQLiteDatabase from it and pass that handle into each record method. Reads turn
 * the first matching row into a UserRecord, addUserRecord inserts only when no row has the same
 * unique_id, and updateFailCount rewrites a row with a new encrypted counter. Each query or write
 * runs in its own transaction, and exceptions raised inside it are caught and logged, so callers
 * see null, false or 0 instead.
 */
package app.auth.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.teltevio.stonepass.libstonepass_sdk.SdkCipher;

/**
 * Schema version 1 with an empty onUpgrade, so onCreate defines the only table layout this helper
 * knows.
 */
public class MotpDatabase extends SQLiteOpenHelper {

    private static final String TAG = "a";
    /**
     * Created lazily by getInstance and then kept for the life of the process.
     */
    private static MotpDatabase instance;

    private MotpDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // getInstance supplies the name "motp_database"; the value given to SQLiteOpenHelper here
        // is version 1 and a null cursor factory.
        super(context, name, null, 1);
    }

    /**
     * Synchronized, so concurrent first calls still create one helper; every later call returns
     * that same instance whatever Context it passes.
     */
    public static synchronized MotpDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new MotpDatabase(context, "motp_database", null, 1);
        }
        return instance;
    }

    /**
     * SQLiteOpenHelper calls this when the database file is first created, not on each open.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            // IF NOT EXISTS lets the statement run without error when the table is already there;
            // _id as INTEGER PRIMARY KEY is the rowid, so later inserts normally get larger _id
            // values and the "_id ASC" reads return the earliest row first.
            db.execSQL("CREATE TABLE IF NOT EXISTS motp_user_reg " +
                    "(_id INTEGER PRIMARY KEY,unique_id VARCHAR,salt VARCHAR," +
                    "user_data VARCHAR,fail_count VARCHAR)");
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // A failure leaves the transaction unmarked, so endTransaction rolls it back and the
            // table is not created; the error is only printed.
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the first row, by ascending _id, whose unique_id equals the argument ignoring case,
     * or null when none matches or the query throws. The record's uniqueId is the argument as
     * passed, not the stored spelling, and fail_count is the stored text, which updateFailCount
     * writes encrypted.
     */
    public static UserRecord getUserRecord(SQLiteDatabase db, String uniqueId) {
        UserRecord user = null;
        db.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = db.query("motp_user_reg",
                    new String[]{"_id", "salt", "user_data","fail_count"},
                    "unique_id=? COLLATE NOCASE", new String[]{uniqueId}, null, null, "_id ASC");
            // moveToFirst is false for an empty result, leaving user null; any rows after the
            // first are ignored.
            if (cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex("_id");
                cursor.getInt(idIndex);

                int saltIndex = cursor.getColumnIndex("salt");
                String salt = cursor.getString(saltIndex);

                int userDataIndex = cursor.getColumnIndex("user_data");
                String userData = cursor.getString(userDataIndex);

                int failCountIndex = cursor.getColumnIndex("fail_count");
                String failCount = cursor.getString(failCountIndex);

                UserRecord item = new UserRecord();
                item.uniqueId = uniqueId;
                item.salt = salt;
                item.userData = userData;
                item.failCount = failCount;

                user = item;
            }
            cursor.close();
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "get user record exception: " + e.getMessage());
        }
        finally {
            db.endTransaction();
        }

        return user;
    }

    /**
     * Same as getUserRecord except that unique_id must match exactly, case included: a row stored
     * as "ABC" is found by getUserRecord("abc") but not here, and hasUserRecord and
     * updateFailCount both go through this method.
     */
    private static UserRecord queryUserRecord(SQLiteDatabase db, String uniqueId) {
        UserRecord user = null;
        db.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = db.query("motp_user_reg",
                    new String[]{"_id", "salt", "user_data","fail_count"},
                    "unique_id=?", new String[]{uniqueId}, null, null, "_id ASC");
            if (cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex("_id");
                cursor.getInt(idIndex);

                int saltIndex = cursor.getColumnIndex("salt");
                String salt = cursor.getString(saltIndex);

                int userDataIndex = cursor.getColumnIndex("user_data");
                String userData = cursor.getString(userDataIndex);

                int failCountIndex = cursor.getColumnIndex("fail_count");
                String failCount = cursor.getString(failCountIndex);

                UserRecord item = new UserRecord();
                item.uniqueId = uniqueId;
                item.salt = salt;
                item.userData = userData;
                item.failCount = failCount;

                user = item;
            }
            cursor.close();
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "get user record exception: " + e.getMessage());
        }
        finally {
            db.endTransaction();
        }

        return user;
    }

    /**
     * True only when queryUserRecord returns a row; a caught query exception also gives false,
     * because the helper then returns null.
     */
    public final boolean hasUserRecord(SQLiteDatabase db, String uniqueId) {
        UserRecord user = queryUserRecord(db, uniqueId);
        return (user != null);
    }

    /**
     * Returns false for an exact-case duplicate unique_id, for an insert result of -1, or when an
     * exception is caught. fail_count is written exactly as given; updateFailCount later reads it
     * through SdkCipher.decryptField.
     */
    public final boolean addUserRecord(SQLiteDatabase db, UserRecord user) {
        boolean result = false;
        if (hasUserRecord(db, user.uniqueId)) {
            result = false;
        }
        else {
            db.beginTransaction();
            try {
                ContentValues cv = new ContentValues();
                cv.put("unique_id", user.uniqueId);
                cv.put("salt", user.salt);
                cv.put("user_data", user.userData);
                cv.put("fail_count", user.failCount);
                // insert returns the new row id, or -1 on failure, so any other value counts as
                // success.
                result = db.insert("motp_user_reg", null, cv) != -1;
                db.setTransactionSuccessful();
            }
            catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "add user record exception: " + e.getMessage());
            }
            finally {
                db.endTransaction();
            }
        }
        return result;
    }

    /**
     * Removes every row whose unique_id matches exactly, case included; finding no row is not an
     * error.
     */
    public static void deleteUserRecords(SQLiteDatabase db, String uniqueId) {
        db.beginTransaction();
        try {
            db.delete("motp_user_reg", "unique_id=?", new String[]{uniqueId});
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "delete user records exception: " + e.getMessage());
        }
        finally {
            db.endTransaction();
        }
    }

    // reset stores 0; otherwise the stored counter is decrypted and increased by one
    public final int updateFailCount(SQLiteDatabase db, String id, boolean reset) {
        int result = 0;

        // With no row for the id nothing is updated and 0 is returned; the update is keyed on the
        // row's unique_id.
        UserRecord user = queryUserRecord(db, id);
        if (user == null) {
            return result;
        }
        // This is the id argument again, because queryUserRecord copies its argument into the
        // record.
        String uniqueId = user.uniqueId;

        if (hasUserRecord(db, uniqueId)) {
            db.beginTransaction();
            try {
                // All columns are rewritten from the record just read and fail_count is replaced
                // below, so only the counter actually changes.
                ContentValues cv = new ContentValues();
                cv.put("unique_id", user.uniqueId);
                cv.put("salt", user.salt);
                cv.put("user_data", user.userData);
                cv.put("fail_count", user.failCount);

                int count = 0;
                String s;
                if (!reset) {
                    // decryptField is called with mode 1 and encryptField with mode 2, both with the
                    // id as the first argument. A value that does not parse as an int counts as the
                    // first failure: stored "2" becomes "3", unreadable text becomes "1".
                    s = SdkCipher.decryptField(id, user.failCount, 1);
                    try {
                        count = Integer.parseInt(s);
                        count++;
                    }
                    catch (Exception ex) {
                        count = 1;
                    }
                    result = count;
                }
                s = String.valueOf(count);
                s = SdkCipher.encryptField(id, s, 2);
                cv.put("fail_count", s);
                // Keyed on the exact unique_id, the same match queryUserRecord used to find the
                // row.
                db.update("motp_user_reg", cv, "unique_id=?", new String[]{uniqueId});
                db.setTransactionSuccessful();
            }
            catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "update user record fail count exception: " + e.getMessage());
            }
            finally {
                db.endTransaction();
            }
        }
        return result;
    }

}
