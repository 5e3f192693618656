/*
 * Lets the user pick a destination folder under /mnt/sdcard and copies or moves into it the files
 * held in DomainController's pending list. getHistoryDir lists a folder on a background thread
 * into listItem, then myThreadHandler rebuilds the adapter and sets the activity title to that
 * folder. The title holds the current path, and both Back and the send action read it. Tapping a
 * folder reloads the list there, and Back goes up one level until the parent is /mnt/, where the
 * screen closes. Send copies each pending file into the titled folder on a worker thread, renaming
 * clashes, and myThreadHandler1 then refreshes Favorites, shows the result and clears the pending
 * list.
 */
package com.cyvato.school.tcpa;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvato.school.tcpa.command.transfer.TransferController;
import com.cyvato.school.tcpa.domain.DomainController;
import com.cyvato.school.tcpa.environment.Item;
import com.cyvato.school.tcpa.environment.SiteEnum;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.event.DomainErrorEventListener;
import com.cyvato.school.tcpa.service.FileInfoListComparator;
import com.cyvato.school.tcpa.service.IconParser;
import com.cyvato.school.tcpa.service.SettingsInfo;
import com.cyvato.school.tcpa.service.db.DataBaseHelper;
import com.cyvato.school.tcpa.util.AppUtils;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.util.PathUtils;
import com.cyvato.school.tcpa.util.UnitUtils;
import com.cyvato.school.tcpa.view.list.CustomListAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class Location_SendFileDialog extends AbstractListActivity implements DomainErrorEventListener
{
	private SettingsInfo settings;
	
	// Custom Object
	private CustomListAdapter listAdapter				= null;					// 定義列表 Adapter
	private CyvaToHandler h								= null;		
	private DataBaseHelper myDBHelper					= null;
	private DomainController domain						= null;
	private TransferController transfer					= null;
	/**
	 * Snapshot of the pending files taken from DomainController when Send starts; each map
	 * supplies ItemLocalPath as the source and itemText as the file name.
	 */
	private static ArrayList<HashMap<String, Object>> fa_Files_mdata;

	// UI
	private ListView resourceListView					= null;
	private TextView emptyText							= null;
	private Button cancelBtn							= null;	
	private Button sendFileBtn							= null;
	private Dialog loadingProgressDialog				= null;	
	/**
	 * Back closes the screen when the title's parent path equals this prefix; together with
	 * sdcardPath it forms the start folder /mnt/sdcard/.
	 */
	private static String rootPath = "/mnt/";
	private static String sdcardPath = "sdcard/";
	/**
	 * Static and shared by folder loading and sending, so each handler dismisses whichever dialog
	 * was stored last.
	 */
	private static ProgressDialog progressDialog = null;	
	private Uri fileURI = null;
	/**
	 * Operation name from the SD_CM extra; only an exact match with the files_move string deletes
	 * sources, and files_move or files_copy choose the completion toast.
	 */
	private String SD_Process = null;
	
	// Other
	ArrayList<HashMap<String, Object>> listItem	= null;
	
	// 實作列表項目 OnItemClickListener 事件
	private AdapterView.OnItemClickListener resourcelistItemClickListener = new AdapterView.OnItemClickListener()
	{
		// Only folder entries (itemType true) react; a tap on a file does nothing.
		@SuppressWarnings("unchecked")
		public void onItemClick(
				AdapterView<?> parent, 
				View view, 
				int position, 
				long id)
		{
			// 取得目前點選的資源項目資料
			HashMap<String, Object> selectedRes = (HashMap<String, Object>)
				parent.getAdapter().getItem(position);
			
			// 依照項目類型進行動作
			if ((Boolean)selectedRes.get("itemType") == true)
			{	// 如果選取項目為資料夾
				String aUri = selectedRes.get("itemAbsPath").toString();
				openFolder(aUri);
			}
		}
	};
	
	// 實作 Button 元件 OnClickListener 事件
	private View.OnClickListener cancelBtnClickListener = new View.OnClickListener()
	{
		// Leaves without copying: refreshFavorites finishes the activity, and the pending list is
		// cleared so a later send starts empty.
		public void onClick(View view)
		{
			Location_SendFileDialog.this.onPause();
			refreshFavorites();
			DomainController.resetTmpListItem_fa();
		}
	};
	
	private View.OnClickListener sendFileBtnClickListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
				// Blocks the screen with a non-cancelable spinner until myThreadHandler1 dismisses
				// it after the copy loop.
				progressDialog = ProgressDialog.show(Location_SendFileDialog.this,getString(R.string.msg_progress_loading),getString(R.string.msg_progress_login), true, false);
				new Thread(
						new Runnable()
						{
							public void run()
							{
								Location_SendFileDialog.this.onPause();
								fa_Files_mdata = DomainController.getTmpListItem_fa();
								boolean failed = false;
								for(int i = 0 ; i < fa_Files_mdata.size() ; i++)
								{
									String handledfp = fa_Files_mdata.get(i).get("ItemLocalPath").toString();
									String handledfn = fa_Files_mdata.get(i).get("itemText").toString();
									// The target folder is the current title, so each copy lands
									// in the folder shown on screen.
									String target_path = getListTitle() + "/" + handledfn;
									int i_insert = 1;
									// Tries names until one is free: with a.txt already listed,
									// the next try is (1)a.txt, then (2)a.txt; each try rebuilds
									// from the original itemText, so prefixes do not stack.
									future:for(;;)
									{
										String act_finame = PathUtils.filename(handledfn);
										if(isExistInCurrentList(act_finame) > 0)	//檔名要更換
										{
											handledfn = "(" + i_insert + ")" + fa_Files_mdata.get(i).get("itemText").toString();
										    i_insert ++;
											continue future;
										}
										else										//檔名未重覆，可複製
										{
											try
											{
												target_path = getListTitle() + "/" + handledfn;
												SDcopy(handledfp,target_path);
											}
											catch (Exception e)
											{
												// A failed copy is logged, a partial target is
												// removed while the source is still there, and the
												// loop goes on to the next file. The failure is
												// reported instead of the completion message.
												e.printStackTrace();
												if (new File(handledfp).exists()) new File(target_path).delete();
												failed = true;
											}
											// Leaves the retry loop after one copy attempt,
											// whether it worked or not.
											break future;
										}
									}
								}
						
								// Message 1 reports at least one failed file and 0 a full run; the
								// handler picks the toast from it.
								myThreadHandler1.sendEmptyMessage(failed ? 1 : 0);						
							}
						}
				).start();	
		}
		// Counts entries of the shown folder whose itemFileText equals the name; folders have an
		// empty itemFileText, so only file names can clash.
		private int isExistInCurrentList(String act_finame)
		{
			int isExist_item = 0;
			for(int i = 0 ; i < listItem.size() ; i++)
			{
				Object current_finame = listItem.get(i).get("itemFileText");
				if(current_finame.equals(act_finame))
					isExist_item ++;
			}
			return isExist_item;
		}
		// Created on the UI thread along with the listener, so handleMessage runs there and may
		// touch views after the worker thread ends.
		private Handler myThreadHandler1 = new Handler() 
		{
	        public void handleMessage(Message msg)
	        {
	        	refreshFavorites();
	            progressDialog.dismiss();
	            // A failed file (what 1) shows the failure. Otherwise SD_Process picks the toast, and
	            // any value other than files_move or files_copy completes with no toast.
	            if(msg.what == 1)
	            	AppUtils.showToastLong(Location_SendFileDialog.this, R.string.execution_failed);
	            else if(SD_Process.equals(getString(R.string.files_move)))
	            	AppUtils.showToastLong(Location_SendFileDialog.this, R.string.move_complete);	            	
	            else if(SD_Process.equals(getString(R.string.files_copy)))
	            	AppUtils.showToastLong(Location_SendFileDialog.this, R.string.copy_complete);
	            DomainController.resetTmpListItem_fa();
	        }
		};
		
	};
	
	// 定義自動 Refresh 列表 Listener
	private Handler myThreadHandler = new Handler()
	{
		// Runs on the UI thread after each background listing; an empty result leaves the old
		// adapter and title in place, and the spinner is dismissed in every case.
		public void handleMessage(Message msg)
		{			
			if(listItem.size() != 0)
			{
				emptyText.setText("");
				setResourceListAdapter();
				refreshListTitle();
			}
			progressDialog.dismiss(); 
		}
	};
	
	/**
	 * Expects the launching intent to carry extras with SD_CM; without extras b is null and
	 * reading it throws.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        Intent i = getIntent();
        Bundle b = i.getExtras();
        SD_Process = b.getString("SD_CM");
		initializeUI();														// 初始化 Resource List UI
		// The title is the start folder even when it is empty, so Back and Send use that path.
		setTitle(rootPath + sdcardPath.substring(0, sdcardPath.length() - 1));
		// 於背景產生檔案列表，完成後由 myThreadHandler 更新列表。
		getHistoryDir(rootPath + sdcardPath);
		// 設定使用者於畫面上操作檔案列表或功能按鈕時所要執行的 Click Listener
		setResourceListClickListener();
	}
	
	// 初始化 Resource List UI
	private void initializeUI()
	{
		setContentView(R.layout.location_sendfile);				
		resourceListView = (ListView)findViewById(R.id.ResourceListView);		// 取得檔案列表元件參考
		emptyText = (TextView)findViewById(R.id.SendFile_EmptyTextView);		// 取得檔案列表為空值時欲顯示的文字標籤元件參考
		cancelBtn = (Button)findViewById(R.id.SendFile_Cancel_Button);			// 取得 Cancel 按鈕元件
		sendFileBtn = (Button)findViewById(R.id.Send_This_Folder_Button);
	}
	
	// 實作每次檔案或目錄被點選時都要執行的動作
	public void setResourceListClickListener()
	{
		// Must run after initializeUI, since it attaches listeners to the views found there.
		resourceListView.setOnItemClickListener(resourcelistItemClickListener);
		cancelBtn.setOnClickListener(cancelBtnClickListener);
		sendFileBtn.setOnClickListener(sendFileBtnClickListener);
	}
	// SD Card FileS Copy
	private void SDcopy(String handledfp, String target_path) throws Exception
	{
		// Streams the source in 4096-byte chunks until read returns -1, so a file of any size
		// copies with a fixed buffer.
		byte buffer[] = new byte[4096];// 定義資料暫存區 
		FileInputStream fis = new FileInputStream(handledfp);// 放入資料來源名稱 
		FileOutputStream fos = null;
		try
		{
		fos = new FileOutputStream(target_path);// 放入要放入的位址 
		int size;
		while ((size = fis.read(buffer, 0, buffer.length)) != -1) 
		{ fos.write(buffer, 0, size); }
		// For a move, the source is deleted only after the whole copy has been written, and
		// Favorites is told through Del_SDfile.
		if(SD_Process.equals(getString(R.string.files_move)))
		{			
			File del_file = new File(handledfp);
			del_file.delete();
			Favorites.Del_SDfile();
		}			
		}
		finally
		{
			// The nested finally closes the output even if closing the input throws.
			try
			{
				fis.close();
			}
			finally
			{
				if (fos != null)
					fos.close();
			}
		}
		return;
	}		     
	private void refreshFavorites()
	{
	    // Re-sorts the Favorites list and pushes it to its adapter so that screen reflects moved
	    // files, then finishes this activity; every caller uses it to leave.
	    ArrayList<HashMap<String,Object>> list = Favorites.getMyFavorites();
	    Favorites.sortByName(list);
	    Favorites.favoriteItemListAdapter.reset(list);
	    Favorites.favoriteItemListAdapter.notifyDataSetChanged();
	    Location_SendFileDialog.this.finish();
	}
	
	@SuppressWarnings("unchecked")
	public static void sortByName(ArrayList<HashMap<String,Object>> list)
	{
		Comparator com 	= new FileInfoListComparator.SortByName();
		
		// The sort type is set on the comparator statically from CyvaToSiteInfo.LIST_SORT before
		// each sort.
		FileInfoListComparator.setSort(SiteEnum.toSortType(CyvaToSiteInfo.LIST_SORT));
		Collections.sort(list, com);
		
	}
	
	private ArrayList<HashMap<String, Object>> getHistoryDir(final String Rootpath)
	{
		// Shows the spinner, then builds a fresh list on a worker thread; myThreadHandler takes
		// over when message 0 arrives. The value returned is the field as it stands when the
		// thread starts, not the new listing.
		progressDialog = ProgressDialog.show(this, getString(R.string.msg_progress_loading),getString(R.string.msg_progress_login), true, false);
		new Thread(
				new Runnable()
				{
					public void run()
					{
						// A new list is assigned rather than cleared, so the adapter keeps its old
						// data until setResourceListAdapter binds this one.
						listItem = new ArrayList<HashMap<String, Object>>();
						File f = new File(Rootpath);
						File[] files = f.listFiles();// 列出所有檔案
						// An unreadable path or a non-folder gives null here; the empty array then
						// yields an empty listing.
						if (files == null)
							files = new File[0];
						for (int i = 0; i < files.length; i++) 
						{
							HashMap<String, Object> map = new HashMap<String, Object>();						 
							File file = files[i];
							// Skips the app's content folder, hidden names starting with a dot,
							// and two fixed names.
							if (!file.getName().equals(CyvaToEnv.CONTENT_FOLDER_NAME) && !file.getName().substring(0, 1).equals(".") && !file.getName().equals("com.vbox.android") && !file.getName().equals("iDC"))
							{
								// Folders carry itemType true and empty file fields, which the
								// item click and the clash check rely on.
								if(file.isDirectory())// 資料夾
								{
									map.put("itemDirText", file.getName());
									map.put("itemFileText", "");
									map.put("itemSize", "");
									map.put("itemTime", UnitUtils.convertTime(file.lastModified()));
									map.put("itemDirImage", String.valueOf(R.drawable.folder_blue));
									map.put("itemFileImage", "");
									map.put("itemSyncStateIcon", "");
									map.put("itemType", true);
									map.put("itemAbsPath", file.getPath());
									map.put("itemPath", file.getParent());
                					map.put("itemText", file.getName());
								}
								else// 檔案
								{
									map.put("itemDirText", "");
									map.put("itemFileText", file.getName());
									map.put("itemSize", UnitUtils.convertUnit(file.length()));
									map.put("itemTime", UnitUtils.convertTime(file.lastModified()));
									map.put("itemDirImage", "");
									// The icon is chosen from the lower-cased file extension.
									map.put("itemFileImage", String.valueOf(IconParser.file_Icon(
											FileUtils.getExtension(
												file.getName()).toLowerCase())));
									map.put("itemSyncStateIcon", "");
									map.put("itemType", false);
									map.put("itemAbsPath", file.getPath());
									map.put("itemPath", file.getParent());
                					map.put("itemText", file.getName());
								}						 
								listItem.add(map);
							}	
						}
						// Sorted here on the worker thread and again in setResourceListAdapter.
						sortByName(listItem);
						myThreadHandler.sendEmptyMessage(0); 
					}
				}
		).start();		
		return listItem;
	}


	public void setResourceListAdapter()
	{
		sortByName(listItem);
		// A new adapter is built over the current listItem on each load.
		listAdapter = new CustomListAdapter(
				this, 
				listItem, 
				R.layout.location_send_file_listitem,
				Item.FileList.ITEMS_FOR_SEND_FILE,
				new int[] {
						R.id.DirTextView, 
						R.id.FileTextView,
						R.id.FileSizeTextView, 
						R.id.LastModifiedTimeTextView,
						R.id.Dir_ResImageView, 
						R.id.File_ResImageView,
						R.id.SyncStateImageView });
		
		resourceListView.setAdapter(listAdapter);
	}
	
	/**
	 * Back uses the title as the current path: for /mnt/sdcard the part up to the last slash is
	 * /mnt/, which equals rootPath, so the screen closes; for /mnt/sdcard/Music the folder
	 * /mnt/sdcard/ is loaded instead and the key is consumed.
	 */
	public boolean onKeyDown(int keyCode, final KeyEvent event)
	{	
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if((getTitle().toString()).substring(0, (getTitle().toString()).lastIndexOf("/") + 1).equals(rootPath))
			{
				onPause();
				refreshFavorites();
				DomainController.resetTmpListItem_fa();	
				return super.onKeyDown(keyCode, event);
			}
			else
			{
				if(emptyText.getText().length() != 0)
				{
					emptyText.setText("");
				}
				getHistoryDir((getTitle().toString()).substring(0, (getTitle().toString()).lastIndexOf("/") + 1));
			}				
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Starts loading the tapped folder; when the list is empty at this point, it sets the title to
	 * the folder and shows the empty-folder text, because myThreadHandler leaves the title
	 * unchanged for an empty result.
	 */
	private void openFolder(String folderURI)
	{		
		String aUri = folderURI;
		listItem.clear();
		getHistoryDir(aUri);
		if(listItem.size() == 0)
		{			
			listAdapter.notifyDataSetChanged();													// 重新顯示檔案列表 
			setTitle(aUri);																		// 重設檔案列表標題為新資料夾節點名稱													
			emptyText.setText(R.string.empty_folder);	// 顯示資料夾為空的提示
		}
	}

	public void refreshDataSetChanged()
	{
		
	}
	
	public void refreshListView(ResourceList.RefreshState state)
	{
		
	}

	/**
	 * Takes the path from the first entry's itemPath, its parent folder, so the title names the
	 * folder just listed; it is only called for non-empty lists.
	 */
	public void refreshListTitle()
	{
		if(listItem != null)
			setTitle(listItem.get(0).get("itemPath").toString());
		else
			setTitle(rootPath);
	}

	/**
	 * Current folder path as kept in the title; Send builds its target paths from it.
	 */
	public String getListTitle()
	{
		return getTitle().toString();
	}

	public Dialog getLoadingProgressDialog()
	{
		return loadingProgressDialog;
	}

	public DomainController getDomain()
	{
		return domain;
	}

	public void createFirstLoadingListThread()
	{
		
	}

	public CyvaToHandler getHandler()
	{
		return h;
	}

	public void dismissLoadingProgressDialog()
	{
		loadingProgressDialog.dismiss();
	}

	public void showLoadingDialog()
	{
		
	}

	public void afterAsyncDownloadDone(String fileURI, String fileName)
	{
		
	}

	public void afterAsyncUploadDone(String fileURI,
			String fileName, int size,
			long modifyTime)
	{
		
	}
	
	public void addToMyFavorite()
	{
		
	}

}
