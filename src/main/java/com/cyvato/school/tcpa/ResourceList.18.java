package com.cyvato.school.tcpa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.ScaleXSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.cyvato.school.tcpa.api.MediaAPI;
import com.cyvato.school.tcpa.api.SystemAPI;
import com.cyvato.school.tcpa.contact.SeparatedListAdapter;
import com.cyvato.school.tcpa.domain.DomainController;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.util.CM4allAPI;
import com.cyvato.school.tcpa.video.VideoViewer;
import com.cyvato.school.tcpa.view.list.CustomListAdapter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ResourceList extends AbstractListActivity {

	public static DomainController domain;
	private static String debug_tag = "ResourceList";
	private static String currentPath = "";
	
	private ProgressDialog waitDialog;
	ProgressDialog waitDialog3;

	private boolean change = false;
		
	private LayoutInflater inflater = null;

	private boolean ready = false;
	
	
	ListView Filelist = null;
	public CustomListAdapter Filelist_adapter = null;

	private ArrayList<HashMap<String, Object>> file_list = null;

	private ArrayList<String> path_record = new ArrayList<String>();

	private Handler focus_alternate_handler = new Handler();
		
	/**
	 * Loads contacts, groups and the current share state of a folder, then shows a multi-choice
	 * dialog. On OK it writes the selected sharers and permission back for that folder.
	 */
	class GroupShareSelect_old extends AsyncTask<HashMap<String, Object>, String, String> {

		String permission="";
				
		ArrayList<String> contact_list = new ArrayList<String>();
		ArrayList<String> group_list = new ArrayList<String>();

		ArrayList<String> cis = new ArrayList<String>();
		ArrayList<String> gis = new ArrayList<String>();
		
		String FolderName = "";
		String RelativePath = "";

		ArrayList<HashMap<String, Object>> contacts = new ArrayList<HashMap<String, Object>>();		
		ArrayList<HashMap<String, Object>> groups = new ArrayList<HashMap<String, Object>>();
		ArrayList<HashMap<String, Object>> systemGroups = new ArrayList<HashMap<String, Object>>();
		
		protected void onPreExecute(){

			waitDialog = ProgressDialog.show(ResourceList.this,
	        		ResourceList.this.getResources().getString(R.string.dialog_title),
	        		ResourceList.this.getResources().getString(R.string.dialog_in_progress),
	                true,
	                true);			
		}
		

		/**
		 * arg[0] must hold "itemPath" and "itemDirText". Missing keys become the text "null"
		 * through string concatenation.
		 */
		protected String doInBackground(HashMap<String, Object>... arg) {
			
			HashMap<String, Object> res = arg[0];
			String nickname = "";
			String group_name = "";

			
			contacts = CM4allAPI.getInstance().getContacts();
			groups = CM4allAPI.getInstance().getGroups();			
			systemGroups = CM4allAPI.getInstance().GetSystemGroups();
			
			for(int i=0;i<contacts.size();i++) {
				nickname = "" + contacts.get(i).get("NICKNAME");
				contact_list.add(nickname);
			}
			
			// System groups are added before user groups. The id lookup on OK depends on this
			// order.
			for(int i=0;i<systemGroups.size();i++) {
				group_name = "" + systemGroups.get(i).get("GROUP_NAME");
				group_list.add(group_name);
			}
			for(int i=0;i<groups.size();i++) {
				group_name = "" + groups.get(i).get("GROUP_NAME");
				group_list.add(group_name);
			}
			
			
			RelativePath = "" + res.get("itemPath");
			FolderName = "" + res.get("itemDirText");
			
			ArrayList<HashMap<String, Object>> current = CM4allAPI.getInstance().getShareList(RelativePath);			
			for(int i=0;i<current.size();i++) {
				HashMap<String, Object> target = current.get(i);
				// A share entry with ACCOUNT is a contact and one with GROUP_ID is a group. Any
				// other entry carries the folder permission, and the last such entry wins.
				if ( target.get("ACCOUNT") != null )
					cis.add("" + target.get("NICKNAME"));
				else if ( target.get("GROUP_ID") != null )
					gis.add("" + target.get("GROUP_NAME"));				
				else
					permission = "" + target.get("PERMISSION");				
			}
			
			return null;
		}
		

		@SuppressWarnings("unchecked")
		public void onPostExecute(String reuslt) {

			if (waitDialog != null && waitDialog.isShowing()){
				waitDialog.dismiss();		    
			}
			
			
			SpannableStringBuilder font = new SpannableStringBuilder("分享 "+FolderName);
			StyleSpan bold = new StyleSpan(android.graphics.Typeface.ITALIC);
			ScaleXSpan widthSpan = new ScaleXSpan(1.0f);
			font.setSpan(new RelativeSizeSpan(0.75f), 0, FolderName.length(), 
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);

			    final AlertDialog alert = new AlertDialog.Builder(ResourceList.this).create();
			    alert.setCancelable(true);
			  
			    final LayoutInflater inflater = LayoutInflater.from(ResourceList.this);
			    
			    View alertView = inflater.inflate(R.layout.popup_ex, null);				    
			    alert.setView(alertView,0,0,0,0);
			    
			    //	自訂標題			    
			    View titleView= inflater.inflate(R.layout.popup_title, null);
			    TextView title=(TextView)titleView.findViewById(R.id.popup_title);
			    title.setText(""+getResources().getString(R.string.sharing)+FolderName);
			    alert.setCustomTitle(titleView);
			    

				final ListView pop_lv = (ListView)alertView.findViewById(R.id.pop_listview);
				ArrayAdapter<String> group_adapter = new ArrayAdapter<String>(ResourceList.this, R.layout.popup_ex_item, group_list);
				ArrayAdapter<String> contact_adapter = new ArrayAdapter<String>(ResourceList.this, R.layout.popup_ex_item, contact_list);
	            pop_lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	            
	            SeparatedListAdapter pop_adapter = new SeparatedListAdapter(ResourceList.this);
	            
	            
	            if ( group_adapter.getCount() > 0 )	            	
	            	pop_adapter.addSection(getResources().getString(R.string.group_title), group_adapter);
	            if ( contact_adapter.getCount() > 0 )
	            	pop_adapter.addSection(getResources().getString(R.string.contact_title), contact_adapter);
	            
	            pop_lv.setAdapter(pop_adapter);
	            
	            pop_lv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {

						if (hasFocus) {
					        // 推到第一個順位,等待UI重整後執行
							focus_alternate_handler.postAtFrontOfQueue(new Runnable() {

								@Override
								public void run() {
									pop_lv.setSelection(0);
								}
							
							});
						}
					}
				});
				
	            
	            
	            final Button okBtn = (Button)alertView.findViewById(R.id.okBtn);
	            Button abortBtn = (Button)alertView.findViewById(R.id.contact_listview);
	            final CheckBox writeBox = (CheckBox)alertView.findViewById(R.id.writeBox);
	            final CheckBox readBox = (CheckBox)alertView.findViewById(R.id.readBox);
	            
	            
				ArrayList<String> gl;
				ArrayList<String> cl;
				
				
				gl = group_list;
				cl = contact_list;


				// Permission codes are 1 read, 2 write and 3 both. Any other value, including the
				// empty string left when the share list has no permission entry, checks read only.
				if ("1".equals(permission)) {
					readBox.setChecked(true);
				} else if ("2".equals(permission)) {
					writeBox.setChecked(true);
				} else if ("3".equals(permission)) {
					readBox.setChecked(true);
					writeBox.setChecked(true);
				} else {
					readBox.setChecked(true);
				}
					
				int type_amount = pop_adapter.getViewTypeCount();
				Log.v("debug_tag", "type amount : "+type_amount);
				// The branches treat a count of 3 as both sections added and 2 as only one section
				// added. Which one is decided by whether group_adapter has items.
				if ( type_amount == 3 ) {
					
					
					int index=0;
					for(int i=0;i<gis.size();i++)  {
						index = group_list.indexOf(gis.get(i));
						Log.v("debug_tag", gis.get(i)+" = "+index);
						if ( index != -1 )
							pop_lv.setItemChecked(index+1, true);
					}
					for(int i=0;i<cis.size();i++) {
						index = contact_list.indexOf(cis.get(i));
						// contacts follow the group header, the groups and the contact header
						int base = group_list.size()+index+2;
						Log.v("debug_tag", cis.get(i)+" = "+base);
						if ( index != -1 )
							pop_lv.setItemChecked(base, true);
					}					
				} else if ( type_amount == 2 ) {					
					if ( group_adapter.getCount() > 0 ) {
						for(int i=0;i<gis.size();i++) {
							int index = group_list.indexOf(gis.get(i));
							if ( index != -1 )
								pop_lv.setItemChecked(index+1, true);
						}
					} else {
						for(int i=0;i<cis.size();i++) {
							int index = contact_list.indexOf(cis.get(i));
							// With only the contact section present, its header sits at position 0
							// and contacts start at 1.
							if ( index != -1 )
								pop_lv.setItemChecked(index+1, true);
						}						
					}
				}

				
				okBtn.setOnClickListener(new View.OnClickListener(){
					@SuppressWarnings("unchecked")
					public void onClick(View v){

						SparseBooleanArray lv_checked = pop_lv.getCheckedItemPositions();
						String gids="";
						String uids="";				
						
						if ( type_amount == 3 ) {							
															
							for(int i=0;i<pop_adapter.getCount();i++) {
								int type = pop_adapter.getItemViewType(i);
								String temp = ((String) pop_adapter.getItem(i));
								// Positions that were never checked read as false.
								Boolean status = lv_checked.get(i);								
								if ( status ) {									
									// Rows of other view types, such as section headers, are
									// skipped.
									if (type == 1 ) { // 1: 群組, 2: 聯絡人
										// indexOf returns the first match, so when two groups
										// share a name, both rows resolve to the first one's id.
										int index = gl.indexOf(temp);
										// group_list holds every system group followed by every
										// user group, so an index below systemGroups.size() is a
										// system group and the rest are shifted down by that size.
										// With 2 system groups, index 3 maps to groups.get(1).
										// System group ids get an "s" prefix to tell them apart
										// from user group ids.
										if (index<systemGroups.size()) {
											String gid = "s"+systemGroups.get(index).get("GROUP_ID");
											gids += gid+";";
										} else {
											index -= systemGroups.size();
											String gid = "" + groups.get(index).get("GROUP_ID");
											gids += gid+";";										
										}	
									} 
									else if ( type == 2 )
									{
										int index = cl.indexOf(temp);
										String uid = "" + contacts.get(index).get("ACCOUNT");
										uids += uid+";";
									}
								}
							}
						} else if ( type_amount == 2 ) {
							if ( group_adapter.getCount() > 0 ) {
								for(int i=0;i<pop_adapter.getCount();i++) {									
									Boolean status = lv_checked.get(i);
									if ( status ) {										
										String temp = ((String) pop_adapter.getItem(i));
										int index = gl.indexOf(temp);
										if (index<systemGroups.size()) {
											String gid = "s"+systemGroups.get(index).get("GROUP_ID");
											gids += gid+";";		
										} else {
											index -= systemGroups.size();
											String gid = "" + groups.get(index).get("GROUP_ID");
											gids += gid+";";	
										}	
									}
								}
							} else {
								for(int i=0;i<pop_adapter.getCount();i++) {									
									Boolean status = lv_checked.get(i);									
									if ( status ) {
										String temp = ((String) pop_adapter.getItem(i));
										int index = cl.indexOf(temp);
										String uid = "" + contacts.get(index).get("ACCOUNT");
										uids += uid+";";
									}
								}
									
							}
						} else {
							Log.w("debug_tag","群組及聯絡人列表均為空白");
						}												

												
					
						// Drops the trailing separator, so "5;s2;" becomes "5;s2". An empty string
						// stays empty.
						if(gids.lastIndexOf(";")==gids.length()-1&&gids.length()!=0)
							gids=gids.substring(0,gids.length()-1);
						if(uids.lastIndexOf(";")==uids.length()-1&&uids.length()!=0)
							uids=uids.substring(0,uids.length()-1);
						
						Boolean update_status = false;
						update_status = CM4allAPI.getInstance().updateShareList(gids, uids, RelativePath);

						//update permission
						String new_permission="";									
						
						
						// This mirrors the decoding above: both boxes give "3", write alone "2",
						// read alone "1", and neither "0".
						if ( readBox.isChecked() && writeBox.isChecked() )
							new_permission = "3";
						else {
							if (writeBox.isChecked())
								new_permission = "2";
							else if (readBox.isChecked())
								new_permission = "1";
							else
								new_permission = "0";									
						}										
						
						Boolean update_status2 = false;
						update_status2 = CM4allAPI.getInstance().updatePermission(RelativePath, new_permission);										
						
						// Both updates are always attempted. Success is reported only if both
						// return true.
						if ( update_status && update_status2 )	{
							Toast.makeText(getApplication(), getResources().getString(R.string.groupshare_update_success), Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(getApplication(), getResources().getString(R.string.groupshare_update_failed), Toast.LENGTH_LONG).show();							    	    	    						
						}
						
						alert.dismiss();
					
					}
				});
				
				abortBtn.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){	   	         
						  alert.dismiss();
					}
				});
		        
				alert.show();
						

		}
		
	}

	


	
	private class LoadFile extends AsyncTask<String, String, String>{
		
		ArrayList<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>();
				
		protected void onPreExecute(){
			// The list is hidden and detached while loading so stale rows are not shown during the
			// load.
			Filelist.setVisibility(View.GONE);
			Filelist.setAdapter(null);
			
			waitDialog = ProgressDialog.show(ResourceList.this, "", getString(R.string.dialog_reading_msg));

			
		}
		

		@Override
		protected String doInBackground(String... params) {
			
			temp = getSongs(params[0]);		
			
			for ( HashMap<String, Object> selectedRes:temp ) {					
				Log.d(debug_tag, ""+selectedRes.get("Title"));
			}		
			
			return null;
		}
		
		
		@Override
		protected void onPostExecute(String result) {

			if (waitDialog != null && waitDialog.isShowing()){
				waitDialog.dismiss();		    
			}
									
			// The fetched list replaces file_list only once loading is done, and the adapter is
			// reattached before the reset so the list shows the new data.
			file_list = temp;
			Filelist.setAdapter(Filelist_adapter);
			Filelist_adapter.reset(file_list);
			
			Filelist_adapter.notifyDataSetChanged();
			Filelist.setVisibility(View.VISIBLE);
			
			
			
			
		}	
		
	}
	
	class LoadTask extends AsyncTask<Integer, Integer, String>{
		
		boolean new_method = true;
		
		protected void onPreExecute(){				
			
			waitDialog3 = ProgressDialog.show(ResourceList.this, "", getString(R.string.dialog_reading_msg));
		}
						

		@Override
		protected String doInBackground(Integer... params) {

			String temp = "=";
			// Blocks the background thread until ready becomes true. temp only cycles between one
			// and five "=" characters.
			while( (! ready) ) {
				temp+="=";
				
				if ("======".equals(temp) )
					temp="=";
			}
			

			// new_method is always true in this class, so the list is loaded off the UI thread and
			// the no-argument setFilelistAdapter is used.
			if (new_method) {
				file_list = getSongs("/dav/webdav.php");
			} 
					
			
			return null;
		}
		
		
		@Override
		protected void onPostExecute(String result) {

			
			Log.d("debug_tag", "timer start");

						
			ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
			// currentPath is static and shared by all instances. Each completed load appends the
			// root path to path_record again.
			currentPath = "/dav/webdav.php";
			path_record.add(currentPath);
						
			items = domain.getList(currentPath);
		
			if ( ! new_method )
				setFilelistAdapter(currentPath);
			else
				setFilelistAdapter();
			
			
			if (waitDialog3 != null && waitDialog3.isShowing())
		    {
		        waitDialog3.dismiss();		    
		    }						
			
			
			
		}	
		
	}
	
	
	class PlayTask extends AsyncTask<String, String, String>{
		
		boolean player = false;		
		
		boolean hls = false;		
		
		String url = "";
		String fileSize = "";
				
		
		protected void onPreExecute(){	
			
			
			waitDialog = ProgressDialog.show(ResourceList.this, "", getString(R.string.dialog_reading_msg));

		}
		

		@Override
		protected String doInBackground(String... arg) {
			
			// Arguments in order: media type, directory, file name, whether to use VideoViewer,
			// and file size.
			String type = arg[0];
			String dir = arg[1];
			String fileName = arg[2];				
						
			// parseBoolean is true only for "true", ignoring case. Any other text selects
			// play_link.
			player = Boolean.parseBoolean(arg[3]);		
			fileSize = arg[4];
			
			if ( "audio".equals(type) ) { 				
				url = MediaAPI.getInstance().getAudioStreamUrl(CyvaToSiteInfo.USERNAME, dir, fileName);				
			} else {
				url = MediaAPI.getInstance().getStreamUrlPost(CyvaToSiteInfo.USERNAME, dir, fileName);								

				// hardcoded CDN url rule
				if ( (! url.endsWith(".m3u8")) && CyvaToEnv.PORTAL_URI.endsWith("streamhost.example") )
				{
					if ((!url.contains("cdn.streamhost.example/vod/mp4:")) && url.contains("http") )
					{
						Log.i("t2", "url: " + url);
						url = url.substring(url.lastIndexOf("/")+1,url.lastIndexOf(".mp4"));
						Log.i("t2", "url: " + url);
						url = "http://cdn.streamhost.example/vod/mp4:"+url+".mp4/playlist.m3u8";						
					}
				}
			}	
			
			Log.i("t2", "video url: " + url);
			
			// HLS audio is checked through checkStreamStatus. HLS video on the CDN path is assumed
			// ready. For a non-HLS url, containing "http" is enough.
			if (url.lastIndexOf(".m3u8") != -1) {
				if ( "audio".equals(type) ) {
					hls = MediaAPI.getInstance().checkStreamStatus(SystemAPI.getInstance().getUserId(), url);
					Log.v("t2", "hls status = " + hls);
				} else {
					if (! url.contains("http://cdn.streamhost.example/vod/mp4:") ) {
						long time = System.currentTimeMillis();
						long curr_time = System.currentTimeMillis();
						// poll the stream for up to 20 seconds until it answers 200
						while(! hls && curr_time - time < 20000) {

							Log.i("t2", "curr_time-time: " + (curr_time-time));
							// A failed request is logged and the loop tries again at once, until
							// the 20 second window ends.
							try {
								URL url2 = new URL(url);
								HttpURLConnection conn = (HttpURLConnection) url2.openConnection();
								// Redirects are not followed, so a redirect response does not
								// count as ready.
								conn.setInstanceFollowRedirects(false);
								int responseCode = conn.getResponseCode();
								String responseMsg = conn.getResponseMessage();

								if( responseCode == HttpURLConnection.HTTP_OK )
								{
									hls = true;
								}
								Log.i("t2", "response code: " + responseCode + " response msg: "+ responseMsg);
							} catch (MalformedURLException e) {
								e.printStackTrace();
							}
							catch (IOException e) {
								e.printStackTrace();
							}
							finally {
								curr_time = System.currentTimeMillis();
							}
						}
					}
					else {
						hls = true;
					}
				}


			} else { 
				if ( url.lastIndexOf("http")!= -1 ) {
					hls = true;
				}
			
			}
			
			Log.v("t2", "hls status = " + hls);

			
			
			return null;
		}			
		
		
		
		@Override
		public void onPostExecute(String result) {
									

					if (waitDialog != null && waitDialog.isShowing())		    
						waitDialog.dismiss();		    
					
					
					String msg = url;
					
					// A url without "http" is an error text from the server. Its known messages
					// map to status 2 and 3, and anything else maps to 4. An unreachable stream is
					// reported as -2.
					if ( url.lastIndexOf("http")==-1 ) {
						
						Log.v("debug_tag", "msg = "+msg);

						int status = 0 ;
						
						if ( "Source Size Over Limit".equals(msg) ) {
							status = 2;
						} else if ( "Convert Server Busy".equals(msg) ) {
							status = 3;
						} else {
							status = 4;
						}
						
						
						showError(status,msg);
						
					} else if ( ! hls ) {							
						showError(-2,msg);
					} else if (player) {
						Intent intent = new Intent(ResourceList.this, VideoViewer.class);
						intent.putExtra("type", "remote");
						intent.putExtra("dest", url);
						intent.putExtra("size", fileSize);
						change = true;
						startActivity(intent);
					} else {
						play_link(url,fileSize);
					}
					

					
			
		}
	}
	
	public enum TYPEINTRANSMISSION{
		MONOPOLIZEDOWNLOAD, // 獨占模式下載
		
		ASYNCDOWNLOADFILE, // 單一下載
		ASYNCDOWNLOADFILE_MULTI, 
		ASYNCUPLOADFILE,
		ASYNCUPLOADFILE_MULTI,
		ASYNCDOWNLOADFILE_MULTI_FAVORITE; // 我的最愛多選
	}
	
	public enum OPERATIONAFTERDOWNLOADFILE{
		OPEN,
		SHARE,
		MYFAVORITE;
	}
	
	/**
	 * Describes one queued transfer: its kind, what to do after a download, and the items or
	 * source path involved.
	 */
	private class ObjectInTransmission{
		TYPEINTRANSMISSION type; // 標記 TYPEINTRANSMISSION
		OPERATIONAFTERDOWNLOADFILE operationAfterDownloadFile; // 下載完後要進行的動作
		HashMap<String, Object> selectedRes; // 下載點選物件
		ArrayList<HashMap<String, Object>> list; // file list
		String uploadSourcePath; // 上傳目來源檔案位置
		boolean uploadOverwrite;
		List<String> multi_list;
	}
	
	
}
