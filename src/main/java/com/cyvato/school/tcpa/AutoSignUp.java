/*
 * Creates an account from the device's Android ID and signs the user in with it. onCreate reads
 * the "fullauto" extra to pick a task. GenTask only derives an id and mail and passes them to
 * SignUp in auto mode. SignUpTask checks the id and mail, then registers or recovers the account
 * and shows the credentials in a dialog. Its OK button calls login, whose thread stores the result
 * in loginSuccessful and posts to loadingHandler; on success the handler saves the site and may
 * start InfoUpdate, which writes a JSON summary to a local file and opens InitialPage.
 */
package com.cyvato.school.tcpa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.cyvato.school.tcpa.api.SystemAPI;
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

import org.json.JSONObject;

public class AutoSignUp extends Activity {

	private String tag = "AutoSignUp";

	private EditText idBox = null;
	private EditText pwBox = null;
	private CheckBox pw_checkbox = null;
	private Button okBtn = null;

	private String id = "";
	private String pw = "";
	/**
	 * Static and read from CyvaToEnv.CYVATO_URL once, when the class is initialized. It is the
	 * WebDAV endpoint used for login, for the stored site and for CyvaToEnv.CYVATO_URL after a
	 * successful login.
	 */
	private static String inputURL = CyvaToEnv.CYVATO_URL;

	/**
	 * Stays false unless the extra is present and true, so the default path runs GenTask.
	 */
	private boolean reg_mode = false;

	private ProgressDialog waitDialog = null;
	private ProgressDialog loadingProgressDialog = null;
	/**
	 * Written by the login thread before it sends the handler message, and read by loadingHandler
	 * only after that message arrives.
	 */
	private boolean loginSuccessful = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 無標題
		setContentView(R.layout.auto_sign_up);

		try {
			// getExtras returns null when the intent carries no extras. The null access then
			// throws, the catch logs it and reg_mode stays false.
			Bundle bundle = this.getIntent().getExtras();

			if (bundle.containsKey("fullauto")) {
				boolean fullAuto = bundle.getBoolean("fullauto");
				reg_mode = fullAuto;
			}
		} catch (Exception e) {
			Log.w(tag, "error: " + e.getMessage());
		}

		if (reg_mode) {
			SignUpTask task = new SignUpTask();
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

		} else {
			GenTask task = new GenTask();
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	// 如果無法註冊出現的提示
	private void regFail(int status) {
		// Both buttons open another screen while this activity stays on the back stack.
		// LoginInfoView is for an existing account and SignUp is for a new one.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("哎呀, 好像出了點小問題\n" + "\n" + "請問你有帳號嗎 ? ");

		builder.setPositiveButton("我有帳號", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent regIntent = new Intent();
				regIntent.setClass(AutoSignUp.this, LoginInfoView.class);
				startActivity(regIntent);
			}
		});

		builder.setNegativeButton("我要註冊", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent regIntent = new Intent();
				regIntent.setClass(AutoSignUp.this, SignUp.class);
				startActivity(regIntent);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	// 若註冊成功, 出現用戶端畫面, 顯示相關帳號資訊
	private void showUp(String userId, String userPw, String userEmail) {
		// Fills a dialog with the account that SignUpTask confirmed. The email argument is not
		// placed in any view.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(AutoSignUp.this);
		View view = inflater.inflate(R.layout.auto_sign_up_dialog, null);

		builder.setView(view);
		final AlertDialog alert = builder.create();
		alert.setCancelable(true);

		idBox = (EditText) view.findViewById(R.id.idBox);
		pwBox = (EditText) view.findViewById(R.id.pwBox);
		okBtn = (Button) view.findViewById(R.id.okBtn);

		pw_checkbox = (CheckBox) view.findViewById(R.id.pwCheckBox);

		pw_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// When checked, the password shows as plain text; when unchecked, it is masked
				// again.
				if (isChecked) {
					pwBox.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					pwBox.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}

			}

		});

		// 當自動註冊好, 用戶點選OK後, 以取得的帳號資訊自動登入
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				alert.cancel();

				// 設定網址
				CyvaToEnv.PORTAL_URI = "https://files.example";
				CyvaToEnv.GATEWAY_PATH = "https://files.example:8443/AudioGateTest/";
				CyvaToEnv.GATEWAY_URL = "files.example";
				CyvaToEnv.PORTAL_URI_6GFREE = "https://files.example";
				CyvaToEnv.THUMB_DAV = "https://files.example/dav/thumbdav.php";
				// Removes the "/dav/webdav.php" script path, leaving only the part of inputURL
				// before it.
				CyvaToEnv.host_alternative = inputURL.replace("/dav/webdav.php", "");
				CyvaToSiteInfo.USERNAME = id;
				CyvaToSiteInfo.PASSWORD = pw;
				// Logs in with the id and pw fields set in SignUpTask.onPostExecute, not with the
				// box contents, so edits made in the dialog have no effect.
				login(id, inputURL, pw);

			}

		});

		// 自動帶出登入資訊
		idBox.setText(userId);
		pwBox.setText(userPw);

		alert.show();
	}

	// 自動登入
	private void login(final String phoneNum, final String inputURL, final String inputPass) {

		loadingProgressDialog = new ProgressDialog(AutoSignUp.this);
		loadingProgressDialog.setTitle("");
		loadingProgressDialog.setMessage(getResources().getString(R.string.msg_progress_loading));
		loadingProgressDialog.setIndeterminate(true);
		loadingProgressDialog.setCancelable(true);
		// Cancelling only closes the dialog. The login thread keeps running, and loadingHandler
		// still acts on its result.
		loadingProgressDialog.setOnCancelListener(loadingProgressDialogOnCancelListener);
		loadingProgressDialog.show();

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Waits one second before connecting. An interrupt is only logged, and the
					// login still goes ahead.
					Thread.sleep(1000);
				} catch (Exception e) {
					Log.w(tag, "sleep failed, " + e.getMessage());
				}

				Log.d(tag, "開始登入");
				WebDavManipulate resource = new WebDavManipulate(inputURL, phoneNum, inputPass);
				loginSuccessful = resource.login();
				// The message carries no data; the handler reads loginSuccessful, which was
				// assigned just before this call.
				loadingHandler.sendEmptyMessage(0);
			}

		}).start();

	}

	/**
	 * Does all its work on the UI thread in onPreExecute, and doInBackground returns at once.
	 * onPostExecute hands the derived values to SignUp without contacting the server.
	 */
	class GenTask extends AsyncTask<String, String, String> {

		String payload_id;
		String payload_pw;
		String payload_email;
		int status = 0;

		String userId = "";
		String userMail = "";

		boolean id_check = true;
		boolean email_check = true;

		@Override
		protected void onPreExecute() {

			String id = SystemAPI.getInstance().getAndroidID(AutoSignUp.this);
			String mac = SystemAPI.getInstance().getMacAddress(AutoSignUp.this);

			Log.d(tag, "( ﾟ∀ﾟ )>ID = " + id);
			Log.d(tag, "（ﾟＡﾟ）wifi Mac = " + mac);

			String hash = SystemAPI.getInstance().getMD5(id);
			Log.d(tag, "hash = " + hash);

			userMail = hash + "@yahoo.com.ccc";

			String crc = SystemAPI.getInstance().getCRC(hash);
			// The id is "yy" plus the first eight characters of the CRC of the MD5 hash. For
			// example, a CRC of "1a2b3c4d5e" gives "yy1a2b3c4d". A CRC shorter than eight
			// characters makes substring throw.
			userId = "yy" + crc.substring(0, 8);

			Log.d(tag, "(ﾟДﾟ)> hashID = " + userId);
			Log.d(tag, "(ﾟДﾟ)> hashMAIL = " + userMail);

			// The arguments make the dialog indeterminate and cancelable; onPostExecute dismisses
			// it only if it is still showing.
			waitDialog = ProgressDialog.show(AutoSignUp.this, "", getString(R.string.dialog_reading_msg), true, true);

		}

		@Override
		protected String doInBackground(String... params) {
			return null;
		}

		@Override
		public void onPostExecute(String result) {

			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}

			// 將自動產生出的資訊代入註冊頁面
			Intent intent = new Intent();
			Bundle data = new Bundle();
			data.putBoolean("automode", true);// 告訴SignUp現在在自動產生模式
			data.putString("id", userId);
			// In this path the password handed to SignUp is the same string as the id.
			data.putString("pw", userId);
			data.putString("mail", userMail);

			intent.putExtras(data);
			intent.setClass(AutoSignUp.this, SignUp.class);

			startActivity(intent);

		}

	}

	class SignUpTask extends AsyncTask<String, String, String> {

		String payload_id;
		String payload_pw;
		String payload_email;
		int status = 0;// 1=success, 其他=fail

		String userId = "";
		String userPw = "";
		String userMail = "";

		boolean id_check = true;
		boolean email_check = true;

		@Override
		protected void onPreExecute() {

			String id = SystemAPI.getInstance().getAndroidID(AutoSignUp.this);
			String mac = SystemAPI.getInstance().getMacAddress(AutoSignUp.this);

			Log.d(tag, "( ﾟ∀ﾟ )>ID = " + id);
			Log.d(tag, "（ﾟＡﾟ）wifi Mac = " + mac);

			String hash = SystemAPI.getInstance().getMD5(id);
			Log.d(tag, "hash = " + hash);

			userMail = hash + "@yahoo.com.ccc";

			String crc = SystemAPI.getInstance().getCRC(hash);
			userId = "yy" + crc.substring(0, 8);
			// 密碼由裝置 ID 推得 (不可由帳號推得), 重裝後仍可取回同一帳號
			userPw = SystemAPI.getInstance().getMD5(hash + id);

			Log.d(tag, "(ﾟДﾟ)> hashID = " + userId);
			Log.d(tag, "(ﾟДﾟ)> hashMAIL = " + userMail);

			waitDialog = ProgressDialog.show(AutoSignUp.this, "", getString(R.string.dialog_reading_msg), true, true);

		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Waits two seconds before the network checks; an interrupt is only logged.
				Thread.sleep(2000);
			} catch (Exception e) {
				Log.w(tag, "sleep failed, " + e.getMessage());
			}

			int result = 0;// 0=fail, 1=success, -1=註冊被拒, 3=帳號不符

			payload_id = userId;
			payload_pw = userPw;
			payload_email = userMail;

			HttpToolkit http = new HttpToolkit();

			// id check
			String temp = http.check_unuse(CyvaToEnv.IDcheck_API, "username", payload_id).trim();
			// Only the exact trimmed text "true" counts as available. Any other reply marks the id
			// as taken and sends the flow to the recovery branch.
			if (!"true".equals(temp)) {
				id_check = false;
			}

			// email check
			temp = http.check_unuse(CyvaToEnv.EMAILcheck_API, "email", payload_email).trim();
			if (!"true".equals(temp)) {
				email_check = false;
			}

			Log.d(tag, "id_check = " + id_check + ", email_check = " + email_check);

			// 均沒犯規, 開始註冊
			if (id_check && email_check) {
				// do 註冊 request

				try {
					// A trimmed reply of "1" sets result to 1, and any other reply sets -1. If the
					// call throws, result stays 0.
					String resp = http.trustAllHost_reg(CyvaToEnv.regAPI, payload_id, payload_pw, payload_email);
					if ("1".equals(resp.trim())) {
						result = 1;
					} else {
						result = -1;
					}
					// This local variable hides the task's status field, which is assigned only
					// after all branches finish.
					int status = http.statusCode;
					Log.d(tag, "tk response : " + resp);
					Log.d(tag, "tk status Code " + status);

				} catch (Exception ex) {
					Log.w(tag, "backup plan failed : " + ex.getMessage());
				}

			} else {

				// 以信箱查詢既有帳號
				String testId = SystemAPI.getInstance().getUserIdByEmail(payload_email).trim();

				Log.v(tag, "testId = " + testId);
				// The account is treated as this device's own only when the email maps back to the
				// same derived id. Any other answer ends with result 3.
				if (payload_id.equals(testId)) {
					// 舊版以帳號為密碼註冊的帳號, 沿用原本的密碼
					if (!new WebDavManipulate(inputURL, payload_id, payload_pw).login()) {
						// The derived password is first tried with a real WebDAV login. Only when
						// that fails does the id become the password; result is set to 1 in both
						// cases.
						payload_pw = payload_id;
					}
					result = 1;

				} else {
					result = 3;
				}
			}

			// Stored in the field because doInBackground returns null, so onPostExecute reads the
			// outcome from status.
			status = result;

			return null;
		}

		@Override
		public void onPostExecute(String result) {

			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}

			// The payload credentials are copied into the activity's id and pw fields, which the
			// OK button and loadingHandler use later. Results 0, -1 and 3 all show the same
			// regFail dialog.
			if (status == 1) {
				Log.d(tag, "註冊 id, userId = " + userId);
				id = payload_id;
				pw = payload_pw;

				showUp(payload_id, payload_pw, payload_email);
			} else {
				Log.d(tag, "註冊失敗, " + status);
				regFail(status);
			}

		}

	}

	// 自動登入後, 更新系統資訊並寫入本地檔案
	class InfoUpdate extends AsyncTask<String, String, String> {

		ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();
		int gsc = 0;
		int psc = 0;
		int recv = 0;
		int pa = 0;
		long total = 0, used = 0, remain = 0;
		String temp = "";
		String used_title = "", remain_title = "", total_title = "";

		// 資料存取起始化
		String sd_path = CyvaToEnv.CyvaTo_SYSINFO_PATH;

		@Override
		protected void onPreExecute() {
			Log.d(tag, "開始更新 ヽ(ﾟ∀ﾟ)ﾉ");
			waitDialog = ProgressDialog.show(AutoSignUp.this, "", getString(R.string.dialog_reading_msg));
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Reads the URL and credentials that loadingHandler placed on CyvaToEnv and
				// CyvaToSiteInfo before starting this task.
				WebDavManipulate wdm = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);

				if (wdm.login()) {

					// 取得群組同步
					temp_list = CM4allAPI.getInstance().getShareFolders("", "", "", "", "", "");
					// gsc counts shared folders, psc counts short URLs and recv counts entries
					// listed under "/GroupShared". Each list is cleared once it has been counted.
					gsc = temp_list.size();
					temp_list.clear();

					// 取得外部分享
					temp_list = CM4allAPI.getInstance().getShortURLList("", "");
					psc = temp_list.size();
					temp_list.clear();

					// 取得收到檔案數
					temp_list = wdm.list("/GroupShared", CyvaToEnv.CYVATO_LOCAL_CACHE).getFileInfoListByMap();
					recv = temp_list.size();
					temp_list.clear();

					// 容量計算 已用
					CM4allAPI.getInstance();
					temp = CM4allAPI.getCurrentUsedSpace(CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
					// A non-numeric reply throws NumberFormatException. The outer catch then skips
					// the rest of the summary, and onPostExecute still opens InitialPage.
					used = Long.parseLong(temp);
					used_title = UnitUtils.convertUnit(used);

					// 容量計算 總量
					CM4allAPI.getInstance();
					temp = CM4allAPI.getCurrentProductName(CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
					// The total capacity is parsed from the getCurrentProductName reply, and a
					// non-numeric value is handled like the used-space case.
					total = Long.parseLong(temp);
					total_title = UnitUtils.convertUnit(total);

					// 容量計算 剩餘
					remain = total - used;
					remain_title = UnitUtils.convertUnit(remain);

					// 計算百分比範圍360.
					try {
						float u = used;
						float t = total;
						// Converts the used fraction to degrees out of 360; for example, used 250
						// of total 1000 gives 0.25 × 360 = 90. With total 0, float division throws
						// nothing: used above 0 gives Infinity, which casts to Integer.MAX_VALUE,
						// and used 0 gives NaN, which casts to 0.
						float a = (u / t) * 360.0f;

						pa = (int) a;
					} catch (Exception ex) {
						Log.w(tag, "計算百分比失敗, " + ex.getMessage());
					}

					try {
						// 儲存系統資訊檔案
						File file = new File(sd_path);
						// The old file is deleted first so the existence check below lets only a
						// fresh write through. If the delete fails, the write is skipped and a
						// warning is logged.
						if (file.exists())
							file.delete();

						JSONObject obj = new JSONObject();
						obj.put("gsc", gsc);
						obj.put("psc", psc);
						obj.put("recv", recv);
						obj.put("pa", pa);
						obj.put("use", used_title);
						obj.put("total", total_title);
						obj.put("remain", remain_title);

						String charset = "UTF-8";
						int buffer_size = 8192;
						File localFile = new File(sd_path);
						if (!localFile.exists()) {
							Log.d(tag, "寫入本地端檔案");
							FileOutputStream os = new FileOutputStream(sd_path);
							OutputStreamWriter outputStreamWriter = new OutputStreamWriter(os, charset);
							BufferedWriter bw = new BufferedWriter(outputStreamWriter, buffer_size);

							// The JSON text goes straight to the FileOutputStream through
							// getBytes(), which uses the platform default charset rather than the
							// charset variable.
							os.write(obj.toString().getBytes());
							os.close();
							bw.close();
						} else {
							Log.w(tag, "檔案沒被刪除");
						}

					} catch (Exception ex) {
						Log.w(tag, "寫入系統資訊失敗, " + ex.getMessage());
					}

				} else {
					Log.w(tag, "登入失敗");
				}

			} catch (Exception e) {
				Log.w(tag, "嘗試更新系統資訊失敗, " + e.getMessage());
			}

			return null;
		}

		@Override
		public void onPostExecute(String result) {
			// Runs whether the update succeeded or not. It starts InitialPage, finishes this
			// activity and then clears the views in ViewManager.
			Log.d(tag, "更新─wwﾍ√ﾚvv～─(ﾟ∀ﾟ)─wwﾍ√ﾚvv～(ﾟ∀ﾟ)─完成");

			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}

			Intent intent = new Intent();
			intent.setClass(AutoSignUp.this, InitialPage.class);
			startActivity(intent);
			AutoSignUp.this.finish();
			ViewManager.clearViews();
		}

	}

	private DialogInterface.OnCancelListener loadingProgressDialogOnCancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			// Only closes the dialog; the login thread and the handler message are not affected.
			loadingProgressDialog.dismiss();
		}
	};

	/**
	 * Created during field initialization on the thread that builds the activity, so handleMessage
	 * runs on that thread's looper. The message content is ignored.
	 */
	private Handler loadingHandler = new Handler() {
		public void handleMessage(Message msg) {
			loadingProgressDialog.dismiss();

			Log.v(tag, "login? " + loginSuccessful);

			if (loginSuccessful) {

				try {

					// If no DataBaseHelper instance exists, nothing is saved and no toast appears;
					// the user stays on this screen with the dialog closed.
					if (DataBaseHelper.getInstance() != null) {

						// An IOException from any database call in this block skips everything
						// after it and shows the login error toast.
						DataBaseHelper.getInstance().createDataBase();

						// The id is passed in both the first and the third argument. The returned
						// site id becomes CyvaToSiteInfo.ID.
						String siteId = DataBaseHelper.getInstance().newSite(id, inputURL, id, pw,
								SiteEnum.ServerType.CYVATO);
						CyvaToSiteInfo.PHONE_NUM = id;
						CyvaToSiteInfo.ANIMATION_STATE = true;
						CyvaToSiteInfo.ID = siteId;
						CyvaToSiteInfo.LIST_SORT = 0;
						CyvaToSiteInfo.PASSWORD = pw;
						CyvaToSiteInfo.URL = inputURL;
						CyvaToSiteInfo.USERNAME = id;

						CyvaToEnv.CYVATO_URL = inputURL;
						CyvaToEnv.GATEWAY_PATH = "https://files.example:8443/AudioGateTest/";
						CyvaToEnv.GATEWAY_URL = "files.example";
						CyvaToEnv.PORTAL_URI = "https://files.example";
						CyvaToEnv.PORTAL_URI_6GFREE = "https://files.example";
						CyvaToEnv.THUMB_DAV = "https://files.example/dav/thumbdav.php";

						// Resets, checks and then stores the domain info. The thumbnail URL is
						// built by swapping "webdav.php" for "thumbdav.php" in inputURL.
						DataBaseHelper.getInstance().resetDomainInfo();
						DataBaseHelper.getInstance().CheckDomainInfo();
						DataBaseHelper.getInstance().StoreDomainInfo(inputURL, "https://files.example:8443/AudioGateTest/", "files.example", "https://files.example", "https://files.example",
								inputURL.replace("/dav/webdav.php", "/dav/thumbdav.php"));

						// 已有站台資訊時才更新系統資訊
						if (DataBaseHelper.getInstance().getSites().size() > 0) {
							// Starts only when the database lists at least one site, which the
							// newSite call above should normally provide.
							InfoUpdate task = new InfoUpdate();
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
						}
					}

				} catch (IOException e) {
					AppUtils.showToastShort(AutoSignUp.this, R.string.login_invalid_error);
				}

			} else {
				// A failed login shows the same toast as a database IOException and leaves the
				// user on this screen.
				AppUtils.showToastShort(AutoSignUp.this, R.string.login_invalid_error);
			}
		}
	};
}
