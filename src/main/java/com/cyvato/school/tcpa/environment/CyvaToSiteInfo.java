package com.cyvato.school.tcpa.environment;

// Record the site information & client settings.
public class CyvaToSiteInfo {
	
	// CyvaTo environment info
	public static String ID = "";
	/**
	 * Empty until assigned; static and unsynchronized, so all threads and screens share one copy.
	 */
	public static String URL = "";
	public static String PHONE_NUM = "";
	public static String USERNAME = "";
	public static String PASSWORD = "";	
	
	// List Sort Options
	public static int LIST_SORT = 0;
	
	// Animation State Options
	public static boolean ANIMATION_STATE = true;
	
	// Product Name
	public static String PRODUCT_NAME = "";
	
	// Transmission Alert Options
	public static boolean TRANSMISSION_ALERT_STATE = true;
	public static long TRANSMISSION_ALERT_FILES_SIZE = 0;
}
