/*
 * Reads a file for upload and adds each successful read to a running byte total, which it pushes
 * to the TransferEvent. Another thread can end the stream early with stopUpload, after which reads
 * report end of stream.
 */
package com.cyvato.school.tcpa.service;

import com.cyvato.school.tcpa.event.TransferEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PutInputStream extends FileInputStream{
	private TransferEvent event = null;
	private volatile long numBytesReaded;
	private volatile boolean isStopUpload = false;
	
	public PutInputStream(File file, TransferEvent aEvent) throws FileNotFoundException{
		super(file);
		event = aEvent;
	}
	
	@Override
	public int read(byte[] buffer)throws IOException{
		return read(buffer, 0, buffer.length);
	}
	
	@Override
	public int read()throws IOException{
		byte[] singleByte = new byte[1];
		int count = read(singleByte);
		// single-byte read returns the byte value, not the count
		return count <= 0 ? -1 : (singleByte[0] & 0xFF);
	}
	
	@Override
	public int read(byte[] buffer, int offset, int length)throws IOException{
		// Checked before each read, so a stop takes effect at the next buffer and the reader sees
		// a normal end of data.
		if(isStopUpload){
			return -1;
		}
		int count = super.read(buffer, offset, length);
		return (int)updateProgress(count);
	}
	
	private long updateProgress(long aNumBytesReaded){
		// End of stream (-1) and empty reads leave the running total unchanged.
		if (aNumBytesReaded > 0L) {
			numBytesReaded += aNumBytesReaded;
			event.setReadedSize((int)numBytesReaded);
		}
		return aNumBytesReaded;
	}
	
	public void stopUpload(){
		isStopUpload = true;
	}
	
	public boolean isStopUpload(){
		return isStopUpload;
	}
	
}
