/*
 * Drives a login screen: it checks the typed account and password, probes a fixed server for
 * reachability, then logs in over WebDAV and stores the site. A tap on the login button checks the
 * input, shows a progress dialog and calls SchoolAPI.showPower; on success CheckAndLogin builds
 * the WebDAV URL and probes it, CheckSSO passes control to login(), and a worker thread reports
 * back through loadingHandler on the main thread. Results pass between these steps through
 * activity fields (inputURL, domain_location, loginSuccessful, hasCheck) and static environment
 * and site-info fields. InfoUpdate is a separate task that writes storage and sharing counts as
 * JSON.
 */
package com.cyvato.school.tcpa;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvato.school.tcpa.api.SchoolAPI;
import com.cyvato.school.tcpa.environment.SiteEnum;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.initial.InitialPage;

import com.cyvato.school.tcpa.service.WebDavManipulate;
import com.cyvato.school.tcpa.service.db.DataBaseHelper;
import com.cyvato.school.tcpa.util.CM4allAPI;
import com.cyvato.school.tcpa.util.DeviceUtils;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.util.UnitUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Holds the login form state; every async step reads and writes the fields below, so they must be
 * set in the order the click handler, CheckAndLogin, CheckSSO and the handler run.
 */
public class CustomLoginView extends Activity {
    private String tag = "CustomLoginView";
    private ProgressDialog dialog;
    /**
     * Set by serverAlive from each request and read right after, so only the most recent response
     * is kept.
     */
    private HttpResponse getResponse = null;
    /**
     * Counts serverAlive calls on this instance; the retry rule compares it against 2.
     */
    private int isConnect_time;
    private EditText etAccount, etPass;
    private TextView tvLogin;
    private String domain_location = "";
    /**
     * Written by the login worker thread, then read by loadingHandler after the message arrives.
     */
    private boolean loginSuccessful = false;
    /**
     * Empty until CheckAndLogin succeeds; afterwards it holds the full WebDAV URL used for login
     * and stored with the site.
     */
    private String inputURL = "";
    private String inputAccount = "";
    private String inputPass = "";
    private LinearLayout layoutLogin;
    private ImageView ivLogo, ivTextLogo;
    /**
     * Set by CheckSSO in the background and read in its onPostExecute to decide whether login()
     * runs.
     */
    private boolean hasCheck=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration comes before the layout; the handler calls ViewManager.clearViews after it
        // moves on to InitialPage.
        ViewManager.register(this);
        setContentView(R.layout.custom_loginview);
        init();
        // Must follow init, because the listener is attached to tvLogin, which init looks up.
        setListener();
    }

    private void init() {
        layoutLogin = (LinearLayout) findViewById(R.id.loLogin);
        tvLogin = (TextView) findViewById(R.id.tvLogin);
        etAccount = (EditText) findViewById(R.id.etAccount);
        etPass = (EditText) findViewById(R.id.etPass);
        layoutLogin.setVisibility(View.VISIBLE);

        ivLogo = (ImageView) findViewById(R.id.ivLogo);
        ivTextLogo = (ImageView) findViewById(R.id.ivTextLogo);

        // A width of 0 means the screen size has not been measured yet, so it is filled in here
        // before any layout uses it.
        if (CyvaToEnv.SCREEN_WIDTH == 0){
            DeviceUtils.setScreenSize(this);
        }
        // Inputs and logos are set to 60% of screen width; on a 1080-pixel screen w is 648.
        int w = (int) ((double) CyvaToEnv.SCREEN_WIDTH * 0.6);

        ViewGroup.LayoutParams params = etAccount.getLayoutParams();
        params.width = w;
        etAccount.setLayoutParams(params);

        params = etPass.getLayoutParams();
        params.width = w;
        etPass.setLayoutParams(params);

        params = ivLogo.getLayoutParams();
        params.width = w;
        // Keeps the logo at a 684:678 width-to-height ratio; for w = 648, 648*678/684 gives 642
        // after integer division.
        params.height = w * 678 / 684;
        ivLogo.setLayoutParams(params);

        params = ivTextLogo.getLayoutParams();
        params.width = w;
        ivTextLogo.setLayoutParams(params);
    }

    private void setListener() {
        tvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                closeAllKB();
                // Both fields are trimmed, so input made only of spaces counts as blank and is
                // rejected below.
                inputAccount = etAccount.getText().toString().trim();
                inputPass = String.valueOf(etPass.getText()).trim();

                if (inputAccount.equals("")) {
                    toast(getResources().getString(R.string.account_not_allow_blank));
                } else if (inputPass.equals("")) {
                    toast(getResources().getString(R.string.password_not_allow_blank));
                } else {
                    // A new dialog is made only when none is showing, so repeated taps do not
                    // stack progress dialogs.
                    if (!(dialog != null && dialog.isShowing())) {
                        dialog = new ProgressDialog(CustomLoginView.this);
                        dialog.setTitle("");
                        dialog.setMessage(getResources().getString(R.string.msg_progress_loading));
                        dialog.setIndeterminate(true);
                        dialog.setCancelable(true);
                        // Cancelling only dismisses the dialog; any probe or login already started
                        // keeps running and can still act on its result.
                        dialog.setOnCancelListener(loadingProgressDialogOnCancelListener);
                        dialog.show();
                    }

                    // Only checks that an active network exists; whether the server is reachable
                    // is checked later by CheckAndLogin.
                    if (connection_check()) {
                        // This call runs directly in the click handler; a false result stops the
                        // flow here with an invalid-login message and nothing is probed.
                        boolean result = SchoolAPI.getInstance().showPower(inputAccount, inputPass, DeviceUtils.getUniqueID(CustomLoginView.this));

                        if(result) {
                            CheckAndLogin task = new CheckAndLogin();
                            // The probe URL is fixed rather than typed in; CheckAndLogin appends
                            // the WebDAV path and tests a page next to it.
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://cloud.school.example");
                        }else{
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            toast(getResources().getString(R.string.login_invalid_error));
                        }

                    } else {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        toast(getResources().getString(R.string.msg_login_failed));
                    }
                }
            }
        });
    }

    /**
     * Starts the WebDAV login on a new thread, because Android forbids network calls on the main
     * thread. The thread uses inputURL and inputPass from the fields together with the account
     * argument.
     */
    private void login(final String account, String url, final String pass) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                WebDavManipulate resource = new WebDavManipulate(inputURL, account, inputPass);

                // 呼叫帳號登入的動作
                loginSuccessful = resource.login();
                Log.v(tag, "login? " + loginSuccessful);
                // The message's what value is not examined; the handler reads the result from
                // loginSuccessful instead.
                loadingHandler.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, and calling getType on
     * null throws; the catch turns that into false.
     */
    public boolean connection_check() {
        boolean connected = false;
        ConnectivityManager CM = (ConnectivityManager) getSystemService(android.content.Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = CM.getActiveNetworkInfo();

        try {
            activeNetworkInfo.getType();
            connected = true;
        } catch (Exception e) {
            Log.w(tag, "取得連線種類失敗, " + e.getMessage());
            connected = false;
        }
        return connected;
    }

    /**
     * Does one GET with a default client and treats 200 or 401 as a live server, since 401 still
     * means the host answered and wants credentials. Any exception, such as DNS failure or
     * timeout, gives false.
     */
    public boolean servercheck(String checkurl) {
        int statusCode = 0;
        String retSrc = "";
        try {
            HttpClient client = new DefaultHttpClient();
            HttpGet request = new HttpGet(checkurl);
            Log.d(tag, "就緒");

            HttpResponse response = client.execute(request);

            // The body is read before the status only for logging; it plays no part in the result.
            retSrc = EntityUtils.toString(response.getEntity());
            statusCode = response.getStatusLine().getStatusCode();

            Log.d(tag, "status = " + retSrc);
            Log.d(tag, "status code = " + statusCode);

            if (statusCode == 200 || statusCode == 401)
                return true;
            else
                return false;
        } catch (Exception ex) {
            Log.w(tag, "server is dead or connection failed");
            Log.w(tag, "error : " + ex.getMessage());

            return false;

        }
    }

    /**
     * 目前網域是否存在
     * 以Get的方式取得回傳html Page
     *
     * @return true:有找到，false:沒找到
     */
    private boolean serverAlive(String url) {
        // Retries a failed GET at most twice, one second apart, so one call can make up to three
        // requests: counts 1 and 2 retry, count 3 returns false. The counter is never reset in
        // this class, so a second login attempt on the same screen gets fewer retries.
        isConnect_time++;
        try {
            HttpGet get = new HttpGet(url);
            DefaultHttpClient client = createHttpClient();
            try {
                getResponse = client.execute(get);
            } finally {
                // Shutting down the connection manager after each request frees its sockets,
                // because each call makes a new client.
                client.getConnectionManager().shutdown();
            }

            StatusLine status = getResponse.getStatusLine();
            int r = status.getStatusCode();
            Log.w(tag, "failed, status code= " + r);

            // Only 200 counts here, unlike servercheck, which also takes 401.
            if (status.getStatusCode() == 200)
                return true;
            else if (status.getStatusCode() != 200 && isConnect_time <= 2) { // 短時間內重試連線判斷
                // Object.wait must be called while holding the object's monitor, so the one-second
                // pause runs inside a block synchronized on this.
                synchronized (this) {
                    wait(1000);
                }
                return serverAlive(url);
            } else
                return false;

        } catch (Exception ex) {
            // An exception from execute ends the retries at once and falls through to return
            // false.
            ex.printStackTrace();

        }
        return false;
    }

    /**
     * Builds a fresh client with its own thread-safe connection manager each time it is called.
     */
    protected static DefaultHttpClient createHttpClient() {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // The port given here is the default for https URLs that name no port, so such requests go
        // to 8443 rather than 443.
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 8443));

        HttpParams params = new BasicHttpParams();
        // Up to 30 connections in total and 30 per route for this client's pool.
        params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
        params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));
        // Turns off the Expect: 100-continue handshake, so request bodies are sent without waiting
        // for an interim reply.
        params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        DefaultHttpClient client = new DefaultHttpClient(cm, params);
        // Adds the same User-Agent header to every request this client sends.
        client.addRequestInterceptor(new HttpRequestInterceptor() {
            public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
                request.addHeader("User-Agent", "Mozilla/5.0");
            }
        });
        return client;
    }

    private void toast(String text) {
        Toast t = Toast.makeText(getApplication(), text, Toast.LENGTH_LONG);
        // Places the toast 10 pixels below the bottom of the login button, measured from the top
        // of the screen.
        t.setGravity(Gravity.CENTER_HORIZONTAL, 0, (int) tvLogin.getY() + tvLogin.getHeight() + 10);
        // Relies on the default toast view being a LinearLayout whose first child is the message
        // TextView; a different toast layout would throw a ClassCastException here.
        LinearLayout layout = (LinearLayout) t.getView();
        View view = layout.getChildAt(0);
        TextView tv = (TextView) view;
        // setTextSize with no unit uses scaled pixels, so the 25 grows with the user's font
        // setting.
        tv.setTextSize(25);
        t.show();
    }

    /**
     * The key and lifecycle overrides below only pass through to the superclass and add no
     * behaviour.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private DialogInterface.OnCancelListener loadingProgressDialogOnCancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
        }
    };

    /**
     * A failure while hiding the keyboard is only logged, so the login still goes ahead.
     */
    private void closeAllKB() {
        try {
            closeKB(etAccount);
            closeKB(etPass);
        } catch (Exception ex) {
            Log.w(tag, "關閉鍵盤失敗, " + ex.getMessage());
        }
    }

    private void closeKB(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding needs the token of the window the view belongs to; flag 0 asks for no extra
        // hiding conditions.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * 處理登入Thread的結果
     */
    private Handler loadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The dialog is dismissed first so it never stays up, whatever the outcome.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            if (loginSuccessful) {

                try {
                    // Every step below is skipped when the helper has no instance, and then the
                    // screen stays open with no message.
                    if (DataBaseHelper.getInstance() != null) {
                        DataBaseHelper.getInstance().createDataBase();

                        /*
                         * 登入不同帳號時，清空本地的 CyvaTo 資料夾，以讓App只記錄登入帳號相關資訊
                         */
                        if (CyvaToSiteInfo.USERNAME != null && !CyvaToSiteInfo.USERNAME.equals(inputAccount)) {
                            // USERNAME still holds the previous account at this point, because it
                            // is only overwritten further down; the order is what makes the
                            // account comparison work.
                            File f = new File(CyvaToEnv.CYVATO_LOCAL_DIR);
                            if (f.exists())
                                FileUtils.deleteFolder(f);
                        }

                        // The typed account is passed as both the site name and the user name, and
                        // also becomes PHONE_NUM below; the returned id becomes the current site
                        // id.
                        String siteId = DataBaseHelper.getInstance().newSite(inputAccount, inputURL, inputAccount, inputPass, SiteEnum.ServerType.CYVATO);
                        CyvaToSiteInfo.PHONE_NUM = inputAccount;
                        CyvaToSiteInfo.ANIMATION_STATE = true;
                        CyvaToSiteInfo.ID = siteId;
                        CyvaToSiteInfo.LIST_SORT = 0;
                        CyvaToSiteInfo.PASSWORD = inputPass;
                        CyvaToSiteInfo.URL = inputURL;
                        CyvaToSiteInfo.USERNAME = inputAccount;
                        CyvaToEnv.CYVATO_URL = inputURL;
                        CyvaToEnv.GATEWAY_PATH = domain_location + ":8443/AudioGateTest/";
                        CyvaToEnv.GATEWAY_URL = domain_location;
                        CyvaToEnv.PORTAL_URI = "https://" + domain_location;
                        CyvaToEnv.PORTAL_URI_6GFREE = "https://" + domain_location;
                        // Computed here from the inputURL that CheckAndLogin set, e.g.
                        // ".../dav/webdav.php" becomes ".../dav/thumbdav.php".
                        CyvaToEnv.THUMB_DAV = inputURL.replace("/dav/webdav.php", "/dav/thumbdav.php");

                        // The stored domain record is reset and checked before the same values are
                        // written, so it ends up matching the static fields set just above.
                        DataBaseHelper.getInstance().resetDomainInfo();
                        DataBaseHelper.getInstance().CheckDomainInfo();
                        DataBaseHelper.getInstance().StoreDomainInfo(inputURL, "https://" + domain_location + ":8443/AudioGateTest/", domain_location, "https://" + domain_location, "https://" + domain_location, inputURL.replace("/dav/webdav.php", "/dav/thumbdav.php"));

    	            		// InitialPage opens only when at least one site is stored; otherwise
    	            		// the login screen stays open with no message.
    	            		if(DataBaseHelper.getInstance().getSites().size()>0) {
    			            	Intent intent = new Intent();
    		    				intent.setClass(CustomLoginView.this, InitialPage.class);
    		                    startActivity(intent);
    		                    CustomLoginView.this.finish();
    		                    ViewManager.clearViews();
    		            	}
                    }
                }catch (IOException e){
                    // Only an IOException is caught here, and it is shown as an invalid login; any
                    // other exception is not caught in this handler.
                    toast(getResources().getString(R.string.login_invalid_error));
                }

            } else {
                toast(getResources().getString(R.string.login_invalid_error));
            }
        }
    };

    /**
     * Collects shared-folder, short-URL and received-folder counts plus space usage, and writes
     * them as JSON to CyvaTo_SYSINFO_PATH. Always ends by opening InitialPage.
     */
    class InfoUpdate extends AsyncTask<String, String, String> {
        /**
         * Reused for each listing in turn, with only its size kept, and cleared after each one.
         */
        ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();
        int gsc = 0;
        int psc = 0;
        int recv = 0;
        /**
         * Storage used as an angle from 0 to 360 degrees, not as a percentage.
         */
        int pa = 0; //相簿進度

        long total = 0;
        long used = 0;
        long remain = 0;
        String temp = "";

        String used_title = "";
        String remain_title = "";
        String total_title = "";

        /**
         * Read once when the task is made, so a later change to the path does not affect a task
         * already created.
         */
        String sd_path = CyvaToEnv.CyvaTo_SYSINFO_PATH;

        @Override
        protected void onPreExecute() {
            Log.d(tag, "開始更新 ヽ(ﾟ∀ﾟ)ﾉ");
            /*更新相關簡要資訊:
             * 1.共享連結(分享連結)
             * 2.共享資料夾(收到的共享資料夾)
             * 3.空間資訊
             * 4.相簿分頁進度
            */
            dialog = ProgressDialog.show(CustomLoginView.this, "", getString(R.string.dialog_reading_msg));
        }

        @Override
        protected String doInBackground(String... arg) {
            try {
                WebDavManipulate wdm = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);

                // If the WebDAV login fails, nothing is gathered or written, but onPostExecute
                // still runs.
                if (wdm.login()) {
                    /*
                     * 1. 抓取分享的資料夾數量，參數全填空值
                     */
                    temp_list = CM4allAPI.getInstance().getShareFolders("", "", "", "", "", "");
                    // Only the count of returned entries is kept; passing empty strings for all
                    // six arguments asks for no filtering.
                    gsc = temp_list.size();
                    temp_list.clear();

                    /*
                     * 2. 取得系統的分享連結資訊，填空，不使用任何參數
                     */
                    temp_list = CM4allAPI.getInstance().getShortURLList("", "");
                    psc = temp_list.size();
                    temp_list.clear();


                    /*
                     * 2.5 看看有幾個共享進來的資料夾
                     */
                    temp_list = wdm.list("/GroupShared", CyvaToEnv.CYVATO_LOCAL_CACHE).getFileInfoListByMap();
                    // Counts the entries that the listing of the /GroupShared folder returns.
                    recv = temp_list.size();
                    temp_list.clear();

                    /*
                     * 3. 空間資訊
                     */
                    CM4allAPI api = CM4allAPI.getInstance();
                    temp = api.getCurrentUsedSpace(CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);

                    // Long.parseLong throws on text that is not a number, and the outer catch then
                    // skips the file write.
                    used = Long.parseLong(temp);
                    used_title = UnitUtils.convertUnit(used);

                    temp = api.getCurrentProductName(CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
                    total = Long.parseLong(temp);

                    total_title = UnitUtils.convertUnit(total);
                    // remain = total - used; if used is greater than total, this goes negative
                    // before unit conversion.
                    remain = total - used;
                    remain_title = UnitUtils.convertUnit(remain);

                    try {
                        // 已用空間換算成360度的進度
                        float af = (float) used / (float) total * (float) 360;
                        // For used 1 GB and total 4 GB, 1/4*360 gives 90. A total of 0 does not
                        // throw in float division: the result is infinity, or NaN when used is
                        // also 0, and the int cast turns these into Integer.MAX_VALUE or 0.
                        pa = (int) af;
                    } catch (Exception e) {
                        Log.w(tag, "計算百分比失敗, " + e.getMessage());
                    }

                    try {
                        // The old file is deleted first; if the delete fails, the check below sees
                        // the file still there and skips writing.
                        File f = new File(sd_path);
                        if (f.exists()) //移除既有索引
                            f.delete();

                        JSONObject object = new JSONObject();
                        object.put("gsc", gsc);
                        object.put("psc", psc);
                        object.put("recv", recv);
                        object.put("pa", pa);

                        object.put("use", used_title);
                        object.put("total", total_title);
                        object.put("remain", remain_title);

                        String charset = "UTF-8";
                        int buffer_size = 8192;

                        if (!new File(sd_path).exists()) {//建立新檔案
                            Log.d(tag, "寫入本地端檔案");
                            FileOutputStream out = new FileOutputStream(sd_path);
                            OutputStreamWriter osw = new OutputStreamWriter(out, charset);
                            BufferedWriter bw = new BufferedWriter(osw, buffer_size);

                            try {
                                // The JSON text goes straight to the file stream as bytes; closing
                                // the stream and then the buffered writer releases both.
                                out.write(object.toString().getBytes());
                            } finally {
                                out.close();
                                bw.close();
                            }
                        } else {
                            Log.w(tag, "檔案沒被刪除");
                        }
                    } catch (Exception e) {
                        Log.w(tag, "寫入系統資訊失敗, " + e.getMessage());
                    }

                }
            } catch (Exception e) {
                Log.w(tag, "嘗試更新系統資訊失敗, " + e.getMessage());
            }

            // The result is always null; the class fields carry what the task found.
            return null;
        }


        @Override
        public void onPostExecute(String result) {
            Log.d(tag, "\u66f4\u65b0\u2500ww\uff8d\u221a\uff9avv\uff5e\u2500(\uff9f\u2200\uff9f)\u2500ww\uff8d\u221a\uff9avv\uff5e(\uff9f\u2200\uff9f)\u2500\u5b8c\u6210");

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            Intent intent = new Intent();
            intent.setClass(CustomLoginView.this, InitialPage.class);
            startActivity(intent);

            CustomLoginView.this.finish();
            ViewManager.clearViews();
        }

    }

    /**
     * Normalises the address into a WebDAV URL, probes a page beside it, and on success records
     * the host in the environment fields before starting CheckSSO.
     */
    class CheckAndLogin extends AsyncTask<String, String, String> {
        boolean status = false;
        String url = "";

        @Override
        public void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... urls) {
            url = urls[0];

            if (url.lastIndexOf("http") == -1)
                url = "https://" + url;

            if (url.lastIndexOf("/dav/webdav.php") == -1)
                url += "/dav/webdav.php";


            String dummy = url.replace("/dav/webdav.php", "/ok.html");
            Log.w(tag, "dummy= " + dummy);

            status = servercheck(dummy);

            // serverAlive, with its retries, runs only after servercheck has already failed.
            if (!status) {
                status = serverAlive(dummy);
            }

            Log.w(tag, "domain = " + url + " exist?= " + status);
            return null;
        }

        @Override
        public void onPostExecute(String result) {

            Log.w(tag, "server status = " + status);
            if (status) {
                domain_location = url.replace("/dav/webdav.php", "").replace("https://", "");

                Log.w(tag, "login domain = " + domain_location);

                CyvaToEnv.PORTAL_URI = url.replace("/dav/webdav.php", "");//這裡應該會被洗掉

                CyvaToEnv.GATEWAY_PATH = domain_location + ":8443/AudioGateTest/";
                CyvaToEnv.GATEWAY_URL = domain_location;
                CyvaToEnv.PORTAL_URI = "https://" + domain_location;
                CyvaToEnv.PORTAL_URI_6GFREE = "https://" + domain_location;
                // Runs before inputURL is updated below, so it uses the earlier value; the login
                // handler sets THUMB_DAV again later from the new one.
                CyvaToEnv.THUMB_DAV = inputURL.replace("/dav/webdav.php", "/dav/thumbdav.php");
                CyvaToEnv.host_alternative = "https://" + domain_location;
                // From here on inputURL holds the full WebDAV URL that login() and the handler
                // use.
                inputURL = url;
                Log.w(tag, "url = " + url);
                Log.v(tag, "inputURL = " + inputURL);
                //轉入login邏輯
                CheckSSO task = new CheckSSO();
                // The empty string argument is never read by CheckSSO.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

            } else {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                toast(getResources().getString(R.string.server_not_found));
            }
        }
    }

    /**
     * Sits between the server probe and the WebDAV login; the flag it sets in the background
     * decides, on the main thread, whether to log in or report failure.
     */
    class CheckSSO extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            hasCheck = true;
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // hasCheck is written in doInBackground and read here, after the background work has
            // finished.
            if (hasCheck) {
                login(inputAccount, inputURL, inputPass);
            } else {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                toast(getResources().getString(R.string.login_school_fail_msg));
            }
        }
    }

}
