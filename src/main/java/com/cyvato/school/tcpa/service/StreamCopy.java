/*
 * Copies bytes from an input stream to an output stream in chunks of
 * CyvaToEnv.DEFAULT_BUFFER_SIZE, in three transfer variants. Static volatile flags act as controls
 * shared between threads. give_up, set by SetDownloadControl, stops all three variants after the
 * chunk in progress. breakTransferFlag, set by setBreakTransfer, pauses only the TransferEvent
 * variant, which also reports progress to its event. give_up is never cleared here, so it stays
 * set until SetDownloadControl(false) is called before the next copy.
 */
package com.cyvato.school.tcpa.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.util.Log;
import android.widget.RemoteViews;

import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.event.TransferEvent;
import com.cyvato.school.tcpa.service.exception.CyvaToInterruptException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encapsulates a copy operation of streams, i.e. copy the data from an inputstream to an outputstream.
 */
public class StreamCopy
{

	private static volatile Boolean breakTransferFlag = false;
	private static volatile Boolean give_up = false;
	public static int abc =0;
	
	public static void transfer(InputStream input, OutputStream output, TransferEvent event)
		throws IOException
	{
		// 有事件通知功能
        int remaining = event.getFileSize();
        final byte[] buffer = new byte[CyvaToEnv.DEFAULT_BUFFER_SIZE];
        
        if (remaining == 0) {
        	remaining = Integer.MAX_VALUE;
        }
        
        while (remaining > 0)
        {
        	// Taking the min stops the copy from reading past the declared size. With size 10 and
        	// a larger buffer, one read asks for at most 10 bytes.
        	int read = input.read(buffer, 0, Math.min(buffer.length, remaining));
            if (read == -1)
                break;
            
            output.write(buffer, 0, read);
            // The event receives the count from before this chunk is subtracted. For a size of 10
            // and a 4-byte read, it gets 10, and remaining then becomes 6.
            event.setRemaningSize(remaining);
            remaining -= read;
            
            // Completion is flagged only when remaining reaches exactly 0. An unknown size
            // (Integer.MAX_VALUE) or an early end of stream leaves the status unset.
            if (remaining == 0)
                event.setStatus(true);
             simpleCancelDownloadHandling(output);
             if(give_up){
            	 break;
             }
        }
        
        output.flush();
	}
	
	/**
	 * While paused, output is flushed once, and the thread then polls the flag every second.
	 * Interrupting the waiting thread clears the pause and throws CyvaToInterruptException, which
	 * ends the copy.
	 */
	private static void simpleCancelDownloadHandling(OutputStream output) throws IOException {
		if (breakTransferFlag) {
			Log.d("CyvaTo", "StreamCopy Download Loop set remaining");
			
			Log.d("CyvaTo", "StreamCopy Stop Download Flag : " + breakTransferFlag);
			output.flush();
			// 迴圈，等待 flag 改變
			while (breakTransferFlag) {
				try {
					Thread.sleep(1000);
					Log.d("CyvaTo", "sleep");
				} catch (InterruptedException e) {
					Log.d("CyvaTo", "oh, yeah, interrupt");
					breakTransferFlag = false;
					throw new CyvaToInterruptException();
				}
			}
		}
	}
	
	/**
	 *  接受下載暫停或是開始
	 * @param 暫停:true 取消暫停 : false
	 */
	public static void setBreakTransfer(boolean interrupt) {
		breakTransferFlag = interrupt;
		Log.d("CyvaTo", "StreamCopy receive stop download flag!");
	}
	
	public static void SetDownloadControl(boolean status){
		give_up = status;
	}
	
	public static boolean getDownloadControlStatus(){
		return give_up;
	}
	
	public static void transfer(InputStream input, OutputStream output, long sourcefileSize) throws IOException
	{
		long remaining = sourcefileSize;
        final byte[] buffer = new byte[CyvaToEnv.DEFAULT_BUFFER_SIZE];
        
        if (remaining == 0) {
        	remaining = Integer.MAX_VALUE;
        }
        
        while (remaining > 0)
        {
        	// The cast to int holds because the min never exceeds buffer.length.
        	int read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
            if (read == -1)
                break;
            
            output.write(buffer, 0, read);
            remaining -= read;
            if(give_up){
           	 break;
            }
        }
        
        output.flush();
	}
	
	/**
	 * Copies exactly as the long-size variant does. The Context and name parameters do not change
	 * which bytes are written.
	 */
	public static void transfer(InputStream input, OutputStream output, long sourcefileSize, Context fileitemView, String newdesname) throws IOException
	{
		NotificationManager mNotifyManager=(NotificationManager)fileitemView.getSystemService(Context.NOTIFICATION_SERVICE);
		
		long remaining = sourcefileSize;
		Log.v("debug_tag", "sourcefileSize = "+sourcefileSize);
        final byte[] buffer = new byte[CyvaToEnv.DEFAULT_BUFFER_SIZE];
        
        if (remaining == 0) {
        	remaining = Integer.MAX_VALUE;
        }
        Log.v("debug_tag", "remaining = "+remaining);
        Log.v("debug_tag", "fileSize = "+sourcefileSize);
        while (remaining > 0)
        {
        	int read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
            if (read == -1)
                break;
            
            output.write(buffer, 0, read);
            
            remaining -= read;

            if(give_up){
           	 break;
            }
        }
        
        output.flush();
	}
	
	/**
	 * Posts an auto-cancelling notification with a custom layout, an indeterminate progress bar
	 * and a fixed placeholder text. It sets no action to run on tap.
	 */
	public static void test(Context fileitemView){
		
		/*Remote View*/
		 String str = "test";
		int DOWNLOAD_ID = 5566;
		NotificationManager mNotifyManager=(NotificationManager)fileitemView.getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent appIntent = null;
		Notification notification = new Notification(R.drawable.icon_downloading, fileitemView.getText(R.string.notify_downloading), System.currentTimeMillis());
		notification.contentView = new RemoteViews(fileitemView.getPackageName(), R.layout.notification_view_ex);
		notification.contentView.setImageViewResource(R.id.NotifyImageView, R.drawable.icon_downloading);
		notification.contentView.setProgressBar(R.id.NotifyProgressBar, 100, 0, true);
		notification.contentView.setTextViewText(R.id.NotifyFileTextView, str);
		notification.contentView.setTextViewText(R.id.ProgressTextView, 1 + "/" + 999);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.contentIntent = appIntent;
		mNotifyManager.notify(DOWNLOAD_ID,notification);
	}
}
