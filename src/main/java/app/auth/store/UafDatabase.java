/*
 * Keeps one SQLite table, user_reg, of registrations identified by unique_id and described by
 * type, aa_id, app_id and username, plus text columns count, fail_count, salt and iv. One
 * process-wide helper opens uaf_database at schema version 3; callers get an SQLiteDatabase from
 * it and pass it into each record method. Rows are found either by exact unique_id or by username
 * (any case) together with aa_id, and come back as AuthRecord objects. updateCount and
 * updateFailCount look a row up by username and aa_id, decrypt the chosen counter with
 * CryptoHelper under a caller-supplied label, and write it back re-encrypted under that row's
 * unique_id. Exceptions raised inside each record transaction are caught and logged, so callers
 * see null, false, an empty string or 0.
 */
package app.auth.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import crypto.CryptoHelper;

import javax.crypto.Cipher;

/**
 * SQLiteOpenHelper subclass used as a singleton through getInstance; the private constructor keeps
 * callers from opening a second helper.
 */
public class UafDatabase extends SQLiteOpenHelper {

    private static final String TAG = "d";
    /**
     * Created lazily by the synchronized getInstance and reused for the rest of the process.
     */
    private static UafDatabase instance;

    private UafDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // getInstance passes the name "uaf_database"; SQLiteOpenHelper calls onCreate for a new
        // file and onUpgrade when an existing file was made at a version below 3.
        super(context, name, null, 3);
    }

    /**
     * Synchronized, so concurrent first calls still create one helper; later calls return it
     * whatever Context they pass.
     */
    public static synchronized UafDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new UafDatabase(context, "uaf_database", null, 3);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            // A freshly created table already has fail_count, so the ALTER TABLE in onUpgrade only
            // matters for files made at an earlier version.
            db.execSQL("CREATE TABLE IF NOT EXISTS user_reg " +
                    "(_id INTEGER PRIMARY KEY," +
                    "type VARCHAR," +
                    "unique_id VARCHAR," +
                    "aa_id VARCHAR," +
                    "app_id VARCHAR," +
                    "username VARCHAR," +
                    "count VARCHAR," +
                    "fail_count VARCHAR," +
                    "salt VARCHAR," +
                    "iv VARCHAR)");
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // The transaction stays unmarked, so endTransaction rolls it back and the table is not
            // created; the error is only printed.
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any move to a higher version runs the single ALTER TABLE adding fail_count with an
        // empty-string default for existing rows; if the statement throws, for example because the
        // column is already there, the error is printed and onUpgrade returns normally.
        if (newVersion > oldVersion) {
            try {
                db.execSQL("ALTER TABLE user_reg ADD COLUMN fail_count VARCHAR DEFAULT ''");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the first row by ascending _id whose unique_id equals the argument exactly, or null
     * when none matches or the query throws. uniqueId in the result is the argument; every other
     * field is the stored text, so count and fail_count come back as written by the update
     * methods.
     */
    public static AuthRecord findByUniqueId(SQLiteDatabase db, String uniqueId) {
        AuthRecord user = null;
        db.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = db.query("user_reg",
                    new String[]{"_id", "type", "aa_id", "app_id", "username", "count", "fail_count", "salt", "iv"},
                    "unique_id=?", new String[]{uniqueId}, null, null, "_id ASC");
            // moveToFirst is false for an empty result, leaving user null; rows after the first
            // are ignored.
            if (cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex("_id");
                cursor.getInt(idIndex);

                int typeIndex = cursor.getColumnIndex("type");
                String type = cursor.getString(typeIndex);

                int aaIdIndex = cursor.getColumnIndex("aa_id");
                String aaId = cursor.getString(aaIdIndex);

                int appIdIndex = cursor.getColumnIndex("app_id");
                String appId = cursor.getString(appIdIndex);

                int userNameIndex = cursor.getColumnIndex("username");
                String userName = cursor.getString(userNameIndex);

                int countIndex = cursor.getColumnIndex("count");
                String count = cursor.getString(countIndex);

                int failCountIndex = cursor.getColumnIndex("fail_count");
                String failCount = cursor.getString(failCountIndex);

                int saltIndex = cursor.getColumnIndex("salt");
                String salt = cursor.getString(saltIndex);

                int ivIndex = cursor.getColumnIndex("iv");
                String iv = cursor.getString(ivIndex);

                AuthRecord item = new AuthRecord();
                item.type = type;
                item.uniqueId = uniqueId;
                item.aaId = aaId;
                item.appId = appId;
                item.userName = userName;
                item.count = count;
                item.iv = iv;
                item.salt = salt;
                item.failCount = failCount;

                user = item;
            }
            cursor.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "get user record exception: " + e.getMessage());
        } finally {
            db.endTransaction();
        }

        return user;
    }

    /**
     * Matches username ignoring case and aa_id exactly, returning the first such row by ascending
     * _id or null. The record carries the caller's username and aaId rather than the stored
     * spellings; only uniqueId and the other columns come from the row.
     */
    public static AuthRecord findByUsernameAndAaId(SQLiteDatabase db, String username, String aaId) {
        AuthRecord user = null;
        db.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = db.query("user_reg",
                    new String[]{"unique_id", "_id", "type", "aa_id", "app_id", "count", "fail_count", "salt", "iv"},
                    "username=? COLLATE NOCASE AND aa_id=?", new String[]{username, aaId}, null, null, "_id ASC");
            if (cursor.moveToFirst()) {
                int uniqueIdIndex = cursor.getColumnIndex("unique_id");
                String uniqueId = cursor.getString(uniqueIdIndex);

                int idIndex = cursor.getColumnIndex("_id");
                cursor.getInt(idIndex);

                int typeIndex = cursor.getColumnIndex("type");
                String type = cursor.getString(typeIndex);

                int appIdIndex = cursor.getColumnIndex("app_id");
                String appId = cursor.getString(appIdIndex);

                int countIndex = cursor.getColumnIndex("count");
                String count = cursor.getString(countIndex);

                int failCountIndex = cursor.getColumnIndex("fail_count");
                String failCount = cursor.getString(failCountIndex);

                int saltIndex = cursor.getColumnIndex("salt");
                String salt = cursor.getString(saltIndex);

                int ivIndex = cursor.getColumnIndex("iv");
                String iv = cursor.getString(ivIndex);

                AuthRecord item = new AuthRecord();
                item.uniqueId = uniqueId;
                item.type = type;
                item.aaId = aaId;
                item.appId = appId;
                item.userName = username;
                item.count = count;
                item.failCount = failCount;
                item.salt = salt;
                item.iv = iv;

                user = item;
            }
            cursor.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "get user record exception: " + e.getMessage());
        } finally {
            db.endTransaction();
        }

        return user;
    }

    /**
     * True only when findByUniqueId returns a row; a caught query exception also gives false.
     */
    public final boolean hasRecord(SQLiteDatabase db, String uniqueId) {
        AuthRecord record = findByUniqueId(db, uniqueId);
        return (record != null);
    }

    /**
     * Returns the unique_id of the first row matching the username (any case) and aaId, or "" when
     * none does, so callers test for an empty string rather than null.
     */
    public final String getUniqueId(SQLiteDatabase db, String userName, String aaId) {
        String uniqueId = "";
        AuthRecord record = findByUsernameAndAaId(db, userName, aaId);
        if (record != null) {
            if (aaId.equalsIgnoreCase(record.aaId)) {
                uniqueId = record.uniqueId;
            }
        }
        return uniqueId;
    }

    /**
     * Inserts only when no row already has exactly this unique_id; returns false for such a
     * duplicate, for an insert result of -1 or after a caught exception. username and aa_id are
     * not checked, so two rows may share them under different unique_ids, and the lookups by name
     * then return the one with the lower _id.
     */
    public final boolean insertRecord(SQLiteDatabase db, AuthRecord record) {
        boolean result = false;
        if (hasRecord(db, record.uniqueId)) {
            result = false;
        }
        else {
            db.beginTransaction();
            try {
                ContentValues cv = new ContentValues();
                cv.put("type", record.type);
                cv.put("unique_id", record.uniqueId);
                cv.put("aa_id", record.aaId);
                cv.put("app_id", record.appId);
                cv.put("username", record.userName);
                cv.put("count", record.count);
                cv.put("fail_count", record.failCount);
                cv.put("salt", record.salt);
                cv.put("iv", record.iv);
                // insert returns the new row id or -1, so any id other than -1 counts as success.
                result = db.insert("user_reg", null, cv) != -1;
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
            db.delete("user_reg", "unique_id=?", new String[]{uniqueId});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "delete user records exception: " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Finds the row by username and aa_id, rewrites every column from that record with count
     * replaced by the incremented, re-encrypted value, and returns the new count. fail_count, salt
     * and iv keep their stored text.
     */
    public final int updateCount(SQLiteDatabase db, String userName, String aaId, String label, boolean reset) {
        int i = 0;
        AuthRecord record = findByUsernameAndAaId(db, userName, aaId);
        String uniqueId = record.uniqueId;
        // hasRecord looks the unique_id up again in its own transaction, and the update
        // transaction begins only after that lookup has finished.
        if (hasRecord(db, uniqueId)) {
            db.beginTransaction();
            try {
                ContentValues cv = new ContentValues();
                cv.put("type", record.type);
                cv.put("unique_id", record.uniqueId);
                cv.put("aa_id", record.aaId);
                cv.put("app_id", record.appId);
                cv.put("username", record.userName);
                cv.put("fail_count", record.failCount);
                cv.put("salt", record.salt);
                cv.put("iv", record.iv);

                // Decrypt and encrypt both take label as the key. Stored "4" becomes "5" and 5 is
                // returned, while a value that does not parse as an int restarts at 1. If decrypt
                // throws, nothing is written and 0 is returned.
                String s = CryptoHelper.cryptValue(Cipher.DECRYPT_MODE, label, record.count);
                try {
                    i = Integer.parseInt(s);
                    i++;
                } catch (Exception e) {
                    i = 1;
                }
                s = CryptoHelper.cryptValue(Cipher.ENCRYPT_MODE, label, String.valueOf(i));
                cv.put("count", s);
                // Keyed on the unique_id read from the row, so the case-insensitive username match
                // does not widen which rows are updated.
                db.update("user_reg", cv, "unique_id=?", new String[]{uniqueId});
                db.setTransactionSuccessful();
            } catch (Exception e2) {
                e2.printStackTrace();
                Log.d(TAG, "update user record fail count exception: " + e2.getMessage());
            } finally {
                db.endTransaction();
            }
        }
        return i;
    }


    /**
     * Same flow as updateCount but on fail_count, with count written back unchanged; when reset is
     * set the stored value is never decrypted.
     */
    public final int updateFailCount(SQLiteDatabase db, String userName, String aaId, String label, boolean reset) {
        int index = 0;
        AuthRecord record = findByUsernameAndAaId(db, userName, aaId);
        String uniqueId = record.uniqueId;
        if (hasRecord(db, uniqueId)) {
            db.beginTransaction();
            try {
                ContentValues cv = new ContentValues();
                cv.put("type", record.type);
                cv.put("unique_id", record.uniqueId);
                cv.put("aa_id", record.aaId);
                cv.put("app_id", record.appId);
                cv.put("username", record.userName);
                cv.put("count", record.count);
                cv.put("salt", record.salt);
                cv.put("iv", record.iv);
                String s;
                // With reset, 0 is encrypted and stored, and 0 is returned.
                if (reset) {
                    index = 0;
                } else {
                    // Stored "2" becomes 3 and text that does not parse restarts at 1; if
                    // decryption throws, the catch below skips the write, the transaction rolls
                    // back and 0 is returned.
                    s = CryptoHelper.cryptValue(Cipher.DECRYPT_MODE, label, record.failCount);
                    try {
                        index = Integer.parseInt(s);
                        index++;
                    } catch (Exception e) {
                        index = 1;
                    }
                }
                s = String.valueOf(index);
                // The label that decrypted the counter also re-encrypts it, so the next call can
                // read it back with the same label.
                cv.put("fail_count", CryptoHelper.cryptValue(Cipher.ENCRYPT_MODE, label, s));
                db.update("user_reg", cv, "unique_id=?", new String[]{uniqueId});
                db.setTransactionSuccessful();
            } catch (Exception e2) {
                e2.printStackTrace();
                Log.d(TAG, "update user record fail count exception: " + e2.getMessage());
            } finally {
                db.endTransaction();
            }
        }
        return index;
    }

    /**
     * Scans every row whose aa_id equals the argument exactly, then deletes by unique_id each row
     * whose username and aa_id also match ignoring case. Deleting by unique_id removes any other
     * row sharing that unique_id as well. The deletes run in the same transaction as the scan, so
     * they commit together or are all rolled back.
     */
    public static void deleteByUsernameAndAaId(SQLiteDatabase db, String username, String aaId) {
        db.beginTransaction();
        try {
            Cursor cursor = db.rawQuery("SELECT  * FROM user_reg" + " WHERE aa_id=?", new String[]{aaId});

            if (cursor.moveToFirst()) {
                do {
                    int nameIndex = cursor.getColumnIndex("username");
                    int aaIdIndex = cursor.getColumnIndex("aa_id");
                    int uuidIndex = cursor.getColumnIndex("unique_id");
                    String FIDO2_USERNAME = cursor.getString(nameIndex);
                    String FIDO2_AAID = cursor.getString(aaIdIndex);
                    String FIDO2_UUID = cursor.getString(uuidIndex);

                    // The username check ignores case, so an argument "ABC" removes a row stored
                    // as "abc".
                    if (username.equalsIgnoreCase(FIDO2_USERNAME) && aaId.equalsIgnoreCase(FIDO2_AAID))
                        db.delete("user_reg", "unique_id=?", new String[]{FIDO2_UUID});
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "[" + "deleteUserInfo" + "][" + "e" + "] " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }
}
