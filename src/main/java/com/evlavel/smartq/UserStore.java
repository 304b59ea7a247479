/*
 * Keeps the account list as a Gson JSON array under "users", and each account's settings as
 * separate strings keyed by its row id, e.g. row 3's authType under "3.authType". init must run
 * first, since every other method reads prefs. Each change commits and then reloads the list, so
 * users and currentUser are always freshly parsed objects, not the ones callers passed.
 */
package com.evlavel.smartq;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The accounts saved on this device, each with its own key/value settings (authType, isFIDO,
 * isFirst, the PIN secret). Kept in the "smartq_users" preferences; currentUser is the account
 * logged in last.
 */
public abstract class UserStore {
    /**
     * Replaced on every reload by the parsed account with the same login name, or null if that
     * account is gone.
     */
    public static SmartQUser currentUser = null;

    private static SharedPreferences prefs;
    /**
     * In-memory copy of the "users" JSON, read by lookups and rebuilt by reloadUsers.
     */
    private static ArrayList<SmartQUser> users = new ArrayList<SmartQUser>();

    public static class SmartQUser {
        public long rowId;
        public String loginName;
        public String secret;
    }

    public static void init(Context context) {
        prefs = context.getSharedPreferences("smartq_users", Context.MODE_PRIVATE);
    }

    public static void reloadUsers() {
        // An absent "users" key parses as the empty array, giving an empty list.
        users = new ArrayList<SmartQUser>(Arrays.asList(new Gson().fromJson(prefs.getString("users", "[]"), SmartQUser[].class)));
        if (currentUser != null) {
            // Repointed after every reload, so removing the current account leaves currentUser
            // null.
            currentUser = findByUserId(currentUser.loginName);
        }
    }

    /**
     * Returns null when no account has this login name.
     */
    public static SmartQUser findByUserId(String userId) {
        for (SmartQUser user : users) {
            if (user.loginName.equals(userId)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Adds the account, or replaces the one with the same login name (keeping its row id and
     * settings), and makes it the current user.
     */
    public static void saveUser(SmartQUser user) {
        SmartQUser saved = findByUserId(user.loginName);
        if (saved == null) {
            // Row ids come from a counter starting at 1 and are not reused until clearAll; any
            // rowId the caller set on a new user is overwritten.
            user.rowId = prefs.getLong("nextRowId", 1);
            prefs.edit().putLong("nextRowId", user.rowId + 1).commit();
            users.add(user);
        } else {
            // Keeping the old row id keeps every "rowId.key" setting attached to the replaced
            // account.
            user.rowId = saved.rowId;
            users.set(users.indexOf(saved), user);
        }
        currentUser = user;
        storeUsers();
    }

    public static void removeByUserId(SmartQUser user) {
        SmartQUser saved = findByUserId(user.loginName);
        if (saved != null) {
            SharedPreferences.Editor editor = prefs.edit();
            for (String key : prefs.getAll().keySet()) {
                // The dot prevents prefix clashes: row 3 removes "3.authType" but not
                // "31.authType".
                if (key.startsWith(saved.rowId + ".")) {
                    editor.remove(key);
                }
            }
            editor.commit();
            users.remove(saved);
            storeUsers();
        }
    }

    /**
     * This also clears nextRowId, so new accounts start again from row id 1.
     */
    public static void clearAll() {
        prefs.edit().clear().commit();
        users.clear();
        currentUser = null;
    }

    public static String getValue(long rowId, String key) {
        return prefs.getString(rowId + "." + key, null);
    }

    public static void putValue(long rowId, String key, String value) {
        prefs.edit().putString(rowId + "." + key, value).commit();
    }

    public static void removeValue(long rowId, String key) {
        prefs.edit().remove(rowId + "." + key).commit();
    }

    /**
     * Returns an empty map when nobody is current; otherwise userId and authType, with authType
     * null when unset.
     */
    public static HashMap getCurrentUserMap() {
        return currentUser == null ? new HashMap() : toMap(currentUser);
    }

    public static ArrayList<HashMap> getUsers() {
        ArrayList<HashMap> list = new ArrayList<HashMap>();
        for (SmartQUser user : users) {
            list.add(toMap(user));
        }
        return list;
    }

    private static HashMap toMap(SmartQUser user) {
        HashMap map = new HashMap();
        map.put("userId", user.loginName);
        map.put("authType", getValue(user.rowId, "authType"));
        return map;
    }

    /**
     * Commits first and then reloads, so the list and currentUser match what was saved.
     */
    private static void storeUsers() {
        prefs.edit().putString("users", new Gson().toJson(users)).commit();
        reloadUsers();
    }
}
