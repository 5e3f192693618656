/*
 * A lazily created singleton asks a media gateway for a playable audio link and lets the user pick
 * a player for it. creatplayURI or creatplayURI2 store the credentials, build downLoadURL and show
 * a progress dialog. A worker thread then probes the gateway with serverAlive, sends the request
 * with runHttpURL and signals myThreadHandler. The handler dismisses the dialog and, if the probe
 * succeeded, starts a second thread. On that thread getHttpResponse fetches the link text and
 * posts playHttpMedia back to the handler, which leads to openFile and a grid of matching players
 * headed by VideoViewer.
 */
package com.cyvato.school.tcpa.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvato.school.tcpa.HttpToolkit;
import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.ResourceList;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.service.EasySSLSocketFactory;
import com.cyvato.school.tcpa.video.VideoViewer;
import com.cyvato.school.tcpa.widget.IconGridAdapter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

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
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParserException;

/*-------------------------------
*check and wakeup local media gateway
*---------------------------------*/
	public class AudioServlet{
		
		    /**
		     * Created on the first getInstance call, with no locking.
		     */
		    private static  AudioServlet instance=null;
		    
			public String audioTransferedHttp="";
			String inputDir="";
			String inputID="";
			String inputPassword="";
			String remoteFileName="";
			String remoteFileSize="";
			public String downLoadURL="";
			/**
			 * Whitespace-stripped body of the link response, set by getHttpResponse.
			 */
			public String audioString=null;
		    /**
		     * Counts gateway probes for the current request; each creatplayURI call resets it to 0
		     * and each serverAlive call raises it, and retrying stops once it passes 2.
		     */
		    private int isConnect_time;
		    /**
		     * Shown by the creatplayURI methods and dismissed by myThreadHandler; each request
		     * replaces it.
		     */
		    private ProgressDialog progressDialog = null;
		    /**
		     * Set only by creatplayURI2; openFileOld reads it to choose between a generic VIEW
		     * intent and VideoViewer.
		     */
		    private boolean internal_player = false;
		    /**
		     * Probe outcome, written on the worker thread and read by myThreadHandler once the
		     * message arrives.
		     */
		    private boolean StatusResult=true;
		    /**
		     * Assigned in openFile before showPlayIconGrid uses it, so that order must hold.
		     */
		    PackageManager pm;
		    
            public static  AudioServlet getInstance() {
             if (instance == null) {
            	        instance = new  AudioServlet();
            	    }
            	return instance;
            }

            /**
             * Same flow as creatplayURI, but it also records the player flag and shows the
             * progress dialog with an empty title.
             */
            public void creatplayURI2(String username, String passwd, String folder, String fileName, Boolean player) {
                username = username.toLowerCase();
		    	internal_player = player;
		    	isConnect_time = 0;
				inputID = username;
				inputPassword = passwd;
				inputDir = folder;
				remoteFileName = fileName;
				// Each value is UTF-8 form-encoded, so a space becomes "+" and "&" becomes "%26";
				// e.g. user "Bob" and dir "a b" give
				// "...AudioServlet?user=bob&password=...&dir=a+b&fileName=...". UTF-8 is a
				// required charset, so the empty catch is not expected to run.
				try {	downLoadURL = CyvaToEnv.GATEWAY_PATH + "AudioServlet?" + "user=" + URLEncoder.encode(inputID, "UTF-8") +"&password=" + URLEncoder.encode(inputPassword, "UTF-8");
						downLoadURL +=  "&dir=" + URLEncoder.encode(inputDir, "UTF-8");
						downLoadURL +=  "&fileName=" + URLEncoder.encode(remoteFileName, "UTF-8");
				}catch (UnsupportedEncodingException e) {};
				
				// Indeterminate, cancelable dialog on the activity in ResourceList.ma.
				// ProgressDialog.show needs the UI thread, so callers run this method there.
				progressDialog = ProgressDialog.show(ResourceList.ma, "",ResourceList.ma.getResources().getString(R.string.msg_progress_login), true, true);
				
				// Network work runs off the UI thread. The handler message is sent on both
				// outcomes, so the dialog is dismissed either way.
				new Thread(new Runnable() {
					
					public void run() {
						// Reset before each probe because the singleton keeps the previous
						// request's value.
						StatusResult=true;
						Log.v("debug_tag","status result default : " + StatusResult);
						if(!serverAlive()){
							StatusResult=false;
  	  			        }else{
  			        	    runHttpURL();
  			            }
						myThreadHandler.sendEmptyMessage(0);				 
					}
				}).start();
			}
            


            /**
             * Starts a request: it stores the lower-cased user name, password, folder and file
             * name, builds downLoadURL, shows a titled progress dialog and hands the network work
             * to a background thread. internal_player keeps whatever value it already had.
             */
            public void creatplayURI(String username, String passwd, String folder, String fileName) {

		    	username = username.toLowerCase();
		    	isConnect_time = 0;
				inputID = username;
				inputPassword = passwd;
				inputDir = folder;
				remoteFileName = fileName;
				try {	downLoadURL = CyvaToEnv.GATEWAY_PATH + "AudioServlet?" + "user=" + URLEncoder.encode(inputID, "UTF-8") +"&password=" + URLEncoder.encode(inputPassword, "UTF-8");
						downLoadURL +=  "&dir=" + URLEncoder.encode(inputDir, "UTF-8");
						downLoadURL +=  "&fileName=" + URLEncoder.encode(remoteFileName, "UTF-8");
				}catch (UnsupportedEncodingException e) {};
				
				progressDialog = ProgressDialog.show(ResourceList.ma, ResourceList.ma.getResources().getString(R.string.msg_progress_loading), ResourceList.ma.getResources().getString(R.string.msg_progress_login), true, true);
				
				new Thread(new Runnable() {
					
					
					public void run() {
						StatusResult=true;
						Log.v("debug_tag","status result default : " + StatusResult);
						if(!serverAlive()){
							StatusResult=false;
  	  			        }else{
  			        	    runHttpURL();
  			            }
						myThreadHandler.sendEmptyMessage(0);
					}
				}).start();
			}

			// check HTTP URL Connection
			private boolean DeadOrAlive(){
				// Probes ok.html on port 8080 and counts status 200 or 401 as reachable. If the
				// plain request throws, it tries again through HttpToolkit.trustAllHost and judges
				// that call's statusCode by the same rule.
				boolean result = false;
				String url = "http://" + CyvaToEnv.GATEWAY_URL + ":8080/ok.html";
				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet request = new HttpGet(url);
					HttpResponse response = httpClient.execute(request);
					String retSrc = EntityUtils.toString(response.getEntity());
					int retCode = response.getStatusLine().getStatusCode();

					Log.d("debug_tag","status = " + retSrc );
					Log.d("debug_tag","status code = " + retCode); 

					if(retCode!=200 && retCode!=401){
						result = false;
					}else{
						result = true;
					}
				}catch (Exception e) {	
					Log.w("debug_tag", "server is dead or connection failed");
					Log.w("debug_tag", "error : " + e.getMessage());
					// second try through HttpToolkit, which also checks the certificate and host name
					HttpToolkit tk = new HttpToolkit();
					String resp = tk.trustAllHost(url);
					int r = tk.statusCode;

					Log.w("debug_tag", "trust, statusCode= " + r);
					Log.w("debug_tag", "resp = " + resp);

					if(r!=200 && r!=401){
						result = false;
					}
					else{
						result = true;
					}
				}
				return result;
			}

			/**
			 * Sends the download request once and does not read the body. A non-200 status becomes
			 * an exception that is only printed, and StatusResult stays true, so getHttpResponse
			 * still follows. The finally block shuts the client's connection manager down on both
			 * paths.
			 */
			private void runHttpURL(){

				HttpRequestBase request = new HttpGet(downLoadURL);
				DefaultHttpClient client = createHttpClient();
				try{
					getResponse = client.execute(request);
					StatusLine status = getResponse.getStatusLine();

					Log.d("debug_tag", "status code = " + status);
					if(status.getStatusCode() != HttpStatus.SC_OK) {
						throw new IOException("Invalid response from server: " + status.toString());
					}
				}catch (Exception e)   {  e.printStackTrace();} 
				finally {
					client.getConnectionManager().shutdown();
				}
			}
			
			/**
			 * Sends the download request again, reads the whole body in 4 KB chunks, removes all
			 * whitespace and treats what is left as the media link. On success the link goes to
			 * playHttpMedia on the handler's thread. Any failure, including a non-200 status or an
			 * empty body, posts the "gateway not reachable" toast instead.
			 */
			private void getHttpResponse(){
				HttpClient client = null;
				InputStream inputStream = null;
				try{
					HttpRequestBase request = new HttpGet(downLoadURL);
					client = createHttpClient();
					HttpResponse getResponse = client.execute(request);
					StatusLine status = getResponse.getStatusLine();

					if(status.getStatusCode() != HttpStatus.SC_OK) {
						throw new IOException("Invalid response from server: " + status.toString());
					}

					inputStream = getResponse.getEntity().getContent();
					ByteArrayOutputStream content = new ByteArrayOutputStream();

					// Read response into a buffered stream
					int readBytes = 0;
					byte[] sBuffer = new byte[4096];

					while ((readBytes = inputStream.read(sBuffer)) != -1) {
						content.write(sBuffer, 0, readBytes);
					}

					String dataAsString = new String(content.toByteArray());
					String res = dataAsString.toString();
					String result = res.replaceAll("\\s+", "");
					if (result.length() == 0) {
						throw new IOException("No media link from server");
					}

					audioString=result;
					Log.d("debug_tag","result = " + result);
					// Copied into a final local so the posted Runnable keeps this value even if
					// audioString changes later.
					final String link = audioString;
					// playHttpMedia builds dialogs, so it is posted to the handler's thread rather
					// than run on this worker.
					myThreadHandler.post(new Runnable() {
						public void run() {
							try { playHttpMedia(link); } catch (Exception e) { e.printStackTrace(); }
						}
					});
						
					}catch (Exception e)   {  e.printStackTrace();
						myThreadHandler.post(new Runnable() {
							public void run() {
								AppUtils.showToastLong(ResourceList.ma, ResourceList.ma.getResources().getString(R.string.toast_gateway_notreachable));
							}
						});
					} finally {
						// The null checks cover failures that happen before the stream or the
						// client exists.
						if (inputStream != null) {
							try { inputStream.close(); } catch (IOException e) { e.printStackTrace(); }
						}
						if (client != null) {
							client.getConnectionManager().shutdown();
						}
					}
			}
			
			/**
			 * Holds the latest response from runHttpURL or serverAlive.
			 */
			private HttpResponse getResponse = null;
			/**
			 * Returns true only when ok.html on port 8080 answers 200. A non-200 reply is retried
			 * after one second while isConnect_time is at most 2, so a fresh request makes at most
			 * three probes; e.g. 503, 503, 200 returns true on the third. An exception ends the
			 * probe with false and no retry.
			 */
			private boolean serverAlive(){
				boolean result=false;
				++isConnect_time;
				String testURL = "http://" + CyvaToEnv.GATEWAY_URL + ":8080/ok.html";
				HttpRequestBase request = new HttpGet(testURL);
				DefaultHttpClient client = createHttpClient();
				try{
					getResponse = client.execute(request);
					StatusLine status = getResponse.getStatusLine();
				    Log.v("debug_tag","media gateway status = " + status.getStatusCode());
					if(status.getStatusCode() != HttpStatus.SC_OK) {
						// retry up to two more times, one second apart
						if(status.getStatusCode() != HttpStatus.SC_OK && isConnect_time<=2){
							
							// wait needs this object's monitor, hence the synchronized block; here
							// it serves as a one-second pause. The recursive call runs before this
							// level's finally, so each probe's connection manager shuts down after
							// the deeper probes return.
							synchronized(this){
								wait(1000);
							}
							result = serverAlive();
						}
						
					}
					else{
						result=true;
					}
				}catch (Exception e)   {  e.printStackTrace();} 
				finally {
					client.getConnectionManager().shutdown();
				}
				Log.v("debug_tag","result = " + result);
				return result;
			}
			
			public void playHttpMedia(String audioString) {

				String fileName=audioString.substring(audioString.lastIndexOf("/")+1,audioString.length());
			    String uriPath=audioString.substring(0,audioString.lastIndexOf("/")+1);
			    audioTransferedHttp = uriPath+fileName;
				
				// begin to jump to HTTP URL player
			    try{ new URI(audioTransferedHttp);openFile(audioTransferedHttp);} catch (URISyntaxException e) { e.printStackTrace();}
			}
			
			/**
			 * Builds an ACTION_VIEW intent with the link and a MIME type from the mimetypes XML
			 * resource. It asks the package manager for every activity able to handle that intent
			 * and passes the list on to showPlayIconGrid.
			 */
			private void openFile(String link) {
				pm = ResourceList.ma.getPackageManager();
				Intent i = new Intent(Intent.ACTION_VIEW);
				MimeTypes mt = null;
				try{
					MimeTypeParser mtp = new MimeTypeParser();
					XmlResourceParser in = ResourceList.ma.getResources().getXml(R.xml.mimetypes);
					mt = mtp.load(in);
				}catch(Exception e){ Log.w("debug_tag", "grab mime type failed, " + e.getMessage());}

				i.setDataAndType(Uri.parse(link), mt.getMimeType(link));
				List<ResolveInfo> resInfo = pm.queryIntentActivities(i, 0);

				showPlayIconGrid(resInfo,link);

			}

			/**
			 * Shows a dialog grid that lists VideoViewer first and then each resolved activity.
			 * resInfo_filter and intentList are filled in step, so grid position n launches
			 * intentList entry n. The MIME type is loaded from the XML resource again for the
			 * per-app intents.
			 */
			private void showPlayIconGrid(List<ResolveInfo> resInfo, final String link){

				final AlertDialog dialog = new AlertDialog.Builder (ResourceList.ma).create();
				LayoutInflater inflater = LayoutInflater.from(ResourceList.ma);
				View alertView = inflater.inflate(R.layout.play_link_gridview, null);
				TextView title = (TextView)alertView.findViewById(R.id.dialog_title);
				title.setText(R.string.play_intent_chooser_dialog_title);

				MimeTypes mt = null;
				try{
					MimeTypeParser mtp = new MimeTypeParser();
					XmlResourceParser in = ResourceList.ma.getResources().getXml(R.xml.mimetypes);
					mt = mtp.load(in);
				}catch(Exception e){ Log.w("debug_tag", "grab mime type failed, " + e.getMessage());}

				String mine_type = mt.getMimeType(link);

				GridView gv = (GridView)alertView.findViewById(R.id.gridView);
				final List<ResolveInfo> resInfo_filter = new ArrayList<ResolveInfo>();
				final List<Intent> intentList = new ArrayList<Intent>();
				// internal player comes first
				Intent default_intent = new Intent(ResourceList.ma, VideoViewer.class);
				default_intent.putExtra("type", "remote");
				default_intent.putExtra("dest", link);
				// Resolving the explicit VideoViewer intent gives the app's own entry to use as
				// the first grid icon.
				ResolveInfo app = pm.resolveActivity(default_intent, 0);
				resInfo_filter.add(app);
				intentList.add(default_intent);

				for (ResolveInfo res : resInfo) {
					String name = res.activityInfo.name;
					String package_name = res.activityInfo.packageName;
					
					
					// Each external entry gets an explicit component, so a tap opens that exact
					// activity rather than another chooser.
					Intent play = getPlayIntent(package_name,name,link,mine_type);
					
					resInfo_filter.add(res);
					intentList.add(play);


				}

				IconGridAdapter adapter = new IconGridAdapter(ResourceList.ma, R.layout.play_link_gridview_item,resInfo_filter, -1);
				gv.setAdapter(adapter);

				gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						ResourceList.ma.startActivity(intentList.get(position));
						dialog.dismiss();
					}

				});


				// Zero spacing lets the inflated layout fill the dialog.
				dialog.setView(alertView, 0, 0, 0, 0);
				dialog.show();
			}

			/**
			 * Explicit VIEW intent for one activity, carrying the link and type plus the launcher
			 * category and a new-task flag.
			 */
			private Intent getPlayIntent(String package_name,String name,String link,String mime_type){

				Intent play = new Intent();
				play.setAction(Intent.ACTION_VIEW);
				play.addCategory(Intent.CATEGORY_LAUNCHER);
				play.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				play.setDataAndType(Uri.parse(link), mime_type);
				ComponentName comp = new ComponentName(package_name, name);
				play.setComponent(comp);
				return play;
			}

			/**
			 * Opens the URI without the chooser. If internal_player is false it starts a generic
			 * VIEW intent and shows a "no player" toast when that launch throws. Otherwise it
			 * starts VideoViewer with type "remote" and the URI as dest.
			 */
			private void openFileOld(URI uri){
				MimeTypes mt = null;
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_VIEW);


				try{
					MimeTypeParser mtp = new MimeTypeParser();
					XmlResourceParser in = ResourceList.ma.getResources().getXml(R.xml.mimetypes);
					mt = mtp.load(in);
				}
				catch(XmlPullParserException e){ e.printStackTrace();}
				catch(IOException e){e.printStackTrace();}	

				intent.setDataAndType(Uri.parse(uri.toString()), mt.getMimeType(uri.toString()));

				if (internal_player == false){
					try{ResourceList.ma.startActivity(intent);}
					catch (Exception e) {Log.w("debug_tag", "playback error : " + e.getMessage());Toast.makeText(ResourceList.ma, R.string.media_no_player_text, Toast.LENGTH_LONG).show();}}
			    // launch VideoViewer with internal player
				else{
					Intent t = new Intent(ResourceList.ma, VideoViewer.class);
					t.putExtra("type", "remote");
					t.putExtra("dest", uri.toString());
					ResourceList.ma.startActivity(t);
				}
			}


			/**
			 * Each call builds a new client with its own thread-safe connection manager, allowing
			 * 30 connections in total and per route, using HTTP/1.1 without Expect: 100-continue.
			 * Its scheme defaults are port 80 for plain http and 8443 for https through
			 * EasySSLSocketFactory. Callers shut the manager down after use.
			 */
			protected static DefaultHttpClient createHttpClient() {

				SchemeRegistry schemeRegistry = new SchemeRegistry();  
				schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				schemeRegistry.register(new Scheme("https", new EasySSLSocketFactory(), 8443));  
	
				HttpParams params = new BasicHttpParams();  
				params.setParameter("http.conn-manager.max-total", 30);
				params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(30));
				params.setParameter("http.protocol.expect-continue", false);
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);   
				ClientConnectionManager cm =  new ThreadSafeClientConnManager(params, schemeRegistry);                    
				DefaultHttpClient client = new DefaultHttpClient(cm, params);

				// Runs before each request this client sends.
				client.addRequestInterceptor(new HttpRequestInterceptor() {
			        @Override
			        public void process(final HttpRequest request, final HttpContext context)
			                throws HttpException, IOException {
			                    request.addHeader("User-Agent", "Mozilla/5.0");
			        	}
			    });
						
				return client;

            }

			/**
			 * Static helpers that POST or GET through one shared client with 30-second connect,
			 * socket and connection-manager timeouts and return the body as text.
			 */
			public static class CustomHttpClient {
			public static final int HTTP_TIMEOUT = 30 * 1000;
		    private static HttpClient mHttpClient;

		    /**
		     * Created on first use with no locking, then reused by both helpers.
		     */
		    private static HttpClient getHttpClient() {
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
		     * Sends an empty POST and rebuilds the body line by line, ending each line with the
		     * platform line separator; on Android "a\r\nb" comes back as "a\nb\n". Errors reach
		     * the caller, and the finally block closes the reader again.
		     */
		    public static String executeHttpPost(String mURL) throws Exception {
	         
		            BufferedReader in = null;
		               try {
		                         HttpClient client = getHttpClient();
		                         HttpPost request = new HttpPost(mURL);
		                         HttpResponse response = client.execute(request);
		                         in = new BufferedReader
		                               (new InputStreamReader(response.getEntity().getContent()));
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
		    /**
		     * Same as executeHttpPost but with a GET. The URL is parsed by java.net.URI first, so
		     * a malformed one throws URISyntaxException before any request is sent.
		     */
		    public static String executeHttpGet(String mURL) throws Exception {
		        
		        BufferedReader in = null;
		           try {
		                     HttpClient client = getHttpClient();
		                     HttpGet request = new HttpGet();
		                     request.setURI(new URI(mURL));
		                     HttpResponse response = client.execute(request);
		                     in = new BufferedReader
		                           (new InputStreamReader(response.getEntity().getContent()));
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

			
			/**
			 * Created along with the singleton, so it binds to the looper of the thread that first
			 * calls getInstance. Every message, whatever its what value, dismisses the dialog and
			 * then either starts getHttpResponse on a new thread or shows the "gateway not
			 * reachable" toast.
			 */
			private Handler myThreadHandler = new Handler() {
				public void handleMessage(Message msg) {

					// progressDialog was set by the creatplayURI call whose thread sent this
					// message.
					progressDialog.dismiss();

					if(StatusResult){
						new Thread(new Runnable() {
							public void run() {
								getHttpResponse();
							}
						}).start();
					}
					else{
						AppUtils.showToastLong(ResourceList.ma, ResourceList.ma.getResources().getString(R.string.toast_gateway_notreachable));
					}

				}
			};

		}
