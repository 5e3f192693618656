package com.cyvato.school.tcpa;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.cyvato.school.tcpa.command.OpenFileCommand;
import com.cyvato.school.tcpa.command.transfer.TransferController;
import com.cyvato.school.tcpa.domain.DomainController;
import com.cyvato.school.tcpa.environment.Item;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.image.LazyImageViewer;
import com.cyvato.school.tcpa.service.IconParser;
import com.cyvato.school.tcpa.service.SettingsInfo;
import com.cyvato.school.tcpa.util.AppUtils;
import com.cyvato.school.tcpa.util.AudioServlet;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.util.MimeTypeParser;
import com.cyvato.school.tcpa.util.MimeTypes;
import com.cyvato.school.tcpa.util.PathUtils;
import com.cyvato.school.tcpa.video.VideoViewer;
import com.cyvato.school.tcpa.view.list.CustomListAdapter;
import com.cyvato.school.tcpa.widget.IconGridAdapter;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Main component of the U-sync system; it coordinates UI, internal data and external events.
 */
public class ResourceList extends AbstractListActivity {
	public static DomainController domain;
	public static ResourceList ma;
	private static TransferController transfer = null;
	public static int IN_NORMAL = -1;
	public static int IN_COPY_PASTE = 1;
	public static int IN_MOVE_PASTE = 2;
	public static int IN_SELECTALL = 3;
	public static int IN_PICKFILE = 4;
	private static String debug_tag = "ResourceList";
	private SettingsInfo settings;
	private boolean change = false;
	private ListView resourceListView = null;
	private CustomListAdapter listAdapter = null;
	private ImageButton homeBtn = null;
	private CyvaToHandler h = null;
	private AudioServlet audioservlet = null;

	private String selectedFileName = "";//Item path that user selected
	// serverFileSize , tempModificationDate : store the values of itemPreciseSize and the modification date
	private long tempModificationDate = 0;
	private long serverFileSize = 0;
	private String openUploadFilePath = "";// Open file / play file path;

	public ImageButton filesdownloadBtn = null;
	private LinearLayout extra_menu_layout = null;
	private LinearLayout extra_menu_select_layout = null;
	private boolean video_player = true;
	boolean inGroupSharedTop = false;

	ArrayList<HashMap<String, Object>> backupList = new ArrayList<HashMap<String, Object>>();
	private Handler focus_alternate_handler = new Handler(); 
	public int currentMode = ResourceList.IN_NORMAL;

	public enum OPERATIONAFTERDOWNLOADFILE 
	{
		OPEN, SHARE, MYFAVORITE
	}
	
	public enum RefreshState 
	{
		Next, Back
	}

	private void initAndLogin() {
		
		// The listener is registered before the settings and handler exist, so events arriving
		// during this method may see them unset.
		domain.addEventListener(this);
		settings = new SettingsInfo(CyvaToSiteInfo.ID);
		settings.setSortType(CyvaToSiteInfo.LIST_SORT);
		settings.setAnimationState(CyvaToSiteInfo.ANIMATION_STATE);
		h = new CyvaToHandler(this);
		// transfer is static, so this replaces the controller used by the static download methods
		// for every caller.
		transfer = TransferController.newInstance();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Uri folderURI = intent.getData();
		// A data URI on the new intent opens that folder; without one the domain root is opened.
		openFolder(((folderURI != null) ?
				folderURI.toString() : domain.getRootURI()));
	}

	/**
	 * Binds the click, long click and focus listeners of the list and buttons.
	 */
	@Override
	public void setResourceListClickListener() {
		resourceListView.setOnItemClickListener(resourcelistItemClickListener);// Set resource list click event
		resourceListView.setOnItemLongClickListener(resourcelistItemLongClickListener);// Long press set the signal
		homeBtn.setOnClickListener(homeBtnItemClickListener);// Click the event of the return button
		filesdownloadBtn.setOnClickListener(filesdownloadBtnItemClickListener);
		// Move the selection to the top when the list gains focus
		resourceListView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Posting at the front of the queue runs the reset to the first row before
					// messages already waiting on this handler.
					focus_alternate_handler.postAtFrontOfQueue(new Runnable() {
						@Override
						public void run() {
							resourceListView.setSelection(0);
						}
					});
				}
			}
		});
	}

	/**
	 *  Builds the option menu depending on the selection mode and the current mode
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// // Group 0,1 for option menu
		menu.clear();
		// Group 1 holds the multi-select actions and group 0 the normal actions. Ids 7 to 13 and 1
		// to 5 identify the action, and the third argument sets the display order. Id 13 serves as
		// both "unselect all" and "cancel".
		if (filesdownloadBtn.isSelected()) 
		{
			menu.removeItem(0);
			menu.setGroupCheckable(1, true, true);
			menu.setGroupEnabled(1, true);
			menu.setGroupVisible(1, true);
			if (currentMode == ResourceList.IN_SELECTALL) 
			{
				menu.add(1, 7, 6, R.string.files_copy).setIcon(
						R.drawable.mutidata_copy);
				menu.add(1, 9, 7, R.string.files_move).setIcon(
						R.drawable.mutidata_move);
				menu.add(1, 10, 8, R.string.files_delete).setIcon(
						R.drawable.mutidata_delete);
				menu.add(1, 11, 9, R.string.files_myfavorite).setIcon(
						R.drawable.mutidata_favorite);
				menu.add(1, 13, 12, R.string.files_unselectedall).setIcon(
						R.drawable.mutidata_close);
			} 
			else if ((currentMode == ResourceList.IN_COPY_PASTE)
					|| (currentMode == ResourceList.IN_MOVE_PASTE)) 
			{
				menu.add(1, 8, 11, R.string.files_paste).setIcon(
						R.drawable.mutidata_paste);
				menu.add(1, 13, 12, R.string.dialog_cancel).setIcon(
						R.drawable.mutidata_close);
			}
			else
			{

				// When every file is already selected, the last slot offers "unselect all" instead
				// of "select all".
				if (Self_check_all()) 
				{
					menu.add(1, 7, 6, R.string.files_copy).setIcon(
							R.drawable.mutidata_copy);
					menu.add(1, 9, 7, R.string.files_move).setIcon(
							R.drawable.mutidata_move);
					menu.add(1, 10, 8, R.string.files_delete).setIcon(
							R.drawable.mutidata_delete);
					menu.add(1, 11, 9, R.string.files_myfavorite).setIcon(
							R.drawable.mutidata_favorite);
					menu.add(1, 13, 12, R.string.files_unselectedall)
					.setIcon(R.drawable.mutidata_close);
				} else 
				{
					menu.add(1, 7, 6, R.string.files_copy).setIcon(
							R.drawable.mutidata_copy);
					menu.add(1, 9, 7, R.string.files_move).setIcon(
							R.drawable.mutidata_move);
					menu.add(1, 10, 8, R.string.files_delete).setIcon(
							R.drawable.mutidata_delete);
					menu.add(1, 11, 9, R.string.files_myfavorite).setIcon(
							R.drawable.mutidata_favorite);
					menu.add(1, 12, 10, R.string.files_selectedall)
							.setIcon(R.drawable.mutidata_choose);
				}
			}

		} 
		else 
		{
			menu.removeItem(1);
			menu.setGroupCheckable(0, true, true);
			menu.setGroupEnabled(0, true);
			menu.setGroupVisible(0, true);
			
			if ((currentMode == ResourceList.IN_COPY_PASTE)
					|| (currentMode == ResourceList.IN_MOVE_PASTE)) 
			{
				menu.add(1, 8, 11, R.string.files_paste).setIcon(
						R.drawable.mutidata_paste);
				menu.add(1, 13, 12, R.string.dialog_cancel).setIcon(
						R.drawable.mutidata_close);
			} 
			else if (currentMode == ResourceList.IN_PICKFILE) 
            {
                
            } 
			else 
			{
				// With the multi-select button off, any mode other than paste or pick-file falls
				// back to normal, including IN_SELECTALL.
				currentMode = ResourceList.IN_NORMAL;				
				// not add when Stand in ROOT
				String path = DomainController.getCurrentURI()
						.replace("/dav/webdav.php", "");
				// After "/dav/webdav.php" is stripped, only the GroupShared top folder matches
				// exactly, so New and Upload are hidden there and stay available in its
				// subfolders.
				if (!"/GroupShared".equals(path))
				{
					menu.add(0, 1, 0, R.string.menu_new).setIcon(
											R.drawable.ic_menu_add_big);
					menu.add(0, 2, 1, R.string.menu_upload).setIcon(
												R.drawable.ic_menu_upload);
				}

				path.lastIndexOf("/GroupShared/");
				menu.add(0, 3, 2, R.string.menu_refresh)
						.setIcon(R.drawable.ic_menu_refresh_72_white);
				menu.add(0, 4, 3, R.string.menu_help).setIcon(
						android.R.drawable.ic_menu_help);
				menu.add(0, 5, 4, R.string.menu_settings).setIcon(
						android.R.drawable.ic_menu_preferences);
			}

		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Checks whether the number of selected items equals the number of files in the list.
	 * @return true or false
	 */
	private boolean Self_check_all()
	{
		int Self_check_item = 0;
		int file_type = 0;
		for (int i = 0; i < DomainController.getCurrentListItem().size(); i++) {
			if (DomainController.getCurrentListItem().get(i).get("itemListCheckBox").equals("selected"))
				Self_check_item++;
			if (!(Boolean) DomainController.getCurrentListItem().get(i)
					.get("itemType"))
				file_type++;
		}
		// Every selected row is counted, folder or not, but only files are counted in file_type.
		// An empty list gives 0 == 0 and returns true.
		if (Self_check_item == file_type)
			return true;
		else
			return false;
	}
	
	/**
	 * Setting adapters for resource list , there are 2 kinds of mode for us to handle :
	 * 1) GroupShared top
	 * 2) Normal mode
	 */
	public void setResourceListAdapters() {
		
		//Remove U-Drive when not in group-shared-Top
		ArrayList<HashMap<String, Object>> temp_list = DomainController.getCurrentListItem();
        // temp_list2 is the same object as temp_list, so removing from temp_list changes the list
        // being iterated and the list the adapter is given.
        ArrayList<HashMap<String, Object>> temp_list2 = temp_list;

        if (!inGroupSharedTop)
        {
            String path = DomainController.getCurrentURI().replace("/dav/webdav.php", "");
            path = path.trim();

            // The U-Drive filter is skipped at the GroupShared top, which shows backupList instead
            // of the current list.
            for (int i = 0; i < temp_list2.size(); i++) {
                HashMap<String, Object> res = temp_list2.get(i);
                if (("" + res.get("itemText")).equals("U-Drive")) { // ud-> u-drive

                    // The U-Drive entry is kept while copy or move paste is in progress and
                    // dropped in every other mode.
                    if (currentMode != ResourceList.IN_COPY_PASTE
                            && currentMode != ResourceList.IN_MOVE_PASTE)
                    {
                        temp_list.remove(res);
                        Log.d("debug_tag", "remove ud at " + i);
                    }
                }
            }
        }
		// The GroupShared top uses its own layout with owner and permission views, so it binds
		// eight view ids against six in normal mode.
		if (inGroupSharedTop) 
		{
		    listAdapter = new CustomListAdapter(this,
		                        backupList,
		                        R.layout.gs_file_listitem,
		                        Item.FileList.FILESS, 
		                        new int[] {R.id.GS_ResourceTextView,
		                                   R.id.GS_FileSizeTextView,
		                                   R.id.GS_LastModifiedTimeTextView,
		                                   R.id.GS_ResImageView,
		                                   R.id.GS_SyncStateImageView,
		                                   R.id.GS_OwnerNameTextView,
                                           R.id.GS_CheckBox1,
                                           R.id.GS_Permission});
			
		} 
		else 
		{
            listAdapter = new CustomListAdapter(this,
                                temp_list,
                                R.layout.file_listitem,
                                Item.FileList.FILES, 
                                new int[] {R.id.ResourceTextView,
                                           R.id.FileSizeTextView,
                                           R.id.LastModifiedTimeTextView,
                                           R.id.ResImageView,
                                           R.id.SyncStateImageView,
                                           R.id.CheckBox1});
		}

		resourceListView.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
	}
	
	private void setLayoutAnimation(RefreshState refresh) {
	}

	/**
	 * Update files history when user selected a file
	 */
	public void updateSelectedFileHistory() {
		domain.updateFileHistory(DomainController.getCurrentURI(), selectedFileName);
	}

	/**
	 * This method will clear all List Item and View all of them
	 */
	private void clearCurrentListItem() {
		// Clearing the shared current list also empties what the adapter shows, and both extra
		// menu bars are hidden.
		DomainController.getCurrentListItem().clear();
		listAdapter.reset(DomainController.getCurrentListItem());
		resourceListView.setVisibility(View.GONE);
		listAdapter.notifyDataSetChanged();
		resourceListView.setVisibility(View.VISIBLE);
		extra_menu_layout.setVisibility(View.GONE);
		extra_menu_select_layout.setVisibility(View.GONE);
	}


	/**
	 * Open selected file
     *
 	 * @param selectedRes Item in HashMap
     * itemText			-> file name
     * itemAbsPath		-> file full path
     * itemFilePath		-> local relative path
     * itemPreciseSize	-> file size(in Bytes)
     * itemType			-> true for folders
     * itemTime			-> last modified time , like '2012/07/30 12:30'
	 */
	private void openFile(HashMap<String, Object> selectedRes) 
	{
		//Check file existing
		if (!(Boolean)selectedRes.get("itemType")) 
		{
			File tmpFile;
			int dir_sum = 0;
			String dir = DomainController.getCurrentURI();
			String v[] = dir.split("/");
			for (int i = 0; i < v.length; i++) 
			{
				if (v[i].equals("dav") || v[i].equals("webdav.php") || v[i].equals("Shared")) 
				{
					dir_sum = dir_sum + i;
				}
			}

			String filetype = FileUtils.getExtension(selectedRes.get("itemText").toString()).toLowerCase();
			// Music and video open the local copy when one exists; otherwise they are streamed or
			// downloaded.
			if (IconParser.file_Icon(filetype) == R.drawable.music|| IconParser.file_Icon(filetype) == R.drawable.video) 
			{
				String localFolder = String.valueOf(DomainController.getLocalRootPath())
						+ selectedRes.get("itemFilePath").toString();
				if (FileUtils.getFileExists(localFolder)) 
				{
					new OpenFileCommand(ResourceList.this, localFolder).execute();
				} 
				else 
				{
					// dir_sum is the sum of the indexes of the "dav", "webdav.php" and "Shared"
					// segments. For example, "/dav/webdav.php/Shared" splits into "", "dav",
					// "webdav.php", "Shared", giving 1 + 2 + 3 = 6. Only when the sum is exactly 6
					// is the media file downloaded exclusively; any other sum streams it through
					// PlayTask.
					if (dir_sum != 6) 
					{
						audioservlet = AudioServlet.getInstance();
						Log.v("debug_tag","folder = "+ PathUtils.dirname(selectedRes.get("itemAbsPath").toString())+ "/");
						Log.v("debug_tag","fileName = "+ selectedRes.get("itemText").toString());

						String type;
						if (IconParser.file_Icon(filetype) == R.drawable.music)
						{
							type = "audio";
						}
						else 
						{
							type = "video";
						}
						PlayTask task = new PlayTask();
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, type,
								PathUtils.dirname(selectedRes.get("itemAbsPath").toString())+ "/", selectedRes.get("itemText").toString(),video_player+"");
					} 
					else 
					{
						Log.i(debug_tag, "else");
						monopolizeDownload(selectedRes, OPERATIONAFTERDOWNLOADFILE.OPEN);
					}
				}
			} 
			else //check GS directory by check parent directory of the file 
			{				
				String localFolder = String.valueOf(DomainController.getLocalRootPath())
						+ selectedRes.get("itemFilePath").toString();
				// (1)open image itemTime				
				if (IconParser.file_Icon(filetype) == R.drawable.image) 
				{
					String image_time = "" + selectedRes.get("itemTime");
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("pic_path", selectedRes.get("itemAbsPath").toString());
					intent.putExtras(bundle);
					intent.setClass(this, LazyImageViewer.class);
					startActivity(intent);
					return;
				}
				
				// (2) for File
				String name = "" + selectedRes.get("itemText");
				String dir_path = "" + selectedRes.get("itemAbsPath");
				dir_path = dir_path.replace(name, "");
				
				// Files under a GroupShared folder are checked and fetched in the background by
				// CheckAndDownload instead of using the cache logic below.
				if (dir_path.contains("/dav/webdav.php/GroupShared/")) 
				{
					// (2-1) if in GS mode
                    CheckAndDownload task = new CheckAndDownload();
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedRes);
				}
				else
				{
					// replace root path
					String cacheFolder = localFolder.replace(CyvaToEnv.CYVATO_LOCAL_DIR,CyvaToEnv.CYVATO_LOCAL_CACHE);
					Log.d("debug_tag", "cacheFolder = " + cacheFolder);
					tmpFile = new File(cacheFolder);
					if (tmpFile.exists()) 
					{
						try 
						{
							// check time is changed
							String remote_time = "" + selectedRes.get("itemTime");
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
							Date local_date = new Date(tmpFile.lastModified());
							
							// The remote time has minute precision and the local time has
							// millisecond precision. A remote 12:30 against a cache file written
							// at 12:30:20 the same minute opens the cache; against 12:29:59 it
							// downloads again.
							if (sdf.parse(remote_time).getTime() > local_date.getTime())
							{
								Log.d("debug_tag","\u9060\u7aef\u6a94\u6848\u6bd4\u8f03\u65b0, \u91cd\u65b0\u4e0b\u8f09");
								long filesize = Long.parseLong(selectedRes.get("itemPreciseSize").toString());
								String remote_path = "" + selectedRes.get("itemAbsPath");
								// Stripping CYVATO_URL leaves the server-relative path the download
								// task expects.
								remote_path = remote_path.replace(CyvaToEnv.CYVATO_URL, "");
								String fileName = "" + selectedRes.get("itemText");
								// The transmission alert is shown only when it is enabled, the
								// connection is 3G and the file is at least the configured size;
								// otherwise the download starts at once.
								if (CyvaToSiteInfo.TRANSMISSION_ALERT_STATE
										&& connectionIs3G()
										&& filesize >= CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE)
								{
									openTransmissionAlert(remote_path,cacheFolder, fileName);
								} 
								else
								{
									DownloadAndOpen task = new DownloadAndOpen();
									task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, remote_path,cacheFolder,fileName);
								}
							}
							else 
							{
								Log.d("debug_tag", "\u672c\u5730\u7aef\u5df2\u6709\u6a94\u6848, \u76f4\u63a5\u958b\u555f");
								new OpenFileCommand(ResourceList.this,cacheFolder).execute();
								
							}
						} catch (Exception e) 
						{
							Log.w("debug_tag", "convert date failed, "+ e.getMessage());
						}
					} 
					else 
					{
						long filesize = Long.parseLong(selectedRes.get("itemPreciseSize").toString());
						String remote_path = "" + selectedRes.get("itemAbsPath");
						remote_path = remote_path.replace(CyvaToEnv.CYVATO_URL, "");
						String fileName = "" + selectedRes.get("itemText");
						if (CyvaToSiteInfo.TRANSMISSION_ALERT_STATE && connectionIs3G()&& filesize >= CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE) 
						{
							openTransmissionAlert(remote_path,cacheFolder, fileName);
						} 
						else 
						{
							DownloadAndOpen task = new DownloadAndOpen();
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,remote_path, cacheFolder, fileName);
						}
					}
				}// end else
			}// end (2) else
		}
	}

	private void play_link(String link, String fileSize) 
	{
		Log.d("debug_tag", "play: " + link);
		PackageManager pm = getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		MimeTypes types = null;
		try 
		{
			MimeTypeParser parser = new MimeTypeParser();
			XmlResourceParser in = ResourceList.this.getResources().getXml(R.xml.mimetypes);
			types = parser.load(in);
		} 
		catch (Exception e) 
		{
			Log.w("debug_tag", "grab mime type failed, " + e.getMessage());
		}
		// The MIME type comes from the bundled mimetypes XML and is looked up by the link's name.
		intent.setDataAndType(Uri.parse(link),types.getMimeType(link));
		// Only activities able to view this URI and type are offered, next to the built-in player.
		List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
		showPlayIconGrid(resInfo, link, fileSize);
	}

	private void showPlayIconGrid(List<ResolveInfo> resInfo, String link,String fileSize) 
	{
		final AlertDialog dialog = new AlertDialog.Builder(ResourceList.this).create();
		LayoutInflater inflater = LayoutInflater.from(ResourceList.this);
		View alertView = inflater.inflate(R.layout.play_link_gridview, null);
		TextView title = (TextView) alertView.findViewById(R.id.dialog_title);
		title.setText(R.string.play_intent_chooser_dialog_title);
		MimeTypes types = null;
		try 
		{
			MimeTypeParser parser = new MimeTypeParser();
			XmlResourceParser in = ma.getResources().getXml(R.xml.mimetypes);
			types = parser.load(in);
		} 
		catch (Exception e) 
		{
			Log.w("debug_tag", "grab mime type failed, " + e.getMessage());
		}
		String mine_type = types.getMimeType(link);

		GridView gv = (GridView) alertView.findViewById(R.id.gridView);
		List<ResolveInfo> resInfo_filter = new ArrayList<ResolveInfo>();
		final List<Intent> intentList = new ArrayList<Intent>();
		// add U-sync Player
		Intent default_intent = new Intent(this, VideoViewer.class);
		default_intent.putExtra("type", "remote");
		default_intent.putExtra("dest", link);
		default_intent.putExtra("size", fileSize);
		ResolveInfo app = getPackageManager().resolveActivity(default_intent, 0);
		resInfo_filter.add(app);
		intentList.add(default_intent);
		
		for (ResolveInfo res : resInfo) 
		{
			String name = res.activityInfo.name;
			String package_name = res.activityInfo.packageName;
			Intent play = getPlayIntent(package_name,name, link, mine_type);
			resInfo_filter.add(res);
			intentList.add(play);
		}
		IconGridAdapter adapter = new IconGridAdapter(ResourceList.this,
				R.layout.play_link_gridview_item, resInfo_filter, -1);
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// change is set before the external player starts, so the activity can tell it was
				// left for playback.
				change = true;
				// position comes from the grid built on resInfo_filter, so it indexes intentList
				// only while both lists are filled in the same order.
				startActivity(intentList.get(position));
				dialog.dismiss();
			}
		});

		dialog.setView(alertView, 0, 0, 0, 0);
		dialog.show();
	}

	private Intent getPlayIntent(String package_name,String name, String link,String mina_type) 
	{
		Intent play = new Intent();
		play.setAction(Intent.ACTION_VIEW);
		// The explicit component sends the intent to the chosen activity only, and NEW_TASK starts
		// it in its own task.
		play.addCategory(Intent.CATEGORY_LAUNCHER);
		play.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		play.setDataAndType(Uri.parse(link), mina_type);
		ComponentName comp = new ComponentName(package_name, name);
		play.setComponent(comp);

		return play;
	}

	private void showError(int status, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Statuses 2, 3 and -2 have their own messages; every other status, including 0, shows the
		// fourth message.
		builder.setMessage((status == 2) ? this.getResources().getString(R.string.video_error_msg1)
				: (status == 3) ? this.getResources().getString(R.string.video_error_msg2)
				: (status == -2) ? this.getResources().getString(R.string.video_error_msg3)
				: this.getResources().getString(R.string.video_error_msg4));
		builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
			}
		});
		AlertDialog alert = builder.create();
		alert.setCancelable(true);
		alert.show();
	}
	
	private void openDownloadFile(String fileName,	String serverFileFolder, String davPath,long serverFileModificationDate, long preciseSize) 
	{
		// The server date, expected local path and size are stored before the exclusive open
		// starts.
		tempModificationDate = serverFileModificationDate;
		openUploadFilePath = String.valueOf(DomainController.getLocalRootPath())	+ serverFileFolder;
		serverFileSize = preciseSize;
		transfer.monopolizeOpenFile(ResourceList.this, fileName,serverFileFolder, davPath, serverFileModificationDate,preciseSize);
	}

	public void cancelMonopolizeDownloadFile(String fileName) 
	{
		refreshListTitle();
		refreshDataSetChanged();
		AppUtils.showToastLong(ResourceList.this,getResources().getString(R.string.toast_msg_opening_canceled) + " " + fileName);
	}
	
	/**
	 * Invoke the PS - Download
	 */
	public static void asyncDownloadFile(String absPath,
									String filePath, 
									long serverFileModificationDate,
									long serverFileModificationSize)
	{
		// Static entry points use ma as the context and the static transfer, so initAndLogin must
		// have run first.
		transfer.download(ma, absPath, filePath, serverFileModificationDate, serverFileModificationSize);
	}
	
	public static void asyncDownloadFile(String absPath,
									String filePath, 
									long serverFileModificationDate) 
	{
		Log.d("asyncDownload", "\u958b\u59cb\u5f8c\u53f0\u4e0b\u8f09");
		transfer.download(ma, absPath, filePath, serverFileModificationDate, serverFileModificationDate);
	}
	//Special download method into a target folder
	public static void asyncDownloadFavorite(String absPath,
									 String filePath,
									 long serverFileModificationDate,
									 long serverFileModificationSize,
									 String desFolder)
	{
		transfer.downloadEX(ma, absPath, filePath, serverFileModificationDate, serverFileModificationSize,desFolder);
	}
}
