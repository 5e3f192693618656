/*
 * Runs a queue of transfer commands one at a time on an AsyncTask background thread and turns
 * their transfer events into a progress notification. For each command it registers itself as a
 * listener on that command's domain controller. transferStarted records the file size and starts a
 * timer that refreshes bytes and percentage every 500 ms, and transferCompleted posts 100 %, stops
 * the timer and unregisters. After each successful command the subclass hook afterCommandDone
 * runs, and when the queue is empty a completion notification reports successes out of total
 * unless the task was stopped. stop and stops clear the queue, stop the running command, cancel
 * the task and post a stop notification.
 */
package com.cyvato.school.tcpa.command.transfer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import com.cyvato.school.tcpa.command.Command;
import com.cyvato.school.tcpa.domain.DomainController;
import com.cyvato.school.tcpa.event.MessagingNotification;
import com.cyvato.school.tcpa.event.TransferEvent;
import com.cyvato.school.tcpa.event.TransferEventListener;
import com.cyvato.school.tcpa.util.UnitUtils;

import java.util.Date;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BackgroundTransferTask extends AsyncTask<Queue<Command>, Void, Void>
		implements TransferEventListener {
	/**
	 * Controller of the command now running; reassigned for every command, and the listener is
	 * registered on it each time.
	 */
	protected DomainController domain;
	/**
	 * Set by subclasses and passed to every notification; the shown subclasses use 1 for download
	 * and 0 for upload.
	 */
	protected int transferDirection;
	private Context resourceContext;
	private Intent resourceIntent;
	private Queue<Command> data;
	private Command runningCmd;
	/**
	 * Counts commands taken from the queue, including the running one, so progress shows counter
	 * out of counter plus what is still queued.
	 */
	private int counter; // 已處理的筆數
	/**
	 * Counts commands whose execute returned false.
	 */
	private int errorCounter; // 傳出錯誤的筆數
	private String currentURI;
	/**
	 * File size from transferStarted; the divisor for the timer's percentage.
	 */
	private int maxNumBytes;
	private String totalFileSize;
	private Timer updateTimer;
	/**
	 * Event of the file in flight, read by the timer thread; null between files.
	 */
	private TransferEvent transEvent;
	/**
	 * Volatile because stop writes it from another thread while doInBackground reads it after the
	 * loop.
	 */
	private volatile boolean isStop;

	protected BackgroundTransferTask(Context aContext, Intent aIntent,
			DomainController aDomain) {
		domain = null;
		transferDirection = 0;
		resourceContext = null;
		resourceIntent = null;
		data = null;
		runningCmd = null;
		counter = 0;
		errorCounter = 0;
		maxNumBytes = 0;
		totalFileSize = "";
		updateTimer = null;
		transEvent = null;
		isStop = false;

		resourceContext = aContext;
		// Copied so that setting data for each command never alters the caller's intent.
		resourceIntent = new Intent(aIntent);
	}

	@Override
	protected Void doInBackground(Queue<Command>... params) {
		// Only the first queue is used; commands added to it while this loop runs are still picked
		// up by poll.
		data = params[0];

		if (data != null) {
			// poll returns null once the queue is empty, which ends the loop.
			while ((runningCmd = data.poll()) != null) {
				++counter;

				domain = runningCmd.getDomainController();
				domain.addTransferEventListener(this);

				currentURI = runningCmd.getLocation();
				// The intent carries the current command's location so notifications refer to it.
				resourceIntent.setData(Uri.parse(currentURI));

				// Example: three commands with one failure leave counter 3 and errorCounter 1, so
				// the completion notification reports 2 of 3.
				if (runningCmd.execute()) {
					afterCommandDone();
				} else {
					++errorCounter;
				}
			}

			// A stopped task skips the completion notification because stop posts its own.
			if (this.isStop == false)
				notificationCompleted();

			return null;
		}

		return null;
	}

	private void notificationCompleted() {
		if (resourceIntent != null) {
			MessagingNotification.completeNotification(transferDirection,
					resourceContext, resourceIntent, counter - errorCounter,
					counter);
			}
	}

	public void transferStarted(TransferEvent event) {
		maxNumBytes = event.getFileSize();
		totalFileSize = UnitUtils.convertUnit(maxNumBytes);
		totalFileSize = UnitUtils.convertUnit(maxNumBytes);
		transEvent = event;
		// Example: the second of three queued files gives counter 2 and data.size() 1, shown as 2
		// of 3.
		MessagingNotification.updateNotification(transEvent.getEventType(),
				resourceContext, resourceIntent, 0,
				new StringBuilder("0 Bytes / ").append(totalFileSize).toString(),
				counter, counter + data.size());
		updateTimer = new Timer();
		// First run is immediate, then every 500 ms until cancelled.
		updateTimer.schedule(new UpdateTask(), 0L, 500L);
	}

	public void transferCompleted(TransferEvent event) {
		MessagingNotification.updateNotification(
				transEvent.getEventType(),
				resourceContext, resourceIntent,
				100,
				new StringBuilder(String.valueOf(totalFileSize)).append(" / ")
						.append(totalFileSize).toString(), counter, counter
						+ data.size());
		// Clearing the event makes any timer run still pending return early.
		transEvent = null;
		updateTimer.cancel();

		if (domain != null) {
			domain.removeTransferEventListener(this);
		}
	}

	public void transferErrorHandle(TransferEvent event) {
		if (updateTimer != null) {
			updateTimer.cancel();
		}

		if (domain != null) {
			domain.removeTransferEventListener(this);
		}
	}

	/**
	 * MODIFITY_TIME is the current wall-clock time in milliseconds, not the file's; FILE_SIZE is
	 * the size recorded in transferStarted.
	 */
	protected Message packMessage(TransferEvent event) {
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("FILE_NAME", event.getFileName());
		bundle.putString("FILE_URI", currentURI);
		bundle.putLong("MODIFITY_TIME", new Date().getTime());
		bundle.putInt("FILE_SIZE", maxNumBytes);
		message.setData(bundle);

		return message;
	}

	public void stop() {
		android.util.Log.d("debug_tag", "停止傳輸");
		
		Boolean status=false;
		int count=0;
		int type=transferDirection;
		// Cleared first so the background loop takes no further commands while this method waits.
		if (data != null) // null until doInBackground starts
			data.clear();
		
		// 嘗試取得目前傳輸事件的類型，最多重試20次
		while (!status && count < 20) {
			try {
				type = transEvent.getEventType();
				status = true;
			} catch (Exception e) {
				status = false;
				try {
					Thread.sleep(200);
				} catch (Exception e1) {
				}
				count++;
			}
		}
		// Set before the running command is stopped so doInBackground skips the completion
		// notification.
		this.isStop = true;
		
		android.util.Log.w("debug_tag", "type= " + type);
		if (runningCmd != null)
			runningCmd.stop();
		if (data != null)
			data.clear();
		if (updateTimer != null) {
			updateTimer.cancel();
		}

		if (domain != null) {
			domain.removeTransferEventListener(this);
		}

		// cancel(true) also interrupts the background thread.
		if (!cancel(true)) {
			android.util.Log.e("U-Sync", "TransferTask Cancel Faild!");
		}

		try {
			MessagingNotification.stopNotification(type, resourceContext, resourceIntent);
		} catch (Exception e) {
			android.util.Log.w("debug_tag", "通知失敗");
		}
	}
	
	
	/**
	 * Same shutdown as stop, but the notification type comes from the caller and there is no
	 * waiting for an event.
	 */
	public void stops(int type) {
		android.util.Log.d("debug_tag", "停止傳輸");		
		if (data != null) // null until doInBackground starts
			data.clear();
		this.isStop = true;
		
		android.util.Log.w("debug_tag", "type= " + type);
		if (runningCmd != null)
			runningCmd.stop();
		if (data != null)
			data.clear();
		if (updateTimer != null) {
			updateTimer.cancel();
		}

		if (domain != null) {
			domain.removeTransferEventListener(this);
		}

		if (!cancel(true)) {
			android.util.Log.e("U-Sync", "TransferTask Cancel Faild!");
		}

		try {
			MessagingNotification.stopNotification(type, resourceContext, resourceIntent);
		} catch (Exception e) {
			android.util.Log.w("debug_tag", "通知失敗");
		}
	}

	/**
	 * Runs on the background thread after each command whose execute returned true.
	 */
	protected abstract void afterCommandDone();

	class UpdateTask extends TimerTask {
		public void run() {
			// A local copy keeps the null check and its uses on the same event even if
			// transferCompleted clears the field meanwhile.
			TransferEvent event = transEvent;
			if (event == null) {
				return;
			}
			String readedBytesString = UnitUtils.convertUnit(event
					.getReadedSize());
			// Example: 512 of 2048 bytes read gives 25.
			int percentage = (int) (((float) event.getReadedSize() / maxNumBytes) * 100.0F);
			MessagingNotification.updateNotification(
					event.getEventType(),
					resourceContext,
					resourceIntent,
					percentage,
					new StringBuilder(String.valueOf(readedBytesString))
							.append(" / ").append(totalFileSize).toString(),
					counter, counter + data.size());
		}
	}
}
