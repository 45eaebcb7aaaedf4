/*
 * Stands in for the Android system in Robolectric runs. The constructor resets process-wide
 * statics and registers the bind intents, and launch starts the launcher activity. pump alternates
 * between draining the main looper and delivering recorded startService intents to the services
 * that service creates once per class. until repeats pump with short sleeps so that work on other
 * threads can post back, and it fails the test after ten seconds.
 */
package com.renveria.alanwalkernewalbum;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The system's part, which Robolectric records but does not do: it runs one instance of each
 * service, hands it the intents that were started for it, binds the services the screen binds,
 * and runs the main looper. The start and the tests run the app through it.
 */
public class Host {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name, so bind and start calls for the same class share one instance.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Incremented on every delivered intent, so each onStartCommand gets a new start id.
	 */
	private int startId;
	/**
	 * Controller of the last launched activity, kept so tests can drive its lifecycle.
	 */
	ActivityController<? extends Activity> controller;

	/**
	 * Makes the services the screen binds bindable, by the intents it binds them with
	 */
	public Host() {
		// A new process: no receivers of earlier runs' services, no playlist or caches in memory.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
		Audio508196_PlaylistManager.setCurrentPlaylist(null);
		bindable(AudioService.class, "com.renveria.alanwalkernewalbum.audio.action.START");
		bindable(AudioService.class, "com.renveria.alanwalkernewalbum.audio.action.PLAY");
		bindable(AudioCacheService.class, "com.renveria.alanwalkernewalbum.AudioCache.action.START");
	}

	private void bindable(Class<? extends Service> cls, String action) {
		Intent intent = new Intent(action, null, app, cls);
		// Creates the service if it does not exist yet. Its onBind result is then the binder that
		// every matching bindService receives.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(cls).onBind(intent));
	}

	/**
	 * Launches the manifest's launcher activity with the given extras
	 */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T launch(Intent extras) throws ClassNotFoundException {
		// The launcher activity is found through the package manager, so launch follows whatever
		// the manifest declares.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ActivityInfo info = app.getPackageManager().resolveActivity(main, PackageManager.MATCH_ALL).activityInfo;
		// Unchecked, so the caller's T must match the resolved class or the cast fails where the
		// result is used.
		Class<T> cls = (Class<T>)Class.forName(info.name);
		Intent intent = new Intent(app, cls);
		if (extras != null) intent.putExtras(extras);
		// setup runs create, start, postCreate, resume and visible, and pump then delivers
		// whatever services the activity started.
		ActivityController<T> activity = Robolectric.buildActivity(cls, intent).setup();
		controller = activity;
		pump();
		return activity.get();
	}

	/**
	 * Lays the screen's list out on a phone-sized area, as the window would, and returns it
	 */
	public static RecyclerView rows(Activity activity) {
		RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
		// An exact 1080 by 1920 area, so the RecyclerView creates children only for the rows that
		// fit.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		return list;
	}

	/**
	 * The running instance of a service, created on first use
	 */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> controller = services.get(cls.getName());
		if (controller == null) {
			controller = Robolectric.buildService(cls).create();
			services.put(cls.getName(), controller);
		}
		return (T)controller.get();
	}

	/**
	 * Hands each started intent to its service and runs the main looper, until neither has work
	 */
	public void pump() {
		// Capped at 1000 rounds, so services that keep starting each other cannot hang the test.
		// Each round idles the looper first, so posts and broadcasts from the previous delivery
		// run before the next intent.
		for (int round = 0; round < 1000; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			// When no started intent is left after an idle, the system side is quiet.
			if (intent == null) return;
			try {
				Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				// Flags 0, as for a first delivery.
				service(cls).onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Pumps until the condition holds; background work runs meanwhile
	 */
	public void until(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + 10000L;
		while (true) {
			pump();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try {
				// The sleep lets other threads, such as an HTTP server or AsyncTask workers, make
				// progress between rounds.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and returns without failing, which leaves the
				// caller's next assertion to decide.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
