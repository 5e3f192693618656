/*
 * Shows an e-book web page in a WebView, loading the URL from the launching intent's "dest" extra,
 * with menu items and the Back key moving through its history or back to the bookcase screen. When
 * a page starts a download, a dialog offers three choices: save the file with the system
 * DownloadManager, save it and open it when the completion broadcast arrives, or pass the URL to a
 * folder picker for upload. Uploading runs through uploadItems, which logs in to the WebDAV
 * server, creates the folder if needed, and either asks before overwriting or starts an
 * UploadTask. That task's result brings a success toast or a retry dialog. The fields filePath,
 * open, dialog and mani are shared across these callbacks, and the latest created instance is kept
 * in the static eb field.
 */
package com.cyvato.school.tcpa.eBook;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cyvato.school.tcpa.MPortalMain;
import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.SecurityNo;
import com.cyvato.school.tcpa.ViewManager;
import com.cyvato.school.tcpa.browser.FileBrowserUploadFolderSelector;
import com.cyvato.school.tcpa.command.Command;
import com.cyvato.school.tcpa.command.OpenFileCommand;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.service.WebDavManipulate;
import com.cyvato.school.tcpa.service.exception.ErrorURLException;
import com.cyvato.school.tcpa.service.exception.CyvaToFileNotFoundException;
import com.cyvato.school.tcpa.service.exception.CyvaToHttpException;
import com.cyvato.school.tcpa.service.exception.CyvaToIOException;

import java.net.SocketException;

/**
 * 顯示使用者指定的網頁
 */
public class EBookWebView extends SherlockActivity 
{
	/**
	 * Log tag used by every Log call in this screen, including the inner classes.
	 */
	private String tag="EBookWebView";
	private ActionBar bar=null;
	private WebView myBrowser;
	private ProgressBar progressBar;
	/**
	 * Trace of the lock check, with change false: onPause sets stillInThisPage true and clears
	 * checkDevicePass. The next onResume then starts SecurityNo and sets change true, so the
	 * following onPause sets stillInThisPage false. The resume after SecurityNo therefore does not
	 * ask again.
	 */
	private boolean stillInThisPage=false;
	/**
	 * True when this screen itself has just started another activity (SecurityNo or the upload
	 * folder picker), so the next onPause is not counted as leaving the page.
	 */
	private boolean change=false;
	private EBookWebViewClient client;
	/**
	 * Holds whichever dialog was built last: the download choice, overwrite or retry dialog.
	 */
	AlertDialog dialog=null;
	/**
	 * Assigned only when a download is enqueued; onComplete queries it, which is why the receiver
	 * is registered after the assignment.
	 */
	DownloadManager dm=null;
	/**
	 * Download folder with a trailing slash, joined to the finished title to open the file; reset
	 * to "" after uploads and when their dialogs close.
	 */
	String filePath="";
	String homePage;
	/**
	 * Read by onComplete when the broadcast arrives, so it reflects the choice made in the latest
	 * download dialog.
	 */
	boolean open=false;
	String uploadfileName;//檔名
	
	public static EBookWebView eb;
	
	/**
	 * 下載結束後開檔
	 */
	BroadcastReceiver onComplete=new BroadcastReceiver()
	{
		// Looks up the finished download by the id in the broadcast; title stays "" unless a row
		// is found and its status is successful.
		public void onReceive(Context ctxt, Intent intent) 
		{
		  Bundle extras = intent.getExtras();
		  DownloadManager.Query q = new DownloadManager.Query();
		  q.setFilterById(extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID));
		  Cursor c = dm.query(q);
		  String title="";
		  
	      if (c.moveToFirst()) 
	      {
	        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
	        
	        if (status == DownloadManager.STATUS_SUCCESSFUL) 
	        {
	          title=c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
	        }
	      }
	      
	      Log.i(tag, "title: "+title);  
	      uploadfileName=title;
	     
	      // Opens filePath plus title, e.g. ".../Download/" + "a.pdf"; with an empty title only
	      // the folder path is passed.
	      if(open)//開檔
	      {
	    	  Command openCommand=new OpenFileCommand(EBookWebView.this, filePath+title);
	    	  openCommand.execute();
	      }
	      
	      Log.i(tag, "here "+title);
	  }
	};
	
	/**
	 * WebDAV session created by uploadItems and reused by every UploadTask, so uploadItems must
	 * run before any task starts.
	 */
	WebDavManipulate mani=null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        //enable home button to ebookcase
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
        // The up arrow enabled just above sends android.R.id.home, which onOptionsItemSelected
        // maps to reloading homePage; the transparent drawable hides the icon.
        bar=getSupportActionBar();
        bar.setDisplayShowTitleEnabled(true);
        bar.setTitle(getResources().getString(R.string.ebook_homepage));
        bar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        
        findView();
        initWebView();
               
        // The launching intent must carry extras with "dest"; this value is also the target of the
        // home button.
        homePage=getIntent().getExtras().getString("dest");
        myBrowser.loadUrl(homePage);
        
        eb=this;
        
    }
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		Log.i(tag, "onResume");
		
		// The lock screen is shown only after a pause not caused by this screen, while the device
		// lock is set and not yet passed.
		if(MPortalMain.hasDeviceLock&&!MPortalMain.checkDevicePass&&stillInThisPage)
		{
			change=true;
			Intent intent=new Intent(EBookWebView.this,SecurityNo.class);
			startActivity(intent);
		}
		else
		{
			change=false;
		}
		
		/*尚未載入網頁時重新載入指定網址*/
		if(myBrowser.getUrl()==null)
		{
			Bundle bundle=getIntent().getExtras();
			myBrowser.loadUrl(bundle.getString("dest"));
		}
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		
		Log.i(tag, "onPause");
		
		// A pause caused by this screen's own startActivity leaves the pass flag alone; any other
		// pause clears it, so the next resume asks again.
		if(change)
		{
			stillInThisPage=false;
		}
		else
		{
			MPortalMain.checkDevicePass=false;
			stillInThisPage=true;
		}
		
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		
		Log.i(tag, "onStop");
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{	  
		// Back and forward act only when the WebView history allows it.
		switch(item.getItemId())
		{
		case R.id.GoBack:
		    if(myBrowser.canGoBack())
		       myBrowser.goBack();
		    break;
		case R.id.GoForward:
		    if(myBrowser.canGoForward())
		       myBrowser.goForward();
		    break;
		case R.id.BackBookcase:
		    finish();
		case R.id.Reload:
			Log.i(tag, "reload url: "+myBrowser.getUrl());
		    myBrowser.loadUrl(myBrowser.getUrl());
		    break;
		// Up arrow in the action bar: returns to the start page, not to the previous one.
		case android.R.id.home:	//bookcase from actionBar
			myBrowser.loadUrl(homePage);
		    break;
		default:Log.v(tag, "default");		    
		}
		
		// The superclass is called for every item, handled or not, and its result is returned.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
    protected void onDestroy() 
	{
        super.onDestroy();
        
        Log.i(tag, "onDestroy");
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
		
		Log.i(tag, "onCreateOptionsMenu");
		
		getSupportMenuInflater().inflate(R.menu.ebookcase_menu,menu);
		
		
		// Replaces the plain WebViewClient set in initWebView with one built around this menu; the
		// subclass only adds logging before deferring to EBookWebViewClient.
		client=new EBookWebViewClient(menu)
		{
			

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				Log.i(tag, "shouldOverrideLoading");
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url,	Bitmap favicon) 
			{
				
				Log.i(tag, "onPageStarted url: "+url);
				
				super.onPageStarted(view, url, favicon);
			}
			
		};
		
		myBrowser.setWebViewClient(client);
	    Bundle bundle=getIntent().getExtras();
        // Calls the client's shouldOverrideUrlLoading directly with the "dest" URL and ignores the
        // result; what that does with the menu lives in EBookWebViewClient.
        client.shouldOverrideUrlLoading(myBrowser, bundle.getString("dest"));
        
        
		return super.onCreateOptionsMenu(menu);
	}
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	
    	Log.i(tag, "onPrepareOptionsMenu");
    	
    	// The menu is cleared and inflated again each time it is prepared, and a new client is
    	// installed, so the client always holds the menu currently shown.
    	menu.clear();
		getSupportMenuInflater().inflate(R.menu.ebookcase_menu,menu);
		
		client=new EBookWebViewClient(menu)
		{

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				Log.i(tag, "shouldOverrideLoading");
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url,	Bitmap favicon) 
			{

				super.onPageStarted(view, url, favicon);
				
				Log.i(tag, "onPageStarted url: "+url);
			}
			
		};
		
		myBrowser.setWebViewClient(client);
	    Bundle bundle=getIntent().getExtras();
        client.shouldOverrideUrlLoading(myBrowser, bundle.getString("dest"));
  	
    	return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onStart() 
    {
    	super.onStart();
    	
    	Log.i(tag, "onStart");
    }
    
    @Override
    protected void onRestart() 
    {
    	super.onRestart();
    	
    	Log.i(tag, "onRestart");
    }
    
    /**
     * 繫結控制項
     */
    private void findView()
    {
    	
    	// The layout must be set before findViewById can find the WebView and progress bar.
    	setContentView(R.layout.bookcase_webview);
        
        myBrowser= (WebView) findViewById(R.id.bookWebView);
        progressBar=(ProgressBar)findViewById(R.id.ebookProgressBar);
    }
    
    /**
     * 進行WebView相關設定
     */ 
    private void initWebView()
    {  
    	WebSettings websettings=myBrowser.getSettings(); 
	 	websettings.setSupportZoom(true); //Zoom functionality
 	 	websettings.setUseWideViewPort(true); 
 	 	websettings.setLoadWithOverviewMode(true);
 	 	websettings.setBuiltInZoomControls(true);
 	 	websettings.setJavaScriptEnabled(true); //allow JavaScript 
 	 	websettings.setLoadWithOverviewMode(true);
 	 	
 	 	// setPluginsEnabled serves API levels below 8; setPluginState is used from level 8 on.
 	 	if(Build.VERSION.SDK_INT<8)//啟用外掛
 	 	{
 	 		myBrowser.getSettings().setPluginsEnabled(true);
 	 	}
 	 	else
 	 	{
 	 		myBrowser.getSettings().setPluginState(WebSettings.PluginState.ON);
 	 	}
 	 	
 	 	//確保網頁不被導入外部瀏覽器
 	 	myBrowser.setWebViewClient(new WebViewClient());
 	 	//控制進度列
		myBrowser.setWebChromeClient(new WebChromeClient() 
		{
			// The window progress scale runs to 10000, so a WebView value of 45 becomes 4500. The
			// bar is shown while below 100 and hidden at 100.
			public void onProgressChanged(WebView view, int newProgress) 
			{   // Activities and WebViews measure progress with different scales.   
				// The progress meter will automatically disappear when we reach 100%   
			    EBookWebView.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100); 
			    
				if(newProgress< 100&&progressBar.getVisibility()==View.GONE)
					progressBar.setVisibility(View.VISIBLE);
				 
			    progressBar.setProgress(newProgress);
			    
			    if(newProgress == 100)
				   progressBar.setVisibility(View.GONE);
			        
			    super.onProgressChanged(view, newProgress);		    
			}
		});
		
		//下載
		myBrowser.setDownloadListener(new DownloadListener() 
        {
             
			// Works out a file name, strips any directory part, then offers the options from
			// R.array.ebook_download. onClick matches the chosen entry by its text against single
			// string resources, so the array entries must equal those strings exactly.
			public void onDownloadStart(final String url, String userAgent, String contentDisposition, 
					String mimetype, long contentLength) 
			{ 
				//some information for file 
				Log.i(tag, "url: "+url); 
				Log.i(tag, "userAgent: "+userAgent); 
				Log.i(tag, "contentDisposition: "+ contentDisposition); 
				Log.i(tag, "mimetype: "+mimetype);

				String fileName="";
				
				/*取得檔名*/
				// WebView passes null when the server sends no content disposition.
				if(contentDisposition != null && contentDisposition.toLowerCase().contains("filename"))
				{
					// Skips the eight letters of "filename" and drops the "=", e.g. "attachment;
					// filename=a.pdf" gives "=a.pdf", then "a.pdf"; a later parameter and the
					// quotes around the name are not part of it.
					fileName=contentDisposition.substring(contentDisposition.indexOf("filename")+8).trim();
					Log.i(tag, "fileName: "+fileName);
					if(fileName.contains("="))
					{
						fileName=fileName.replace("=", "");
						Log.i(tag, "fileName: "+fileName);
					}
					// Keeps the first parameter and drops quotes. For example, "attachment;
					// filename=\"a b.pdf\"; size=9" becomes "\"a b.pdf\"; size9" once every "=" is
					// removed, and then "a b.pdf".
					fileName=fileName.split(";")[0].replace("\"", "").trim();
				}
				else
				{
					// Without a filename parameter, the last URL segment is used, e.g.
					// ".../books/b.epub" gives "b.epub".
					fileName=url.substring(url.lastIndexOf("/")+1);
				}
				
				// The name is used as the download destination and the upload name, so it must
				// have no directory part; it may come back empty.
				final String file_name=fileNameOnly(fileName);
						
				String [] option=getResources().getStringArray(R.array.ebook_download);
				     
				//對話框
				AlertDialog.Builder builder=new AlertDialog.Builder(EBookWebView.this)
				.setTitle("")
				.setItems(option,new DialogInterface.OnClickListener() 
				{
					
					@SuppressLint("InlinedApi")
					public void onClick(DialogInterface dialog, int which) 
					{
						
						String [] option=getResources().getStringArray(R.array.ebook_download);
						
						// Download only: open is cleared before enqueueing, so onComplete will not
						// open the file.
						if(option[which].equals(getResources().getString(R.string.ebook_download)))
						{
							open=false;
							
							String dir="";
								
							dir=Environment.DIRECTORY_DOWNLOADS;

							Log.i(tag, "dir: "+dir);
								
							DownloadManager.Request request=new DownloadManager.Request(Uri.parse(url)); 

							request.allowScanningByMediaScanner(); 

							request.setNotificationVisibility(DownloadManager.
									Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

							// The file goes to the public Downloads directory under file_name.
							request.setDestinationInExternalPublicDir(dir,file_name); 

							dm=(DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE); 

							dm.enqueue(request); 
							
							// Rebuilt from the storage root plus "/Download/", the folder named by
							// Environment.DIRECTORY_DOWNLOADS, so that onComplete can form the
							// full path.
							filePath=Environment.getExternalStorageDirectory()
									.toString()+"/Download/";
							
							Log.i(tag, "filePath: "+filePath);
							
							//開啟廣播接收器
							registerReceiver(onComplete,
						        new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
						}
						else if(option[which].equals(getResources().getString(R.string.
								ebook_download_and_open_file)))//仍然開檔
						{
							String dir="";
							
							dir=Environment.DIRECTORY_DOWNLOADS;

							Log.i(tag, "dir: "+dir);
								
							DownloadManager.Request request=new DownloadManager.Request(Uri.parse(url)); 
								
							request.allowScanningByMediaScanner(); 

							request.setNotificationVisibility(DownloadManager.
									Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

							request.setDestinationInExternalPublicDir(dir,file_name); 

							dm=(DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE); 

							dm.enqueue(request); 
							
							filePath=Environment.getExternalStorageDirectory()
									.toString()+"/Download/";
							
							Log.i(tag, "filePath: "+filePath);
							
							//開啟廣播接聽器
							registerReceiver(onComplete,
						        new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
							
							// Set after enqueueing; the completion broadcast is delivered on this
							// main thread, which is busy in onClick until then, so onComplete sees
							// true.
							open=true;
						}
						else if(option[which].equals(getResources().getString(R.string.
								ebook_download_and_upload)))//下載後上傳
						{
							// Upload does not download here. It hands the URL, name and current
							// filePath to FileBrowserUploadFolderSelector, and sets change so that
							// leaving for the picker does not trigger the lock check.
							open=false;
							
							// fileNameOnly returns "" for names like "." or ones ending in a
							// separator; these get a failure toast instead.
							if(!file_name.equals(""))
							{
								Intent it=new Intent();
								it.setClass(EBookWebView.this, FileBrowserUploadFolderSelector.class);
								it.putExtra("from", "EBookWebView");
								it.putExtra("filePath", filePath);
								it.putExtra("uploadfileName", file_name);
								it.putExtra("url", url);
								startActivity(it);
								
								change=true;
								
							}
							else
							{
								Toast.makeText(EBookWebView.this, 
										getResources()
								  		.getString(R.string.failed_op_title), 
								  		Toast.LENGTH_LONG).show();
							}
							
							filePath="";
						}
						else
						{
							// Any other entry, such as a cancel option, just leaves open false.
							open=false;
						}
						
						
					}
				});
				
				//建立AlertDialog
				dialog=builder.create(); 
				dialog.show();

            } 
 
        }); 
		
    }
    
    /**
     * 只保留檔名部分(去除路徑)
     * @param name:原始檔名
     * @return 檔名
     */
    private static String fileNameOnly(String name)
    {
    	// Takes the later of the last '/' and last '\\'; -1 when neither is present, so
    	// substring(0) keeps the whole name. For example, "..\\x/a.pdf" gives "a.pdf" and "dir/.."
    	// gives "", which is returned as "".
    	int cut=Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    	String base=name.substring(cut+1);
    	if(base.trim().equals(".")||base.trim().equals(".."))
    		return "";
    	return base;
    }
    
    /**
     * 顯示是否覆蓋檔案dialog
     * @param filePath:檔案所在位置
     * @param uploadfileName:檔名
     * @param finalUploadUrl:上傳檔案路徑
     * @param url:下載檔案路徑
     */
	private void showOverWriteDialog(final String filePath,final String uploadfileName,
			 final String finalUploadUrl,final String url)
	{
		// OK starts an UploadTask with the same four values. The dismiss listener clears filePath
		// after any button, not only after Cancel.
		final AlertDialog.Builder builder=new AlertDialog.Builder(this)
		.setTitle(uploadfileName+" "+getResources().getString(R.string.alert_dialog_overwrite_title))
		.setMessage(R.string.alert_dialog_overwrite_context)
		.setPositiveButton(R.string.alert_dialog_ok,new DialogInterface.OnClickListener() 
		{	
			public void onClick(DialogInterface dialog, int which) 
			{
				UploadTask task=new UploadTask();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]
						{filePath,uploadfileName,finalUploadUrl,url});
			}
		})
		.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() 
		{
			
			public void onClick(DialogInterface dialog, int which) 
			{
				EBookWebView.this.filePath="";
			}
		})
		.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			
			public void onDismiss(DialogInterface dialog)
			{
				EBookWebView.this.filePath="";
			}
		});
		
		// uploadItems asks from a worker thread; the dialog is made on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				dialog=builder.create(); 
				dialog.show();
			}
		});
	}
    
	/**
	 * 上傳檔案
	 * @param filePath:檔案所在位置
	 * @param uploadfileName:檔名
	 * @param folderPath:上傳路徑
	 * @param url:下載檔案路徑
	 */
	//upload items to user's folder
	public void uploadItems(String filePath,String uploadfileName,String 
			folderPath,String url)
	{	
		// Runs its login and existence checks on the calling thread; an empty folderPath means the
		// server root.
		try
		{
			Log.i(tag, "uploadItems filePath: "+filePath);
			mani=new WebDavManipulate(CyvaToEnv.CYVATO_URL, 
					CyvaToSiteInfo.USERNAME,CyvaToSiteInfo.PASSWORD);
		
			if(mani.login())
			{ 
				// For folderPath "books", the check is on "/books/", and the folder is created
				// when that is missing.
				if(!folderPath.equals("")&&!mani.isFileExists("/"+folderPath+"/"))
					mani.mkdir(folderPath);
				
				if(folderPath.equals(""))
				{
					// At the root the checked path is "/" + name, e.g. "/a.pdf"; in a folder it is
					// "/books/a.pdf".
					String finalUploadUrl="/";//in this way can upload file to root
					
					if(mani.isFileExists(finalUploadUrl+uploadfileName))
					{
						Log.i(tag, "site 1");
						showOverWriteDialog(filePath, uploadfileName, finalUploadUrl,url);
					}
					else
					{
						UploadTask task=new UploadTask();
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]
								{filePath,uploadfileName,finalUploadUrl,url});
					}
					
				}
				else
				{
					String finalUploadUrl="/"+folderPath+"/";
					
					if(mani.isFileExists(finalUploadUrl+uploadfileName))
					{
						Log.i(tag, "site 2");
						showOverWriteDialog(filePath,uploadfileName,finalUploadUrl,url);
					}
					else
					{
						UploadTask task=new UploadTask();
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]
								{filePath,uploadfileName,finalUploadUrl,url});
					}		
				}
						
				
			}
			else
			{
				// A failed login, like the exceptions caught below, is only logged; the user gets
				// no dialog.
				Log.i("here", "login fail");
			}
			
		}
		catch (CyvaToHttpException e) 
		{
			// NOTE: UPLOAD FILE FAILED
			e.printStackTrace();
		} 
		catch (CyvaToFileNotFoundException e) 
		{
			// NOTE: UPLOAD FAILED
			e.printStackTrace();
		} 
		catch (ErrorURLException e) 
		{
			//request url error
			e.printStackTrace();
		}	
		catch (CyvaToIOException e) 
		{
			//IOException occur
			e.printStackTrace();
		}
	}
	
	/**
	 * 上傳檔案失敗，詢問使用者是否重新上傳
	 * @param filePath:檔案所在位置
	 * @param uploadFileName:檔名
	 * @param finalUploadUrl:上傳檔案路徑
	 * @param url:下載檔案路徑
	 */
	public void reUpload(final String filePath,final String uploadFileName,final String 
			finalUploadUrl,final String url)
	{
		// Called from onPostExecute on the UI thread, so the dialog is shown directly. OK starts
		// another UploadTask with the same values, so retries continue until one succeeds or the
		// user cancels.
		AlertDialog.Builder builder=new AlertDialog.Builder(this)
		.setTitle(uploadFileName+" "+getResources().getString(R.string.ebook_upload_fail))
		.setMessage(R.string.ebook_reupload)
		.setPositiveButton(R.string.alert_dialog_ok,new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				UploadTask task=new UploadTask();
				 task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]
			    		{filePath,uploadFileName,finalUploadUrl,url});
			}
		})
		.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() 
		{
			
			public void onClick(DialogInterface dialog, int which) 
			{
				EBookWebView.this.filePath="";
			}
		})
		.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			
			public void onDismiss(DialogInterface dialog)
			{
				EBookWebView.this.filePath="";
			}
		});
		
		dialog=builder.create(); 
		dialog.show();
	}
	
	/**
	 * 上傳檔案Task
	 */
	 class UploadTask extends AsyncTask<String, String, String>
	 {
		 
		 /**
		  * doUpload becomes true only when doInBackground reaches its end; the other fields keep
		  * the parameters for the retry dialog.
		  */
		 boolean doUpload=false;
		 boolean uploaded=false;
		 String fildPath="";
		 String uploadfileName="";
		 String finalUploadUrl="";
		 String url="";
		 
		 /**
		  * 準備執行
		  */
	     protected void onPreExecute()
	     {
	    	 
	     }
	
	     /**
	      * 執行doings
	      */
	     protected String doInBackground(String... params)
	     {
	    	 Log.i(tag, "params[0] filePath: "+ params[0]);
	    	 Log.i(tag, "params[1] uploadfileName: "+ params[1]);
	    	 Log.i(tag, "params[2] finalUploadUrl: "+ params[2]);
	    	 Log.i(tag, "params[3] url:"+ params[3]);
	    	 
	    	 // UploadTask has no filePath field, so this writes the activity's filePath, which
	    	 // onPostExecute later passes to reUpload.
	    	 filePath=params[0];
	    	 uploadfileName=params[1];
	    	 finalUploadUrl=params[2];
	    	 url=params[3];
	    	 
	    	 try 
	    	 {
	    		// The target is the WebDAV endpoint path plus the folder, e.g.
	    		// "/dav/webdav.php/books/". The call gets the page's download URL and the name,
	    		// not a local file path.
	    		mani.uploadFromUrl("/dav/webdav.php"+finalUploadUrl,url,uploadfileName);
			 } 
	    	 catch (CyvaToHttpException e) 
			 {
				e.printStackTrace();
			} 
	    	 catch (CyvaToFileNotFoundException e) 
			{
				e.printStackTrace();
			} 
	    	catch (SocketException e)
	    	{
				e.printStackTrace();
			}
	    	 catch (ErrorURLException e) 
	    	 {
	    		 e.printStackTrace();
	    	 }
	    	catch (CyvaToIOException e) 
			{
				e.printStackTrace();
			}
	    	 
	    	 // This is set even when one of the catches above ran, so onPostExecute judges success
	    	 // only by whether the file now exists on the server, which is asked here, as the UI
	    	 // thread may not reach the server.
	    	 uploaded=mani.isFileExists(finalUploadUrl+uploadfileName);
	    	 doUpload=true;
	    	  
	         return null;
	     }

	     /**
	      * 執行完後跳出對話框
	      */
	     public void onPostExecute(String result) 
	     {
	    	
	    	 //判斷檔案上傳成功與否
	    	 if(uploaded&&doUpload)
	    	 {
	    		 Toast.makeText(EBookWebView.this, 
	    				 getResources().getString(R.string.ebook_upload_success), 0).show(); 
	    		 EBookWebView.this.filePath="";
	    	 }
	    	 else if(!uploaded&&doUpload)
	    	 {
	    		 // Failure asks to retry with the same four values.
	    		 reUpload(filePath,uploadfileName,finalUploadUrl,url);
	    	 }
	    	 
	     }
	 }
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Home starts the launcher. Back moves through the WebView history, and on the first page
		// it returns to the bookcase. EBookActivity is started only if ViewManager does not
		// already list it, and this screen then finishes.
		boolean bool = true; 

		if (keyCode == KeyEvent.KEYCODE_HOME) //home
		{ 
			Intent intent= new Intent(); 
			intent.setAction(Intent.ACTION_MAIN); 
			intent.addCategory(Intent.CATEGORY_HOME); 
			startActivity(intent);
		}
		else if(keyCode==KeyEvent.KEYCODE_BACK&&myBrowser.canGoBack())//返回上頁
		{
			myBrowser.goBack();
		}
		else if(keyCode==KeyEvent.KEYCODE_BACK&&!myBrowser.canGoBack())//返回書櫃
		{
			if(!ViewManager.contains("EBookActivity"))
			{
				Intent it=new Intent();
				it.setClass(EBookWebView.this, EBookActivity.class);
				
				startActivity(it);
			}
			
			EBookWebView.this.finish();
		}
		else
			bool = super.onKeyDown(keyCode, event); 

		// True for the keys handled above; other keys return the superclass result.
		return bool; 
	}	
	
}
