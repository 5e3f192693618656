package com.cyvato.school.tcpa.event;

import com.cyvato.school.tcpa.command.DownloadFileCommand;

import java.io.File;

import org.apache.webdav.lib.WebdavResource;

/*
 * TransferEvent represents a transmission task to the user when the event occurs.
 * When you use the event, you should create a TransferEvent first, and fire it.
 */
public class TransferEvent {
	public final static int UPLOAD_TRANSFER = 0;
	public final static int DOWNLOAD_TRANSFER = 1;
	public final static int OPEN_DOWNLOAD_TRANSFER = 2;

	// Indicate the direction of transfer. (Upload or Download)
	private int eventType = UPLOAD_TRANSFER;
	// This fileName is only used to display in the message of transfer event.
	private String fileName = "";
	// Transfer file's size.
	private int fileSize = 0;
	// Already transferred file size.
	private int readedSize = 0;
	
	private boolean complete = false;
	
	private TransferEvent(int aEventType, String aFileName, int aFileSize)
	{
		setEventType(aEventType);
		setFileName(aFileName);
		setFileSize(aFileSize);
		setComplete(false);
	}
	
	public TransferEvent(int aEventType, File aSoruce)
    {
	    // The long length is narrowed to int; above Integer.MAX_VALUE it wraps, e.g. 3,000,000,000
	    // bytes becomes -1,294,967,296.
	    this(aEventType, aSoruce.getName(), (int)aSoruce.length());
    }
	
	public TransferEvent(int aEventType, WebdavResource aSource)
	{
		// Same int narrowing as the File constructor.
		this(aEventType, aSource.getName(), (int)aSource.getGetContentLength());
	}
	
	private void setEventType(int aEventType)
	{
		eventType = aEventType;
	}
	
	public int getEventType()
	{
		return eventType;
	}
	
	private void setFileName(String aFileName)
	{
		fileName = aFileName;
	}

	public String getFileName()
	{
		return fileName;
	}
	
	private void setFileSize(int aSize)
	{
		fileSize = aSize;
	}
	
	private void setComplete(boolean status)
	{
		complete = status;
	}

	public void setStatus(boolean status)
	{
		complete = status;
	}
	
	public boolean getStatus()
	{
		return complete;
	}
	
	public int getFileSize()
	{
		// A size of 0, including a truly empty file, is replaced once by
		// DownloadFileCommand.getSize() and kept.
		if(fileSize == 0)
			fileSize = (int)DownloadFileCommand.getSize();
		return fileSize;
	}

	public int getReadedSize() {
	    return readedSize;
    }
	
	public void setReadedSize(int aReadedSize) {
	    readedSize = aReadedSize;
    }
	
	public void setRemaningSize(int aRemaningSize)
	{
		// E.g. size 1000 with 300 remaining gives 700 read. Reads the field, not getFileSize, so a
		// size still 0 is not filled in first.
		readedSize = fileSize - aRemaningSize;
	}
}
