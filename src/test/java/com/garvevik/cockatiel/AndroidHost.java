package com.garvevik.cockatiel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part of running the app under Robolectric, as Android would do it: the launcher
 * activity is launched, bindService reaches the real bound service's binder, every started
 * service intent is delivered to one real instance of its service (IntentService work runs on
 * its worker thread), MediaPlayer gets media info for any data source, the main looper runs.
 */
final class AndroidHost {
	static final int TRACK_MILLIS = 2000;

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	private int startId;

	AndroidHost() {
		// Statics outlive a Robolectric test: the host starts each one as a new process would.
		reset(LocalBroadcastManager.class, "mInstance");
		reset(AudioCacheService.class, "caches");
		Audio73850_PlaylistManager.setCurrentPlaylist(null);
		AudioService.onPlaylistLoaded(null);
		ShadowMediaPlayer.setMediaInfoProvider(
				source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		// SoundboardService is the one service the app binds.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, SoundboardService.class),
				service(SoundboardService.class).onBind(null));
	}

	private static void reset(Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The running instance of a service, created the first time it is needed.
	 */
	<T extends Service> T service(Class<T> type) {
		Service service = services.get(type);
		if (service == null) {
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return type.cast(service);
	}

	ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
				intent).setup();
		idle();
		return controller;
	}

	/**
	 * Delivers the started services' intents and runs the main looper's work, until none is left.
	 */
	void idle() {
		Intent intent;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(app).getNextStartedService();
			if (intent != null) {
				try {
					service(Class.forName(intent.getComponent().getClassName())
							.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
		} while (intent != null);
	}

	/**
	 * Idles until the condition holds, giving background threads up to five seconds.
	 */
	boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(10);
		}
	}
}
