/*
 * Handles the rebroadcast push payload found in the gcm extra. It parses the payload as JSON with
 * msgId, msg and msgTitle, shows it as a notification keyed by msgId, and acknowledges it to the
 * server on a background task. A title beginning with "all" loses that prefix for display and is
 * recorded in msgTitleAll. Resp then sends the acknowledgement id with an "all" prefix.
 */
package com.cyvato.school.tcpa;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.cyvato.school.tcpa.api.SystemAPI;
import com.cyvato.school.tcpa.util.DeviceUtils;

import java.util.Random;

import org.json.JSONObject;

public class GCMReceiver extends BroadcastReceiver {
	String tag = "GCMReceiver" ;
	String broadcastMessage = "" ;
	String  msgTitleAll = "";
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	String regId = GCMRegistrar.getRegistrationId(context);
        Log.d(tag,"gcm regId = "+regId);
    	
    	broadcastMessage = intent.getExtras().getString("gcm");
        
    	// A missing gcm extra leaves broadcastMessage null, and the broadcast is ignored.
    	if(broadcastMessage!= null){
	        Log.d(tag,"gcm msg = "+broadcastMessage);
	        
	        try {
            	JSONObject json = new JSONObject(broadcastMessage);
                // getInt and getString throw on a missing or mistyped key. The catch below then
                // logs it, and neither the notification nor the acknowledgement is sent.
                int    openId  = json.getInt("msgId");
                String msg = json.getString("msg");
                String msgTitle = json.getString("msgTitle");
                Log.i(tag,msgTitle);
            
            // Example: msgTitle "allNotice" is shown as "Notice", while msgTitleAll keeps
            // "allNotice".
            if(msgTitle.startsWith("all")) {
            	msgTitleAll = msgTitle;
                msgTitle = msgTitle.replaceFirst("all","");
            }
            
            Log.i(tag,msgTitle);
            	showNotification(context, msg , msgTitle , openId);
            	
	        	
	        	String ID = DeviceUtils.getUniqueID(context);
	        	// Arguments are the device's unique id, then msgId as text, matching the order in
	        	// which Resp reads arg[0] and arg[1].
	        	Resp ackTask = new Resp();
		        ackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , ID , openId +"");
            	
			} catch (Exception e) {
				Log.w(tag,"json decode failed, "+e.getMessage());
			} 
    	}
    }
    
    /**
     * Using msgId as the notification id means a later message with the same msgId replaces the
     * earlier one in the shade instead of adding a second entry.
     */
    private void showNotification(Context context,String msg,String msgTitle, int msgId) {
    	Random nRandom = new Random();
    	
    	 // Tapping the notification opens the app at its launcher and dismisses it through
    	 // auto-cancel.
    	 PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, LogoView.class), 0);
    	 
        NotificationCompat.Builder b3 = new NotificationCompat.Builder(context)
               .setSmallIcon(R.drawable.icon)
               .setContentTitle(msgTitle)
               .setContentText(msg);
        b3.setContentIntent(contentIntent);
        b3.setAutoCancel(true);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(msgId, b3.build());
    }
    
    class Resp extends AsyncTask<String, String, String> {
    	
    	String msgId = "";
    	String hashKey = "";
    	
    	@Override
        protected String doInBackground(String... arg) {
    		hashKey = arg[0];
    		msgId = arg[1];
    		
    		if(msgTitleAll != ""){
    			msgId = "all" + msgId;
    		}
    		
    		// The acknowledgement result is only logged; a false status is not retried.
    		boolean status = SystemAPI.getInstance().sendMsgACK(hashKey, msgId);
    		Log.i(tag , msgId +", ack= "+ status);
    		
            return null; 
        }   
    }
    
}
