/*
 * onStartCommand runs on the main thread and hands each download to one worker thread, so
 * downloads run in the order they arrive. The queued and cancelled sets are shared by both threads
 * and are concurrent for that reason. jobs and lastStartId are touched only on the main thread:
 * the worker posts its decrement back through handler. Once no job is left, the service stops
 * itself with the newest start id.
 */
package com.renveria.alanwalkernewalbum;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files one at a time on its own thread, so that a CANCEL (FROM_URI) reaches
 * onStartCommand while a download runs. A download takes FROM_URI, TO_PATH, ACCEPT_HEADER,
 * OVERWRITE and UNACCEPTABLE_MIME_TYPES, and broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each echoing FROM_URI,
 * TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. The file is written next to
 * TO_PATH and moved there only when complete, so a cancelled or failed download leaves none.
 */
public class FileDownloader extends Service {
	/**
	 * A single thread, so a second download waits until the first one ends.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Posts the end of each job back to the main thread, where jobs is kept.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Keys queued or downloading, and those of them a CANCEL has reached.
	 */
	private final Set<String> queued = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	/**
	 * Main thread only: downloads not yet ended, and the last start id, for stopSelf.
	 */
	private int jobs, lastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// Kept for the stop after the last job; a CANCEL updates it as well.
		lastStartId = startId;
		String key = (intent != null) ? intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.FROM_URI") : null;
		// An intent with no FROM_URI is neither queued nor cancelled and only reaches the stop
		// check below.
		if (key != null && key.length() > 0) {
			// A CANCEL for a key that isn't queued is dropped, so it can't mark a later download
			// of the same key.
			if ("com.renveria.alanwalkernewalbum.FileDownloader.action.CANCEL".equals(intent.getAction())) {
				// A running download sees this between two reads, a queued one before it starts.
				if (queued.contains(key))
					cancelled.add(key);
			} else {
				queued.add(key);
				// Counted before the job is handed over, so the check below never stops the
				// service while this job is pending.
				jobs++;
				executor.execute(new Runnable() {
					@Override
					public final void run() {
						// The finally lowers the count even if download throws, so the service can
						// still stop.
						try {
							download(intent);
						} finally {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									// Runs on the main thread, so jobs needs no lock; e.g. with
									// two jobs, only the second decrement reaches 0 and stops the
									// service.
									if (--jobs == 0)
										stopSelf(lastStartId);
								}
							});
						}
					}
				});
			}
		}
		// Covers a CANCEL or an intent without a key while nothing runs, so the service stops at
		// once.
		if (jobs == 0)
			stopSelf(startId);
		// If the process is killed, the system doesn't restart the service for this start, so
		// unfinished downloads are not resumed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// shutdownNow drops jobs that haven't started, and those jobs send no broadcast at all.
		executor.shutdownNow();
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread. Every path ends in exactly one of CANCELLED, ERROR or DOWNLOADED
	 * and removes the key from queued. DOWNLOADING is sent first unless a CANCEL came before the
	 * job started.
	 */
	private void download(Intent intent) {
		String key = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.TO_PATH");
		File file = new File(toPath != null ? toPath : "");
		// The body goes to TO_PATH plus .part, e.g. song.mp3.part, until it is complete.
		File part = new File(file.getPath() + ".part");
		String error = null;
		boolean complete = false;
		try {
			// A CANCEL that came while this job waited ends it here, and only CANCELLED is
			// broadcast.
			if (cancelled.contains(key))
				return;
			send(newBroadcast(intent, "com.renveria.alanwalkernewalbum.FileDownloader.broadcast.DOWNLOADING"));
			if (toPath == null || toPath.length() == 0)
				throw new IOException("No path to download " + key + " to");
			boolean overwrite = intent.getBooleanExtra("com.renveria.alanwalkernewalbum.extra.OVERWRITE", false);
			// Without OVERWRITE an existing file makes an ERROR, and that file is left as it is.
			if (!overwrite && file.exists())
				throw new IOException(toPath + " exists");
			HttpURLConnection c = (HttpURLConnection) new URL(key).openConnection();
			try {
				// A stalled connect or read throws a timeout, which ends as ERROR rather than
				// blocking the worker forever.
				c.setConnectTimeout(15000);
				c.setReadTimeout(30000);
				String accept = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.ACCEPT_HEADER");
				if (accept != null)
					c.setRequestProperty("Accept", accept);
				int code = c.getResponseCode();
				// Any status outside 200–299, e.g. 404, ends as ERROR with the server's message.
				if (code < 200 || code > 299)
					throw new IOException("HTTP " + code + " " + c.getResponseMessage());
				String type = c.getContentType();
				// Parameters and case are dropped, so "Text/HTML; charset=utf-8" compares as
				// "text/html"; a missing type compares as "".
				type = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
				ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.renveria.alanwalkernewalbum.extra.UNACCEPTABLE_MIME_TYPES");
				if (unacceptable != null && unacceptable.contains(type))
					throw new IOException("Unacceptable type " + type + " of " + key);
				// getContentLength gives -1 when the length is unknown; that becomes 0, which
				// turns off the short-body check and reports TOTAL_BYTES 0.
				long total = Math.max(c.getContentLength(), 0);
				InputStream in = c.getInputStream();
				OutputStream out = new FileOutputStream(part);
				try {
					byte[] buffer = new byte[8192];
					long done = 0, reported = 0;
					// The cancel mark is checked before each read, so a CANCEL takes effect once
					// the read in progress returns. read gives -1 at the end, which stops the
					// loop.
					for (int n; !cancelled.contains(key) && (n = in.read(buffer)) > 0; ) {
						out.write(buffer, 0, n);
						done += n;
						long now = System.currentTimeMillis();
						// reported starts at 0, so the first chunk always reports; after that
						// there is at most one PROGRESS per 500 ms.
						if (now - reported >= 500) {
							reported = now;
							send(newBroadcast(intent, "com.renveria.alanwalkernewalbum.FileDownloader.broadcast.PROGRESS")
								.putExtra("com.renveria.alanwalkernewalbum.extra.PROGRESS_BYTES", done)
								.putExtra("com.renveria.alanwalkernewalbum.extra.TOTAL_BYTES", total));
						}
					}
					// Some connections end a body that breaks off as if it were complete.
					if (!cancelled.contains(key) && total > 0 && done < total)
						throw new IOException("Download of " + key + " broke off after " + done + " of " + total + " bytes");
				} finally {
					out.close();
					in.close();
				}
			} finally {
				c.disconnect();
			}
			// A cancelled download skips the move, leaving the .part for the finally to delete.
			if (!cancelled.contains(key)) {
				// With OVERWRITE the old file is deleted first; if that delete or the rename
				// fails, the download ends as ERROR.
				if ((overwrite && file.exists() && !file.delete()) || !part.renameTo(file))
					throw new IOException("Unable to write " + toPath);
				complete = true;
			}
		} catch (IOException | RuntimeException e) {
			// Some exceptions carry no message, so toString at least gives the exception's class.
			error = e.getMessage() != null ? e.getMessage() : e.toString();
		} finally {
			// A CANCEL that comes once the file is in place is too late.
			if (cancelled.remove(key) && !complete) {
				part.delete();
				send(newBroadcast(intent, "com.renveria.alanwalkernewalbum.FileDownloader.broadcast.CANCELLED"));
			} else if (error != null) {
				part.delete();
				send(newBroadcast(intent, "com.renveria.alanwalkernewalbum.FileDownloader.broadcast.ERROR")
					.putExtra("com.renveria.alanwalkernewalbum.extra.ERROR_MESSAGE", error));
			} else {
				send(newBroadcast(intent, "com.renveria.alanwalkernewalbum.FileDownloader.broadcast.DOWNLOADED"));
			}
			queued.remove(key);
		}
	}

	/**
	 * Copies the request's identifying extras onto each broadcast so a receiver can match it to
	 * its request. Because every category of an intent must be in a filter, receivers' filters
	 * must include CATEGORY_DEFAULT.
	 */
	private Intent newBroadcast(Intent intent, String action) {
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.renveria.alanwalkernewalbum.extra.FROM_URI", intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.FROM_URI"));
		broadcast.putExtra("com.renveria.alanwalkernewalbum.extra.TO_PATH", intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.TO_PATH"));
		broadcast.putExtra("com.renveria.alanwalkernewalbum.extra.AUDIO_CACHE_FILENAME", intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.AUDIO_CACHE_FILENAME"));
		broadcast.putExtra("com.renveria.alanwalkernewalbum.extra.AUTOPLAY", intent.getBooleanExtra("com.renveria.alanwalkernewalbum.extra.AUTOPLAY", false));
		broadcast.putExtra("com.renveria.alanwalkernewalbum.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.renveria.alanwalkernewalbum.extra.AUTOPLAY_INTENT"));
		return broadcast;
	}

	private void send(Intent broadcast) {
		// LocalBroadcastManager delivers only to receivers registered within this app's process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
