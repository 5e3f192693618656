/*
 * Uploads one local file to the server location that is current at construction, then removes its
 * temporary copy.
 */
package com.cyvato.school.tcpa.command;

import android.util.Log;

import com.cyvato.school.tcpa.domain.DomainController;

import java.io.File;

public class UploadFileCommand implements Command{
	private DomainController domain = null;
	private String location = "";
	private String filePath = "";
	private String tempPath = "";
	
	public UploadFileCommand(String aFilePath, String aTmpFilePath, DomainController aDomain){
		super();
		filePath = aFilePath;
		tempPath = aTmpFilePath;
		domain = aDomain;
		location = DomainController.getCurrentURI();
	}
	
	public boolean execute() {
		// The temp file is deleted whether or not the upload succeeded, and only the upload result
		// is returned.
		boolean isSucceed = domain.upload(location, filePath);
		File tempFile = new File(tempPath);
		if(tempFile.exists()){
			tempFile.delete();
		}
		return isSucceed;
	}

	public void stop() {
		// A failed stop is only logged.
		if(!domain.stopUpload()){
			Log.e("U-Sync", "Stop Upload File Faild!");
		}
	}


	public String getLocation() {
		return location;
	}
	public DomainController getDomainController(){
		return domain;
	}
}
