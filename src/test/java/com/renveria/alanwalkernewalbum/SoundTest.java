/*
 * Tests setting a track as the ringtone, notification or alarm sound. The track is copied into its
 * type's public folder, entered in a fake media store and made that type's default. Further checks
 * cover remote and missing files, the write-settings and storage-permission steps, and refusals.
 * Before each test, grant mounts storage, installs MediaStoreProvider under the media store
 * authority and grants storage permission. select launches the screen once and picks a context
 * entry whose group is the sound type: 1 for ringtone, 2 for notification, 3 for alarm.
 */
package com.renveria.alanwalkernewalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {

	/**
	 * The media store's part: keeps the rows it is given and tells their MIME types
	 */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Rows in insertion order; the id in each URI returned from insert is the row's 1-based
		 * position.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override public boolean onCreate() { return true; }
		/**
		 * For example, the third insert returns the given URI with /3 appended.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
		/**
		 * Subtracts 1 to map the URI's id back to its row, so the type comes from the inserted
		 * MIME_TYPE column.
		 */
		@Override public String getType(Uri uri) { return rows.get((int)ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
	}

	final Application app = RuntimeEnvironment.getApplication();
	final String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	MediaStoreProvider media;
	/**
	 * One host per test; activity is set lazily by select or assigned directly from launchWith.
	 */
	Host host = new Host();
	Audio508196 activity;

	@Before
	public void grant() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		shadowOf(app).grantPermissions(storage);
	}

	void canWriteSettings(boolean allowed) {
		// Sets this app's write-settings operation to ALLOWED or ERRORED, which decides whether a
		// settings dialog appears first.
		shadowOf((AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
			app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	void select(int group, int position) throws Exception {
		// Launches only on the first call, so later selections act on the same screen.
		if (activity == null) activity = host.launch(null);
		TrackInfoTest.select(host, activity, group, position);
	}

	void click(int button) {
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(button).performClick();
		host.pump();
	}

	static byte[] asset(String name) throws Exception {
		// The path is relative to the working directory, so the test must run from the module
		// folder to read the original asset.
		return Files.readAllBytes(new File("src/main/assets", name).toPath());
	}

	/**
	 * Waits for the default sound of a type, and checks that it is a copy of the track in the
	 * public folder of that type, in the media store with that type's flag
	 */
	void assertSoundSet(int type, byte[] track) throws Exception {
		// Any type other than ringtone or alarm falls to notifications; the flag below comes from
		// the folder name, so Alarms becomes is_alarm.
		String folder = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
			: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_NOTIFICATIONS;
		// Its flag: is_ringtone, is_alarm or is_notification
		String flag = "is_" + folder.toLowerCase().substring(0, folder.length() - 1);
		// Waits because the copy and the media store insert finish after the selection returns.
		host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null, "the sound");
		// The default's URI id points back to the provider row that the insert recorded.
		ContentValues row = media.rows.get((int)ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, type)) - 1);
		File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
		// The copy must sit directly in the type's public folder, not in a subfolder.
		assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
		assertArrayEquals(track, Files.readAllBytes(file.toPath()));
		assertTrue(row.getAsBoolean(flag));
	}

	@Test
	public void eachSoundIsACopyOfItsTrack() throws Exception {
		select(2, 1);
		assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, asset("tone2.wav"));
		// A GSM phone type is set before the ringtone, since a device without a phone is refused,
		// as refusalsShowTheirToasts shows.
		shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		select(1, 0);
		assertSoundSet(RingtoneManager.TYPE_RINGTONE, asset("tone1.wav"));
		select(3, 2);
		assertSoundSet(RingtoneManager.TYPE_ALARM, asset("tone3.wav"));
	}

	@Test
	public void remoteTrackIsCopiedAndAMissingFileIsAnError() throws Exception {
		// Used for its web server; the file served under the returned URL holds the text tone, so
		// the copied notification sound must equal exactly those bytes.
		TrackInfoTest web = new TrackInfoTest();
		List<String> errors = new ArrayList<>();
		// Collects each error broadcast's message so the missing file's error can be checked.
		IntentFilter filter = new IntentFilter("com.renveria.alanwalkernewalbum.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors.add(intent.getStringExtra("com.renveria.alanwalkernewalbum.SetRingtoneService.ERROR_MESSAGE"));
			}
		}, filter);
		PlaylistManagerTest.savePlaylist(app, 0, PlaylistManagerTest.track(web.serve("tone") + "song.wav", "Song", AudioItem.ItemType.REMOTE),
			PlaylistManagerTest.track("/music/missing.wav", "Missing", AudioItem.ItemType.FILE));
		activity = TrackInfoTest.launchWith(host, "Song, Missing");
		select(2, 0);
		assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, "tone".getBytes("UTF-8"));
		select(3, 1);
		host.until(() -> errors.size() == 1, "the error");
		// The message is also passed as the assertion text, so a failure shows what was actually
		// reported.
		assertTrue(errors.get(0), errors.get(0).contains("missing.wav"));
		// The failed copy must leave no alarm default behind.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		web.stopServer();
	}

	@Test
	public void writeSettingsGrantedOnItsScreenSetsTheSound() throws Exception {
		canWriteSettings(false);
		select(2, 1);
		// Without write-settings access, a dialog appears first; its positive button opens the
		// system settings screen for a result with request code 50.
		click(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
		assertEquals(50, request.requestCode);
		canWriteSettings(true);
		// Access is allowed before the result arrives, so returning RESULT_OK resumes setting the
		// sound.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, asset("tone2.wav"));
	}

	@Test
	public void writeSettingsRefusedOrCancelledLeavesNothingPending() throws Exception {
		// Pass 0 refuses with the negative button and pass 1 cancels the dialog; in both cases a
		// later grant with an OK result for code 50 must start no service.
		for (int refusal = 0; refusal < 2; refusal++) {
			canWriteSettings(false);
			select(2, 1);
			if (refusal == 0) click(DialogInterface.BUTTON_NEGATIVE);
			else ShadowDialog.getLatestDialog().cancel();
			host.pump();
			canWriteSettings(true);
			activity.onActivityResult(50, Activity.RESULT_OK, null);
			// No started service means nothing was left pending from the refused request.
			assertNull(shadowOf(app).peekNextStartedService());
		}
	}

	@Test
	public void storagePermissionDeniedSetsNothing() throws Exception {
		shadowOf(app).denyPermissions(storage);
		select(2, 1);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// The request code matches the entry's group, here 2 for the notification and 3 for the
		// alarm in the next test.
		assertEquals(2, request.requestCode);
		activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void storagePermissionAfterItsRationaleSetsTheSound() throws Exception {
		shadowOf(app).denyPermissions(storage);
		// With a rationale due, a dialog comes first, and its positive button makes the storage
		// request.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
		select(3, 2);
		click(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(3, request.requestCode);
		assertArrayEquals(new String[]{storage}, request.requestedPermissions);
		shadowOf(app).grantPermissions(storage);
		activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		assertSoundSet(RingtoneManager.TYPE_ALARM, asset("tone3.wav"));
	}

	@Test
	public void refusalsShowTheirToasts() throws Exception {
		PlaylistManagerTest.savePlaylist(app, 0, PlaylistManagerTest.track("http://radio.invalid/;", "Radio", AudioItem.ItemType.LIVE),
			PlaylistManagerTest.track("tone1.wav", "Tone", AudioItem.ItemType.ASSET));
		activity = TrackInfoTest.launchWith(host, "Radio, Tone");
		select(3, 0);
		// A live stream can't be copied, so the alarm entry is refused with a toast.
		assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
		shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		select(1, 1);
		assertEquals("Unable to set a ringtone on a device without a phone", ShadowToast.getTextOfLatestToast());
		// Without mounted external storage there is no public folder to copy into, so the
		// notification entry is refused.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		select(2, 1);
		assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
		// Once the service's thread has done all it was handed, no sound is in the media store
		shadowOf((Looper)ReflectionHelpers.getField(host.service(SetRingtoneService.class), "mServiceLooper")).idle();
		// An empty list shows that none of the three refusals inserted a sound.
		assertTrue(media.rows.isEmpty());
	}
}
