/*
 * Registers a new account and then signs the user in. The register button checks the four fields
 * locally and starts signup. signup asks two endpoints whether the username and email are free,
 * posts the account up to three times (with a fallback request on exceptions) and reports through
 * hopup. Confirming a success calls login, whose worker thread hands its outcome to
 * loadingHandler; that stores the site in DataBaseHelper, overwrites CyvaToEnv and CyvaToSiteInfo
 * statics, and runs InfoUpdate, which writes usage figures as JSON and opens InitialPage. The
 * typed values pass between these steps through the static id, pw1 and email fields, which each
 * register press sets.
 */
package com.cyvato.school.tcpa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cyvato.school.tcpa.environment.SiteEnum;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.initial.InitialPage;
import com.cyvato.school.tcpa.service.WebDavManipulate;
import com.cyvato.school.tcpa.service.db.DataBaseHelper;
import com.cyvato.school.tcpa.util.AppUtils;
import com.cyvato.school.tcpa.util.CM4allAPI;
import com.cyvato.school.tcpa.util.UnitUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/*
 * Activity for user register.
 * require internet connection and API for auth server.
 */
public class SignUp extends Activity {
	
	// Local preference
	public static final String pref = "pref";
	/**
	 * pref_first is the key in the "pref" preferences that restore_record reads and save_record
	 * writes; an absent or empty value counts as the first run.
	 */
	public static final String pref_first= "pref_first";	
	
	// variables
	private static String regAPI = CyvaToEnv.regAPI;
	private static String IDcheck_API = CyvaToEnv.IDcheck_API;
	private static String EMAILcheck_API = CyvaToEnv.EMAILcheck_API;
	private static String TOS = CyvaToEnv.TOS; 
	
	/**
	 * Static, so the click handler, signup.onPreExecute, the hopup dialog and loadingHandler all
	 * read the same values; every register press overwrites them, and they are shared across
	 * instances of this activity.
	 */
	private static String id = "";
	private static String pw1 = "";
	private static String pw2 = "";
	private static String email = "";
	
	// default url, return by login page
	private static String inputURL = CyvaToEnv.CYVATO_URL;
	
	// Widgets
	private EditText id_edit = null ;           //帳號
	private EditText pw_edit = null;            //密碼
	private EditText pw_confirm = null;			//again
	private EditText email_edit = null;        //mail
	private Button regBtn = null;              //send
	private TextView  id_view = null;          // 提示字眼
	private TextView  pw_view = null;
	private TextView  pw_check_view = null;
	private TextView  email_view = null;
	private TextView  tos_view1 = null;
	private TextView  tos_view2 = null;
	
	private CheckBox tos_checkbox = null;      // TOS check
	private WebView tos_webview = null;
	
	//訊息視窗
	private ProgressDialog loadingProgressDialog = null;
	
	//變數
	private boolean loginSuccessful = false;
	
	//規範
	private final int id_limit = 3;
	/**
	 * Both minimums, id_limit included, are inclusive: a 3-character id or password passes, and 2
	 * characters fail.
	 */
	private final int pw_limit = 3;
	
	private String tag = "SignUp";
	
	@Override 
	protected void onStart() { 
		// Each onStart opens an analytics session that onStop closes, so the two calls must stay
		// paired.
		super.onStart(); 
		
	   //for flurry
       FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	} 
	   
	
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);

        setContentView(R.layout.regist_view_ex);
       
        initializeWidgets();
        
        // set to auto mode
        try {
        	// Without extras, getExtras returns null and containsKey throws; the catch below only
        	// logs this, leaving the form empty.
        	Bundle bundle = getIntent().getExtras();
        	if( bundle.containsKey("automode") ){
        		boolean check = bundle.getBoolean("automode");
        		if( check ){
        			String id = bundle.getString("id");
        			String pw = bundle.getString("pw");
        			String mail = bundle.getString("mail");
        			id_edit.setText(id);
        			pw_edit.setText(pw);
        			// The confirm box gets the same password so the equality check passes, and the
        			// email field is masked like a password.
        			pw_confirm.setText(pw);
        			email_edit.setText(mail);
        			email_edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        		}	
        	}
        } catch (Exception e) {
        	Log.w(tag, "error: "+e.getMessage());
        }  
        
        // This registration is paired with unRegister on the back key and with
        // ViewManager.clearViews after InfoUpdate finishes.
        ViewManager.register(this);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
	@Override
	protected void onStop() {
		super.onStop();
		//for flurry
        FlurryAgent.onEndSession(this);
	}
    
    /**
     * Returns true when no first-run value has been saved yet, or when an empty string was saved.
     */
    private boolean restore_record(){
    	SharedPreferences record = getSharedPreferences(pref, 0);
    	String version = record.getString(pref_first, "");
    	return "".equals(version);
    }
    
    private void save_record(String input){
    	SharedPreferences settings = getSharedPreferences(pref, 0);
		settings.edit().putString(pref_first, input).commit();
    }
    
   
    private void initializeWidgets(){
    	
    	//對應UI源件
		id_edit = (EditText)findViewById(R.id.id_edit);  
		pw_edit = (EditText)findViewById(R.id.pw_edit);
		pw_confirm = (EditText)findViewById(R.id.pw_confirm);
		email_edit = (EditText)findViewById(R.id.email_edit);
		regBtn = (Button)findViewById(R.id.regBtn);
		id_view  = (TextView)findViewById(R.id.id_view);  
		pw_view  = (TextView)findViewById(R.id.pw_view);
		pw_check_view  = (TextView)findViewById(R.id.pw_check_view);
		email_view  = (TextView)findViewById(R.id.email_view);
		tos_view1  = (TextView)findViewById(R.id.tos_view1);
		tos_view2  = (TextView)findViewById(R.id.tos_view2);
		tos_checkbox  = (CheckBox)findViewById(R.id.tos_checkbox);
		
		tos_webview  = (WebView)findViewById(R.id.tos_webview);
		
		// Underlines the terms text through HTML so it reads as a link; tapping it opens show_tos.
		String temp = "<u>"+getResources().getString(R.string.tos_rear)+"</u>"; 
		tos_view2.setText(Html.fromHtml(temp));
		
		tos_view2.setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick(View v) {				
				show_tos();
			} 
			
		});
		
		//send
		regBtn.setOnClickListener(new View.OnClickListener(){
        	
			@Override
			public void onClick(View v) {
							
				//是否有同意條款
				if( tos_checkbox.isChecked() ){
					
					// All four fields are checked even after one fails, so every invalid label
					// turns red at once; 0xFFFF0000 is opaque red, and 0xFF000000 (opaque black)
					// restores a label.
					Boolean check_status = true;
					
					//檢查使用者輸入的東西
					id = id_edit.getText()+"";
					pw1 = pw_edit.getText()+"";
					pw2 = pw_confirm.getText()+"";
					email = email_edit.getText()+"";
					
					// The id needs at least id_limit characters and no space anywhere, since
					// lastIndexOf returns -1 only when the space is absent; "abc" passes, while
					// "ab" and "a bc" fail.
					if("".equals(id) || id.length()<id_limit || id.lastIndexOf(" ")!=-1)
					{ 
						check_status = false;
						id_view.setTextColor(0xFFFF0000);
					}
					else{	
						id_view.setTextColor(0xFF000000);
					}
					if("".equals(email)){
						check_status = false;
						email_view.setTextColor(0xFFFF0000); 
					}
					else{	
						//mail格式
						int index = email.lastIndexOf("@");
						int space_index = email.lastIndexOf(" ");
						int dot_index = email.lastIndexOf(".");
						if( index == 0 || index == -1 || space_index != -1 || dot_index == -1  ){
							check_status = false;
							email_view.setTextColor(0xFFFF0000);
						}else{
							email_view.setTextColor(0xFF000000);
						}
					}
					if(!("".equals(pw1)) && pw1.length()>=pw_limit )
					{
						pw_view.setTextColor(0xFF000000);
					}
					else{ 
						pw_view.setTextColor(0xFFFF0000);
						check_status = false;
					}
					// Two empty boxes are equal, so the confirm label stays black while the
					// password label above turns red.
					if(pw1.equals(pw2)){
						pw_check_view.setTextColor(0xFF000000);
					}
					else{
						pw_check_view.setTextColor(0xFFFF0000);
						check_status = false;
					}
					
					if(check_status){
						
						//call api for register
						signup su = new signup();
						// Registration runs on the thread pool; doInBackground does not read the
						// empty-string argument.
						su.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
						
					}else{
						Toast.makeText(getApplication(), getResources().getString(R.string.column_error), Toast.LENGTH_LONG).show();
					}
					
				}else{//條款未同意
					Toast.makeText(getApplication(), getResources().getString(R.string.tos_uncheck_notification), Toast.LENGTH_LONG).show();
				}				
			}
        	
        });  
		
				
    }
    
    private void show_clip_tos(){
    	
    	
    }
   //TOS 
    private void show_tos(){
    	// The dialog hosts a WebView showing TOS. Any link tapped inside reloads TOS instead, so
    	// the view cannot navigate away, and the scroll and zoom settings are applied only when
    	// such a tap happens.
    	final WebView wv;
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setTitle(R.string.terms_of_service);      
    	alert.setCancelable(true); 	
 	
    	wv = new WebView(SignUp.this);
		wv.loadUrl(TOS);
		wv.setWebViewClient( new WebViewClient(){ 
			
			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url)    
		    {    
				view.loadUrl(TOS);
				view.setVerticalScrollBarEnabled(true);
				view.setHorizontalScrollBarEnabled(true);
				view.getSettings().setBuiltInZoomControls(true); 
		        return true;    
		    } 
			
		});
		alert.setView(wv);
    	
	    alert.setNegativeButton(R.string.alert_dialog_ok,
		    new DialogInterface.OnClickListener() {
			   	 
			// Nothing to do here: an AlertDialog button dismisses the dialog on its own.
			public void onClick(DialogInterface dialog, int id) {
	           }
	    });
	    
	    alert.show();
    }
    
    /**
     * result 1 means the account was created. Both 0 (no request completed, for example because a
     * check failed) and -1 (rejected) show the failure text, with a reason appended for each check
     * that failed. Pressing OK after a success logs in with the static id and pw1.
     */
    public void hopup(int result, boolean id_check, boolean email_check){
    	
		String content = "";
		
    	if(result==1){
			content = getResources().getString(R.string.reg_successful_notification);
		}
		else{
			
			content = getResources().getString(R.string.reg_failed);
			if(!id_check)
				content+=getResources().getString(R.string.id_invalid);
			if(!email_check)
				content+=getResources().getString(R.string.email_invalid);
		}
    	
		new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(content) 
		.setPositiveButton(R.string.alert_dialog_ok, 
			   new DialogInterface.OnClickListener() { 
			   public void onClick(DialogInterface dialog, int which) {  
				   if(result==1)
				   {    
					   //auto login. goto loading
					   login(id, inputURL, pw1);
				   }
			   }})
		.show();	
		
    }
    
    /**
     * Shows a cancellable spinner and runs WebDavManipulate.login off the main thread, storing the
     * outcome in loginSuccessful before messaging loadingHandler, which reads it on the main
     * thread. Cancelling only dismisses the spinner; the thread still finishes and the handler
     * still runs.
     */
    private void login(String phoneNum,String inputURL,String inputPass) {
        loadingProgressDialog = new ProgressDialog(this);
        loadingProgressDialog.setTitle("");
        loadingProgressDialog.setMessage(getResources().getString(R.string.msg_progress_loading));
        loadingProgressDialog.setIndeterminate(true);
        loadingProgressDialog.setCancelable(true);
        loadingProgressDialog.setOnCancelListener(loadingProgressDialogOnCancelListener);
        loadingProgressDialog.show();
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                WebDavManipulate resource = new WebDavManipulate(inputURL, phoneNum, inputPass);                
               
                //始自Service-進行帳號驗證
                loginSuccessful = resource.login();
                
           
                SignUp.this.loadingHandler.sendEmptyMessage(0);
            }
        }).start();
        
    }
    
/**
 * Search is swallowed by returning true with no action; back unregisters from ViewManager before
 * finishing; every other key goes to the default handling.
 */
public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	boolean return_value = true;
    	
		switch (keyCode) {
		
		case KeyEvent.KEYCODE_SEARCH: {
				
			break;
		}
		case KeyEvent.KEYCODE_BACK:{
						
			ViewManager.unRegister(this);
			finish();

			break;
		}			
		default:
			return_value = super.onKeyDown(keyCode, event);
			break;
		}
		return return_value;
	}
    
    /**
     * Shared by InfoUpdate and signup: each assigns it in onPreExecute and dismisses it in
     * onPostExecute only if it is still showing.
     */
    private ProgressDialog waitDialog;
    private DialogInterface.OnCancelListener loadingProgressDialogOnCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            loadingProgressDialog.dismiss();
        }
    };
    
    /**
     * Created as a field while the activity is constructed, so its messages are handled on the
     * main thread, where the dialogs and toasts may be touched.
     */
    private Handler loadingHandler = new Handler() { 
        public void handleMessage(Message msg) {
            try {
                loadingProgressDialog.dismiss();
                Log.v(tag, "login? "+loginSuccessful);
                
                if (loginSuccessful) {
                	
                	// Without a DataBaseHelper instance, the handler returns after dismissing the
                	// spinner, with no message shown and the screen left as it is.
                	if(DataBaseHelper.getInstance()==null)
                	{
                		return;
                	}
        			
                	//現有SQL可能是空的，copy一份現存的到拔哪
                	DataBaseHelper.getInstance().createDataBase();
                	
                	// newSite below gets the id as both the site name and the username; the
                	// database key it returns becomes CyvaToSiteInfo.ID.
                	String dbId = null;
                	//記錄登入者
                	
                	dbId = DataBaseHelper.getInstance().newSite(id, SignUp.inputURL, id, SignUp.pw1, SiteEnum.ServerType.CYVATO);
                	CyvaToSiteInfo.PHONE_NUM = id;
                	CyvaToSiteInfo.ANIMATION_STATE = true;
                	CyvaToSiteInfo.ID = dbId;
                	CyvaToSiteInfo.LIST_SORT = 0;
                	CyvaToSiteInfo.PASSWORD = pw1;
                	CyvaToSiteInfo.URL = inputURL;
                	CyvaToSiteInfo.USERNAME = id;
                	
                	//直接改Env
                	CyvaToEnv.CYVATO_URL = inputURL;
                	CyvaToEnv.GATEWAY_PATH   = "https://portal.example:8443/AudioGateTest/";
                	CyvaToEnv.GATEWAY_URL = "portal.example";
                	CyvaToEnv.PORTAL_URI = "https://portal.example";
                	CyvaToEnv.PORTAL_URI_6GFREE = "https://portal.example";
                	CyvaToEnv.THUMB_DAV = "https://portal.example/dav/thumbdav.php";
                	// The stored domain info is reset, checked and written again from the statics
                	// just set. The thumbnail URL is inputURL with "/dav/webdav.php" replaced by
                	// "/dav/thumbdav.php", so ".../dav/webdav.php" becomes ".../dav/thumbdav.php".
                	DataBaseHelper.getInstance().resetDomainInfo();
                	DataBaseHelper.getInstance().CheckDomainInfo();
                	//再次寫入資料
                	DataBaseHelper.getInstance().StoreDomainInfo(inputURL, CyvaToEnv.GATEWAY_PATH, CyvaToEnv.GATEWAY_URL, CyvaToEnv.PORTAL_URI, CyvaToEnv.PORTAL_URI_6GFREE ,inputURL.replace("/dav/webdav.php", "/dav/thumbdav.php"));
                	
                	// get sys info
                	if(DataBaseHelper.getInstance().getSites().size()>0){
                		
                		//get info
                		InfoUpdate iu = new InfoUpdate();
                		// InfoUpdate starts only when at least one site is stored; otherwise the
                		// login error toast shows.
                		iu.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                	} else {
                		AppUtils.showToastShort(SignUp.this, R.string.login_invalid_error);
                	}
                				
				} else {
					AppUtils.showToastShort(SignUp.this, R.string.login_invalid_error);
				}
            } catch (IOException e) {
                // An IOException from the database steps shows the same toast as a failed login.
                AppUtils.showToastShort(SignUp.this, R.string.login_invalid_error);
            }
        }}; 
    
    /**
     * Gathers account figures after login: gsc counts share folders, psc short URLs and recv
     * entries under /GroupShared, while used and total are parsed from API replies and remain is
     * their difference, each turned into display text by UnitUtils.
     */
    class InfoUpdate extends AsyncTask<String, String, String> {
    	
	     ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();
		 int gsc=0;
		 int psc=0;
		 int recv=0;
		 int pa=0;
		 long total=0;
		 long used=0;
		 long remain=0;
		 String temp="";
		 String used_title = "";
		 String remain_title = ""; 
	 	 String total_title = "";
	 	 String sd_path = CyvaToEnv.CyvaTo_SYSINFO_PATH;
	 	 
    	@Override
	    protected void onPreExecute() {
	    	Log.d(tag, "開始更新 ヽ(ﾟ∀ﾟ)ﾉ");
	    	
	    	// activity that progress disappeared on
	    	waitDialog = ProgressDialog.show(SignUp.this, "", getString(R.string.dialog_reading_msg) ) ;	    	
	    	
	    }
        
	    @Override
	    protected String doInBackground(String... arg) {
	    	
	    	try{
	    	   //wd
		    	WebDavManipulate wdm = new WebDavManipulate(CyvaToEnv.CYVATO_URL,CyvaToSiteInfo.USERNAME,CyvaToSiteInfo.PASSWORD);
		    	boolean logged=wdm.login();
		    	if(logged){
		    		
		    		// Only the size of each result is kept; each list is cleared after counting.
		    		temp_list = CM4allAPI.getInstance().getShareFolders("","","","","","");
		    		gsc = temp_list.size();
		    		temp_list.clear();
		    		
		    		temp_list = CM4allAPI.getInstance().getShortURLList("","");
		    		psc = temp_list.size();
		    		temp_list.clear();
		    		
		    		//直接用webdav取得資料
		    		temp_list = wdm.list("/GroupShared",CyvaToEnv.CYVATO_LOCAL_CACHE).getFileInfoListByMap();
		    		
		    		recv = temp_list.size();
		    		temp_list.clear();
		    		
		    		temp = "";
		    		// A reply that is not a whole number makes parseLong throw, which skips the
		    		// rest of this block, including the file write; onPostExecute still opens the
		    		// main page.
		    		temp = CM4allAPI.getInstance().getCurrentUsedSpace(CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
		    		used = Long.parseLong(temp);
		    		used_title = UnitUtils.convertUnit(used); 
		    		temp="";
		    		temp = CM4allAPI.getInstance().getCurrentProductName(CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
		    		total = Long.parseLong(temp);
		    		total_title = UnitUtils.convertUnit(total);
		    		
		    		remain= total-used;
		    		remain_title = UnitUtils.convertUnit(remain);
		    		
		    		try{
			    		float a = (float)used;
			    		float b = (float)total;
			    		// Used space as a share of 360 degrees: 1.5 of 6 units gives 90. Float
			    		// division by a zero total does not throw, so this catch does not fire; it
			    		// yields infinity or NaN, which the int cast turns into Integer.MAX_VALUE
			    		// or 0.
			    		float p = ( (a/b)*360);
			    		pa = (int)p;
		    		}catch(Exception k){
		    			Log.w(tag, "計算百分比失敗, "+k.getMessage());
		    		} 
		    		
		    		//write json to local
		    		try {
		    			
		    			// The old file is deleted first, and the new one is written only if the
		    			// deletion left no file; otherwise a warning is logged and the old
		    			// contents stay.
		    			File f = new File( sd_path );
		    			if(f.exists())
		    				f.delete();
		    			
		    			// Keys written: the counts under gsc, psc and recv, the angle under pa,
		    			// and the display sizes under use, total and remain.
		    			JSONObject j = new JSONObject();
			    		j.put("gsc", gsc);
		    			j.put("psc", psc);
		    			j.put("recv", recv);
		    			j.put("pa", pa);
		    			j.put("use", used_title);
		    			j.put("total", total_title);
		    			j.put("remain", remain_title);
		    			
		    			String charset = "UTF-8";
		    			int buffer_size = 8192;
		    			//寫入檔案
		    			if(!new File(sd_path).exists()){
    						
		    				Log.d(tag, "寫入本地端檔案");
    						
		    				FileOutputStream out = new FileOutputStream(sd_path);
		    				OutputStreamWriter osw = new OutputStreamWriter(out, charset);
		    				BufferedWriter bw = new BufferedWriter(osw, buffer_size);
    						
    						try {
    							// The JSON text goes straight to the file stream as
    							// String.getBytes() output in the platform default charset.
    							out.write(j.toString().getBytes());
    						} finally {
    							out.close();
    							bw.close();
    						}
			
		    			}  
		    			else{
		    				Log.w(tag, "檔案沒被刪除");
		    			}
						
					} catch (Exception k) {
						Log.w(tag, "寫入系統資訊失敗, "+k.getMessage());
					}  
	    	    }
	    	}
	    	catch(Exception e){
				Log.w(tag, "嘗試更新系統資訊失敗, "+e.getMessage() );
			}
	    	
	    	return null;
	    	
	    }
		    
	    /**
	     * Runs whether or not anything above failed, so the user always reaches InitialPage; this
	     * activity finishes, and ViewManager forgets all registered views.
	     */
	    public void onPostExecute(String result) {
	    	Log.d(tag, "更新─wwﾍ√ﾚvv～─(ﾟ∀ﾟ)─wwﾍ√ﾚvv～(ﾟ∀ﾟ)─完成" );
	    	
	    	if(waitDialog!=null){
	    		if(waitDialog.isShowing()){
	    			waitDialog.dismiss();
	    		}	
	    	}
	    	
	    	//jump to main page
	    	Intent intent = new Intent();
	    	intent.setClass(SignUp.this, InitialPage.class);
	    	startActivity(intent);
	    	SignUp.this.finish();
	    	ViewManager.clearViews();
	    }
    }
    
    //tos
    class TOSgrab extends AsyncTask<String, String, String> {

    	String payload = "";
    	
	    @Override
	    protected void onPreExecute() {
    		
    	}
        
	    @Override
	    protected String doInBackground(String... arg) { 
	    	
	    	try{	 
	    		
	    		HttpClient cc = new DefaultHttpClient();  
	    		HttpGet request = new HttpGet(TOS);

	    		HttpResponse response = cc.execute(request);
	    		HttpEntity httpEntity = response.getEntity();
	    		payload = httpEntity.toString();
	    			    		
	    		Log.w(tag, "payload = "+payload);
	    		
	    	}catch(Exception e){
	    		Log.w(tag, "get TOS failed : "+e.getMessage());
	    	}
		    
	    	return null;   
	    }
  
	    @Override
	    protected void onPostExecute(String result) {
	    	
	    }
    }  
    
    //註冊
      class signup extends AsyncTask<String, String, String> {
          
    	/**
    	 * 0 while no registration request has completed, 1 when the server answered "1", and -1
    	 * for any other answer.
    	 */
    	int result = 0;
    	 	
    	//fail or not
		boolean id_check = true;
		boolean email_check = true;

    	String payload_id ;
    	String payload_pw ;
    	String payload_email;

		@Override
		public void onPreExecute() {
			
			// Copies the static inputs on the main thread before the worker starts; the dialog is
			// indeterminate and not cancelable, so it stays up until onPostExecute.
			payload_id = id;
			payload_pw = pw1;
			payload_email = email; 
			
			// activity that progress disappeared on
			waitDialog = ProgressDialog.show(SignUp.this, getResources().getString(R.string.app_name), getResources().getString(R.string.regesting), true, false);	   
		}
		
		@Override
   	    protected String doInBackground(String... params) { 
     	
			
	    	HttpToolkit tk = new HttpToolkit();
	     	
	    	// Only a trimmed reply of exactly "true" counts as available; any other text,
	    	// including an error body, marks the username (and below, the email) as taken.
	    	String temp = tk.check_unuse(IDcheck_API, "username", payload_id);
	    	temp = temp.trim();
	    	if(!("true".equals(temp)) ){  
	    		id_check = false;
	    	}
	    	
	    	temp = tk.check_unuse(EMAILcheck_API, "email", payload_email);
	    	temp = temp.trim();
	    	if(!("true".equals(temp)) ){  
	    		email_check = false;
	    	}
	    	
	    	Log.d(tag, "id_check= "+id_check+", email_check= "+email_check);
	    	
	    	int count = 0;
	    	// Tries only when both names are free, stops at the first reply of "1", and gives up
	    	// after three passes; a -1 answer is retried too. For example, an exception followed
	    	// by a fallback "0" gives -1 at count 1, and a "1" on the next pass ends the loop with
	    	// result 1.
	    	while( id_check && email_check && result!=1 && count < 3){
	    		 //註冊 
		    	try{           
		    	  	HttpClient httpclient = new DefaultHttpClient();  
		            HttpPost request = new HttpPost(regAPI);
		            
		            List<NameValuePair> payload = new ArrayList<NameValuePair>();
		            payload.add(new BasicNameValuePair("option", "com_users"));
		            payload.add(new BasicNameValuePair("format", "xmlrpc"));
		            payload.add(new BasicNameValuePair("task", "cloud.AccountCreate"));
		            payload.add(new BasicNameValuePair("name", payload_id));
		            payload.add(new BasicNameValuePair("password", payload_pw));
		            payload.add(new BasicNameValuePair("email", payload_email));
		            payload.add(new BasicNameValuePair("productname", "Basic-6GB"));//6GB free link
		            payload.add(new BasicNameValuePair("server_name", "key1"));
		            payload.add(new BasicNameValuePair("server_password", "YOUR_SERVER_PASSWORD"));
	                if(payload != null && payload.size() > 0){
	                   request.setEntity(new UrlEncodedFormEntity(payload, "UTF-8"));
	                }
		            
		            HttpResponse response = httpclient.execute(request);
		            
		            // Success is recognised only by a body that trims to "1".
		            if( "1".equals( (EntityUtils.toString(response.getEntity())).trim() )  )
		            	result = 1;
		            else{
		            	result = -1;
		            }	            
		            Log.w(tag, "result = "+result);
		            
		    	}catch(Exception e)
		    	{
		    		// Any exception above, including a failed response read, sends the same
		    		// registration through HttpToolkit.trustAllHost_reg, judged by the same "1"
		    		// rule; its status code is only logged.
		    		Log.w(tag, "reg failed : " + e.getMessage());
		    		
		    		//backup plan start
		    		try{
		    			
		    			int status_code = 500;
		    			String response = tk.trustAllHost_reg(regAPI, payload_id, payload_pw, payload_email);
		    			if( "1".equals( (response).trim() )  )
			            	result = 1;
			            else{
			            	result = -1;
			            }
		    			status_code = tk.statusCode;
		    			
		    			Log.d(tag, "tk response : "+response);
		    			Log.d(tag, "tk status Code "+status_code);
		    			
		    		}catch(Exception k){
		    			Log.w(tag, "backup plan failed : "+k.getMessage());
		    		}
		    		//backup plan end
		    	}
		    	
    	 		// Counted on every pass, whether it succeeded, was rejected or threw.
    	 		count++;
	    	}//end of while
    	 	return null;
	    }
    	    
    	  @Override
    	  protected void onPostExecute(String res) {
    		
    		if(waitDialog!=null){
	    		if(waitDialog.isShowing()){
	    			waitDialog.dismiss();
	    		}	
	    	}
    		
    		//如果成功
    		if( result==1 )
    		{ 
    			// After a success, the portal and gateway statics are replaced, and
    			// host_alternative becomes inputURL with "/dav/webdav.php" removed.
    			CyvaToEnv.PORTAL_URI = "https://portal.example";
    			CyvaToEnv.GATEWAY_PATH = "https://portal.example:8443/AudioGateTest/";
    			CyvaToEnv.GATEWAY_URL = "portal.example";
    			CyvaToEnv.PORTAL_URI_6GFREE = "https://portal.example";
    			CyvaToEnv.THUMB_DAV = "https://portal.example/dav/thumbdav.php";
    			CyvaToEnv.host_alternative = inputURL.replace("/dav/webdav.php", "");
    		}
    		
    		// A taken username or email turns its label red before the result dialog shows.
    		if(!id_check){//id重複
    			id_view.setTextColor(0xFFFF0000);
    		}
    		if(!email_check){//重複註冊
    			email_view.setTextColor(0xFFFF0000);
    		}

    		hopup(result, id_check, email_check);
    	  }
	}
}
