package com.cyvato.school.tcpa;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import com.cyvato.school.tcpa.api.SystemAPI;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.util.CM4allAPI;
import com.cyvato.school.tcpa.view.list.CustomListAdapter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class ResourceList extends AbstractListActivity {
	
	private static String debug_tag = "ResourceList";
	public static String playlist_path = "";
	public static String playlist_name = "";
	private CustomListAdapter listAdapter = null;
	ArrayList<HashMap<String, Object>> backupList = new ArrayList<HashMap<String, Object>>();
	private ProgressDialog waitDialog;
	int current_task_num=0;
	
	class DownloadThumbsForGroupShared extends AsyncTask<String, Integer, String>{
		
		int position;
		boolean hasChanged=false;

		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected String doInBackground(String... arg) {
			Log.i(debug_tag,"arg[1]=folder name: "+arg[1]);
			Log.i(debug_tag,"arg[0]=owner :"+arg[0]);
			Log.i(debug_tag," arg[2]=position: "+arg[2]);
			position = Integer.parseInt(arg[2]);

			String ownerID = CM4allAPI.getInstance().getOwnerID(SystemAPI.getInstance().getUserId(), arg[1]);
			Log.i(debug_tag,"ownerID: "+ownerID);
			
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			try {
				URL url = new URL(CyvaToEnv.PORTAL_URI+"/avatar/"+ownerID);
				Log.i(debug_tag,"url: "+CyvaToEnv.PORTAL_URI+"/avatar/"+ownerID);
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();
				connection.setInstanceFollowRedirects(false); // no redirect
				// expect HTTP 200 OK, so we don't mistakenly save error report
				// instead of the file
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					String msg = connection.getResponseCode() + " " + connection.getResponseMessage();
					Log.w(debug_tag, "msg");
					return "Server returned HTTP " + msg;
				}
				String depo = connection.getHeaderField("Content-Disposition");
				Log.i(debug_tag,arg[0]+" depo: " + depo);
				// get filename from url
				String filename = "";
				int filversion = 0;
				try {
					//get the filename with extension .jpg
					filename = depo.split("filename=")[1].replace("filename=", "").replace("\"", "").trim();
					Log.i(debug_tag,arg[0]+" filename: " + filename);
					if("".equals(filename)) {
						Log.d(debug_tag,"no avatar record on server");
						ResourceList.this.backupList.get(position).put("hasAvatar", true);
						return null;
					}
					filename = arg[0]+filename;
					String filversionstr = filename.replace(arg[0], "").trim();
					filversion = Integer.parseInt(filversionstr.replace(".jpg", ""));
					Log.d(debug_tag,arg[0]+" version = "+filversion);
					String old_filversionstr = "";
					int old_filversion = 0;
					
					String target = CyvaToEnv.THUMB_AVATAR+arg[0]+"/"+filename;
					Log.i(debug_tag,arg[0]+" target: " + target);
					// folder
					File rs_file_folder = new File(CyvaToEnv.THUMB_AVATAR + arg[0] + "/");
					boolean folderExist = rs_file_folder.mkdirs();
					File targetFile = new File(target);
					Log.i(debug_tag,arg[0]+" folderExist: "+folderExist);
					// download only when no thumbs exist
					if (!targetFile.exists()) {
						int fileLength = connection.getContentLength();
						Log.d(debug_tag, "file length = " + fileLength);
						input = connection.getInputStream();
						output = new FileOutputStream(target);
						byte data[] = new byte[4096];
						int count;
						while ((count = input.read(data)) != -1) {
							if (isCancelled()) {
								input.close();
								return null;
							}
							output.write(data, 0, count);
						}
						Log.d(debug_tag, "download ok");
						hasChanged = true;
					}else {
						File[] arrayFiles = rs_file_folder.listFiles();
						String f_name = "";
						int count = 0;
						for (File f : arrayFiles) { // list files
							f_name = f.getName();
							Log.i(debug_tag,arg[0]+" f.getName: " + f_name);
							count++;
						}
						if(!"".equals(f_name) && !f_name.equals("") && !"".equals(f_name.replace(arg[0], ""))) {
							old_filversionstr = f_name.replace(arg[0], "").trim();
							old_filversion = Integer.parseInt(old_filversionstr.replace(".jpg", ""));
						}
						
						if(count > 0 && (old_filversion != filversion)) {
							int fileLength = connection.getContentLength();
							Log.d(debug_tag, "file length = " + fileLength);
							input = connection.getInputStream();
							output = new FileOutputStream(target);
							byte data[] = new byte[4096];
							int count_data;
							while ((count_data = input.read(data)) != -1) {
								if (isCancelled()) {
									input.close();
									return null;
								}
								output.write(data, 0, count_data);
							}
							if(old_filversion != filversion) {
								try {
									File del_old_avatar = new File(CyvaToEnv.THUMB_AVATAR+f_name);
									if(del_old_avatar.exists())
									Log.d(debug_tag,"remove old avatar : " + del_old_avatar.delete());
								}catch(Exception e) {
									Log.w(debug_tag,"remove old avatar after renew failed, " + e.getMessage());
								}
							}
							Log.d(debug_tag, "download ok");
							hasChanged = true;
						}else {
							Log.d(debug_tag, "nothing changed, using old avatar");
						}
					}
					ResourceList.this.backupList.get(position).put("hasAvatar", true);
					
				}catch(Exception e) {
					Log.w(debug_tag, "get filename from url failed, " + e.getMessage());
					return null;
				}
				
				
			} catch (Exception e) {
				Log.w(debug_tag, "get filename from url failed, " + e.getMessage());
				return null;
			} finally {
				try {
					if (input != null)
						input.close();
					if (output != null)
						output.close();
				} catch (Exception e) {
					Log.w(debug_tag, "close IO failed, " + e.getMessage());
				}
				
				if (connection != null)
					connection.disconnect();
			}
			return null;
		}
		
		@Override
		public void onPostExecute(String result) {
			try {
				if(ResourceList.this.listAdapter==null) {
					if ( ResourceList.this.backupList.size()>position && ResourceList.this.backupList.get(position).containsKey("hasAvatar") ) {
						ResourceList.this.backupList.get(position).remove("hasAvatar");
					}
				}
				else {
					if (hasChanged) {
						Log.v("debug_tag", "refresh notify");
						ResourceList.this.listAdapter.notifyDataSetChanged();
					}
				}
			}catch(Exception e) {
				e.printStackTrace();
				Log.w("debug_tag", "listview update failed, " + e.getMessage());
				try {
					if ( ResourceList.this.backupList.size()>position && ResourceList.this.backupList.get(position).containsKey("hasAvatar") ) {
						ResourceList.this.backupList.get(position).remove("hasAvatar");
					}
				}catch(Exception k) {
					k.printStackTrace();
				}
			}
			current_task_num--;
		}
	}
	
	class ExtraMenuCheckPermission extends AsyncTask<String, String, String> {
		String dir_path = "";
		String permission = "-1";
		
		@Override
		protected void onPreExecute() {
			waitDialog = ProgressDialog.show(ResourceList.this, getString(R.string.dialog_title),
					getString(R.string.msg_progress_login));
		}
		
		@Override
		protected String doInBackground(String... arg) {
			dir_path = arg[0];
			permission = GetCurrentPermission(dir_path);

			if("-1".equals(permission)) {
				String temp_path = dir_path;
				temp_path = temp_path.replace(CyvaToEnv.PORTAL_URI, "");
				
				if(temp_path.lastIndexOf("/dav/webdav.php/GroupShared") != -1) {
					permission = "-2"; //-2: GroupShared
				}
				Log.d("debug_tag",permission+", 不在權限檢查清單裡面, " + temp_path);
			}
			
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			showExtraMenu(permission);
		}
	}
	
	class GrabSongs extends AsyncTask<ArrayList<HashMap<String, Object>>, String, String> {
		ArrayList<HashMap<String, Object>> test = new ArrayList<HashMap<String, Object>>();
		
		@Override
		protected String doInBackground(ArrayList<HashMap<String, Object>>... params) {
			for(HashMap<String, Object> selectedRes : params[0]) {
				Log.w(debug_tag, ""+selectedRes.get("itemFilePath"));
				Log.w(debug_tag, ""+selectedRes.get("itemPath"));
				Log.w(debug_tag, ""+selectedRes.get("itemPreciseTime"));
				Log.w(debug_tag, ""+selectedRes.get("itemPreciseSize"));
			}
			test = params[0];
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			multiFileProcessDownload(test);
			PlayNow.playlist_adapter.notifyDataSetChanged();
			Bundle bundle = new Bundle();
			bundle.putString("playlist_path",playlist_path);
			bundle.putString("playlist_name",playlist_name);
			
			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(ResourceList.this, PlayNow.class);
			ViewManager.unRegister(ResourceList.this);
			ResourceList.this.startActivity(intent);
			ResourceList.this.finish();
		}
	}
	
	public class GroupShareSelectV2 extends AsyncTask<HashMap<String, Object>, String, String> {
		
		String permission = "";
		ArrayList<String> contact_list = new ArrayList<String>();
		ArrayList<String> group_list = new ArrayList<String>();
		ArrayList<String> cis = new ArrayList<String>();
		ArrayList<String> gis = new ArrayList<String>();
		String FolderName = "";
		String RelativePath = "";
		ArrayList<HashMap<String, Object>> contacts = new ArrayList<HashMap<String, Object>>();
		ArrayList<HashMap<String, Object>> groups = new ArrayList<HashMap<String, Object>>();
		ArrayList<HashMap<String, Object>> systemGroups = new ArrayList<HashMap<String, Object>>();
		
		@Override
		protected void onPreExecute() {
			waitDialog = ProgressDialog.show(ResourceList.this, getResources().getString(R.string.dialog_title),
					getResources().getString(R.string.dialog_in_progress), true, true);
		}

		@Override
		protected String doInBackground(HashMap<String, Object>... arg) {
			HashMap<String, Object> map = arg[0];
			contacts = CM4allAPI.getInstance().getContacts();
			groups = CM4allAPI.getInstance().getGroups();
			systemGroups = CM4allAPI.getInstance().GetSystemGroups();
			
			String nickname;
			String group_name;
			for(int i=0;i<contacts.size();i++) {
				nickname = ""+contacts.get(i).get("NICKNAME");
				contact_list.add(nickname);
			}
			for(int i=0;i<systemGroups.size();i++) {
				group_name = ""+systemGroups.get(i).get("GROUP_NAME");
				group_list.add(group_name);
			}
			for(int i=0;i<groups.size();i++) {
				group_name = ""+groups.get(i).get("GROUP_NAME");
				group_list.add(group_name);
			}
			return null;
		}

	}
}
