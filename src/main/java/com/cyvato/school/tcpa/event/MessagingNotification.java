/*
 * Posts Android status-bar notifications for file transfers: a live progress notification with a
 * custom layout, then a cancel or completion notice. Each direction owns one fixed notification
 * ID, so every later post replaces the earlier one in that slot. The direction is decided only by
 * comparing against TransferEvent.UPLOAD_TRANSFER, and every other value takes the download path.
 * Callers pass the Intent that a tap on the notification should open.
 */
package com.cyvato.school.tcpa.event;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.cyvato.school.tcpa.R;

public class MessagingNotification {

	/**
	 * Fixed IDs let NotificationManager.notify overwrite the previous notification of the same
	 * direction instead of stacking new ones; the two values must differ, or uploads and downloads
	 * would share one slot.
	 */
	private static final int DOWNLOAD_NOTIFICATION_ID = 321;
	private static final int UPLOAD_NOTIFICATION_ID = 123;

	public static void updateNotification(int aDirection, Context context,
			Intent intent, int percent, String transStatsDetail,
			int currentFileIndex, int totalFileCount) {
		
		Notification notification;
		// Only UPLOAD_TRANSFER gets upload visuals here, like stopNotification and
		// completeNotification; OPEN_DOWNLOAD_TRANSFER is shown as a download.
		if(aDirection != TransferEvent.UPLOAD_TRANSFER)
		{
			notification = new Notification(R.drawable.icon_downloading, context.getText(R.string.notify_downloading), System.currentTimeMillis());
		}
		else
		{
			notification = new Notification(R.drawable.icon_uploading, context.getText(R.string.notify_uploading), System.currentTimeMillis());
		}
		
		// Stays ongoing, so the user cannot swipe it away, until both the percent and the file
		// index reach the end: 100% on file 2 of 3 is still ongoing, while 100% on file 3 of 3
		// becomes auto-cancel.
		if(percent != 100 || currentFileIndex != totalFileCount)
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
		else
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
        notification.contentView = new RemoteViews(context.getPackageName(), R.layout.notification_view);
        
        // This changes the caller's Intent; SINGLE_TOP makes a tap reuse the activity if it is
        // already at the top rather than starting another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        // With flags 0, a matching PendingIntent that already exists is reused with its old
        // extras, whereas the stop and complete paths pass FLAG_UPDATE_CURRENT to refresh them.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
        		intent, 0);
        
        notification.contentIntent = contentIntent;
        
        notification.contentView.setTextViewText(R.id.FileSizeTextView, transStatsDetail);
        notification.contentView.setTextViewText(R.id.ProgressTextView, String.valueOf(percent) + "%");
        // Determinate bar with a fixed maximum of 100, so percent is expected in 0 to 100.
        notification.contentView.setProgressBar(R.id.NotifyProgressBar, 100, percent, false);
        String info = getFileIndexMessage(context,aDirection,currentFileIndex,totalFileCount);
        notification.contentView.setTextViewText(R.id.NotifyFileTextView,info);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
       
		// The layout's image is set only here, after the text and progress, and matches the icon
		// chosen above for the same direction.
		if(aDirection != TransferEvent.UPLOAD_TRANSFER)
		{
			notification.contentView.setImageViewResource(R.id.NotifyImageView, R.drawable.icon_downloading);
			notificationManager.notify(DOWNLOAD_NOTIFICATION_ID, notification);
		}
		else
		{
			notification.contentView.setImageViewResource(R.id.NotifyImageView, R.drawable.icon_uploading);
			notificationManager.notify(UPLOAD_NOTIFICATION_ID, notification);
		}
	}
	
	/**
	 * Replaces the direction's notification with a plain cancel notice that clears itself when
	 * tapped.
	 */
	public static void stopNotification(int aDirection, Context context, Intent intent)
	{
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
        		intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Tests for UPLOAD_TRANSFER, like updateNotification, so OPEN_DOWNLOAD_TRANSFER
		// counts as a download here.
		if(aDirection == TransferEvent.UPLOAD_TRANSFER)
		{
			stopUpload(context, contentIntent);
		}
		else
		{
			stopDownload(context, contentIntent);
		}
	}

	private static void stopUpload(Context context, PendingIntent contentIntent) {
		Notification notification = new Notification(R.drawable.icon_uploading, context.getText(R.string.notify_upload_cancel), System.currentTimeMillis());
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// setLatestEventInfo fills the standard layout with the app name as title and the cancel
		// text as body, and attaches the tap intent.
		notification.setLatestEventInfo(context, context.getText(R.string.app_name), context.getString(R.string.notify_upload_cancel), contentIntent);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(UPLOAD_NOTIFICATION_ID, notification);
	}

	private static void stopDownload(Context context,
			PendingIntent contentIntent) {
		Notification notification = new Notification(R.drawable.icon_downloading, context.getText(R.string.notify_download_cancel), System.currentTimeMillis());
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(context, context.getText(R.string.app_name), context.getString(R.string.notify_download_cancel), contentIntent);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(DOWNLOAD_NOTIFICATION_ID, notification);
	}

	/**
	 * Replaces the progress notification with a tap-to-dismiss completion notice whose text
	 * reports currentFileIndex and totalFileCount.
	 */
	public static void completeNotification(int aDirection, Context context,
			Intent intent, int currentFileIndex, int totalFileCount) {
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
        		intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if(aDirection == TransferEvent.UPLOAD_TRANSFER)
		{
			completeUpload(context, contentIntent, currentFileIndex, totalFileCount);
		}
		else
		{
			completeDownload(context, contentIntent, currentFileIndex, totalFileCount);
		}
	}

	private static void completeDownload(Context context,
			PendingIntent contentIntent, int currentFileIndex, int totalFileCount) {
		Notification notification = new Notification(R.drawable.icon_downloading, context.getText(R.string.notify_downloaded), System.currentTimeMillis());
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The resource format string receives the index first, then the total, so its placeholders
        // must follow that order.
        String message = String.format(context.getString(R.string.notify_downloaded_message), currentFileIndex, totalFileCount);
		notification.setLatestEventInfo(context, context.getText(R.string.app_name), message, contentIntent);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(DOWNLOAD_NOTIFICATION_ID, notification);
	}

	private static void completeUpload(Context context,
			PendingIntent contentIntent, int currentFileIndex, int totalFileCount) {
		Notification notification = new Notification(R.drawable.icon_uploading, context.getText(R.string.notify_uploaded), System.currentTimeMillis());
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        String message = String.format(context.getString(R.string.notify_uploaded_message), currentFileIndex, totalFileCount);
		notification.setLatestEventInfo(context, context.getText(R.string.app_name), message, contentIntent);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(UPLOAD_NOTIFICATION_ID, notification);
	}

	/**
	 * Picks the upload or download count format by the same UPLOAD_TRANSFER test as
	 * updateNotification and fills it with index, then total.
	 */
	private static String getFileIndexMessage(Context context, int aDirection,
			int currentFileIndex, int totalFileCount) {
		String fileCountMessage = null;
		if(aDirection != TransferEvent.UPLOAD_TRANSFER)
		{
			fileCountMessage = (String) context.getText(R.string.notify_download_file_count);
		}
		else
		{
			fileCountMessage = (String) context.getText(R.string.notify_upload_file_count);
		}
		String info = String.format(fileCountMessage, currentFileIndex, totalFileCount);
		return info;
	}

}
