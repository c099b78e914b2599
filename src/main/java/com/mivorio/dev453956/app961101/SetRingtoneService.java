/*
 * onHandleIntent reads the AudioItem and the sound type. copy picks the public directory for that
 * type and streams the bytes from open, which reads an asset, a local path or a URL depending on
 * the item's kind. The copied file is then inserted into MediaStore with flags matching the type,
 * and the returned row is made the default. Any IOException or RuntimeException on the way, or a
 * null insert result, ends in ERROR, sent through LocalBroadcastManager so only this app's
 * receivers get it.
 */
package com.mivorio.dev453956.app961101;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets an episode as the ringtone, notification or alarm sound: copies its audio (an asset under
 * AUDIO_FOLDER, a file, or a download) to the public folder of that sound type, adds it to the
 * media store and makes it the default. Tells the screens by RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extra keys for the request; the last two constants are the result actions.
     */
    static final String AUDIO_ITEM = "com.mivorio.dev453956.app961101.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.mivorio.dev453956.app961101.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.mivorio.dev453956.app961101.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.mivorio.dev453956.app961101.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.mivorio.dev453956.app961101.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A missing intent or item leaves set false, so ERROR is sent.
        final AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(AUDIO_ITEM) : null;
        final int type = intent != null ? intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE) : RingtoneManager.TYPE_RINGTONE;
        boolean set = false;
        // Without a uri, copy has no file name and open has no source, so this case goes straight
        // to ERROR.
        if (item != null && item.uri != null) {
            try {
                final File file = copy(item, intent.getStringExtra(AUDIO_FOLDER), type);
                final ContentValues values = new ContentValues();
                // The media store row points to the copied file by its path.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
                // For each of the three known types exactly one flag is true; any other type sets
                // none, while copy still puts the file under Ringtones.
                values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                // The content URI is chosen to match the file's location.
                final Uri sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                // If insert returns null, the default stays unchanged and ERROR is sent.
                if (sound != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                    set = true;
                }
            }
            catch (final IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        final Intent result = new Intent(set ? RINGTONE_SET : ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private File copy(final AudioItem item, final String folder, final int type) throws IOException {
        final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs is called only when the folder does not exist yet; if it cannot be created, the
        // copy is aborted with an IOException.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // The name is the last path segment of the item's uri, and a file of that name is
        // overwritten. A null segment throws a NullPointerException, which onHandleIntent catches
        // as a RuntimeException.
        final File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        // Both streams are closed, also when the copy fails midway.
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    private InputStream open(final AudioItem item, final String folder) throws IOException {
        if (item.isAsset()) {
            // Assets are looked up under the folder prefix when one is given: folder "audio" with
            // uri "a.mp3" opens "audio/a.mp3".
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        }
        if (item.isLocalFile()) {
            // Local files are opened by the path part of the uri.
            return new FileInputStream(Uri.parse(item.uri).getPath());
        }
        // Any other uri is read as a URL stream.
        return new URL(item.uri).openStream();
    }
}
