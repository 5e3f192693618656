package com.cyvato.school.tcpa.event;

import com.cyvato.school.tcpa.util.PathUtils;

/*
 * When some unexpected error occurs, this class can provide the related information for the user easily understood.
 * For extension,  you can add value in public enum.
 */
public class DomainErrorEvent {
    private DomainErrorType errorCode = null;
    /**
     * Defaults to empty so getFileName gets no null when only a type was given.
     */
    private String filePath = "";
    
    public DomainErrorEvent(DomainErrorType aType)
    {
	    errorCode = aType;
    }
    
    public DomainErrorEvent(String aFilePath, DomainErrorType aType)
    {
	    // Runs the type-only constructor first, then replaces the empty default path.
	    this(aType);
	    filePath = aFilePath;
    }
    
    public String getFileName()
    {
    	return PathUtils.filename(filePath);
    }

    public String getFilePath()
    {
	    return filePath;
    }
    
    public DomainErrorType getErrorType()
    {
    	return errorCode;
    }
    
	public enum DomainErrorType
	{
		NETWORK_FAILURE,
		Open_FILE_NAME_ERROR,
		DOWNLOAD_FILE_NOT_FOUND,
		DOWNLOAD_IO_ERROR,
		UPLOAD_FILE_NOT_FOUND,
		UPLOAD_IO_ERROR
	}
}
