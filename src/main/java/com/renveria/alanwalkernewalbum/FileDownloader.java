package com.renveria.alanwalkernewalbum;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// STUB for the base build: replaced whole by its issue's work.
public class FileDownloader extends Service {
	@Override public IBinder onBind(Intent intent) { return null; }
}
