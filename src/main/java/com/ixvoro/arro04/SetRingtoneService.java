/*
 * Runs as an IntentService, so requests are handled one at a time on its worker thread.
 * onHandleIntent reads the item, asset folder and type from the intent. addToMediaStore picks the
 * public directory, opens the source through openSource, copies it with copy and registers it.
 * Only a non-null media store uri leads to setActualDefaultRingtoneUri and a RINGTONE_SET
 * broadcast; any thrown failure or null uri broadcasts ERROR.
 */
package com.ixvoro.arro04;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound (RINGTONE_TYPE 1, 2 or 4):
 * copies it to the public directory of that type on external storage, adds it to the media store
 * and makes it the default with RingtoneManager. The screens have already checked the storage,
 * the item and, for ringtones, the telephony. Broadcasts RINGTONE_SET, or ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Intent extra keys and broadcast actions. A result broadcast carries only its action and
     * CATEGORY_DEFAULT, with no extras.
     */
    static final String AUDIO_ITEM = "com.ixvoro.arro04.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.ixvoro.arro04.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.ixvoro.arro04.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.ixvoro.arro04.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.ixvoro.arro04.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type falls back to TYPE_RINGTONE.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR, so every path that does not reach the assignment below reports failure.
        String result = ERROR;
        try {
            Uri uri = addToMediaStore(item, folder, type);
            // A null uri means the media store refused the insert, so the default sound is left
            // unchanged.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = RINGTONE_SET;
            }
        } catch (Exception e) {
            // A missing source, a failed copy or a refused insert all end in ERROR.
        }
        Intent broadcast = new Intent(result);
        // Because the intent carries this category, a receiver's intent filter must include it to
        // match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    /** The media store uri of the copied track, or null when the media store refuses it. */
    private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm choose their own directories; any other type, ringtone or
        // unknown, uses Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String uri = item.getUri();
        // Name and extension come from the last path segment: .../tones/bell.ogg gives bell.ogg
        // and ogg. A name with no dot uses the whole name as its extension, and the looked-up MIME
        // type is then null if no match exists.
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        String extension = name.substring(name.lastIndexOf('.') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // For types 1, 2 and 4 exactly one of the three flags is true; for any other value all
        // three are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        // Opened before the version branch so both paths share it, and the finally closes it
        // however they end.
        InputStream in = openSource(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the media store names the file and writes it to external storage.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri added = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (added != null) {
                    // The output stream is opened only for an accepted insert, and copy closes it.
                    copy(in, resolver.openOutputStream(added));
                }
                // On a refused insert nothing is copied and null is returned.
                return added;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            // The file is written before its media store row is created, and an existing file of
            // the same name is overwritten.
            copy(in, new FileOutputStream(file));
            // A track set before is replaced, not added twice.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
            // On these versions DATA holds the absolute path, tying the new row to the copied
            // file.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return resolver.insert(table, values);
        } finally {
            in.close();
        }
    }

    /** An asset relative to the folder, or a remote file (live streams never come here). */
    private InputStream openSource(AudioItem item, String folder) throws IOException {
        String uri = item.getUri();
        if (item.isAsset()) {
            // A null or empty folder means the uri is the asset path by itself. Otherwise the two
            // are joined with '/', so folder tones and uri bell.ogg open tones/bell.ogg.
            return getAssets().open(folder == null || folder.length() == 0 ? uri : folder + "/" + uri);
        }
        // Anything that is not an asset is opened through URL.openStream, which blocks this worker
        // thread while it connects.
        return new URL(uri).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 8 KB chunks. Only the output is closed here; the caller closes the input.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
