/*
 * Keeps a static registry of activities so any screen can look another up by simple class name or
 * finish all of them. Each activity adds and removes itself.
 */
package com.cyvato.school.tcpa;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ViewManager {
	private static List<Activity> views = new ArrayList<Activity>();
	private static String tag="ViewManager";
	public static void register(Activity paramActivity) {
		views.add(paramActivity);
	}
	
	public static void unRegister(Activity paramActivity) {
		views.remove(paramActivity);
	}
	
	/**
	 * Calls finish on every registered activity but leaves them in the list.
	 */
	public static void clearViews() {
		for (Activity av:views) {
			if ( av != null )
				av.finish();
		}		
	}
	
	public static boolean contains(String paramName) {
		for (Activity av:views) {
			if ( av.getClass().getSimpleName().equals(paramName) )
				return true;
		}
		return false;
	}
	
	public static Activity getView(String paramName) {
		for (Activity av:views) {
			if ( av.getClass().getSimpleName().equals(paramName) )
				return av;
		}
		return null;
	}
}
