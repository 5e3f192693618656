package com.cyvato.school.tcpa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvato.school.tcpa.api.StandInServer;
import com.cyvato.school.tcpa.service.CyvaToService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Runs the app as its host does, for tests and the start command: the stand-in server is up,
 * started activities and services are created, the main looper runs in step with real time and
 * background tasks are awaited.
 */
public final class Host {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	/** The device's storage card. */
	static final File CARD = new File("/mnt/sdcard");
	/** What the app started for other apps (a chooser, a viewer), in order. */
	public final List<Intent> handedOut = new ArrayList<Intent>();

	/**
	 * Brings the server up and starts the launcher, LogoView, running until the app is idle, on a
	 * device of the app's time: its storage card mounted at /mnt/sdcard, its clock at the real time.
	 */
	public static Host start() throws Exception {
		CARD.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(CARD.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(CARD, 100000, 100000, 100000);
		SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
		StandInServer.start();
		Host host = new Host();
		ServiceController<CyvaToService> service = Robolectric.buildService(CyvaToService.class).create();
		host.services.put(CyvaToService.class.getName(), service);
		host.shadow().setComponentNameAndServiceForBindService(new ComponentName(host.app, CyvaToService.class),
				service.get().onBind(new Intent(host.app, CyvaToService.class)));
		host.launch(new Intent(host.app, LogoView.class));
		host.settle();
		return host;
	}

	private ShadowApplication shadow() {
		return shadowOf(app);
	}

	private void launch(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		if (!stack.isEmpty() && !top().isFinishing()) stack.get(stack.size() - 1).pause().stop();
		stack.add(Robolectric.buildActivity(cls, intent).setup());
	}

	/** Runs the looper and the started components until nothing has happened, and no background thread has run the app's code, for half a second. */
	public Host settle() throws Exception {
		long end = System.currentTimeMillis() + 60000;
		for (int quiet = 0; quiet < 25 && System.currentTimeMillis() < end; quiet++) {
			if (!shadowOf(Looper.getMainLooper()).isIdle() || working()) quiet = 0;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Intent started;
			while ((started = shadow().getNextStartedService()) != null) {
				quiet = 0;
				ServiceController<? extends Service> c = services.get(started.getComponent().getClassName());
				if (c == null) {
					c = Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started).create();
					services.put(started.getComponent().getClassName(), c);
				}
				c.withIntent(started).startCommand(0, 1);
			}
			while ((started = shadow().getNextStartedActivity()) != null) {
				quiet = 0;
				if (started.getComponent() != null) launch(started);
				else handedOut.add(started);
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().isFinishing()) {
					quiet = 0;
					boolean wasTop = i == stack.size() - 1;
					ActivityController<? extends Activity> c = stack.remove(i);
					Stage stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(c.get());
					if (stage == Stage.RESUMED) c.pause();
					if (stage == Stage.RESUMED || stage == Stage.PAUSED) c.stop();
					c.destroy();
					if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
				}
			}
			Thread.sleep(20);
		}
		return this;
	}

	/** Whether a background thread is running the app's code (a task, a request under way). */
	private static boolean working() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if (t.getKey() == Thread.currentThread() || t.getKey().getState() != Thread.State.RUNNABLE) continue;
			for (StackTraceElement frame : t.getValue()) {
				if (frame.getClassName().startsWith("com.cyvato.school.tcpa.")) return true;
			}
		}
		return false;
	}

	/** The person leaves the app (Home) and comes back to the screen on top. */
	public Host leaveAndReturn() throws Exception {
		stack.get(stack.size() - 1).pause().stop().restart().resume();
		return settle();
	}

	/** The screen on top. */
	public Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	/** The texts a person sees: the top screen's, then the open dialog's. */
	public List<String> texts() {
		List<String> texts = new ArrayList<String>();
		collect(top().getWindow().getDecorView(), texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && owner(dialog) == top()) collect(dialog.getWindow().getDecorView(), texts);
		return texts;
	}

	private static Object owner(Dialog dialog) {
		Context context = dialog.getContext();
		while (context instanceof ContextWrapper && !(context instanceof Activity)) context = ((ContextWrapper) context).getBaseContext();
		return context;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	/** Saves a picture of the top screen (needs @GraphicsMode(NATIVE)). */
	public void screenshot(File png) throws Exception {
		View root = top().getWindow().getDecorView();
		if (root.getWidth() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
