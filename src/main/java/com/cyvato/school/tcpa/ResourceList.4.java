package com.cyvato.school.tcpa;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.cyvato.school.tcpa.domain.DomainController;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.util.AppUtils;
import com.cyvato.school.tcpa.view.list.CustomImageStringAdapter;
import java.util.ArrayList;
import java.util.HashMap;

public class ResourceList extends AbstractListActivity{
	public static DomainController domain;
	/**
	 * The handlers below pass this static instance as the context for long toasts.
	 */
	public static ResourceList ma;
	private RelativeLayout titleSelector;
	private boolean change = false;
	private ListView resourceListView = null;
	private ImageButton homeBtn = null;
	public ImageButton filesdownloadBtn = null;
	private ImageButton backBtn = null;
	private TextView backTxt = null;
	private TextView refreshTxt = null;
	private ImageButton sortBtn = null;
	private Button file_process, file_add, file_select_all, file_ok, file_cancel;
	boolean innerChange = false;

	
	/**
	 * Multi mode states; IN_NORMAL (-1) means no paste or select-all is pending.
	 */
	public static int IN_NORMAL = -1;
	public static int IN_COPY_PASTE = 1;
	public static int IN_MOVE_PASTE = 2;
	public static int IN_SELECTALL = 3;
	
	private View.OnClickListener backBtnClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
		    // The button click is routed through onKeyDown as KEYCODE_BACK so it follows the same
		    // path as the hardware back key.
		    KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_SOFT_LEFT);  
		    onKeyDown(KeyEvent.KEYCODE_BACK,event);
		}
	};
	
	public int currentMode = IN_NORMAL;
	
	private void setNormalListener(){
		/* 將事件綁定 */
		resourceListView.setOnScrollListener(onListScroll);  // 文件列表滑動時的事件
		titleSelector.setOnClickListener(titleSelectListener);
		//返回上一頁
		backBtn.setOnClickListener(backBtnClick);
		backTxt.setOnClickListener(backBtnClick);
		//重新整理
		refreshTxt.setOnClickListener(refreshBtnClick);
		//排序
		sortBtn.setOnClickListener(sortBtnClick);
		//home_btn
		homeBtn.setOnFocusChangeListener(homeBtnFocusListener);
		filesdownloadBtn.setOnFocusChangeListener(filesdownloadBtnFocusListener);
		backBtn.setOnFocusChangeListener(backBtnFocusListener);
		sortBtn.setOnFocusChangeListener(sortBtnFocusListener);
		//====multi mode====
		//file_process_btn
		file_process.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// extract multiple selected files
				ArrayList<HashMap<String, Object>> al = new ArrayList<HashMap<String, Object>>();
				al = domain.getSelectedList(domain.getCurrentListItem());
				if(al.size()>0){
					// A single selection uses the ordinary long-press menu and then leaves multi
					// mode.
					if(al.size() == 1){
						HashMap<String, Object> selectedRes = al.get(0);
						showLongPressMenu(selectedRes);
						currentMode = IN_NORMAL;
						resetMultiMode();
					}else{	// multiple selection
						// Paths are normalised to carry the "/dav/webdav.php" prefix so the
						// GroupShared tests match, e.g. "/GroupShared/math" becomes
						// "/dav/webdav.php/GroupShared/math".
						String dir_path = domain.getCurrentURI();
						if(!dir_path.contains("/dav/webdav.php"))
							dir_path = "/dav/webdav.php" + dir_path;
						Log.d("debug_tag", "目錄 = " + dir_path);
						if(dir_path.contains("/dav/webdav.php/GroupShared")){
							try{
								// The folder is the item's absolute path with its name removed,
								// e.g. "/GroupShared/a/b.txt" minus "b.txt" gives
								// "/GroupShared/a/".
								String folder = al.get(0).get("itemAbsPath") + "";
								String file = al.get(0).get("itemText") + "";
								folder = folder.replace(file, "");
								ExtraMenuCheckPermission emcp = new ExtraMenuCheckPermission();
								// The permission lookup runs on the thread pool so several checks
								// do not wait on each other and the UI thread is not blocked.
								emcp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, folder);
							}catch(Exception e){
								Log.w("debug_tag", "權限檢查失敗, " + e.getMessage());
							}
						}else{
							// "-1" marks a location outside GroupShared, which gets the full menu.
							showExtraMenu("-1");
						}
					}
				}else{
					// Duration 0 is Toast.LENGTH_SHORT; the 1 used further down is
					// Toast.LENGTH_LONG.
					Toast.makeText(ResourceList.this, R.string.file_select_nothing, 0).show();	// 沒有選擇檔案的提示
				}
			}
		});
		// file_add_btn
		file_add.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(detectNetworkFailed() == false){
					String dir_path = domain.getCurrentURI();
					if(!dir_path.contains("/dav/webdav.php"))
						dir_path = "/dav/webdav.php" + dir_path;
					Log.d("debug_tag", "目錄 = " + dir_path);
					// This branch must stay before the next one: a path under a GroupShared
					// subfolder also contains "/dav/webdav.php/GroupShared", so swapping them
					// would refuse uploads everywhere in GroupShared. lastIndexOf(...) != -1 only
					// tests containment.
					if(dir_path.lastIndexOf("/dav/webdav.php/GroupShared/") != -1){
						// The upload task gets the path without the WebDAV prefix, and "4" as its
						// second argument.
						dir_path = dir_path.replace("/dav/webdav.php", "");
						Log.v("debug_tag", "dir_path = " + dir_path);
						CheckAndUpload CAU = new CheckAndUpload();
						CAU.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{dir_path, "4"});
					}else if(dir_path.lastIndexOf("/dav/webdav.php/GroupShared") != -1){	// 位於最高層的 GroupShared/ 目錄，不允許任何功能
						Toast.makeText(ResourceList.this, R.string.file_function_not_available, 1).show();
					}else{
						showDialog(4);
					}
				}
			}
		});
		// file_select_all_btn
		file_select_all.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// The button text flips with the mode so the next tap does the opposite.
				if(currentMode != IN_SELECTALL){
					currentMode = IN_SELECTALL;
					selectAllItems();
					file_select_all.setText(R.string.file_deselect_all_text);
				}else{
					currentMode = 0;
					deselectAllItems();
					file_select_all.setText(R.string.file_select_all_text);
				}
			}
		});
		file_ok.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(currentMode == IN_COPY_PASTE || currentMode == IN_MOVE_PASTE){
					if(currentMode == IN_MOVE_PASTE){
						// For a move, only the first held item is compared: if its path equals
						// current folder + "/" + its name, e.g. "/a/x.doc" against "/a" + "/" +
						// "x.doc", it already sits here and the move is refused.
						if(((HashMap) domain.getTmpListItem().get(0)).get("itemPath").toString().equals(domain.getCurrentURI() + "/" +
								((HashMap) domain.getTmpListItem().get(0)).get("itemText").toString())){
							resetMultiMode();
							AppUtils.showToastLong(ma, R.string.dont_move);
						}else{
							pasteFiles();
						}
					}else{
						pasteFiles();
					}
					// The list is rebuilt after either outcome so the selection marks disappear.
					setResourceListAdapter();
				}else{
					Log.i("debug_tag", "currentMode cant handle, " + currentMode);
				}
			}
		});
		file_cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				currentMode = IN_NORMAL;
				resetMultiMode();
				setResourceListAdapter();
			}
		});
		//====multi mode====
		
	}
	
	/**
	 * The playlist screen needs mounted external storage; otherwise only the no-SD dialog is
	 * shown.
	 */
	private void showPlaylistActivity() {
		if(isSDExist()){
			Log.d("debug_tag","playlist sd 檢查通過");
			Bundle b = new Bundle();
			b.putString("last_time_playlist_path", "");
			Intent i = new Intent();
	        i.putExtras(b);
	        
	        i.putExtra("last_location", domain.getCurrentURI());
			i.setClass(ResourceList.this, Playlists.class);
			// Both flags are set before the new activity starts, and open dialogs are dismissed
			// after it is launched.
			change=true;
			innerChange = true;
	        startActivity(i);
	        dismissAllDialog();
		}else{
			noSDDialog();//查不到 sd 卡的情況
		}
	}
	private boolean isSDExist(){
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return Environment.getExternalStorageState().equals("mounted");
	}
	private void noSDDialog(){
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setCancelable(true);
		b.setTitle("");
		b.setMessage(ResourceList.this.getString(R.string.nosd_deny_content));
		b.setPositiveButton(ResourceList.this.getString(R.string.nosd_confirm), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{		
			}
		});
		AlertDialog alert = b.create();
		alert.show();
	}
	
	
	/**
	 * The button side is a fifth of the screen dimension, e.g. 1080 / 5 = 216; any other
	 * orientation keeps the current size.
	 */
	private void setDialogButtonSize(ImageButton mainButton){
		ViewGroup.LayoutParams params = mainButton.getLayoutParams();
		int ori = getResources().getConfiguration().orientation;//取得螢幕方向
		switch (ori)
	    {
	    case Configuration.ORIENTATION_LANDSCAPE:
	    	params.width = CyvaToEnv.SCREEN_HEIGHT/5;
	    	params.height = CyvaToEnv.SCREEN_HEIGHT/5; 
	        Log.i("hey", "land screen height/5= "+params.width);
	        break;
	    case Configuration.ORIENTATION_PORTRAIT:
	    case -1:
	    	params.width = CyvaToEnv.SCREEN_WIDTH/5;
	    	params.height = CyvaToEnv.SCREEN_WIDTH/5; 
	        Log.i("hey", "land screen width/5= "+params.width);
	        break;
	    default: 
	        break;
	    }
		mainButton.setLayoutParams(params);
	}
	/**
	 * The image takes half the given size, e.g. 216 gives 108.
	 */
	private void setImageViewSize(ImageView iv,int imageSize){
		ViewGroup.LayoutParams params = iv.getLayoutParams();
		params.width = imageSize/2;
    	params.height = imageSize/2; 
    	iv.setLayoutParams(params);
	}

	
	/**
	 * The current folder is reopened without the WebDAV prefix; if nothing is left, e.g. from
	 * "/dav/webdav.php", the root "/" is opened.
	 */
	private void refresh_only(){
		String test;
		if(detectNetworkFailed() == false){
			test = domain.getCurrentURI().replace("/dav/webdav.php","");
			if("".equals(test) || test == null){
				test="/";
			}
			Log.i("debug_tag", "test = " + test);
			openFolder(test);
		}
	}
	
	// 顯示多選檔案的功能選單
		private void showExtraMenu(String permission){
			Log.d("debug_tag", "permission = " + permission);
			domain.getCurrentURI();
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.pop_msg, null);
				ArrayList<HashMap<String, Object>> al = new ArrayList<HashMap<String, Object>>();
				String[] content = null;
				int[] resourceId = null;
				// 0xFFFFFF has a zero alpha byte, so this background is fully transparent.
				int color=0xFFFFFF;
				view.setBackgroundColor(color);
				ListView lv = (ListView) view.findViewById(R.id.poplist);
				b.setTitle("");
					if("-2".equals(permission)){
						content = getResources().getStringArray(R.array.extra_menu_groupshare_root);
						resourceId = new int[content.length];
						for(int i=0; i<content.length; i++){
							HashMap<String, Object> item = new HashMap<String, Object>();
							item.put("string",content[i]);
							switch(i){
								case 0:	//取消
									item.put("icon", R.drawable.p_cancel);
									resourceId[i] = R.drawable.p_cancel;
									break;
							}
							al.add(item);
						}
					}else if("0".equals(permission) || "1".equals(permission) || "2".equals(permission) || "3".equals(permission)){
						content = getResources().getStringArray(R.array.extra_menu_groupshare);
						resourceId = new int[content.length];
						for(int i=0; i<content.length; i++){
							HashMap<String, Object> item = new HashMap<String, Object>();
							item.put("string",content[i]);
							// Icons are tied to array positions, so reordering the string array
							// without this switch pairs labels with the wrong icons; unmatched
							// positions keep resourceId 0.
							switch(i){
								case 0:	//下載
									item.put("icon", R.drawable.p_school_download);
									resourceId[i] = R.drawable.p_school_download;
									break;
								case 1:	//複製
									item.put("icon", R.drawable.p_save_as);
									resourceId[i] = R.drawable.p_save_as;
									break;
								case 2:	//複製到
									item.put("icon", R.drawable.p_coppy);
									resourceId[i] = R.drawable.p_coppy;
									break;
								case 3:	//取消
									item.put("icon", R.drawable.p_cancel);
									resourceId[i] = R.drawable.p_cancel;
									break;
							}
							al.add(item);
						}
					}else{
						content = getResources().getStringArray(R.array.extra_menu);
						resourceId = new int[content.length];
						for(int i=0; i<content.length; i++){
							HashMap<String, Object> item = new HashMap<String, Object>();
							item.put("string",content[i]);
							switch(i){
								case 0:	//下載
									item.put("icon", R.drawable.p_school_download);
									resourceId[i] = R.drawable.p_school_download;
									break;
								case 1:	//複製
									item.put("icon", R.drawable.p_save_as);
									resourceId[i] = R.drawable.p_save_as;
									break;
								case 2:	//複製到
									item.put("icon", R.drawable.p_coppy);
									resourceId[i] = R.drawable.p_coppy;
									break;
								case 3:	//移動
									item.put("icon", R.drawable.p_move);
									resourceId[i] = R.drawable.p_move;
									break;
								case 4:	//刪除
									item.put("icon", R.drawable.p_delete);
									resourceId[i] = R.drawable.p_delete;
									break;
								case 5:	//取消
									item.put("icon", R.drawable.p_cancel);
									resourceId[i] = R.drawable.p_cancel;
									break;
							}
							al.add(item);
						}
					}
				ListAdapter la = new CustomImageStringAdapter(this, content, resourceId);
				lv.setAdapter(la);
				b.setView(view);
				final AlertDialog dialog = b.create();
				AdapterView.OnItemClickListener lvclick = new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id)
					{
						// The array picked here must match the one showExtraMenu built the list
						// from, because position indexes into it; change both permission branches
						// together.
						int array;
							if("-2".equals(permission)){
								array = R.array.extra_menu_groupshare_root;
							}else if("0".equals(permission) || "1".equals(permission) || "2".equals(permission) || "3".equals(permission)){
								array = R.array.extra_menu_groupshare;
							}else{	// 其他情況使用完整選單
								array = R.array.extra_menu;
							}
						
						ArrayList<HashMap<String, Object>> target;
						ArrayList<HashMap<String, Object>> al = new ArrayList<HashMap<String, Object>>();
						String[] items = getResources().getStringArray(array);
						// Actions are matched by label text, not position, so a label that is in
						// none of the branches below falls through to the last else and leaves
						// multi mode.
						if(items[position].equals(getResources().getString(R.string.settings_downloads_label))){
							// 加入最愛
							dialog.cancel();
							// Favorite, download and copy run only for permission "-1", "1" or
							// "3"; move further down runs only for "-1".
							if("-1".equals(permission) || "1".equals(permission) || "3".equals(permission)){
								target = domain.getSelectedList(domain.getCurrentListItem());
								al = new ArrayList<HashMap<String, Object>>();
								for(HashMap<String, Object> m : target){
									if((boolean)m.get("itemType") == false){// file
										al.add(m);
									}else{
										al.add(m);
									}
								}
								if(al.size() == 0){
									AppUtils.showToastLong(ma, R.string.no_files_process);
									filesdownloadBtn.setSelected(false);
								}else{
									// Inside GroupShared the selection goes through a checking
									// task first; elsewhere it is processed directly.
									if(domain.getCurrentURI().contains("/GroupShared")){
										// 在學校檔案區先檢查權限
										CheckAndAddFavorite CAAF = new CheckAndAddFavorite();
										CAAF.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, al);
									}else{
										ProcessFavoriteFiles pff = new ProcessFavoriteFiles();
										pff.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, al);
									}									
								}
							}else{
								Toast.makeText(ResourceList.this, R.string.file_function_not_available, 0).show();
								filesdownloadBtn.setSelected(false);
							}
							setResourceListAdapter();
						}else if(items[position].equals(getResources().getString(R.string.extra_menu_download))){// 下載
							dialog.cancel();
							if("-1".equals(permission) || "1".equals(permission) || "3".equals(permission)){
								target = domain.getSelectedList(domain.getCurrentListItem());
								al = new ArrayList<HashMap<String, Object>>();
								for(HashMap<String, Object> m : target){
									if((boolean)m.get("itemType") == false){// file
										al.add(m);
									}else{
										al.add(m);
									}
								}
								if(al.size() == 0){
									AppUtils.showToastLong(ma, R.string.no_files_process);
									filesdownloadBtn.setSelected(false);
								}else{
									if(domain.getCurrentURI().contains("/GroupShared")){
										// 在遠端學校檔案區下載
										CheckAndMultiDownload CAMD = new CheckAndMultiDownload();
										CAMD.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, al);
									}else{
										// 直接執行下載
										ProcessDownloadFiles pdf = new ProcessDownloadFiles();
										pdf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, al);
										dialog.cancel();
									}
								}
							}else{
								Toast.makeText(ResourceList.this, R.string.file_function_not_available, 0).show();
								filesdownloadBtn.setSelected(false);
							}
							setResourceListAdapter();
						}else if(items[position].equals(getResources().getString(R.string.extra_menu_copy))){	// copy 功能開放
							dialog.cancel();
							if("-1".equals(permission) || "1".equals(permission) || "3".equals(permission)){
								al = domain.getSelectedList(domain.getCurrentListItem());
								if(al.size() == 0){
									AppUtils.showToastLong(ma, R.string.no_files_process);
									filesdownloadBtn.setSelected(false);
								}else{
									if(domain.getCurrentURI().contains("/GroupShared")){
										// 在遠端學校檔案區複製
										CheckAndCopy CAC = new CheckAndCopy();
										CAC.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, al);
									}else{
										Log.v("debug_tag", "not in gs");
										multiFileProcessCopy(al);
										setResourceListAdapter();
										pick_target();
									}
								}
							}else{
								Toast.makeText(ResourceList.this, R.string.file_function_not_available, 0).show();
								filesdownloadBtn.setSelected(false);
								setResourceListAdapter();
							}
						}else if(items[position].equals(getResources().getString(R.string.extra_menu_move))){	// move 功能開放
							dialog.cancel();
							// process move
							if("-1".equals(permission)){
								al = domain.getSelectedList(domain.getCurrentListItem());
								if(al.size() == 0){
									AppUtils.showToastLong(ma, R.string.no_files_process);
									filesdownloadBtn.setSelected(false);
								}else{
									if(domain.getCurrentURI().contains("/GroupShared")){
										// 在遠端學校檔案區不可執行移動
										Toast.makeText(ResourceList.this, R.string.file_function_not_available, 0).show();
										filesdownloadBtn.setSelected(false);
										setResourceListAdapter();
									}else{
										multiFileProcessMove(al);
									}
								}
								setResourceListAdapter();
								pick_target();
							}else{
								Toast.makeText(ResourceList.this, R.string.file_function_not_available, 0).show();
								filesdownloadBtn.setSelected(false);
								setResourceListAdapter();
							}
						}else if(items[position].equals(getResources().getString(R.string.extra_menu_delete))){	// delete 功能
							// process delete
							al = domain.getSelectedList(domain.getCurrentListItem());
							if(al.size() == 0){
								AppUtils.showToastLong(ma, R.string.no_files_process);
								filesdownloadBtn.setSelected(false);
							}else{
								// Delete has no permission gate; it is refused only when the path
								// contains "/GroupShared/" with a trailing slash.
								if(domain.getCurrentURI().contains("/GroupShared/")){
									Toast.makeText(ResourceList.this, R.string.file_function_not_available, 0).show();
									filesdownloadBtn.setSelected(false);
									setResourceListAdapter();
								}else{
									multiFileProcessDelete(al);
								}
							}
							setResourceListAdapter();
							dialog.cancel();
						}else if(items[position].equals(getResources().getString(R.string.extra_menu_stopshare))){
							dialog.cancel();
							// stop sharing
							al = domain.getSelectedList(domain.getCurrentListItem());
							stopsharing_multi(al, false);
						}else if(items[position].equals(getResources().getString(R.string.extra_menu_cancel))){	// cancel 功能開放
							// Both cancel and an unmatched label reset multi mode and rebuild the
							// list.
							currentMode = IN_NORMAL;
							resetMultiMode();
							setResourceListAdapter();
							dialog.cancel();
						}else{
							currentMode = IN_NORMAL;
							resetMultiMode();
							setResourceListAdapter();
							dialog.cancel();
						}
					}
				};
				lv.setOnItemClickListener(lvclick);
				dialog.show();
		}
		
	private void toast() {
	     
		Toast toast = new Toast(getApplicationContext());
		//取得LayoutInflater物件
		View view=getLayoutInflater().inflate(R.layout.spinner_item, null);
		//透過view物件來取得TextView物件
		TextView tv= (TextView)view.findViewById(R.id.sp_label);
		//設定顯示文字 
		tv.setText("what the fuuuu");
		//設定文字大小
		tv.setTextSize(40f);
		//設定文字顏色
		tv.setTextColor(Color.RED);
		//設定顯示位置(垂直置中對齊) 
		toast.setGravity(Gravity.CENTER_VERTICAL,0, 0);
		//設定toast要顯示多久  
		toast.setDuration(Toast.LENGTH_LONG);
		//設定要顯示的view
		toast.setView(view); 
		//顯示出來
		toast.show();
	}   
	
}
