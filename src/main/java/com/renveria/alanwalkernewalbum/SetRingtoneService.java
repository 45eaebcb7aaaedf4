/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the extras. setSound
 * then picks the public folder by type, removes any earlier media-store row for the target path,
 * copies the track there through open and copy, inserts a new row and makes it the default, and
 * finally checks that the setting took. Any IOException along the way becomes an ERROR broadcast
 * with its message, and success broadcasts RINGTONE_SET.
 */
package com.renveria.alanwalkernewalbum;

import android.app.IntentService;
import android.content.ContentResolver;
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
import java.net.URLConnection;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it into the public
 * Ringtones, Notifications or Alarms folder, adds the copy to the MediaStore with the matching
 * flag and makes it the default sound of that type. Broadcasts RINGTONE_SET, or ERROR with
 * ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	/**
	 * @param intent AUDIO_ITEM (the track), AUDIO_FOLDER (the assets folder of the playlist),
	 * 	RINGTONE_TYPE (a RingtoneManager type)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.renveria.alanwalkernewalbum.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.renveria.alanwalkernewalbum.SetRingtoneService.AUDIO_FOLDER");
		// A missing type extra is treated as a ringtone. Any value other than notification or
		// alarm is also stored in the Ringtones folder by setSound.
		int type = intent.getIntExtra("com.renveria.alanwalkernewalbum.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try {
			setSound(item, folder, type);
			result = new Intent("com.renveria.alanwalkernewalbum.SetRingtoneService.RINGTONE_SET");
		} catch (IOException e) {
			result = new Intent("com.renveria.alanwalkernewalbum.SetRingtoneService.ERROR");
			result.putExtra("com.renveria.alanwalkernewalbum.SetRingtoneService.ERROR_MESSAGE", e.getMessage());
		}
		// A receiver's filter must list CATEGORY_DEFAULT to match these intents, as the filters in
		// CacheTest do.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private void setSound(AudioItem item, String folder, int type) throws IOException {
		String directory;
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				break;
			default:
				directory = Environment.DIRECTORY_RINGTONES;
				break;
		}
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Unable to create " + dir);
		// The copy keeps the last path segment of the track's URI as its name. For example, a
		// track at .../tone.mp3 lands at Ringtones/tone.mp3 and replaces an earlier copy of that
		// name.
		String name = Uri.parse(item.uri).getLastPathSegment();
		File file = new File(dir, name);
		ContentResolver resolver = getContentResolver();
		// The table is chosen from the copy's path, so the delete and the insert below address the
		// same table.
		Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
		// A copy set before under the same name has a row already. It goes first: the media
		// store may delete a row's file with it.
		resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
		// copy closes the stream that open returns, whether the copy succeeds or fails.
		copy(open(item, folder), file);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
		// The size is read after the copy, so it is the size of the finished file.
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		// For the three known types exactly one flag is true. For example, TYPE_ALARM sets only
		// IS_ALARM.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri uri = resolver.insert(table, values);
		if (uri == null) throw new IOException("Unable to add " + name + " to the media store");
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		// The system ignores a sound that the media store does not give as audio
		if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) throw new IOException("Unable to set " + name);
	}

	/**
	 * Opens a track: an asset under the playlist's folder, a file, or a remote track
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		// ASSET reads from the app's assets under the playlist folder. FILE opens the path that
		// AudioItem.normalize makes of the URI. Every other type is fetched over the network with
		// 15-second connect and read timeouts, and a timeout surfaces as a SocketTimeoutException,
		// which is an IOException.
		switch (item.type) {
			case ASSET:
				return getAssets().open(item.getAssetPath(folder));
			case FILE:
				return new FileInputStream(AudioItem.normalize(item.uri));
			default:
				URLConnection connection = new URL(item.uri).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				return connection.getInputStream();
		}
	}

	/**
	 * Copies a stream into a file and closes it; a copy that fails leaves no file
	 */
	private static void copy(InputStream in, File file) throws IOException {
		// out is set to null only after a successful close, and the finally block uses that to
		// decide on cleanup. After a read or write failure, out is still set, so the stream is
		// closed and the partial file is deleted before the exception propagates.
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			out.close();
			out = null;
		} finally {
			in.close();
			if (out != null) {
				out.close();
				file.delete();
			}
		}
	}

	private static String getMimeType(String name) {
		String mimeType = URLConnection.guessContentTypeFromName(name);
		return mimeType != null ? mimeType : "audio/*";
	}
}
