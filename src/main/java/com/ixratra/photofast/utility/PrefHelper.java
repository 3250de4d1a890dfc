/*
 * Persists the app's settings and bookkeeping values in one private SharedPreferences file on
 * Android, named by PREFUriTree, through paired getter and setter methods. Each call looks the
 * file up through the stored context, reads one key with a fixed default, or writes one key with
 * apply(), so a write is visible to later reads in the same process at once while the disk write
 * happens in the background. The stored values are content URI tree strings, on/off flags for
 * backup options and modes, last backup and restore date strings, a token, counts and a push
 * timestamp. The object keeps no state other than the context, so every instance reads and writes
 * the same shared entries. clearAll wipes the whole file but keeps the read-preview flag.
 */
package com.ixratra.photofast.utility;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds no cached values; creating several instances is harmless because each getter goes back to
 * the same named preferences file, which Android keeps as one instance per name within a process.
 */
public class PrefHelper {
    /**
     * Name of the single preferences file that holds every key below, so clearAll removes all of
     * them at once.
     */
    private final static String PREFUriTree = "prefUriTree";
    private final static String keyUriTree = "keyUriTree";
    private final static String keySDcardUriTree = "keySDcardUriTree";
    private final static String keyKeepAbleUriTree = "keyKeepAbleUriTree";
    private final static String keyOTGAttached = "keyOTGAttached";
    private final static String keySimpleModeLocked = "keySimpleModeLocked";
    private final static String keyLaunchInSimpleMode = "keyLaunchInSimpleMode";
    private final static String keySDCardSkip = "keySDCardSkip";
    private final static String keyLastPushTimestamp = "keyLastPushTimestamp";
    private final static String keyBackgroundBackup = "keyBackgroundBackup";
    private final static String keyAwakeMode = "keyAwakeMode";

    /**
     * The string values, not the field names, are the keys saved on disk; changing any literal
     * makes values written earlier unreachable, and the matching getter then returns its default.
     */
    private final String keyAutoBackupCalendar = "keyAutoBackupCalendar";
    private final String keyAutoBackupContact = "keyAutoBackupContact";
    private final String keyAutoBackupPhoto = "keyAutoBackupPhoto";
    private final String keyAutoBackupAudio = "keyAutoBackupAudio";
    private final String keyAutoBackupDoc = "keyAutoBackupDoc";
    private final String keyAutoBackupSDCard = "keyAutoBackupSDCard";
    private final String keyAutoBackupFacebook = "keyAutoBackupFacebook";
    private final String keyAutoBackupIG = "keyAutoBackupIG";
    private final String keyShowLockedFile = "keyShowLockedFile";
    /**
     * The saved key is this literal text, so it must stay exactly as written for existing installs
     * to keep their setting.
     */
    private final String keyModifyExtension = "keyModifyExtention";

    private final String keyBackupNote = "keyBackupNote";

    private final String keyLandItemCnt = "keyLandItemCnt";
    /**
     * As with the other keys, the literal is what lands on disk; the field name differs from it,
     * and only the literal matters for reading old values.
     */
    private final String keyPortraitItemCnt = "keyPartiItemCnt";
    private final static String keyInternalBackupCount = "keyInternalBackupCount";

    /**
     * Read by every method at call time; it must be non-null before any getter or setter runs, and
     * reassigning it sends later reads and writes to that context's preferences.
     */
    public Context context;

    /**
     * Only stores the context; nothing is read or written until a getter or setter is called.
     */
    public PrefHelper(Context context) {

        this.context = context;
    }

    /**
     * Returns null, not an empty string, when no tree URI has been saved, so callers can tell
     * "never chosen" apart from a saved value.
     */
    public String getUriTree() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getString(keyUriTree, null);
    }

    /**
     * apply() updates the in-memory copy right away, so a getUriTree call straight after this
     * returns the new value even before the file is written.
     */
    public void setUriTree(String uriTree) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putString(keyUriTree, uriTree);
        editor.apply();
    }

    /**
     * Declared among the methods but used by setReadPreviewPermission, isReadPreviewPermission and
     * clearAll, which keeps this one flag across a full reset.
     */
    private final static String keyReadPreviewPermission = "keyReadPreviewPermission";

    /**
     * Like getUriTree, yields null when nothing has been stored under this key.
     */
    public String getSDCardUriTree() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getString(keySDcardUriTree, null);
    }

    public void setSDCardUriTree(String uriTree) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putString(keySDcardUriTree, uriTree);
        editor.apply();
    }

    /**
     * Adds one URI string to the stored set instead of replacing it, so repeated calls build up a
     * collection; for example, stored {A} plus B gives {A, B}.
     */
    public void setKeepableUriTree(String uriTree) {


        // Null on first use, because getKeepableUriTree passes null as the default when the key is
        // absent.
        Set<String> storedStringset =  getKeepableUriTree();

        // Copy the stored set: the instance returned by SharedPreferences must not be modified
        Set<String> tempStringset = storedStringset == null
                ? new HashSet<String>()
                : new HashSet<String>(storedStringset);

        // A HashSet ignores duplicates: adding A to {A, B} leaves {A, B}, and the unchanged set is
        // still written back.
        tempStringset.add(uriTree);

        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = uriTreePreference.edit();
        // putStringSet replaces the whole stored set with this new instance, so the earlier
        // entries survive only because they were copied above.
        editor.putStringSet(keyKeepAbleUriTree, tempStringset);
        editor.apply();

    }

    /**
     * Returns null when the set was never saved; otherwise the set comes straight from
     * SharedPreferences, so callers should copy it before changing it, as setKeepableUriTree does.
     */
    public Set<String> getKeepableUriTree() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return  shared.getStringSet(keyKeepAbleUriTree, null);
    }


    /**
     * Defaults to false, so an OTG device counts as detached until setOTGAttached(true) is
     * recorded.
     */
    public boolean isOTGAttached() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getBoolean(keyOTGAttached, false);
    }


    public void setOTGAttached(boolean isAttached) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putBoolean(keyOTGAttached, isAttached);
        editor.apply();
    }

    /**
     * Returns true when the key was never written; the setter stores its argument unchanged, so a
     * false written there is what makes this return false.
     */
    public boolean isSimpleModeUnlocked() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getBoolean(keySimpleModeLocked, true);
    }

    public void setSimpleModeUnlocked(boolean isUnlocked) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putBoolean(keySimpleModeLocked, isUnlocked);
        editor.apply();
    }

    /**
     * Defaults to true when absent, unlike the auto backup flags for SD card, audio and documents,
     * which default to false.
     */
    public boolean isSDCardSkip() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getBoolean(keySDCardSkip, true);
    }

    public void setSDCardSkip(boolean isSkip) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putBoolean(keySDCardSkip, isSkip);
        editor.apply();
    }

    private final static String keylastModifyContact = "keylastModifyContact";

    /**
     * Stores the text exactly as given; no date format is checked or parsed here, so readers must
     * agree on the format the writer used.
     */
    public void setLastModifyContact(String lastModifyDate) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putString(keylastModifyContact, lastModifyDate);
        editor.apply();
    }

    /**
     * Returns an empty string, not null, when no date was saved, so callers can test isEmpty()
     * without a null check; the other last-backup and last-restore getters below follow the same
     * rule.
     */
    public String getLastModifyContact() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getString(keylastModifyContact, "");
    }

    private final static String keylastRestoreContact = "keylastRestoreContact";

    public void setLastRestoreContact(String lastModifyDate) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putString(keylastRestoreContact, lastModifyDate);
        editor.apply();
    }

    public String getLastRestoreContact() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getString(keylastRestoreContact, "");
    }

    /**
     * Same pattern as the contact dates: the string is stored as given and read back with an
     * empty-string default.
     */
    private final static String keylastBackupCalendar = "keylastBackupCalendar";

    public void setLastBackupCalendar(String lastModifyDate) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putString(keylastBackupCalendar, lastModifyDate);
        editor.apply();
    }

    public String getLastBackupCalendar() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getString(keylastBackupCalendar, "");
    }

    private final static String keylastRestoreCalendar = "keylastRestoreCalendar";

    public void setLastRestoreCalendar(String lastModifyDate) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putString(keylastRestoreCalendar, lastModifyDate);
        editor.apply();
    }

    public String getLastRestoreCalendar() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getString(keylastRestoreCalendar, "");
    }

    private final static String keylastBackupPhoto = "keylastBackupPhoto";

    /**
     * Each backup category keeps its own key, so recording a photo backup leaves the music,
     * document and calendar dates untouched.
     */
    public void setLastBackupPhoto(String lastModifyDate) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putString(keylastBackupPhoto, lastModifyDate);
        editor.apply();
    }

    public String getLastBackupPhoto() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getString(keylastBackupPhoto, "");
    }

    private final static String keylastBackupMusic = "keylastBackupMusic";

    public void setLastBackupMusic(String lastModifyDate) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putString(keylastBackupMusic, lastModifyDate);
        editor.apply();
    }

    public String getLastBackupMusic() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getString(keylastBackupMusic, "");
    }

    private final static String keylastBackupDoc = "keylastBackupDoc";

    public void setLastBackupDoc(String lastModifyDate) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putString(keylastBackupDoc, lastModifyDate);
        editor.apply();
    }

    public String getLastBackupDoc() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getString(keylastBackupDoc, "");
    }

    private final static String keylastRestorePhoto = "keylastRestorePhoto";

    /**
     * Restore dates use keys separate from the backup dates, so a restore never overwrites the
     * matching last-backup value.
     */
    public void setLastRestorePhoto(String lastModifyDate) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putString(keylastRestorePhoto, lastModifyDate);
        editor.apply();
    }

    public String getLastRestorePhoto() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getString(keylastRestorePhoto, "");
    }

    private final static String keylastRestoreMusic = "keylastRestoreMusic";

    public void setLastRestoreMusic(String lastModifyDate) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putString(keylastRestoreMusic, lastModifyDate);
        editor.apply();
    }

    public String getLastRestoreMusic() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getString(keylastRestoreMusic, "");
    }

    private final static String keylastRestoreDoc = "keylastRestoreDoc";

    public void setLastRestoreDoc(String lastModifyDate) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putString(keylastRestoreDoc, lastModifyDate);
        editor.apply();
    }

    public String getLastRestoreDoc() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getString(keylastRestoreDoc, "");
    }

    private final static String keylastBackupAll = "keylastRestoreAll";

    /**
     * The value is stored under keylastBackupAll, which getLastBackupAll also reads, so the two
     * always refer to the same entry.
     */
    public void setLastBackupAll(String lastModifyDate) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putString(keylastBackupAll, lastModifyDate);
        editor.apply();
    }

    /**
     * Empty string when never set, the same default as the per-category date getters.
     */
    public String getLastBackupAll() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getString(keylastBackupAll, "");
    }

    private final static String keyDropboxToken = "keyDropboxTOken";

    /**
     * Returns an empty string rather than null when no token has been stored or after clearAll has
     * run.
     */
    public String getDropboxToken() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getString(keyDropboxToken, "");
    }


    /**
     * A null argument is passed straight to putString; no check is made before writing.
     */
    public void setDropboxToken(String token) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putString(keyDropboxToken, token);
        editor.apply();
    }

    /**
     * Calendar, contact and photo auto backup default to on when the key is missing, so a fresh
     * install reads true for those three.
     */
    public boolean isAutoBackupCalendar() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getBoolean(keyAutoBackupCalendar, true);
    }


    public void setAutoBackupCalendar(boolean enabled) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putBoolean(keyAutoBackupCalendar, enabled);
        editor.apply();
    }

    /**
     * Defaults to true, the same as the calendar and photo flags.
     */
    public boolean isAutoBackupContact() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getBoolean(keyAutoBackupContact, true);
    }


    public void setAutoBackupContact(boolean enabled) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putBoolean(keyAutoBackupContact, enabled);
        editor.apply();
    }

    public boolean isAutoBackupPhoto() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getBoolean(keyAutoBackupPhoto, true);
    }


    public void setAutoBackupPhoto(boolean enabled) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putBoolean(keyAutoBackupPhoto, enabled);
        editor.apply();
    }

    /**
     * Audio, document, SD card and the two remaining social flags default to off, so they read
     * false until a setter stores true.
     */
    public boolean isAutoBackupAudio() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getBoolean(keyAutoBackupAudio, false);
    }


    public void setAutoBackupAudio(boolean enabled) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putBoolean(keyAutoBackupAudio, enabled);
        editor.apply();
    }

    public boolean isAutoBackupDoc() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getBoolean(keyAutoBackupDoc, false);
    }


    public void setAutoBackupDoc(boolean enabled) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putBoolean(keyAutoBackupDoc, enabled);
        editor.apply();
    }

    public boolean isAutoBackupSDcard() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getBoolean(keyAutoBackupSDCard, false);
    }


    public void setAutoBackupSDcard(boolean enabled) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putBoolean(keyAutoBackupSDCard, enabled);
        editor.apply();
    }

    public boolean isAutoBackupFacebook() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getBoolean(keyAutoBackupFacebook, false);
    }


    public void setAutoBackupFacebook(boolean enabled) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putBoolean(keyAutoBackupFacebook, enabled);
        editor.apply();
    }

    public boolean isAutoBackupIG() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getBoolean(keyAutoBackupIG, false);
    }


    public void setAutoBackupIG(boolean enabled) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putBoolean(keyAutoBackupIG, enabled);
        editor.apply();
    }

    /**
     * Locked files are shown by default; only a stored false hides them.
     */
    public boolean isShowLockFile() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getBoolean(keyShowLockedFile, true);
    }


    public void setShowLockFile(boolean enabled) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putBoolean(keyShowLockedFile, enabled);
        editor.apply();
    }

    /**
     * Defaults to false, so extension changes stay off until setCanModifyExtension(true) has been
     * written.
     */
    public boolean isCanModifyExtension() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getBoolean(keyModifyExtension, false);
    }


    public void setCanModifyExtension(boolean enabled) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putBoolean(keyModifyExtension, enabled);
        editor.apply();
    }

    /**
     * Background backup reads as on until a false is stored.
     */
    public boolean isBackgroundBackup() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getBoolean(keyBackgroundBackup, true);
    }


    public void setBackgroundBackup(boolean enabled) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putBoolean(keyBackgroundBackup, enabled);
        editor.apply();
    }

    /**
     * Defaults to true, so the app launches in simple mode until setLaunchInSimpleMode(false) is
     * stored.
     */
    public boolean isLaunchInSimpleMode() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getBoolean(keyLaunchInSimpleMode, true);
    }


    public void setLaunchInSimpleMode(boolean enabled) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putBoolean(keyLaunchInSimpleMode, enabled);
        editor.apply();
    }

    /**
     * Defaults to true; its setter, setAwakeMode, sits further down after the read-preview
     * methods.
     */
    public boolean isAwakeMode() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getBoolean(keyAwakeMode, true);
    }

    /**
     * This flag is the only value that clearAll writes back after wiping the file.
     */
    public void setReadPreviewPermission(boolean isRead) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putBoolean(keyReadPreviewPermission, isRead);
        editor.apply();
    }

    /**
     * Defaults to false, including right after clearAll when it had never been set before.
     */
    public boolean isReadPreviewPermission() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getBoolean(keyReadPreviewPermission, false);
    }


    public void setAwakeMode(boolean enabled) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putBoolean(keyAwakeMode, enabled);
        editor.apply();
    }

    private final static String keyTimeInterval = "keyTimeInterval";

    /**
     * Returns 90 when no interval has been stored; the setter saves any int unchanged, so zero or
     * negative values are kept as given.
     */
    public int getTimeIntervalInSec() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getInt(keyTimeInterval, 90);
    }

    /**
     * No range check is done here; whatever is stored is what getTimeIntervalInSec returns next.
     */
    public void setTimeIntervalInSec(int interval) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putInt(keyTimeInterval, interval);
        editor.apply();
    }
    /**
     * When nothing is stored, the default is the current time in epoch milliseconds, worked out on
     * every call, so two calls before any set can differ, and "now minus this value" comes out
     * near 0.
     */
    public long getLastPushTimestamp() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getLong(keyLastPushTimestamp, Calendar.getInstance().getTime().getTime());
    }

    /**
     * Stored as a long; for differences against the default in getLastPushTimestamp to make sense,
     * callers should pass epoch milliseconds as well.
     */
    public void setLastPushTimestamp(long timestamp) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putLong(keyLastPushTimestamp, timestamp);
        editor.apply();
    }

    /**
     * The note text is stored unchanged, with no parsing or checking.
     */
    public void setBackupNote(String note) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putString(keyBackupNote, note);
        editor.apply();
    }

    /**
     * Defaults to the two-character text {} rather than null or an empty string when no note has
     * been saved.
     */
    public String getBackupNote() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getString(keyBackupNote, "{}"
        );
    }

    /**
     * Landscape and portrait counts are kept under separate keys, so each orientation remembers
     * its own value.
     */
    public void setLandItemCount(int count) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putInt(keyLandItemCnt, count);
        editor.apply();
    }
    /**
     * -1 marks "never set", which no real count written by the setter would need to use.
     */
    public int getLandItemCount() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getInt(keyLandItemCnt, -1);
    }

    public void setPortraitItemCount(int count) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putInt(keyPortraitItemCnt, count);
        editor.apply();
    }
    /**
     * Like the landscape getter, returns -1 until a count has been stored.
     */
    public int getPortraitItemCount() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getInt(keyPortraitItemCnt, -1);
    }

    /**
     * Overwrites the previous count; nothing here increments it, so callers must read, change and
     * write it back themselves.
     */
    public void setInternalBackupCount(int cnt) {
        SharedPreferences uriTreePreference = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = uriTreePreference.edit();
        editor.putInt(keyInternalBackupCount, cnt);
        editor.apply();
    }
    /**
     * Unlike the item counts, the default here is 0, not -1, so an unset count reads as zero.
     */
    public int getInternalBackupCount() {
        SharedPreferences shared = context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        return shared.getInt(keyInternalBackupCount, 0);
    }


    /**
     * Wipes every entry in the shared file, including tree URIs, the token, dates, flags and
     * counts, while keeping the read-preview flag.
     */
    public void clearAll() {
        // Read before clearing, because after clear() the getter would return its default of
        // false.
        boolean isRead = isReadPreviewPermission();
        SharedPreferences preferences =
                context.getSharedPreferences(PREFUriTree, Context.MODE_PRIVATE);
        // apply() clears the in-memory map at once, so the write that follows is applied after the
        // clear and is not erased by it.
        preferences.edit().clear().apply();
        // Restores the saved flag; every other getter now returns its default, for example 90 for
        // the interval and an empty string for the dates.
        setReadPreviewPermission(isRead);
    }
}
