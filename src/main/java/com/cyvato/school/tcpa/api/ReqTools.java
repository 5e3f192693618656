/*
 * Fetches text over HTTP GET through HttpToolkit.trustAllHost, retrying while no status code is
 * set, and uses it to turn an email-style username into a user id through the uid endpoint's email
 * query parameter. One shared instance is created lazily by getInstance and cleared by reset.
 */
package com.cyvato.school.tcpa.api;

import android.net.Uri;
import android.util.Log;

import com.cyvato.school.tcpa.HttpToolkit;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;

public class ReqTools {
	private static final String tag = "ReqTool";
	
	private static ReqTools instance = null;
	
	public static ReqTools getInstance() {
		if (instance == null) {
			instance = new ReqTools();
		}
		return instance;
	}
	
	public static void reset() {
		if (instance != null) {
			instance = null;
		}
		return;
	}
	
	//執行 HTTP GET 請求
	public String MakeRequest(String APIendPoint){
		
		String responseStr = "";
		String API = APIendPoint;
		
		int status_code = -1;
		int count = 0;
		String response_content = "";
		
		try{
		
			// Hold an instance of HttpToolkit for retrying most recent connect
			HttpToolkit mtoolkit = new HttpToolkit();
			// Up to three attempts; the loop stops as soon as statusCode is anything other than
			// -1, including an error code.
			while(status_code == -1 && count < 3){
				response_content = mtoolkit.trustAllHost(API);
				status_code = mtoolkit.statusCode;
				count++;
			}
			
			Log.d(tag, "response : " + response_content);
			Log.d(tag, "status Code " + status_code);
			
			// return trimmed result
			if (status_code >= 200 && status_code < 300) {
				responseStr = response_content.trim();
			}
	
	        }catch(Exception e){
			Log.w(tag, "backup plan failed : " + e.getMessage());
		}
	
	return responseStr;
	
	}
	
	//取得 user_id
	public String getUserId(){
		
		String response_result = "";
		String user_id = CyvaToSiteInfo.USERNAME;
		
		String levelUrl = CyvaToEnv.PORTAL_URI + "/api/uid.php?email=" + Uri.encode(user_id);
		
		// Only a username containing "@" is looked up; any other is returned as it is, with no
		// request.
		if(user_id.lastIndexOf("@") != -1){
			
			try{
				//對 email address 中的 + 做 encode
				levelUrl.replace("+", "%2B");
				levelUrl = levelUrl.replace("+", "%2B");
				response_result = MakeRequest(levelUrl);
				
			}catch(Exception e){
				Log.v(tag, "get user id failed : " + e.getMessage());
			}
			// The lookup reply becomes the id, or an empty string after a failure or a non-2xx
			// status.
			user_id = response_result;
		}

		return user_id;
	}
}
