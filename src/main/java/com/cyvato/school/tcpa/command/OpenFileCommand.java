/*
 * Opens a local file with whatever app the system registers for its MIME type, or returns the file
 * to the caller when this activity was launched to pick content. The constructor loads the MIME
 * table from an XML resource. execute builds an ACTION_VIEW intent from the file's URI and the
 * type looked up by file name. The command has no controller or location, and stop does nothing.
 */
package com.cyvato.school.tcpa.command;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.domain.DomainController;
import com.cyvato.school.tcpa.service.IconParser;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.util.MimeTypeParser;
import com.cyvato.school.tcpa.util.MimeTypes;
import com.cyvato.school.tcpa.util.PathUtils;

import java.io.File;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 
 * Open a file target by system's register
 *
 */
public class OpenFileCommand implements Command{

	Activity context = null;
	/**
	 * Filled by initMimeTypes; left null when parsing throws, since each exception is only logged.
	 */
	MimeTypes types = null;
	String filePath = "";
	public OpenFileCommand(Activity context, String filePath){
		this.context = context;
		this.filePath = filePath;
		this.initMimeTypes();
	}
	
	private void initMimeTypes(){
		MimeTypeParser mimeTypeParser = new MimeTypeParser();
		XmlResourceParser in = context.getResources().getXml(R.xml.mimetypes);
		try {
			types = mimeTypeParser.load(in);		
		} catch (InvalidObjectException e) {
			Log.e("MimeType", "InvalidObjectException");
		} catch (IOException e) {
			Log.e("MimeType", "IOException");
		} catch (XmlPullParserException e) {
			Log.e("MimeType", "XmlPullParserException");
		}
	}
	
	/**
	 * Returns false when the file does not exist or no activity can be started, and true
	 * otherwise, even if only a toast was shown.
	 */
	public boolean execute() {
		boolean result = false;
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		File openFile = new File(filePath);
		if(openFile.exists()){
			Uri data = FileUtils.getUri(openFile); 
			String type = types.getMimeType(PathUtils.filename(filePath));
			intent.setDataAndType(data, type);
			Intent currentIntent = context.getIntent(); 
			//Open a file for picking 
			if(currentIntent != null && currentIntent.getAction() != null && currentIntent.getAction().equals(Intent.ACTION_GET_CONTENT)){
				
				context.setResult(Activity.RESULT_OK, intent);
				context.finish();
				result = true;
				
			} else {
				try {
					// Querying handlers first lets the no-app case show a toast instead of relying
					// on the exception alone.
					List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
					if (list.size() > 0) {
                		context.startActivityForResult(intent, 993);
                	} else {  
                		Log.d("debug_tag", "data = "+data.toString());  
                		// The extension comes from the URI string, lowercased, and the return
                		// value of IconParser.file_Icon is discarded.
                		String extension = FileUtils.getExtension(data.toString()).toLowerCase(); 
                		Log.d("debug_tag", "ext = "+extension);  
                		IconParser.file_Icon(extension); 
                		
                		Toast.makeText(context, R.string.application_not_available, Toast.LENGTH_SHORT).show();
                	}
					result = true;
				 } catch (ActivityNotFoundException e) {
					 Toast.makeText(context, R.string.application_not_available, Toast.LENGTH_SHORT).show();
				 } 
			}
		}
		return result;
	}

	public void stop() {
	}

	public DomainController getDomainController(){
		return null;
	}
	
	public String getLocation(){
		return null;
	}
}
