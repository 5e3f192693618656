package com.cyvato.school.tcpa;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import com.cyvato.school.tcpa.domain.DomainController;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.service.IconParser;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.util.PathUtils;
import com.cyvato.school.tcpa.view.list.CustomImageStringAdapter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Activity for the resource listing with a long-press menu on each entry. The menu depends on
 * three things: whether the entry is a folder, whether its path lies under the WebDAV GroupShared
 * tree, and, for folders there, the permission code.
 */
public class ResourceList extends AbstractListActivity {
	public static boolean reboot_status = true;
	private boolean change = false;
	/**
	 * Builds and shows the context dialog for one listing entry. selectedRes must hold itemText
	 * and itemType, and permission is compared as a text code such as "8", "1", "3" or "9".
	 */
	private void showContextDialog(final HashMap<String, Object> selectedRes, String permission) {
		
		// This field is static, so the cleared flag is seen by every instance and by any other
		// class reading it, not just this dialog.
		reboot_status=false;
		closeKeyboard();
		// Concatenating with "" turns a missing itemAbsPath into the text "null", so the
		// lastIndexOf tests below never throw. itemText and itemType, by contrast, must be
		// present.
		final String probe=""+selectedRes.get("itemAbsPath");		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater= (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View popview = inflater.inflate(R.layout.pop_msg, null);
		ArrayList<HashMap<String, Object>> icon_string = new ArrayList<HashMap<String, Object>>();
		// white with zero alpha, i.e. transparent
		popview.setBackgroundColor(0x00FFFFFF);
		ListView lv=(ListView) popview.findViewById(R.id.poplist);
		String title=selectedRes.get("itemText").toString();
			
		if("8".equals(permission)){//read only--outside
			// Only the last " - [owner" suffix is cut; a title without it is used unchanged.
			if(title.lastIndexOf(" - [owner")!=-1){
				title=title.substring(0, title.lastIndexOf(" - [owner"));
			}	
			builder.setTitle(title);
			
		}else{
			builder.setTitle(title);
		}
		
		String[] labels = null;
		int[] icons = null;
		Log.v("debug_tag", "probe= "+probe);
		//for folder item
		if ((Boolean) selectedRes.get("itemType") == true) {
			
			// With the trailing slash this matches entries inside a group share. The inner test,
			// without the slash, then catches a path that contains GroupShared with no slash after
			// it, such as the GroupShared folder itself, which gets the self menu.
			if(probe.lastIndexOf("/dav/webdav.php/GroupShared/")==-1){
				if(probe.lastIndexOf("/dav/webdav.php/GroupShared")==-1){
					labels = getResources().getStringArray(R.array.longclickfoldercontext);
					// icons is sized from labels, so the adapter always receives two arrays of
					// equal length.
					icons = new int[labels.length];
					// Case numbers follow the order of entries in the string array. Reordering the
					// array without reordering these cases pairs labels with the wrong icons, and
					// entries past the last case keep icon 0.
					for(int s = 0; s < labels.length; s++){
						HashMap<String, Object> item = new HashMap<String, Object>();
						item.put("string", labels[s]);
						switch (s) {
							case 0:
								item.put("icon", R.drawable.p_school_download);//download
								icons[s]=R.drawable.p_school_download;
								break;
							case 1:
								item.put("icon", R.drawable.p_group_share); //share
								icons[s]=R.drawable.p_group_share;//p_group_share
								break;
							case 2:
								item.put("icon",R.drawable.p_link_share);//share link 
								icons[s]=R.drawable.p_link_share;//p_link_share
								break;
							case 3:
								item.put("icon",R.drawable.p_save_as);//save as 
								icons[s]=R.drawable.p_save_as;
								break;
							case 4:
								item.put("icon", R.drawable.p_renamed);//rename
								icons[s]=R.drawable.p_renamed;//p_renamed
								break;
							case 5:
								item.put("icon", R.drawable.p_coppy);//copy
								icons[s]=R.drawable.p_coppy;//p_coppy
								break;
							case 6:
								item.put("icon", R.drawable.p_move);//move
								icons[s]=R.drawable.p_move;
								break;
							case 7:
								item.put("icon", R.drawable.p_delete);//delete
								icons[s]=R.drawable.p_delete;
								break;
						}
						icon_string.add(item);
					}
				}else{
					labels = getResources().getStringArray(R.array.groupshare_self_longclickfoldercontext);
					icons = new int[labels.length];
					for(int s = 0; s < labels.length; s++){
						HashMap<String, Object> item = new HashMap<String, Object>();
						item.put("string", labels[s]);
						switch (s) {
										
							case 0:
								item.put("icon", R.drawable.p_delete);//delete
								icons[s]=R.drawable.p_delete;
								break;
							case 1:
								item.put("icon", R.drawable.p_renamed);//rename
								icons[s]=R.drawable.p_renamed;//p_renamed
								break;
						}
						icon_string.add(item);
					}
				}				
			}
			else{
				if(!"9".equals(permission)){
					if("8".equals(permission)){ //read only--outside
						labels = getResources().getStringArray(R.array.groupshare_read_outside_longclickfoldercontext);
						icons = new int[labels.length];
						for(int s = 0; s < labels.length; s++){
							HashMap<String, Object> item = new HashMap<String, Object>();
							item.put("string", labels[s]);
							switch (s) {
										
								case 0:
									item.put("icon", R.drawable.p_school_download);//download
									icons[s]=R.drawable.p_school_download;						
									break;
								case 1:
									item.put("icon", R.drawable.p_save_as); //save as
									icons[s]=R.drawable.p_save_as;//p_save_as							
									break;
								case 2:
									item.put("icon", R.drawable.p_coppy); //copy
									icons[s]=R.drawable.p_coppy;//p_coppy							
									break;
								case 3:
									item.put("icon", R.drawable.p_cancel_share);//cancel share
									icons[s]=R.drawable.p_cancel_share;
									break;		
							}
							icon_string.add(item);
						}
					}else if("1".equals(permission)||"3".equals(permission)){//read only--own
						
						labels = getResources().getStringArray(R.array.groupshare_read_longclickfoldercontext);
						icons = new int[labels.length];
						for(int s = 0; s < labels.length; s++){
							HashMap<String, Object> item = new HashMap<String, Object>();
							item.put("string", labels[s]);
							switch (s) {
											
								case 0:
									item.put("icon", R.drawable.p_school_download);//download
									icons[s]=R.drawable.p_school_download;						
									break;
								case 1:
									item.put("icon", R.drawable.p_save_as); //save as
									icons[s]=R.drawable.p_save_as;//p_save_as							
									break;
								case 2:
									item.put("icon", R.drawable.p_coppy); //copy
									icons[s]=R.drawable.p_coppy;//p_coppy							
									break;
							}
							icon_string.add(item);
						}
					}
					
				}
			}
			ListAdapter adapter = new CustomImageStringAdapter(this, labels, icons);

			lv.setAdapter(adapter);
			builder.setView(popview);
			final AlertDialog dialog2 = builder.create();
			
			AdapterView.OnItemClickListener lvclick = new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// When detectNetworkFailed reports a failure, the click does nothing and the
					// dialog stays open.
					if(!detectNetworkFailed())
					{
						String[] items;
						// position indexes the array chosen here, so this choice must yield the
						// same array, in the same order, that the menu above was built from.
						if(probe.lastIndexOf("/dav/webdav.php/GroupShared/")==-1){

							items = getResources().getStringArray(R.array.longclickfoldercontext);
						}else{
							if("9".equals(permission)){
								items = getResources().getStringArray(R.array.groupshare_longclickfoldercontext);
							}else if("8".equals(permission)){
								items = getResources().getStringArray(R.array.groupshare_read_outside_longclickfoldercontext);
							}else {
								items = getResources().getStringArray(R.array.groupshare_read_longclickfoldercontext);
							}
							
						}
						// Actions are matched by label text, not by position. Every entry of these
						// string arrays must equal the exact string resource tested below, and a
						// label that matches none does nothing and leaves the dialog open.
						if (items[position].equals(getResources().getString(R.string.context_menu_rename))) {
							// The second argument tells folder from file: folders pass 0 here and
							// false to openDeleteDialog, while files pass 1 and true.
							handleRename(selectedRes, 0);
							dialog2.cancel();
						} else if (items[position].equals(getResources().getString(R.string.context_menu_open))) {
							String aUri = selectedRes.get("itemPath").toString();
							openFolder(aUri);	
						} else if (items[position].equals(getResources().getString(R.string.context_menu_delete))) {
							openDeleteDialog(selectedRes, false);
							dialog2.cancel();
						}else if (items[position].equals(getResources().getString(R.string.context_menu_stop_share))) {
							dialog2.cancel();
							stopsharing(selectedRes, false);
						}else if (items[position].equals(getResources().getString(R.string.context_menu_share_link))) {
							String fileName = selectedRes.get("itemText").toString();
							// String.replace removes every occurrence of CYVATO_URL from the folder
							// part, then the display name is appended. For example, if dirname
							// yields CYVATO_URL + "/dav/a" and itemText is "b.txt", folder is
							// CYVATO_URL + "/dav/a/" and payload is "/dav/a/b.txt".
							String folder = PathUtils.dirname(selectedRes.get("itemAbsPath").toString())+"/";
							String payload = folder.replace(CyvaToEnv.CYVATO_URL,"") + fileName;
							dialog2.cancel();
							share_link(payload, fileName);
						}else if (items[position].equals(getResources().getString(R.string.context_menu_groupshare))) {
							Intent i=new Intent();					
							i.putExtra("list", selectedRes);
							i.putExtra("from", "ResourceList");
							i.setClass(ResourceList.this, GroupShareSelect.class);
							dialog2.cancel();
							// change is set before the share screen starts, so it already holds
							// when this activity is paused.
							change = true;
							startActivity(i);	
						}else if (items[position].equals(getResources().getString(R.string.context_menu_copy))) {
							// The entry is recorded first, and pick_target then asks for the
							// destination.
							handleCopy(selectedRes);
							dialog2.cancel();
							pick_target();	
						}else if (items[position].equals(getResources().getString(R.string.context_menu_move))) {
							handleMove(selectedRes);
							dialog2.cancel();
							pick_target();	
						}else if (items[position].equals(getResources().getString(R.string.settings_downloads_label))) {

							ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>(); 
							// The tasks take a list of entries, so the single selection is wrapped
							// in a one-element list.
							temp_list.add(selectedRes);
							dialog2.cancel();
							ProcessFavoriteFiles task = new ProcessFavoriteFiles();
							// THREAD_POOL_EXECUTOR lets this task run alongside others instead of
							// queueing behind them on AsyncTask's default serial executor.
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, temp_list);
						}else if (items[position].equals(getResources().getString(R.string.context_menu_download_folder))) {
							dialog2.cancel();
							ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>(); 
							temp_list.add(selectedRes);
							// This is decided by the current listing URI rather than by probe. Any
							// URI containing "/GroupShared", including the share root, takes the
							// group-share downloader.
							if(DomainController.getCurrentURI().contains("/GroupShared")){
								//download from group share folder
								CheckAndMultiDownload task = new CheckAndMultiDownload();
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, temp_list);
							}else{
								//download from other folders
								ProcessDownloadFiles task = new ProcessDownloadFiles();
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, temp_list);
							}
							
						}
					}
				}
		 	};
		 	lv.setOnItemClickListener(lvclick);
		 	dialog2.show();			
		}
		// for file
		else {
						
			String filetype = FileUtils.getExtension(selectedRes.get("itemText").toString());
			// The extension is lowercased before the lookup, so "MP4" and "mp4" are treated alike.
			filetype = filetype.toLowerCase();
			Boolean isVideo = false;
			// A file counts as video exactly when its extension maps to the video icon, and that
			// choice selects the video menu arrays.
			if(IconParser.file_Icon(filetype) == R.drawable.video)
			{
				isVideo = true;
			}

            if(probe.lastIndexOf("/dav/webdav.php/GroupShared/")==-1){
                // file item
                if(isVideo){
                    labels = getResources().getStringArray(R.array.longclickvideofilecontext);
                    icons = new int[labels.length];
                    for(int s = 0; s < labels.length; s++){
                        HashMap<String, Object> item = new HashMap<String, Object>();
                        item.put("string", labels[s]);
                        switch (s) {
                            case 0:
                                item.put("icon", R.drawable.p_school_download);//download
                                icons[s]=R.drawable.p_school_download;
                                break;
                            case 1:
                                item.put("icon", R.drawable.p_other_use);//other use
                                icons[s]=R.drawable.p_other_use;
                                break;
                            case 2:
                                item.put("icon", R.drawable.p_link_share);//link
                                icons[s]=R.drawable.p_link_share;
                                break;
                            case 3:
                                item.put("icon", R.drawable.p_file_wizard);//file_wizard
                                icons[s]=R.drawable.p_file_wizard;
                                break;
                            case 4:
                                item.put("icon", R.drawable.p_save_as); //save as
                                icons[s]=R.drawable.p_save_as;//p_save_as
                                break;
                            case 5:
                                item.put("icon", R.drawable.p_renamed); //rename
                                icons[s]=R.drawable.p_renamed;//p_renamed
                                break;
                            case 6:
                                item.put("icon", R.drawable.p_coppy); //copy
                                icons[s]=R.drawable.p_coppy;//p_coppy
                                break;
                            case 7:
                                item.put("icon", R.drawable.p_move);//move
                                icons[s]=R.drawable.p_move;
                                break;
                            case 8:
                                item.put("icon", R.drawable.p_delete);//delete
                                icons[s]=R.drawable.p_delete;
                                break;
                        }
                        icon_string.add(item);
                    }
                }else{
                    labels = getResources().getStringArray(R.array.longclickfilecontext);
                    icons = new int[labels.length];
                    for(int s = 0; s < labels.length; s++){
                        HashMap<String, Object> item = new HashMap<String, Object>();
                        item.put("string", labels[s]);
                        switch (s) {
                            case 0:
                                item.put("icon", R.drawable.p_school_download);//download
                                icons[s]=R.drawable.p_school_download;
                                break;
                            case 1:
                                item.put("icon", R.drawable.p_other_use);//other use
                                icons[s]=R.drawable.p_other_use;
                                break;
                            case 2:
                                item.put("icon", R.drawable.p_link_share);//share link
                                icons[s]=R.drawable.p_link_share;
                                break;
                            case 3:
                                item.put("icon", R.drawable.p_save_as);//save as
                                icons[s]=R.drawable.p_save_as;
                                break;
                            case 4:
                                item.put("icon", R.drawable.p_renamed);//rename
                                icons[s]=R.drawable.p_renamed;//p_renamed
                                break;
                            case 5:
                                item.put("icon", R.drawable.p_coppy);//copy
                                icons[s]=R.drawable.p_coppy;//p_coppy
                                break;
                            case 6:
                                item.put("icon", R.drawable.p_move);//move
                                icons[s]=R.drawable.p_move;
                                break;
                            case 7:
                                item.put("icon", R.drawable.p_delete);//delete
                                icons[s]=R.drawable.p_delete;
                                break;

                        }
                        icon_string.add(item);
                    }
                }
            } else{
				if(isVideo){
					labels = getResources().getStringArray(R.array.groupshare_longclickvideofilecontext);
					icons = new int[labels.length];
					for(int s = 0; s < labels.length; s++){
						HashMap<String, Object> item = new HashMap<String, Object>();
						item.put("string", labels[s]);
						switch (s) {
										
							case 0:
								item.put("icon", R.drawable.p_school_download);//download
								icons[s]=R.drawable.p_school_download;						
								break;
							case 1:
								item.put("icon", R.drawable.p_other_use);//other use
								icons[s]=R.drawable.p_other_use;
								break;
							case 2:
								item.put("icon", R.drawable.p_save_as); //save as
								icons[s]=R.drawable.p_save_as;//p_save_as							
								break;
							case 3:
								item.put("icon", R.drawable.p_coppy); //copy
								icons[s]=R.drawable.p_coppy;//p_coppy							
								break;
						}
						icon_string.add(item);
					}
				}else{
					labels = getResources().getStringArray(R.array.groupshare_longclickfilecontext);
					icons = new int[labels.length];
					for(int s = 0; s < labels.length; s++){
						HashMap<String, Object> item = new HashMap<String, Object>();
						item.put("string", labels[s]);
						switch (s) {
										
							case 0:
								item.put("icon", R.drawable.p_school_download);//download
								icons[s]=R.drawable.p_school_download;						
								break;
							case 1:
								item.put("icon", R.drawable.p_other_use);//other use
								icons[s]=R.drawable.p_other_use;
								break;
							case 2:
								item.put("icon", R.drawable.p_save_as); //save as
								icons[s]=R.drawable.p_save_as;//p_save_as							
								break;
							case 3:
								item.put("icon", R.drawable.p_coppy); //copy
								icons[s]=R.drawable.p_coppy;//p_coppy							
								break;	
						}
						icon_string.add(item);
					}
				}
			}		
			
			ListAdapter adapter = new CustomImageStringAdapter(this, labels, icons);
			lv.setAdapter(adapter);
			builder.setView(popview);
			final AlertDialog dialog2 = builder.create();
			
			AdapterView.OnItemClickListener lvclick = new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if(!detectNetworkFailed()){
						String filetype = FileUtils.getExtension(selectedRes.get("itemText").toString());
						filetype = filetype.toLowerCase();
						Boolean isVideo = false;
						if(IconParser.file_Icon(filetype) == R.drawable.video)
						{
							isVideo = true;
						}
						String[] items;
						// isVideo and the path test are recomputed here and must land on the same
						// array the menu was built from, because position indexes into it.
						if(probe.lastIndexOf("/dav/webdav.php/GroupShared/")==-1){
							
							if(isVideo){
								items = getResources().getStringArray(R.array.longclickvideofilecontext);
							}else{
								items = getResources().getStringArray(R.array.longclickfilecontext);
							}
							
						}else{
							if(isVideo){
								items = getResources().getStringArray(R.array.groupshare_longclickvideofilecontext);
							}else {
								items = getResources().getStringArray(R.array.groupshare_longclickfilecontext);
							}
							
						}
						if (items[position].equals(getResources().getString(R.string.context_menu_download))) {
							dialog2.cancel();
							ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>(); 
							temp_list.add(selectedRes);
							ProcessDownloadFiles task = new ProcessDownloadFiles();
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, temp_list);
						} else if (items[position].equals(getResources().getString(R.string.context_menu_open))) {
							openFile(selectedRes);
						} else if (items[position].equals(getResources().getString(R.string.context_menu_share))) {
							dialog2.cancel();
							String localFolder = DomainController.getLocalRootPath() + selectedRes.get("itemFilePath").toString();
							// Every occurrence of CYVATO_LOCAL_DIR in the local path is swapped for
							// CYVATO_LOCAL_CACHE, keeping the same relative file path under the
							// cache location.
							String cacheFolder = localFolder.replace(CyvaToEnv.CYVATO_LOCAL_DIR, CyvaToEnv.CYVATO_LOCAL_CACHE);
							String fn = ""+selectedRes.get("itemText");
							String ext = "";
							try{
								ext = FileUtils.getExtension(fn).toLowerCase();
							}catch(Exception e){
								Log.w("debug_tag","get ext failed, " + e.getMessage());
							}
							"apk".equals(ext);
							share_file(selectedRes, localFolder, cacheFolder) ;
						}else if (items[position].equals(getResources().getString(R.string.context_menu_share_link))) {
							String fileName = selectedRes.get("itemText").toString();
							String folder = PathUtils.dirname(selectedRes.get("itemAbsPath").toString())+"/";
							String payload = folder.replace(CyvaToEnv.CYVATO_URL,"") + fileName;
							
							dialog2.cancel();
							share_link(payload, fileName);
						}else if (items[position].equals(getResources().getString(R.string.settings_downloads_label))) {
							ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>(); 
							temp_list.add(selectedRes);
							dialog2.cancel();
							ProcessFavoriteFiles task = new ProcessFavoriteFiles();
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, temp_list);
						}else if (items[position].equals(getResources().getString(R.string.context_menu_rename))) {
							handleRename(selectedRes, 1);
							dialog2.cancel();
						}else if (items[position].equals(getResources().getString(R.string.files_copy))) {
							handleCopy(selectedRes);
							dialog2.cancel();
							pick_target();	
						}else if (items[position].equals(getResources().getString(R.string.files_move))) {
							handleMove(selectedRes);
							dialog2.cancel();
							pick_target();	
						}else if (items[position].equals(getResources().getString(R.string.files_delete))) {
							dialog2.cancel();
							openDeleteDialog(selectedRes, true);
						}
						else if (items[position].equals(getResources().getString(R.string.context_menu_video_wizard))) {
							// pick_format is called before the dialog closes and the list adapter
							// is rebuilt.
							pick_format(selectedRes);
							dialog2.cancel();
							setResourceListAdapter();
						}
						}
				}
		 	};
			
		 	lv.setOnItemClickListener(lvclick);
		 	dialog2.show();			
			return;
		}
		
	}

	
}
