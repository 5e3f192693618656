/*
 * Decides a file's SyncState by comparing the server modification time fixed at construction with
 * the time of the local copy.
 */
package com.cyvato.school.tcpa.service;

public class FileModificationDateHelper {

	/**
	 * Since this field is a Long, each == test against the long argument unboxes it and compares
	 * the values numerically.
	 */
	private Long  lastModified;
	
	public FileModificationDateHelper(long serverFileModificationDate){
		lastModified = serverFileModificationDate;
		
	}
	
	public FileInfo.SyncState checkSyncState(boolean localFileExist, Long localFileModificationDate){
		return syncStateChecker(localFileExist, localFileModificationDate);
	}
	
	private FileInfo.SyncState syncStateChecker(boolean localFileExist, long localFileModificationDate){
		FileInfo.SyncState tmpSyncState;

		if (localFileExist) {
			//Server and local modification dates may differ by 1000 ms
			if (localFileModificationDate == lastModified
					|| (( 1000 + localFileModificationDate) == lastModified ) ) {
				// Example with a server time of 5000: a local time of 5000 or 4000 gives Sync_OK,
				// while 6000 gives No_Sync, because only a local time exactly 1000 behind the
				// server is tolerated.
				tmpSyncState = FileInfo.SyncState.Sync_OK;					
			} else {
				tmpSyncState = FileInfo.SyncState.No_Sync;				
			}
		} else {
			tmpSyncState = FileInfo.SyncState.No_Sync;
		}
		return tmpSyncState;
	}
}
