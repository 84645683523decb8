/*
 * Wraps two SharedPreferences stores. A private file holds the signed-in user's identity, names,
 * email, permissions and selected cameras. The app's default preferences hold server settings, the
 * login id and a version string. Each setter opens an editor on one store and commits
 * synchronously, and each getter returns a fixed default when its key is absent. The
 * comma-separated camera string saved by saveCameraId is what getSelectedCamsList splits, and
 * LocalDatabase uses its size to decide how many frame tables a video gets; the password alone
 * lives in a static field instead of either store.
 */
package com.evmevia.eyecast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lint about commit in editors is silenced; every edit here commits on the calling thread and
 * blocks until written.
 */
@SuppressLint("CommitPrefEdits")
public class LocalPref {

    /**
     * Keys for the private file read and written through pref; ClearAllPreferences wipes all of
     * them at once.
     */
    private static final String
            KEY_Client_id = "client_id"
            , KEY_USER_ID = "usr_id"
            , KEY_Comp_SUB = "compSUB"
            , KEY_LastCam = "lst_came"
            , KEY_FIRST = "first"
            , KEY_SECOND = "second"
            , KEY_MAIL = "eamil"
            , Key_CanChangeGroup = "cngp"
            , Key_CateGories = "cnct";


    // settings keys
    private static final String
            KEY_URL = "kURL"
            , KEY_Port = "kPort"
            , KEY_AppName = "kapn"
            , Key_UID = "kuid"
            , Key_UPassword = "kup"
            , Key_CURRENT_VERSION = "kcurrent_version";

    Context my_context;

    /**
     * Private file named "PreferencesName", opened with mode 0, which keeps it private to the app.
     */
    SharedPreferences pref;
    /**
     * App-wide default preferences, untouched by ClearAllPreferences.
     */
    SharedPreferences setttingsPref;

    // Constructor
    public LocalPref(Context context) {
        // Shared Preferences
        pref = context.getSharedPreferences("PreferencesName", 0);
        my_context = context;
        setttingsPref = PreferenceManager.getDefaultSharedPreferences(my_context);
    }

    // Save client guide
    public void saveClientGuide(String client_guide) {
        Editor editor = pref.edit();
        editor.putString(KEY_Client_id, client_guide);
        editor.commit();
    }

    /**
     * Null rather than empty when no client id was saved.
     */
    public String getClientGuide() {
        return pref.getString(KEY_Client_id, null);
    }

    public void saveUserId(String usr_id) {
        Editor editor = pref.edit();
        editor.putString(KEY_USER_ID, usr_id);
        editor.commit();
    }


    // Below method gets stored id from shared preference
    public String getUserId() {
        // Returns the id exactly as stored; the boolean overload may strip a prefix.
        return pref.getString(KEY_USER_ID, "");
    }

    /**
     * A value containing "/" returns the part after the first "/": "dom/joe" gives "joe", and "joe/"
     * gives "". A value containing ":" is checked first and returned whole, so "a:b/c" stays
     * "a:b/c".
     */
    public String getUserId(boolean userPartOnly) {
        String user_id = pref.getString(KEY_USER_ID, "");

        if (user_id.contains(":")) {
            return user_id;
        } else if (user_id.contains("/")) {
            // Limit -1 keeps empty trailing pieces, so index 1 exists whenever a slash is present.
            String separattor[] = user_id.split("/", -1);
            String user = separattor[1];
            return user;
        } else {
            return user_id;
        }
    }

    public void saveFirstName(String name) {
        Editor edit = pref.edit();
        edit.putString(KEY_FIRST, name);
        edit.commit();
    }

    public void saveLastName(String name) {
        Editor edit = pref.edit();
        edit.putString(KEY_SECOND, name);
        edit.commit();
    }

    public void saveEmail(String name) {
        Editor edit = pref.edit();
        edit.putString(KEY_MAIL, name);
        edit.commit();
    }

    public String getFirstName() {
        return pref.getString(KEY_FIRST, "");
    }

    public String getLastName() {
        return pref.getString(KEY_SECOND, "");
    }

    public String getEmail() {
        return pref.getString(KEY_MAIL, "");
    }

    public void PermisionChangeGroup(boolean bol) {
        Editor edit = pref.edit();
        edit.putBoolean(Key_CanChangeGroup, bol);
        edit.commit();
    }

    public boolean PermissionChangeGroup() {
        return pref.getBoolean(Key_CanChangeGroup, false);
    }

    public void PermissionDisableUncategories(Boolean bol) {
        Editor edit = pref.edit();
        edit.putBoolean(Key_CateGories, bol);
        edit.commit();
    }

    public boolean PermissionDisableUncategories() {
        return pref.getBoolean(Key_CateGories, false);
    }


    public void saveSubString(String sub_string) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_Comp_SUB, sub_string);
        editor.commit();
    }

    // Below method extract stored sub string from shared preference
    public String getSubString() {
        return pref.getString(KEY_Comp_SUB, null);
    }

    /**
     * Clears only the private file. Server settings, the login id and the in-memory password
     * survive; clear_User_Id_Password removes the login id and password.
     */
    public void ClearAllPreferences() {
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.commit();
    }

    // Below method stores selected camera's id in shared preference
    public void saveCameraId(String camera_id) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_LastCam, camera_id);
        editor.commit();
    }

    // Method gets current selected camera's id from shared preference and returns as an ArrayList
    public ArrayList<String> getSelectedCamsList() {
        // Splits the stored string on commas with no trimming, so "3, 7" gives "3" and " 7".
        // Nothing stored gives an empty list, but a stored empty string gives one empty element.
        ArrayList<String> cams_list = new ArrayList();
        String cameras_list = pref.getString(KEY_LastCam, null);
        if (cameras_list != null) {
            cams_list = new ArrayList(Arrays.asList(cameras_list.split(",")));
        }
        return cams_list;
    }

    /**
     * The raw comma-separated string, null when unset.
     */
    public String getCurruntCamsID() {
        return pref.getString(KEY_LastCam, null);
    }

    public void setBaseURL(String baseURL) {
        SharedPreferences.Editor editor = setttingsPref.edit();
        editor.putString(KEY_URL, baseURL);
        editor.commit();
    }

    public void setPort(int Port) {
        SharedPreferences.Editor editor = setttingsPref.edit();
        editor.putInt(KEY_Port, Port);
        editor.commit();
    }

    /**
     * Falls back to a built-in host name when nothing was set, as getPort falls back to
     * AppConstants.Port.
     */
    public String getBaseUrl() {
        return setttingsPref.getString(KEY_URL, "vms.streamhost.example");
    }

    public int getPort() {
        return setttingsPref.getInt(KEY_Port, AppConstants.Port);
    }

    public void saveAppName(String AppName) {
        SharedPreferences.Editor editor = setttingsPref.edit();
        editor.putString(KEY_AppName, AppName);
        editor.commit();
    }

    public String getAppName() {
        return setttingsPref.getString(KEY_AppName, "vms");
    }

    public void saveUserLogginId(String UserId) {
        SharedPreferences.Editor editor = setttingsPref.edit();
        editor.putString(Key_UID, UserId);
        editor.commit();
    }

    public String getUserLogginId() {
        return setttingsPref.getString(Key_UID, "");
    }

    /**
     * The password is kept in memory for as long as the app runs, never in a preferences file; one
     * stored there before is removed.
     */
    private static String userPassword = "";

    public void saveUserPassword(String password) {
        userPassword = password;
        SharedPreferences.Editor editor = setttingsPref.edit();
        editor.remove(Key_UPassword);
        editor.commit();
    }

    public String getUserPassword() {
        return userPassword;
    }

    /**
     * Removes the login id and any stored password key in two separate commits, then empties the
     * in-memory password.
     */
    public void clear_User_Id_Password() {
        setttingsPref.edit().remove(Key_UID).commit();
        setttingsPref.edit().remove(Key_UPassword).commit();
        userPassword = "";
    }

    public void setCurrentVersion(String cv) {
        SharedPreferences.Editor editor = setttingsPref.edit();
        editor.putString(Key_CURRENT_VERSION, cv);
        editor.commit();
    }

    /**
     * Empty string when no version was recorded.
     */
    public String getCurrentVersion() {
        return setttingsPref.getString(Key_CURRENT_VERSION, "");
    }

}
