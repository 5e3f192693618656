/*
 * Builds a share link for one remote file through the gateway and hands it to an email app.
 * createShareLink encodes the account, password, folder and file name into shareDataGatewayUrl,
 * shows a progress dialog and starts a worker thread. The worker checks the gateway with
 * serverAlive and then requests the URL in runHttpURL. Either way it signals myThreadHandler,
 * which dismisses the dialog. On success the handler starts a second thread in which
 * getHttpResponse requests the same URL again, reads the body as the link and posts
 * EmailforShareData back to the handler. State passes between these steps only through the shared
 * singleton's fields, StatusResult above all.
 */
package com.cyvato.school.tcpa.service;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;

import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.ResourceList;
import com.cyvato.school.tcpa.api.SystemAPI;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.util.AppUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/** 跟分享資料有關的資料
 * 分享連結相關處理
 */
public class ShareData {
    /**
     * Lazily created single instance. Every caller of getInstance shares the URL, status flag,
     * retry counter and dialog below.
     */
    private static ShareData instance = null;
    
    /** 取的分享檔案對像 */
    FileInfo theFile;

    /** 儲存語音轉文字的String */
    public String audioString = null;
    
    public String audioTransferedHttp = "";
    
    /** 是否有連線成功 的flag*/
    private boolean StatusResult=true;

    /**
     * The instance is created on the first call and returned unchanged afterwards, so state left
     * by one share carries over into the next until createShareLink resets it.
     */
    public static ShareData getInstance() {
    	if (instance == null) {
    		instance = new ShareData();
    	}
    	return instance;
    }
    
    /** 分享檔案所在的目錄*/
    String inputDir="";
    /** 使用者帳號*/
    String inputID="";
    /** 使用者密碼*/
    String inputPassword="";
	String cm4allID="";
	String loginAppName="";
	String appNameFolder="";
	String localFolder="";
	String remoteFileName="";
	/**
	 * Rebuilt by each createShareLink call. runHttpURL and getHttpResponse both read it, so a new
	 * share started while one is running changes the URL the older thread requests.
	 */
	public String shareDataGatewayUrl = "";
	/**
	 * Shown by createShareLink and dismissed only by myThreadHandler.handleMessage. The handler
	 * therefore assumes createShareLink ran first.
	 */
	private ProgressDialog progressDialog = null;
	
	/**
	 * isConnect_time and StatusResult must be reset before each share: serverAlive caps its
	 * retries on the counter, and the handler decides success only from the flag.
	 */
	public void createShareLink(String WebDAVAccount, String WebDAVApassword, String folder, String file){
    	isConnect_time = 0;
    	StatusResult = true;
    	inputID = WebDAVAccount;
		inputPassword = WebDAVApassword;
		inputDir = folder;
		
		remoteFileName = file;
		
    	// The query string is appended to the gateway base path plus "ShareData?", with each value
    	// encoded separately.
    	shareDataGatewayUrl=CyvaToEnv.GATEWAY_PATH+"ShareData?";
		
		// 處理 UTF 8 目錄路徑字串轉碼完整
		try {
			// URLEncoder turns a space into "+" and a literal plus into "%2B". The replace that
			// follows therefore changes only spaces, e.g. "my file.txt" → "my+file.txt" →
			// "my%20file.txt".
			shareDataGatewayUrl += "user=" + URLEncoder.encode(inputID, "UTF-8");
			shareDataGatewayUrl += "&password=" + URLEncoder.encode(inputPassword, "UTF-8");
			shareDataGatewayUrl += "&dir=" + URLEncoder.encode(inputDir, "UTF-8");
			shareDataGatewayUrl += "&fileName=" + URLEncoder.encode(remoteFileName, "UTF-8");
			// 處理 + -> %20
	    	shareDataGatewayUrl = shareDataGatewayUrl.replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
		}
    	
    	/* 顯示進度畫面*/
    	progressDialog=ProgressDialog.show(ResourceList.ma,
    			ResourceList.ma.getResources().getString(R.string.msg_progress_loading), 
    			ResourceList.ma.getResources().getString(R.string.msg_progress_login),
    			true,
    			true);
        // The network calls run off the calling thread. The empty message sent afterwards brings
        // the result back to the thread that owns myThreadHandler.
        new Thread(new Runnable()
        {
            public void run(){
            	//確認連線狀態，如果失敗StatusResult=false，發送空的message給handler
            	//成功則執行連線動作
            	if(!serverAlive()){
            		StatusResult=false;
            		    myThreadHandler.sendEmptyMessage(0);
            	}else{
            		// runHttpURL may also set StatusResult false. The message is sent only after
            		// it returns, so the handler sees its final value.
            		runHttpURL();
            		myThreadHandler.sendEmptyMessage(0);
            	}
            }
        }).start();
	}
	
	//執行連線
	protected void runHttpURL(){
   	 
    	 // Only the status code is checked here, and any non-200 status becomes an IOException so
    	 // that one catch block handles all failures. The body is fetched later by getHttpResponse
    	 // in a separate request.
    	 HttpGet getRequest = new HttpGet(shareDataGatewayUrl);
        DefaultHttpClient client = createHttpClient();
        try {   
        	getResponse = client.execute(getRequest);
            StatusLine status = getResponse.getStatusLine();
            if (status.getStatusCode() != HttpStatus.SC_OK) {
            	throw new IOException("Invalid response from server: "
                        + status.toString());
            }
        } catch (Exception e) {
             	e.printStackTrace();
             	StatusResult = false;
        } finally {
        	// createHttpClient builds a new connection manager for each call. Each method shuts it
        	// down in finally to release its sockets, on success and on error alike.
        	client.getConnectionManager().shutdown();
        }
    }
	
	
	//處理傳回來的分享連結，並開啟 email
	protected void getHttpResponse(){
		   // Runs on the thread started by the handler. It repeats the GET request to
		   // shareDataGatewayUrl and treats the whole response body as the share link.
		   DefaultHttpClient client = createHttpClient();
		   InputStream httpResponseStream = null;
		   try {    
			   HttpGet getRequest = new HttpGet(shareDataGatewayUrl);
			   HttpResponse getResponse = client.execute(getRequest);
		                   StatusLine status = getResponse.getStatusLine();
		                   if (status.getStatusCode() != HttpStatus.SC_OK) {
		                       throw new IOException("Invalid response from server: "
		                               + status.toString());
		                   }
		   
		                   HttpEntity getResponseEntity = getResponse.getEntity();
		   
		                   httpResponseStream = getResponseEntity.getContent();
		   
		                   // The body is gathered in 4096-byte chunks until read returns -1. It is
		                   // then decoded with the platform default charset.
		                   byte[] buffer = new byte[4096];
		                   int bytesRead = -1;
		                   ByteArrayOutputStream content = new ByteArrayOutputStream();
		   
		                   while ((bytesRead = httpResponseStream.read(buffer)) != -1) {
		                           content.write(buffer, 0, bytesRead);
		                   }
		   
		                   String response = new String(content.toByteArray());
		   
		   final String	finalString=response.toString().replaceAll("\\s+", "");;
		   // EmailforShareData starts an activity, so it is posted to the handler's thread instead
		   // of running on this worker thread.
		   myThreadHandler.post(new Runnable() {
			   public void run() {
				   EmailforShareData(finalString, remoteFileName);
			   }
		   });
		   
	           } catch (Exception e) {
	                   // Errors are only printed. No toast is shown and the dialog is already
	                   // gone, so a failure at this stage ends the share silently.
	                   e.printStackTrace();
	           } finally {
	                   if (httpResponseStream != null) {
	                           try {
	                                   httpResponseStream.close();
	                           } catch (IOException e) {
	                           }
	                   }
	                   client.getConnectionManager().shutdown();
	           }
	      }
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the singleton. That
	 * thread must have a Looper, and it should be the UI thread, because handleMessage dismisses a
	 * dialog and shows a toast.
	 */
	private Handler myThreadHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// process incoming messages here
			progressDialog.dismiss();
			// True only when serverAlive returned true and runHttpURL got a 200 status.
			if(StatusResult){
				new Thread(new Runnable() {
					public void run() {
						getHttpResponse();
					}
				}).start();
			}else{
				AppUtils.showToastLong(ResourceList.ma, ResourceList.ma.getResources().getString(R.string.toast_gateway_notreachable));
			}
		}
	};
	
	/** http 回應 */
	private HttpResponse getResponse;
	/** 確認 gateway 是否可連線的次數 */
	private int isConnect_time;
	/** 確認 gateway 是否可連線，失敗時等待一秒後重試 */
	private boolean serverAlive(){
		// The counter is shared across the recursive calls and reset only by createShareLink. A
		// non-200 answer is retried while the count is at most 2, waiting one second each time, so
		// there are at most three requests. An exception, such as no connection, returns false at
		// once without a retry.
		isConnect_time++;
		boolean flag=false;
		// Health check against a fixed page on port 8080 of the gateway host. Only a 200 status
		// counts as alive.
		HttpGet getRequest = new HttpGet("http://"+CyvaToEnv.GATEWAY_URL + ":8080/ok.html");
		DefaultHttpClient client = createHttpClient();
		try {	
			getResponse = client.execute(getRequest);
			StatusLine status = getResponse.getStatusLine();
			if (status.getStatusCode() == HttpStatus.SC_OK) {
				flag=true;
			}else if(status.getStatusCode() != HttpStatus.SC_OK && isConnect_time<=2){
				// 重新連線
				synchronized(this){
					// wait needs the object's monitor, hence the synchronized block. Here it
					// serves only as a one-second pause before the recursive retry.
					wait(1000);
				}
				flag=serverAlive();
			}
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return flag;
	}
	
    /**
     * Used by getHttpResponse.
     */
    public void EmailforShareData(String shareLink, String FileName){
		
		String email_content = "<p>Hi!</p><p>";
		email_content += ResourceList.ma.getText(R.string.sharedata_content).toString();
		// sharedata_content is expected to hold three format slots. They receive the opening
		// anchor to the portal, the app name with the closing anchor, and the quoted file name.
		email_content = (String.format(email_content, "<a href="+CyvaToEnv.PORTAL_URI+">",ResourceList.ma.getResources().getString(R.string.app_name)+"</a>","\""+FileName+"\""));
		email_content += "</p><p>"+ ResourceList.ma.getText(R.string.sharedata_content1).toString();
		email_content += "</p><p>"+shareLink+"</p>";
		email_content += "<p>"+ ResourceList.ma.getText(R.string.sharedata_content2).toString();
		
		// Html.fromHtml turns the assembled HTML into styled text for EXTRA_TEXT. The
		// message/rfc822 type makes the chooser list email clients.
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.putExtra(android.content.Intent.EXTRA_TEXT,  Html.fromHtml(email_content));
		i.setType("message/rfc822");
		String s=ResourceList.ma.getResources().getString(R.string.select_email_app_label);
		ResourceList.ma.startActivity(Intent.createChooser(i, s));
	}
    
    /**
     * will use
     * @param shareLink
     * @param FileName
     */
	public void EmailforShareData(String shareLink, String FileName, String deadline){
		// Unlike the two-argument version, this one makes the link clickable, adds an optional
		// deadline paragraph and sets a subject line.
		String email_content = "<p>"+ResourceList.ma.getString(R.string.sharedata_hi)+"</p><p>";
		email_content += ResourceList.ma.getText(R.string.sharedata_content).toString();
		email_content = (String.format(email_content, "<a href="+CyvaToEnv.PORTAL_URI+">",ResourceList.ma.getResources().getString(R.string.app_name)+"</a>","\""+FileName+"\""));
		email_content += "</p><p>"+ String.format(ResourceList.ma.getText(R.string.sharedata_content3).toString(), "<a href="+shareLink+">", shareLink+"</a>");
		// An empty deadline omits the limit paragraph, and both branches leave an open paragraph
		// for the closing text.
		if (!"".equals(deadline)) {
			email_content += "</p><p>"+ ResourceList.ma.getString(R.string.sharedata_limit_1);
			email_content += deadline+ ResourceList.ma.getString(R.string.sharedata_limit_2);
			email_content += "</p><p>";
		} else {
			email_content += "</p><p>";
		}
		email_content += ResourceList.ma.getText(R.string.sharedata_content2).toString();
		email_content += "</p>";
		
		// Add Subject
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		// Falls back to the account name when the gateway returns an empty nickname.
		String UserNickName=SystemAPI.getInstance().getUserNickname(CyvaToSiteInfo.USERNAME);
		if("".equals(UserNickName)){
			UserNickName=CyvaToSiteInfo.USERNAME;
		}
		String subject_title = UserNickName  + ResourceList.ma.getString(R.string.sharedata_subject1) +
				ResourceList.ma.getString(R.string.app_name) +
				ResourceList.ma.getString(R.string.sharedata_subject2)+ FileName;
		i.putExtra(Intent.EXTRA_SUBJECT, subject_title);
		
		i.putExtra(android.content.Intent.EXTRA_TEXT,  Html.fromHtml(email_content));
		i.setType("message/rfc822");
		String s = ResourceList.ma.getResources().getString(R.string.select_email_app_label);
		Intent mail_intent = Intent.createChooser(i, s);
		
		// 增加 NO email app 處理
		List<ResolveInfo> list = ResourceList.ma.getPackageManager().queryIntentActivities(i, 0);
		
		Log.d("debug_tag", "size = "+list.size());
		
		// With no matching app, nothing is started and only a warning is logged.
		if (list.size() > 0) {
			ResourceList.ma.startActivity(mail_intent);
		} else {
			Log.w("debug_tag", "無 email app 處理 intent");
		}
	}
	
	/** Dialog */
	private void showNoAppDialog() {
		AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(ResourceList.ma);
        builder.setTitle(R.string.email_dialog_title);
        builder.setMessage(R.string.email_dialog_content);
        builder.setNegativeButton(R.string.dialog_ok, null);
        // Create the Dialog here
        AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	/**
	 * Each call builds a new client and connection manager: plain http on port 80, https on 8443
	 * with the default SSL socket factory, a 30-connection pool, HTTP/1.1 and no Expect:
	 * 100-continue. Callers are responsible for shutting it down.
	 */
	protected static DefaultHttpClient createHttpClient() {
		
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		
	    SocketFactory sf = PlainSocketFactory.getSocketFactory();
	    supportedSchemes.register(new Scheme("http", sf, 80));
	    supportedSchemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 8443));
	    final HttpParams params = new BasicHttpParams();
	    params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
        params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));
        params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	    ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, supportedSchemes);
	    
	    DefaultHttpClient client = new DefaultHttpClient(ccm, params);
    
	    // The interceptor runs on every request made through this client and adds a User-Agent
	    // header.
	    client.addRequestInterceptor(new HttpRequestInterceptor() {
		                public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
	        request.addHeader("User-Agent", "Mozilla/5.0");
	    }

	});
	    return client;
	}

         /**
          * A separate helper around one shared client with 30-second timeouts. None of the
          * ShareData methods above call it.
          */
         public static class CustomHttpClient {
        
        /** The time it takes for our client to timeout */
        public static final int HTTP_TIMEOUT = 30 * 1000; // milliseconds
        
        /** Single instance of our HttpClient */
        private static HttpClient mHttpClient;
        
        /**
         * Get our single instance of our HttpClient object.  
         * 
         * @return an HttpClient object with connection parameters set
         */
        private static HttpClient getHttpClient() {
                // The client is created and configured only on the first call and reused
                // afterwards. The timeouts apply to connecting, to reading the socket and to
                // waiting for a pooled connection.
                if (mHttpClient == null) {
                        mHttpClient = new DefaultHttpClient();
                        final HttpParams params = mHttpClient.getParams();
                        HttpConnectionParams.setConnectionTimeout(params, HTTP_TIMEOUT);
                        HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT);
                        ConnManagerParams.setTimeout(params, HTTP_TIMEOUT);
                }
                return mHttpClient;
        }
        
        /**
         * Performs an HTTP Post request to the specified url.
         * 
         * @param url The web address to post the request to
         * @return The result of the request
         * @throws Exception
         */
        public static String executeHttpPost(String url) throws Exception {
                BufferedReader in = null;
                try {
                        HttpClient client = getHttpClient();
                        HttpPost request = new HttpPost(url);
                        
                        HttpResponse response = client.execute(request);
                        in = new BufferedReader
                        (new InputStreamReader(response.getEntity().getContent()));
                        StringBuffer sb = new StringBuffer("");
                        String line = "";
                        String NL = System.getProperty("line.separator");
                        // The line separator is appended after every line, so a body "a\nb"
                        // becomes "a"+NL+"b"+NL, with a trailing separator.
                        while ((line = in.readLine()) != null) {
                                sb.append(line + NL);
                        }
                        in.close();
                        
                        String result = sb.toString();
                        return result;
                } finally {
                        if (in != null) {
                                try {
                                        in.close();
                                } catch (IOException e) {
                                        e.printStackTrace();
                                }
                        }
                }
        }
        
        /**
         * Performs an HTTP GET request to the specified url.
         * 
         * @param url The web address to post the request to
         * @return The result of the request
         * @throws Exception
         */
        public static String executeHttpGet(String url) throws Exception {
                BufferedReader in = null;
                try {
                        HttpClient client = getHttpClient();
                        HttpGet request = new HttpGet();
                        // Building the URI here throws URISyntaxException for a malformed url
                        // before any request is sent.
                        request.setURI(new URI(url));
                        HttpResponse response = client.execute(request);
                        in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                        StringBuffer sb = new StringBuffer("");
                        String line = "";
                        String NL = System.getProperty("line.separator");
                        while ((line = in.readLine()) != null) {
                                sb.append(line + NL);
                        }
                        in.close();
                        
                        String result = sb.toString();
                        return result;
                } finally {
                        if (in != null) {
                                try {
                                        in.close();
                                } catch (IOException e) {
                                        e.printStackTrace();
                                }
                        }
                }
        }
        
}
}
