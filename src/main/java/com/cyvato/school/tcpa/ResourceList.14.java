package com.cyvato.school.tcpa;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;
import com.cyvato.school.tcpa.command.DownloadFileCommand;
import com.cyvato.school.tcpa.domain.DomainController;
import com.cyvato.school.tcpa.environment.Item;
import com.cyvato.school.tcpa.environment.SiteEnum;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.service.FileInfoListComparator;
import com.cyvato.school.tcpa.service.PlayerService;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.util.PathUtils;
import com.cyvato.school.tcpa.view.list.CustomListAdapter;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ResourceList extends AbstractListActivity {

	
    private static String debug_tag = "ResourceList";
    
    public static DomainController domain;
    
    public static String playlist_path = "";
    public static String playlist_name = ""; 
  
    private static String currentPath = "";
    private HashMap<String, Object> tempSelectedResForAddToMyFavorite;
    
    private ArrayList<HashMap<String, Object>> download_list = new ArrayList<HashMap<String, Object>>();    
    
    ListView Filelist = null;
    public CustomListAdapter Filelist_adapter = null;
    private ArrayList<HashMap<String, Object>> file_list = null;
    private ArrayList<HashMap<String, Object>> song_list = new ArrayList<HashMap<String, Object>>();
    private ArrayList<HashMap<String, Object>> song_download_list = new ArrayList<HashMap<String, Object>>();
   
    
    private boolean file_browser = true;
    private boolean video_player = true;
    

   
    public void PicturesUpload1(final List<String> items, final List<String> paths)
    { 
    	transmissionAlertCheck(items,paths,TYPEINTRANSMISSION.ASYNCUPLOADFILE_MULTI);
    	// This runs right away, even while the mobile-data dialog may still be open.
    	setResourceListAdapter();
    }
    
    public void PicturesUpload(final List<String> items)
    {
    	for( int i=0 ; i< items.size() ; i++)
    	{
    		// Every upload in the batch is started with overwrite set to true.
    		asyncUploadFile(items.get(i).toString(), true);
    	}
    	setResourceListAdapter();
    }
    
    
    
    
    // *****the flag of object in transmission
    public static enum TYPEINTRANSMISSION {
    	MONOPOLIZEDOWNLOAD,
    	ASYNCDOWNLOADFILE,
    	ASYNCDOWNLOADFILE_MULTI,
    	ASYNCUPLOADFILE,
    	ASYNCUPLOADFILE_MULTI,
    	ASYNCDOWNLOADFILE_MULTI_FAVORITE
    }
    
    
    // *****the flag of operation after downloadfile
    public static enum OPERATIONAFTERDOWNLOADFILE {
    	OPEN,
    	SHARE,
    	MYFAVORITE
    }
    
    
    // *****To handle transmission Alert
    private class ObjectInTransmission
    {
    	 /**
    	  * Which fields are read depends on type: selectedRes for the single downloads, list for
    	  * the multi downloads, uploadSourcePath and uploadOverwrite for a single upload, and
    	  * multi_list for a multi upload.
    	  */
    	 TYPEINTRANSMISSION type;
    	 OPERATIONAFTERDOWNLOADFILE operationAfterDownloadFile;
    	 ArrayList<HashMap<String, Object>> list;
    	 HashMap<String, Object> selectedRes;
    	 boolean uploadOverwrite;
    	 String uploadSourcePath;
    	 List<String> multi_list;
    }
    
    public void transmissionAlertCheck(final List<String> items, final List<String> paths, final TYPEINTRANSMISSION type)
    {
    	if(CyvaToSiteInfo.TRANSMISSION_ALERT_STATE)
    	{
    		long totalSize = 0;
    		for(int i=0;i<items.size();i++)
    			totalSize+=Long.parseLong(paths.get(i));
    		  ObjectInTransmission myObj = new ObjectInTransmission();
    		  myObj.multi_list = items;
    		  myObj.type=type;
    		  transmissionAlertCheck(totalSize, myObj);
    	}
    	else
    	{
    		ObjectInTransmission myObj = new ObjectInTransmission();
    		myObj.multi_list = items;
    		myObj.type=type;
    		execTransmission(myObj);
    	}
    }
    
    /**
     * transmissionAlertCheck for a single selected resource
     */
    public void transmissionAlertCheck(final HashMap<String, Object> selectedRes, final OPERATIONAFTERDOWNLOADFILE operationAfterDownloadFile, final TYPEINTRANSMISSION type)
    {
    	   ObjectInTransmission myObj = new ObjectInTransmission();
    	   myObj.selectedRes=selectedRes;
    	   myObj.type=type;
    	   myObj.operationAfterDownloadFile = operationAfterDownloadFile;
    	   // itemSizeInNumber must be present and must parse as a long, or this throws before any
    	   // dialog appears.
    	   transmissionAlertCheck(Long.parseLong(selectedRes.get("itemSizeInNumber").toString()), myObj);
    }
    
    public void transmissionAlertCheck( final TYPEINTRANSMISSION type, final String filePath,final boolean checkOverwrite)
    {
    	   ObjectInTransmission myObj = new ObjectInTransmission();
    	   myObj.type=type;
    	   myObj.uploadSourcePath = filePath;
    	   myObj.uploadOverwrite = checkOverwrite;
 
    	 //取得待上傳檔案大小
    	   File file = new File(filePath);
    	   // File.length() returns 0 for a missing file, so a missing source stays below any
    	   // positive limit and goes straight to execTransmission.
    	   transmissionAlertCheck(file.length(),  myObj);
    }
    
    public void transmissionAlertCheck(final long amount, final ObjectInTransmission obj)
    {
    	  Log.d(debug_tag, "amount= "+amount);
   	      Log.d(debug_tag, "傳輸限制 = "+CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE);
    	  // The dialog appears only on mobile data and only when the size reaches the limit; any
    	  // other case, including an unknown connection type, starts the transfer at once.
    	  if(connectionIs3G()&&amount>=CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE)
	 	      openTransmissionAlertDialog(obj);
    	  else
	 	     execTransmission(obj);
    }

  /** 
   * 判斷是否為行動網路 
   *  
   * @return true：行動網路，false：WIFI網路 
   */  
  public boolean connectionIs3G(){  
      ConnectivityManager CM = (ConnectivityManager) this// 行動網路連線要透過ConnectivityManager  
              .getSystemService(CONNECTIVITY_SERVICE);  
      NetworkInfo info = CM.getActiveNetworkInfo();  
      boolean result = false;  
      try {  
          // getActiveNetworkInfo returns null when there is no active network; the exception is
          // caught and result stays false, so no network counts as not mobile.
          int netType = info.getType();  
          // 如果是 WIFI  
          if (netType == ConnectivityManager.TYPE_WIFI){   
              result = false;   
          // 如果是行動網路  
          } else if (netType == ConnectivityManager.TYPE_MOBILE){  
              result = true;   
          }  
      } catch (Exception e) {// 網路錯誤或不存在  
          Log.v("debug_tag", "取得連線類型失敗"+e.getMessage() );  
      }  
      return result;  
  } 
    
  
  
  
  private void execTransmission(final ObjectInTransmission obj)
  {
	   // There is no default branch, so a type without a case does nothing.
	   switch(obj.type)
	   {
		    case MONOPOLIZEDOWNLOAD:
		    	monopolizeDownload1(obj.selectedRes, obj.operationAfterDownloadFile);
		    	break;
		    	
		    case ASYNCDOWNLOADFILE:
				String absFilePath = obj.selectedRes.get("itemFilePath").toString(); 
				String davFilePath = obj.selectedRes.get("itemPath").toString();
				// These casts unbox, so the map must hold a Long under each key. A null value
				// throws NullPointerException, and an Integer throws ClassCastException.
				long serverFileModificationDate = (Long) obj.selectedRes.get("itemPreciseTime");
				long serverFileModificationSize = (Long) obj.selectedRes.get("itemPreciseSize");
				// These are static setters, called with this file's values before
				// asyncDownloadFile starts.
				DownloadFileCommand.setSize(serverFileModificationSize);
				DownloadFileCommand.setDate(serverFileModificationDate);					
				asyncDownloadFile(absFilePath, davFilePath, serverFileModificationDate, serverFileModificationSize);
				break;
				
		    case ASYNCDOWNLOADFILE_MULTI:
		    	multiFileProcessDownload(obj.list);
		    	break;
		    	
		   case ASYNCUPLOADFILE:
		        asyncUploadFile1(obj.uploadSourcePath,obj.uploadOverwrite);
		        break;
		        
		   case ASYNCUPLOADFILE_MULTI:
		   	    PicturesUpload(obj.multi_list);
		        break;
		      
		   case ASYNCDOWNLOADFILE_MULTI_FAVORITE:
			   multiFileProcessDownload(obj.list);
			   // addToMyFavorite takes no argument, so the field is set before each call; it holds
			   // the last entry when the loop ends.
			   for(HashMap<String, Object> selectedRes : obj.list) 
			   {
				   tempSelectedResForAddToMyFavorite = selectedRes;
			       addToMyFavorite();
			   }
			   break;
	   }
  }
  
  
  /**
   * asks before a large transfer over mobile data
   * 
   * @param obj
   */
  private void openTransmissionAlertDialog(final ObjectInTransmission obj) 
  {
      new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(R.string.transmission_alert_label)
            .setMessage(R.string.transmission_alert_txt)
            .setPositiveButton(R.string.transmission_alert_ok,
                    new DialogInterface.OnClickListener() 
                     {
                        public void onClick(DialogInterface dialog, int which)
                        {
                           execTransmission(obj);
                           // resetMultiMode runs on both buttons, so multi-select ends whether the
                           // user confirms or cancels.
                           resetMultiMode();
                        }
                     })
            .setNegativeButton(R.string.alert_dialog_cancel,
                     new DialogInterface.OnClickListener() 
                     {
                    	 public void onClick(DialogInterface dialog, int whichButton)
                    	 {
                    		 resetMultiMode();        
                    	 }
                     })
                     .show();
  }
 
    
    
   private void downloadFolder(final HashMap<String, Object> selectedRes)
    {
		 AlertDialog.Builder alert = new AlertDialog.Builder(this);
		 alert.setTitle("注意!!");
		 alert.setMessage("下載資料夾可能會很花時間 \n請問真的要下載嗎?");
		 
		 DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() 
		 {
			   public void onClick(DialogInterface dialog, int which) 
			   {
				    // Only one level is handled. Entries whose itemType is true are folders and
				    // are only logged, not downloaded.
				    ArrayList<HashMap<String, Object>> download_list = domain.getList( selectedRes.get("itemPath").toString() );
					for (HashMap<String, Object> item : download_list)
					{
						if (!(Boolean) item.get("itemType"))
						{ 
							
							Log.d(debug_tag, item.get("itemPath").toString());
							String serverFileFolder = item.get("itemFilePath").toString();
							String davFilePath = item.get("itemPath").toString();
							String localFolder = DomainController.getLocalRootPath() + PathUtils.dirname(serverFileFolder);
							// Files that already exist under the local root are skipped.
							if (!domain.checkLocalExist(localFolder,davFilePath))
							{ 
								long serverFileModificationDate = (Long) selectedRes.get("itemPreciseTime");								
								asyncDownloadFile(davFilePath,davFilePath, serverFileModificationDate);
							}
						}
						else
						{
							Log.d(debug_tag, "資料夾 -->" + item.get("itemPath").toString());
						}
					}
				}
		   };  
		   
		   alert.setPositiveButton("確定, 我要下載", OkClick);
		   alert.setNegativeButton("算了", null);
		   alert.show();
    }
   
  
  /**
   * asks before downloading and opening the selected resource over mobile data
   * 
   * @param selectedRes
   */
   private void openTransmissionAlert(final HashMap<String, Object> selectedRes) 
  {
        new AlertDialog.Builder(this)
              .setIcon(android.R.drawable.ic_dialog_info)
              .setTitle(R.string.transmission_alert_label)
              .setMessage(R.string.transmission_alert_txt)
              .setPositiveButton(R.string.transmission_alert_ok,
                      new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int which) 
                          {
                                         monopolizeDownload(selectedRes, OPERATIONAFTERDOWNLOADFILE.OPEN);
                                         resetMultiMode();
                          }
                       })
              .setNegativeButton(R.string.alert_dialog_cancel,
                       new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog,
                                                          int whichButton) {
                          	   resetMultiMode();            
                           }
                       })
                       .show();
    }
  
  
  /**
   * asks before downloading and opening a remote file over mobile data
   * 
   * @param remote_path
   * @param folder_path
   * @param fileName
   */
  private void openTransmissionAlert(final String remote_path, final String folder_path,final String fileName) 
  {
      new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(R.string.transmission_alert_label)
            .setMessage(R.string.transmission_alert_txt)
            .setPositiveButton(R.string.transmission_alert_ok,
                    new DialogInterface.OnClickListener() 
                     {
                        public void onClick(DialogInterface dialog, int which)
                        {
                        	DownloadAndOpen task = new DownloadAndOpen();
                  	        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { 
                  	        		remote_path,
                                    folder_path,
                                    fileName });
                        	resetMultiMode();
                        }
                     })
            .setNegativeButton(R.string.alert_dialog_cancel,
                     new DialogInterface.OnClickListener() 
                     {
                    	 public void onClick(DialogInterface dialog, int whichButton)
                    	 {
                    		 resetMultiMode();        
                    	 }
                     })
                     .show();
  }
    
   
    private void setFilelistAdapter()
    {
	Filelist_adapter = new CustomListAdapter(ResourceList.this,
		file_list, R.layout.filepicker_item, Item.PlaylistItem.ITEMSS,
		new int[] { R.id.fileImageView, R.id.song_title,
			R.id.song_length, R.id.mp3_checkbox });
	Filelist.setAdapter(Filelist_adapter);
	Filelist.setOnItemClickListener(FilelistClickListener);
	Log.d("debug_tag", "timer stop");
    }   
    
    /**
     * This reloads file_list from domain; the no-argument version reuses the current file_list.
     */
    private void setFilelistAdapter(String Path)
    {
	file_list = getSongs(Path);
	Filelist_adapter = new CustomListAdapter(ResourceList.this,
		file_list, R.layout.filepicker_item, Item.PlaylistItem.ITEMSS,
		new int[] { R.id.fileImageView, R.id.song_title,
			R.id.song_length, R.id.mp3_checkbox });
	Filelist.setAdapter(Filelist_adapter);
	Filelist.setOnItemClickListener(FilelistClickListener);
	Log.d("debug_tag", "timer stop");
    }
    
    
    private ArrayList<HashMap<String, Object>> getSongs(String Path)
    {
	ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, Object>> list = domain.getList(Path);
	
	FileInfoListComparator sorter = FileInfoListComparator.getComparator();
	SiteEnum.ListSortType sort = SiteEnum.toSortType(0);
	FileInfoListComparator.setSort(sort);
	Collections.sort(list, sorter);
	
	if (list != null)
	{
		
             
	    for (HashMap<String, Object> selectedRes : list)
	    {
	    	String fileName = selectedRes.get("itemFileText").toString();
			String web_location = selectedRes.get("itemAbsPath").toString();
			// Example: with playlist_path "/sdcard/a.m3u" and itemAbsPath CYVATO_URL + "/x/y.mp3",
			// local_location becomes "/sdcard/a/x/y.mp3".
			String local_location = playlist_path.replace(".m3u","");
			String dummy = web_location.replace(CyvaToEnv.CYVATO_URL, "");
			local_location += dummy;
			String type = selectedRes.get("itemType").toString();
			String fileExt = FileUtils.getExtension(fileName);
            fileExt = fileExt.toLowerCase();
			// Only folders and files whose extension is "mp3" in any letter case are kept. type is
			// itemType as text, and "true" marks a folder.
			if ("mp3".equals(fileExt) || Boolean.parseBoolean(type))
			{
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("itemText", selectedRes.get("itemText"));
				item.put("itemType", selectedRes.get("itemType"));
				item.put("itemPreciseTime", selectedRes.get("itemPreciseTime"));
				item.put("itemPreciseSize", selectedRes.get("itemPreciseSize"));
				
				
    		    item.put("Title", selectedRes.get("itemText"));
    		    item.put("Local_path", local_location);
    		    item.put("Path", web_location);
    		    item.put("TYPE", selectedRes.get("itemType"));
    		    item.put("itemType", selectedRes.get("itemType"));
    		    item.put("itemFilePath", selectedRes.get("itemFilePath"));
    		    item.put("itemPath", selectedRes.get("itemPath"));
    		    item.put("itemPreciseTime", selectedRes.get("itemPreciseTime"));
    		    item.put("itemPreciseSize", selectedRes.get("itemPreciseSize"));
    		    
    		    item.put("itemImage", selectedRes.get("itemImage")); // For Thumbnail load
    		    
    		    
    		    if (Boolean.parseBoolean(type))
    		    {
    		    	item.put("Image", R.drawable.folder_blue);
    		    }
    		    else
    		    {
    		    	item.put("Image", R.drawable.music);
    		    }
    		    
    		    // folders go first, songs are appended after them
    		    if (Boolean.parseBoolean(type))
    		    {
    		    	String dir_name = "" + selectedRes.get("itemText");
				    // These folder names are hidden by exact, case-sensitive match.
				    if ("GroupShared".equals(dir_name) || "MediaWizard".equals(dir_name)
					    || "Recycled".equals(dir_name))
				    {
					Log.v("debug_tag", "remove " + dir_name);
					continue;
				    }
				    // Only the displayed Title changes; itemText keeps "U-Drive".
				    if ("U-Drive".equals(dir_name)) 
					item.put("Title", ""+getString(R.string.udrive_label));
	
    				// "dir" marks a folder row and "" marks a song row.
    				item.put("CHECKBOX", "dir");
			result.add(item);
    		    }
    		    else
    		    {
    		    	item.put("CHECKBOX", "");
    		    	temp.add(item);
    		    }
    		
			}
			else
			{
				continue;
			}
	    }
	    	// Folders come first and songs follow, each group in the order of the sorted list.
	    	result.addAll(temp);
	
	}
	else
	{
	    Log.w(debug_tag, "沒音樂");
	}
	return result;
    }
    
       
    private void refresh() {
	Filelist_adapter.reset(file_list);
	Filelist_adapter.notifyDataSetChanged();
    }
    
    private void add_to_playlist() {
	/** make output path */
	String outpath = playlist_path;
	String encod = "UTF-8";

	/** output */
	int buffer_size = 8192;
	// The songs are copied here because song_list is cleared after they are written.
	song_download_list.addAll(song_list);
	try {
	    // The true flag opens the playlist file in append mode, so earlier entries are kept.
	    FileOutputStream fos = new FileOutputStream(outpath, true);
	    OutputStreamWriter osw = new OutputStreamWriter(fos, encod);
	    BufferedWriter out = new BufferedWriter(osw, buffer_size);

	    if (song_list.size() > 0) {
		for (HashMap<String, Object> item : song_list) {
		    Log.d("debug_tag", "寫入播放清單");
			
		    String RawData = "";
		    String text = "" + item.get("Title").toString();
			// The title must contain a dot. Without one, lastIndexOf returns -1, substring throws,
			// and the catch below ends the write early. Example: "song.mp3" writes "#EXTINF:-1,
			// song" and then the Path on the next line.
			int index = text.lastIndexOf(".");
			text = text.substring(0, index);
		    Log.v(debug_tag, "song: " + text);
			RawData += "#EXTINF:-1" + ", " + text  + "\n";
			fos.write((RawData + item.get("Path") + "\n").getBytes());
		}
		fos.close();
		song_list.clear();
		// The list is rebuilt from currentPath before it is refreshed, so the view matches what
		// domain returns now.
		setFilelistAdapter(currentPath);
		refresh();
	    } else {
	    	Toast.makeText(getApplication(), "新增", Toast.LENGTH_LONG).show();
	    }
	} catch (Exception e) {
	    Log.w(debug_tag, "error :" + e.getMessage());
	}
    }
    
    private void back_to_playnow(int status) {
	Bundle bundle = new Bundle();
	bundle.putString("playlist_path", playlist_path);
	bundle.putString("playlist_name", playlist_name);

	Intent intent = new Intent();
	intent.putExtras(bundle);
	intent.setClass(ResourceList.this, PlayNow.class);
	// Status 1 and status 2 both unregister this view, open PlayNow with the playlist extras and
	// finish; any other value does nothing.
	switch (status) {
	case 1:
	    GrabSongs task = new GrabSongs();
	    try {
		wait(3000);
	    } catch (Exception e) {
		Log.w("debug_tag", "wait() failed");
	    }
	    ViewManager.unRegister(ResourceList.this);
	    startActivity(intent);
			finish();
	    break;
	case 2:
		ViewManager.unRegister(ResourceList.this);
	    startActivity(intent);
	    finish();
	    break;
	default:
	    break;
	}
    }
    
 // 第一个参数是源文件，第二个参数是全新制定目录下的同名文件
    public static void copy(File source, File destination) throws IOException,
	    FileNotFoundException
    {
	// Returns without copying when the source is missing or the destination is the same file, so a
	// file is never opened for writing onto itself.
	if (!source.exists() || source.equals(destination))
	{
	    return;
	}
	// 获取文件名，没有的话自动创建，源文件文件夹内有几个文件这样就执行几次
	if (source.isFile())
	{
	    
	    FileInputStream fis = new FileInputStream(source);
	    FileOutputStream fos = new FileOutputStream(destination);
	    byte[] buffer = new byte[1024];
	    // 缓存空间是1024字节。
	    int temp;
	    // 本次读取的字节数
	    while ((temp = fis.read(buffer)) > 0) {
		fos.write(buffer, 0, temp);
	    }
	    fos.close();
	    fis.close();
	}
	
	else if (source.isDirectory())
	{ 
	    // 因为这个是目录，在新目录中也要创建相同的文件夹，然后递归的方式，其实这样的话有的子文件夹为空也少了点东西，但是问题不大。
	    // 要拷贝整个文件夹，在新路径下生成父文件夹名
	    if (!destination.exists())
	    {
	    	// mkdir creates only the last level, so the destination's parent must already exist.
	    	destination.mkdir();
	    }
	    // 源文件下的所有文件，夹，再判断拷贝。先判断，在递归
	    File[] files = source.listFiles();
	    for (File file : files)
	    {
		// Each child keeps its name under the destination, and the copy recurses into subfolders.
		copy(file, new File(destination, file.getName()));
	    }
	}
    }

    private void AddFullDir(final ArrayList<HashMap<String, Object>> dir_list, String dir_name)
    {
	AlertDialog.Builder alert = new AlertDialog.Builder(this);
	alert.setTitle("新增資料夾內音樂");
	String content = "資料夾內的音樂：\n";
	for (HashMap<String, Object> item : dir_list)
	{
	    // Only a lowercase ".mp3" is removed from the shown titles.
	    content += item.get("Title").toString().replace(".mp3", "") + "\n";
	}
	alert.setMessage(content);

	DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener()
	{
	    public void onClick(DialogInterface dialog, int which)
	    {
		// Order matters: the songs are queued, then written to the playlist, then the screen
		// returns to PlayNow with status 2.
		song_list.addAll(dir_list);
		add_to_playlist();
		back_to_playnow(2);
	    }
	};

	alert.setPositiveButton("新增", OkClick);
	alert.setNegativeButton("取消", null);
	alert.show();
    }
    
    private void restore_record() {
	SharedPreferences settings = getSharedPreferences("pref",
		MODE_PRIVATE);
	// Both settings default to true when nothing has been saved.
	file_browser = settings.getBoolean("pref_file_browser", true);
	video_player = settings.getBoolean("pref_video_player", true);
    }

    private void save_record() {

    }
    
    private void command_sender(int cmd) {
	Intent j = new Intent();
	j.putExtra("cmd", cmd);
	// Only cmd varies; the playlist extras and song_index are fixed values.
	j.putExtra("playlist_name", "dummy");
	j.putExtra("playlist_path", "dummy");
	j.putExtra("song_index", 0);
	j.setClass(ResourceList.this, PlayerService.class);
	startService(j);
    }

    // 删除文件或文件夹
    public static void delete(File file) throws IOException,
	    FileNotFoundException
    {
    	if (file.exists())
	    {
    	    if (file.isDirectory())
	    {
    		File[] files = file.listFiles();
    		// Children are deleted first because File.delete does not remove a directory that
    		// still holds entries.
    		for (File f : files) {
    		    delete(f);
    		}
    	    }
    	    // The result of delete is not checked, so a failed deletion passes silently.
    	    file.delete();
	    }
    
    }
 
}
