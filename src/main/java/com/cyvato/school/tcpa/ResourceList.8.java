package com.cyvato.school.tcpa;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cyvato.school.tcpa.api.ShortLinkAPI;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.service.ShareData;
import com.cyvato.school.tcpa.util.AppUtils;
import com.cyvato.school.tcpa.util.CM4allAPI;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.util.MimeTypeParser;
import com.cyvato.school.tcpa.util.MimeTypes;
import com.cyvato.school.tcpa.widget.IconGridAdapter;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * u-sync資源及上傳界面
 */
public class ResourceList extends AbstractListActivity  {


	private boolean change = false;

	/**
	 * 送出轉換請求
	 */
	class ConvertTask extends AsyncTask<String, String, String> {	    	
		/**
		 * This is written in doInBackground and read in onPostExecute. AsyncTask runs the second
		 * on the UI thread only after the first has returned.
		 */
		Boolean result = false;
		@Override
		protected void onPreExecute(){ 
		}
		@Override
		protected String doInBackground(String... arg) {
			String times = CM4allAPI.getInstance().getConvertStatus();
			Log.d("debug_tag", "times = " + times);

			//提出路徑
			String path = arg[0].replace("/dav/webdav.php", "");
			String type = arg[1];
			Log.v("debug_tag", "path= " + path);
			Log.v("debug_tag", "type = " + type);

			result = CM4allAPI.getInstance().convertReq(path, type);
			return "";
		}
		@Override
		public void onPostExecute(String useless) {
			if(result){
				Toast.makeText( getApplication(), 
						getResources().getString(R.string.convert_request_success), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText( getApplication(), 
						getResources().getString(R.string.convert_request_failed), Toast.LENGTH_LONG).show();
			}
		}
	}


	private void share_link(String payload, String fileName) {
		// If the short-link request fails, shortURL stays empty, and the share dialog still opens
		// with an empty message.
		String shortURL = "";
		try {
			JSONObject jo = new JSONObject();

			jo = ShortLinkAPI.getInstance().getShortURLAndDeadline(payload);
			shortURL = jo.getString("shortUrl");

			String tmp1 = jo.getString("deadline");
		} catch (Exception e) {
			Log.w("debug_tag", "取得短連結失敗, " + e.getMessage());
		}

		PackageManager pm = getPackageManager();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shortURL);

		List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);

		showIconGridWithExtend(resInfo, shortURL);
	}


	private void showIconGridWithExtend(List<ResolveInfo> resInfo, final String msg){
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		LayoutInflater factory = LayoutInflater.from(this);
		final View alertView = factory.inflate(R.layout.short_link_gridview, null);

		TextView tv = (TextView) alertView.findViewById(R.id.dialog_title);
		tv.setText(R.string.share_grid_dialog_title);

		GridView gv = (GridView) alertView.findViewById(R.id.gridView);

		final List<ResolveInfo> resInfo_filter = new ArrayList<ResolveInfo>();

		//設定想要呈現在gridview的應用程式
		final List<Intent> intentList= new ArrayList<Intent>();
		// resInfo_filter and intentList are appended together in every branch, so a grid position
		// is also the index of its Intent in intentList. A branch that adds to only one list would
		// launch the wrong app on click.
		for(ResolveInfo res: resInfo){
			String name = res.activityInfo.name;
			String package_name =  res.activityInfo.packageName;
			Intent share;

			// SMS is matched by exact package name; the other apps are matched by a substring of
			// the activity class name. Activities that match no branch are left out of the grid.
			if("com.android.mms".equals(package_name)){
				share = getShareIntent(package_name, name, msg);
				resInfo_filter.add(res);
				intentList.add(share);
			}else if (name.contains("com.google.android.gm")) {
				share = getShareIntent(package_name, name, msg);
				resInfo_filter.add(res);
				intentList.add(share);
			}else if(name.contains("com.facebook")){
				resInfo_filter.add(res);
				Intent facebook_share = new Intent(Intent.ACTION_SEND);
				facebook_share.setType("text/plain");
				facebook_share.putExtra(Intent.EXTRA_SUBJECT, "share from u-sync app");
				facebook_share.putExtra(Intent.EXTRA_TEXT, msg);
				facebook_share.addCategory(Intent.CATEGORY_LAUNCHER);
				// Unlike getShareIntent, this Intent also carries a subject and resets the target
				// task if needed.
				facebook_share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				ComponentName comp = new ComponentName(package_name, name);
				facebook_share.setComponent(comp);
				intentList.add(facebook_share);
			}else if(name.contains("jp.naver.line.android")){
				resInfo_filter.add(res);
				share = getShareIntent(package_name, name, msg);
				intentList.add(share);
			}else if(name.contains("com.tencent")){
				resInfo_filter.add(res);
				share = getShareIntent(package_name, name, msg);
				intentList.add(share);
			}else if(name.contains("com.twitter.android")){
				resInfo_filter.add(res);
				share = getShareIntent(package_name, name, msg);
				intentList.add(share);
			}
		}

		IconGridAdapter adapter = new IconGridAdapter(this,R.layout.short_link_gridview_item, resInfo_filter, 6);
		gv.setAdapter(adapter);

		gv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The flag is set before the share activity starts.
				change = true;
				startActivity(intentList.get(position));
				dialog.dismiss();
			}
		});
		dialog.setView(alertView,0,0,0,0);

		dialog.setButton(getString(R.string.share_grid_dialog_copy),  new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				copyToClip(msg);
				dialog.dismiss();
			}

		});

		dialog.show();
	}

	private Intent getShareIntent(String package_name, String name, String msg){
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, msg);
		share.addCategory(Intent.CATEGORY_LAUNCHER);
		// An explicit component plus NEW_TASK opens exactly that app's activity in its own task.
		share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName comp = new ComponentName(package_name, name);
		share.setComponent(comp);
		return share;
	}


	private void share_link_old(final String payload, final String fileName) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.sharedata_title));

		alert.setCancelable(true);

		String[] menu = getResources().getStringArray(R.array.short_link_menu);
		alert.setItems(menu, new android.content.DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new ShareData();
				ShareData shareData = ShareData.getInstance();

				String shortURL = "";
				String deadline = "";
				try {
					JSONObject jo = new JSONObject();

					jo = ShortLinkAPI.getInstance().getShortURLAndDeadline(payload);
					shortURL = jo.getString("shortUrl");
					deadline = jo.getString("deadline");
				} catch (Exception e) {
					Log.w("debug_tag", "取得短連結失敗, " + e.getMessage());
				}

				//copy to clipboard
				if (which == 0){
					copyToClip(shortURL);

				} else {
					FlurryAgent.logEvent("EmailShareLink");
					shareData.EmailforShareData(shortURL, fileName, deadline);
				}
			}
		});

		// show your dialog
		alert.show();
	}



	@SuppressWarnings("deprecation")
	private void copyToClip(String shortURL){
		int sdk = Build.VERSION.SDK_INT;
		// The clipboard class changed at API 11. Below that level only
		// android.text.ClipboardManager exists.
		if (sdk < 11) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText( shortURL );	
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText( shortURL );					
		}
		Toast.makeText(this, R.string.already_copy_to_clipboard, Toast.LENGTH_LONG).show();
	}

	/**
	 * 分享檔案
	 * @param selectedRes
	 * @param localFolder
	 * @param cacheFolder
	 */
	private void share_file(final HashMap<String, Object> selectedRes, String localFolder, String cacheFolder){
		// Concatenating with "" turns a missing key into the text "null" instead of throwing.
		String file_path = "" + selectedRes.get("itemAbsPath");
		file_path = file_path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.CYVATO_LOCAL_CACHE);

		String remote_path = "" + selectedRes.get("itemAbsPath");
		remote_path = remote_path.replace(CyvaToEnv.CYVATO_URL, "");


		String fileName = "" + selectedRes.get("itemText");

		File file = new File(file_path);
		if (file.exists()){
			//download from cloud
			DownloadAndShare mDownloadTask = new DownloadAndShare();
			mDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new String[] { remote_path, cacheFolder, fileName });

		}else{
			String remote_time = "" + selectedRes.get("itemTime");
			// The remote timestamp is expected in the form "2013/05/01 14:30". Any other form is
			// logged, and the local date is kept.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			Date local_date = new Date(file.lastModified());
			Date remote_date = local_date;
			try {
				remote_date = sdf.parse(remote_time);
			} catch (Exception e) {
				Log.w("debug_tag", "日期轉換失敗, " + e.getMessage());
			}

			// In this branch the local file is absent, so lastModified() returns 0 and any parsed
			// remote time counts as newer. A failed parse leaves both dates equal, and the flow
			// falls through to shareFile.
			if (remote_date.getTime() > local_date.getTime()){
				Log.d("debug_tag", "遠端檔案比較新, 重新下載");
				
				
				// itemPreciseSize must hold a decimal byte count, because Long.parseLong throws on
				// anything else.
				long filesize = Long.parseLong(selectedRes.get("itemPreciseSize").toString());
				// A confirmation is needed only when the alert is enabled, the connection is 3G,
				// and the size is at least the threshold. Otherwise the download starts at once.
				if(CyvaToSiteInfo.TRANSMISSION_ALERT_STATE && connectionIs3G() && filesize >= CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE){
					shareTransmissionAlert(remote_path, cacheFolder, fileName);
				}else{
					//download from cloud
					DownloadAndOpen mDownloadTask = new DownloadAndOpen();
					mDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new String[] { remote_path, cacheFolder, fileName });
				}


			}else{
				shareFile(file_path);
			}
		}
	}

	public void shareFile(String localFilePath){

		File file= new File(localFilePath);
		String filename = file.getName();
		Intent intent=new Intent();
		intent.setAction(Intent.ACTION_SEND);

		MimeTypes types=null;
		try {

			MimeTypeParser parser=new MimeTypeParser();
			XmlResourceParser in = this.getResources().getXml(R.xml.mimetypes);
			types=parser.load(in);

		}catch (XmlPullParserException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}

		// The MIME type is looked up by file name in R.xml.mimetypes.
		intent.setType(types.getMimeType(filename));
		intent.putExtra(Intent.EXTRA_SUBJECT,filename);
		intent.putExtra(Intent.EXTRA_STREAM, FileUtils.getUri(file));

		// The chooser lets the user pick the target. If no activity can handle it, a toast is
		// shown instead of a crash.
		intent =Intent.createChooser(intent, this.getString(R.string.context_menu_share));

		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			AppUtils.showToastLong(this, R.string.activity_not_found_error);
		}
	}
	
	
	//增加分享流量警告提示
	private void shareTransmissionAlert(final String remote_path, final String folder_path, final String fileName){
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info)            
		.setTitle(R.string.transmission_alert_label)
		.setMessage(R.string.transmission_alert_txt)
		.setPositiveButton(R.string.transmission_alert_ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//download from cloud
				DownloadAndShare mDownloadTask = new DownloadAndShare();
				mDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new String[] { remote_path, folder_path, fileName });
				// Both buttons call resetMultiMode, so selection mode ends whether the download
				// starts or not.
				resetMultiMode();
			}
		})
		.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				resetMultiMode();
			}
		})
		.show();
	}
	
	
	
/**
 * 選取轉換格式 
 * @param res
 */
	private void pick_format(final HashMap<String, Object> res){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		int left = 0;
		boolean paid_user = false;
		try {
			String times = CM4allAPI.getInstance().getConvertStatus();
			// The status string is read as "used/total", split at the last slash. For example,
			// "3/10" gives left = 7. A total of "-1" marks a paid user, and left is set to 99999.
			String used = times.substring(0, times.lastIndexOf("/"));
			String total = times.substring(times.lastIndexOf("/") + 1, times.length());

			if ("-1".equals(total)){
				paid_user = true;
				left = 99999;
			}else{
				left = Integer.parseInt(total) - Integer.parseInt(used);
			}

		} catch (Exception e1) {
			Log.w("debug_tag", "取得次數失敗");
		}

		// Only an exact 0 shows the limit dialog. If the status call or the parse fails, left
		// stays 0, so a failure is handled as an exhausted quota.
		if (left == 0){
			alert.setTitle(getResources().getString(R.string.convert_dialog_title));
			alert.setMessage(getResources().getString(R.string.convert_dialog_exceed_limit));
			alert.setPositiveButton(getResources().getString(R.string.alert_dialog_confirm), null);         		         
			alert.show(); 
		}else{

			if (paid_user){
				alert.setTitle(getResources().getString(R.string.convert_dialog_title_ex));
			}else{
				alert.setTitle(
						getResources().getString(R.string.convert_dialog_title1) +
						left +
						getResources().getString(R.string.convert_dialog_title2));       
			}

			alert.setCancelable(true);         		
			String[] menu = getResources().getStringArray(R.array.convert_menu);         		
			// The default selection is 0, so pressing confirm without picking anything requests
			// "phone".
			alert.setSingleChoiceItems(menu,  0, new DialogInterface.OnClickListener(){         			      
				public void onClick(DialogInterface dialog, int which) {	
				}         			      
			});
			
			
			DialogInterface.OnClickListener OkClick =  new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ListView lv = ((AlertDialog)dialog).getListView();
					int checked_index = lv.getCheckedItemPosition();

					ConvertTask task = new ConvertTask();
					String path = "" + res.get("itemPath");
					String type ;
					// The checked index must follow the order of R.array.convert_menu: 0 is phone,
					// 1 is pad, and any other index is tv.
					if (checked_index == 0){
						type = "phone";
					}else if(checked_index == 1){
						type = "pad";
					}else{
						type = "tv";
					}

					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {path, type});

				}};
			alert.setPositiveButton(getString(R.string.alert_dialog_confirm), OkClick);
			alert.setNegativeButton(getString(R.string.alert_dialog_cancel), null);	        
			alert.show(); 		         
		}


	}

	

	
}
