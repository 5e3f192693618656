package com.cyvato.school.tcpa;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's TabHost is the device's own: tabs get their indicators and start their screens
 * (Robolectric's shadow only keeps a list of tab specs).
 */
public class HostTabHost {
	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
