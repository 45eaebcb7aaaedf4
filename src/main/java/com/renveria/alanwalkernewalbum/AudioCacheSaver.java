package com.renveria.alanwalkernewalbum;

import android.app.IntentService;
import android.content.Intent;

// STUB for the base build: replaced whole by the cache work (issue 5).
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() { super("AudioCacheSaver"); }
	@Override protected void onHandleIntent(Intent intent) { }
}
