/*
 * Activity that, when opened, cancels one notification whose id was stored in a static field,
 * resets that field to -1 and closes itself at once.
 */
package com.cyvato.school.tcpa;

import android.app.NotificationManager;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

public class EmptyForNotification extends SherlockActivity {
	
	public static int notification_file_id = -1;
	public static int notification_video_id = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty_for_notification);
		
		// -1 means no notification is pending. The file id is checked first, so if both ids are
		// set, only the file notification is cancelled on this launch.
		if(notification_file_id != -1)
		{
			NotificationManager notification_file = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			notification_file.cancel(notification_file_id);
			notification_file_id = -1;
		}
		else if(notification_video_id != -1)
		{
			NotificationManager notification_file = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			notification_file.cancel(notification_video_id);
			notification_video_id = -1;
		}
		finish();
	}
}
