/*
 * Service driven by the GCM client library. For each incoming message it takes the message extra
 * and rebroadcasts it with action GCM_RECEIVED_ACTION_TCPA, under the extra name gcm that
 * GCMReceiver reads. On registration it sends the new registration id, together with the device's
 * unique id, through SystemAPI. Errors and unregistration are only logged.
 */
package com.cyvato.school.tcpa;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.cyvato.school.tcpa.api.SystemAPI;
import com.cyvato.school.tcpa.util.DeviceUtils;

public class GCMIntentService extends GCMBaseIntentService {
	private static final String PROJECT_ID = "YOUR_GCM_SENDER_ID" ;
	private static final String tag = "GCMIntentService";
	private static final boolean debug = true;

    public GCMIntentService() {
        super(PROJECT_ID);
        
        Log.d(tag,"GCMIntentService init");
    }

    @Override
	protected void onError(Context ctx, String sError) {
        Log.d(tag,"Error: "+ sError);
    }

    @Override
	protected void onMessage(Context ctx, Intent intent) {
        
        Log.d(tag,"Message Received");

        // A message without a message extra is still rebroadcast, with a null gcm extra, which
        // GCMReceiver then ignores.
        String message = intent.getStringExtra("message");
        
        sendGCMIntent(ctx,message);
    }
    
    private void sendGCMIntent(Context ctx,String message){

    	Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("GCM_RECEIVED_ACTION_TCPA");
		broadcastIntent.putExtra("gcm", message);
		ctx.sendBroadcast(broadcastIntent);
      
		Log.d("GCMIntentService","broadcast send "+ message);
    }

    @Override
	protected void onRegistered(Context ctx, String regId) {
        
        Log.d(tag,regId);
        
        // A failed upload is only logged. The registration itself stands, and nothing here retries
        // the upload.
        try {
        	SystemAPI.getInstance().sendRegID( DeviceUtils.getUniqueID(ctx),regId);
		}catch(Exception e){
			Log.w(tag , "回傳 id 失敗, "+e.getMessage() );
		}

    }

    @Override
	protected void onUnregistered(Context ctx, String regId) {
        Log.d(tag,"unRegistered: "+ regId);
    }

}
