/*
 * Counts, through the ActivityManager, the running processes at foreground importance whose
 * process name matches applicationName. It does this inside an Activity subclass. Both private
 * methods take the same path: they fetch the running-process list, keep only entries at
 * IMPORTANCE_FOREGROUND, and compare each process name with applicationName. Only
 * homeKeyBackground returns the resulting count to its caller.
 */
package com.cyvato.school.tcpa.security;

import android.app.Activity;
import android.app.ActivityManager;
import android.util.Log;

import java.util.List;

public class HomeKeyForeBackgroundSwitch extends Activity {

	public Boolean defaultCheckBoxStatus = false;
	public int defaultCheckBoxNumber = 0;
	public String defaultPassword = "";
	public  boolean backgroundApplication = false;
	public  final int createCount=1;
	public int HomeKeyCount = 0;
	
	/**
	 * This is the exact process name that both scans look for. contentEquals is a case-sensitive,
	 * whole-string match, so a process whose name differs in any character, such as one with an
	 * added suffix, is not counted.
	 */
	public String applicationName = "com.cyvato.android";
	
	private static final String TAG = " Back process is .....";
	
	//Foreground app check
	private  void homeKeyForeground(){

		ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
       
       int totalForegroundApp = 0;

       List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        
       for(ActivityManager.RunningAppProcessInfo appProcess : appProcesses){
    	   // This logs the importance of every running process, before the foreground filter is
    	   // applied.
    	   Log.v("APP onSTART...", "APP...." + appProcess.importance);
           if(appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
        	   Log.v("Foreground App", appProcess.processName);
               
                   {
        		   	String tempApplicationName = (String) appProcess.processName;
        		   	
               		// This is an exact, case-sensitive comparison, so a matching foreground
               		// process adds one to the local counter.
               		if(tempApplicationName.contentEquals(applicationName)){
        		   		totalForegroundApp++;
               		}
                   }
           }
       }
}
	
	
	//process list background
	private int homeKeyBackground(){

		ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
       
       int totalForegroundApp = 0;

       List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        
       for(ActivityManager.RunningAppProcessInfo appProcess : appProcesses){
           // Processes at any importance below foreground are skipped, so they never reach the
           // name comparison.
           if(appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
        	   
        	   Log.v("Background App on Stop", appProcess.processName);
                   {
        		   	String tempApplicationName = (String) appProcess.processName;
        		   	
               		if(tempApplicationName.contentEquals(applicationName)){
               			
        		   		totalForegroundApp++;
               		}
                   }
           }
       }
       // The result is 0 when no foreground process has the matching name.
       return totalForegroundApp;
}
	
	

	
}
