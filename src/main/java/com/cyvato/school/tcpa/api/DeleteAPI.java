/*
 * Moves files to the recycle bin through the portal's recycle_request endpoint and reports whether
 * the server's status contains "success".
 */
package com.cyvato.school.tcpa.api;

import android.util.Log;

import com.cyvato.school.tcpa.HttpToolkit;
import com.cyvato.school.tcpa.environment.CyvaToEnv;

import java.net.URLEncoder;

import org.json.JSONObject;

public class DeleteAPI {
    private static final String tag="DeleteAPI";
    
    public DeleteAPI() {
    }
	
    /**
     * The WebDAV prefix is stripped and an empty path becomes the root. For example,
     * "/dav/webdav.php/docs" becomes "/docs". The directory and name are then UTF-8 URL-encoded
     * before they go into the query, and if encoding fails the raw text is used.
     */
    public boolean deleteItems( String fileURI, String fileName ) {
    	String deleteAPI = CyvaToEnv.PORTAL_URI;
    	if (fileURI.indexOf("/dav/webdav.php") != -1)
    		fileURI = fileURI.replace("/dav/webdav.php", "");
    	if ( fileURI.equals("") ) fileURI = "/";
        try {
	        // 防止中文編碼的進行, 加入 encode 機制
	    	fileURI = URLEncoder.encode(fileURI, "UTF-8");
	    	fileName = URLEncoder.encode(fileName, "UTF-8");
        }catch( Exception ex ) 
        { Log.i(tag, "fileName or filePath encode fail;"); ex.getMessage(); };
    	String postfix = "/api/recycle_request.php?userId=%s&action=recycle&dir=%s&files=%s";
    	postfix = String.format( postfix,
    							 SystemAPI.getInstance().getUserId(), fileURI, fileName);
    	deleteAPI += postfix;
    	Log.i(tag, "deleteAPI: "+ deleteAPI);
    	
    	boolean status = false;
        try {
            HttpToolkit tk = new HttpToolkit();
            String resp = "";
            resp = tk.trustAllHost(deleteAPI);
            int statusCode = tk.statusCode;  

            Log.d(tag,"response : " + resp);
            Log.d(tag,"status Code "+ statusCode);
            
            String result = resp;
            JSONObject job = new JSONObject(result);

            // A non-JSON reply, a missing status field or any exception all result in false.
            status = job.getString("status").contains("success");
        }catch ( Exception ex ) {
            Log.i(tag, "delete Items 失敗, "+ex.getMessage());
            status = false;
        }
        return status;
    }
}
