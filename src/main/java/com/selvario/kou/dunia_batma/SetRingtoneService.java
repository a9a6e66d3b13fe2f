/*
 * Handles one ringtone job per intent on the IntentService worker thread. onHandleIntent reads the
 * track, playlist folder and ringtone type from the extras. setAsDefault copies the track's bytes
 * into the public folder for that type, registers the copy with the media store and makes it the
 * system default of that type. Each intent then ends in one of two local broadcasts: RINGTONE_SET
 * on success, ERROR when the item is missing, its uri is empty or any step throws an IOException
 * or RuntimeException.
 */
package com.selvario.kou.dunia_batma;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies it (an asset of
 * the playlist's folder, or a remote file) into the matching public folder, adds it to the media
 * store with the matching flag and makes it the default of its type. The screens have already
 * checked storage, permissions and that the track is not a live stream.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Package-qualified prefix shared by the extra keys and broadcast actions below.
     */
    private static final String P = "com.selvario.kou.dunia_batma.";
    static final String EXTRA_AUDIO_ITEM = P + "SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = P + "SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = P + "SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = P + "SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = P + "SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean done = false;
        if (intent != null) {
            final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // A missing type extra defaults to TYPE_RINGTONE.
            final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            // A null item or a null or empty uri leaves nothing to copy, so the intent falls
            // straight through to the error broadcast.
            if (item != null && item.uri != null && item.uri.length() > 0) {
                try {
                    setAsDefault(item, folder, type);
                    done = true;
                } catch (IOException | RuntimeException e) {
                    // Any I/O or runtime failure leaves done false, so the error action is
                    // broadcast instead of the worker thread dying.
                    e.printStackTrace();
                }
            }
        }
        final Intent result = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // Receivers must list CATEGORY_DEFAULT in their filters, since every category an intent
        // carries has to appear in a matching filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The steps run in a fixed order: folder, file name, copy, media-store row, default. A throw
     * at any step skips the rest, so the earlier default stays in place.
     */
    private void setAsDefault(AudioItem item, String folder, int type) throws IOException {
        final String directory;
        // Notification and alarm types get their own public folders; every other type, ringtone
        // included, is copied into Ringtones.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs is only tried when the folder is missing, and failing to create it stops the job
        // before any stream is opened.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        final String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            throw new IOException("No file name in " + item.uri);
        }
        final File file = new File(dir, name);

        final InputStream in;
        // Assets are opened relative to the playlist folder when one is given, e.g. folder "tones"
        // and uri "bell.mp3" open "tones/bell.mp3"; every other uri is read as a URL stream.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else {
            in = new URL(item.uri).openStream();
        }
        // The nested finally blocks close the output before the input, and close both even when a
        // read or write throws.
        try {
            final OutputStream out = new FileOutputStream(file);
            try {
                // Copies in 8 KB chunks and writes only the count each read returned, so the final
                // short chunk is not padded with stale buffer bytes.
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        // The absolute path keys the media-store row, both in the DATA column and in the delete
        // below.
        final String path = file.getAbsolutePath();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // An empty or missing title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
        // Each of the three known types sets exactly its own flag, and IS_MUSIC stays false, so
        // the row is marked as a sound of this type and not as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A file set before keeps one row: its old row goes first.
        try {
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        } catch (SecurityException e) {
            // The media store knows no row of that file.
        }
        Uri uri;
        try {
            uri = getContentResolver().insert(table, values);
        } catch (IllegalArgumentException | SecurityException e) {
            // A media store that refuses rows named by path: the file's own uri serves.
            uri = null;
        }
        // A refused insert and a null insert result both fall back to a file uri of the copy, so a
        // default is still set.
        if (uri == null) {
            uri = Uri.fromFile(file);
        }
        // The same type that chose the folder and flags selects which default changes, so the
        // three always agree.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    private static String mimeType(String name) {
        final int dot = name.lastIndexOf('.');
        final String type = dot >= 0
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(java.util.Locale.ROOT))
                : null;
        return type != null ? type : "audio/*";
    }
}
