/*
 * Stands in for LocalActivityManager under Robolectric. It keeps one ActivityController per id and
 * tracks which id is current and whether that screen is resumed. startActivity reuses a controller
 * while its intent still filterEquals the new one, and otherwise destroys and rebuilds it.
 * Switching to another id pauses the old screen before the new one is resumed. The parent's
 * resume, pause and destroy calls are forwarded to the current screen or to every screen, stop is
 * ignored, and no state is saved.
 */
package com.cyvato.school.tcpa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's LocalActivityManager: screens started in place (a TabActivity's tabs, an
 * ActivityGroup's pages) are created by the host and handed back as their window, the way the
 * device's activity thread does it (Robolectric's activity thread can't start them in place).
 */
@Implements(LocalActivityManager.class)
public class HostActivities {
	/**
	 * Given to each child as its parent, so the child runs embedded in the host activity.
	 */
	private Activity parent;
	private final Map<String, ActivityController<? extends Activity>> activities = new HashMap<String, ActivityController<? extends Activity>>();
	/**
	 * Null until a screen is started, and again after the current screen is destroyed.
	 */
	private String current;
	/**
	 * Keeps dispatchResume and dispatchPause from resuming or pausing the same screen twice.
	 */
	private boolean resumed;

	@Implementation
	protected void __constructor__(Activity parent, boolean singleMode) {
		this.parent = parent;
	}

	@Implementation
	protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
		ActivityController<? extends Activity> c = activities.get(id);
		// A different intent under the same id replaces the screen. filterEquals compares action,
		// data, type, component and categories, and ignores extras.
		if (c != null && !c.get().getIntent().filterEquals(intent)) {
			destroyActivity(id, true);
			c = null;
		}
		if (current != null && !current.equals(id)) dispatchPause(false);
		if (c == null) {
			c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
			shadowOf(c.get()).setParent(parent);
			// Only created, started and post-created here; dispatchResume below resumes it.
			c.create().start().postCreate(null);
			activities.put(id, c);
		}
		current = id;
		dispatchResume();
		return c.get().getWindow();
	}

	@Implementation
	protected Window destroyActivity(String id, boolean finish) {
		// Destroying the current screen pauses it first, if it was resumed, and leaves no current
		// id.
		if (id.equals(current)) {
			dispatchPause(finish);
			current = null;
		}
		ActivityController<? extends Activity> c = activities.remove(id);
		if (c == null) return null;
		// A screen that is not current is never paused here, only stopped and destroyed.
		c.stop().destroy();
		return c.get().getWindow();
	}

	@Implementation
	protected Bundle saveInstanceState() {
		// Returns null, so nothing is saved for the children.
		return null;
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> c = activities.get(id);
		return c == null ? null : c.get();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return current == null ? null : getActivity(current);
	}

	@Implementation
	protected String getCurrentId() {
		return current;
	}

	@Implementation
	protected void dispatchResume() {
		if (current != null && !resumed) activities.get(current).resume();
		resumed = current != null;
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		if (current != null && resumed) activities.get(current).pause();
		resumed = false;
	}

	@Implementation
	protected void dispatchStop() {
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		// The keys are copied first because destroyActivity removes entries from the map during
		// the loop.
		for (String id : activities.keySet().toArray(new String[0])) destroyActivity(id, finishing);
	}
}
