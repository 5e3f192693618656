/*
 * Shows one remote WebDAV folder as a list and lets the user browse into folders, go back up,
 * stream music and video, view images, download and open other files, rename, create folders,
 * select several items to delete, share short links and request video conversions. GrabData
 * creates and logs in the shared client mani and makes the first listing; ReadFolder, RefreshList,
 * OpenFile and the delete and create-folder threads then call that same client, so they depend on
 * GrabData having run first. Each listing replaces file_list as a whole and the adapter is rebuilt
 * around it. Before ReadFolder leaves a folder, it records that folder's list in tempManager, and
 * back navigation takes lists from there. Network work runs in AsyncTasks on the thread pool or in
 * plain threads, and results come back through onPostExecute or Handlers. currentMode decides
 * whether a tap opens an item or toggles its selection, and which menu onPrepareOptionsMenu
 * inflates.
 */
package com.cyvato.school.tcpa.tab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.cyvato.school.tcpa.Help;
import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.command.Command;
import com.cyvato.school.tcpa.command.OpenFileCommand;
import com.cyvato.school.tcpa.domain.TemporaryManager;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.image.LazyImageViewer;
import com.cyvato.school.tcpa.service.FileInfoListComparator;
import com.cyvato.school.tcpa.service.IconParser;
import com.cyvato.school.tcpa.service.ShareData;
import com.cyvato.school.tcpa.service.WebDavManipulate;
import com.cyvato.school.tcpa.service.exception.ErrorURLException;
import com.cyvato.school.tcpa.service.exception.CyvaToFileNotFoundException;
import com.cyvato.school.tcpa.service.exception.CyvaToIOException;
import com.cyvato.school.tcpa.util.AppUtils;
import com.cyvato.school.tcpa.util.CM4allAPI;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.util.MimeTypeParser;
import com.cyvato.school.tcpa.util.MimeTypes;
import com.cyvato.school.tcpa.util.PathUtils;
import com.cyvato.school.tcpa.video.VideoViewer;
import com.cyvato.school.tcpa.view.list.FileListAdapter;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Fields here are read and written by both the UI callbacks and the background tasks below, so a
 * listing that finishes replaces file_list for everything that reads it afterwards.
 */
public class ResourceFragment extends SherlockFragment {

	/**
	 * Rebuilt by setAdapter or setAdapters each time file_list is swapped, because the adapter is
	 * built around one list object; the notifyDataSetChanged calls only cover changes made inside
	 * that same list.
	 */
	FileListAdapter listAdapter;
	ListView listview ;
	/**
	 * Set to the list being replaced each time ReadFolder or RefreshList swaps in a new listing.
	 */
	ArrayList<HashMap<String,Object>> old_list = new ArrayList<HashMap<String,Object>>();
	/**
	 * Each entry is a map keyed by "itemText" (name), "itemAbsPath", "itemPath", "itemType" (true
	 * for a folder), "itemTime" and "itemListCheckBox" (selection mark).
	 */
	ArrayList<HashMap<String,Object>> file_list = new ArrayList<HashMap<String,Object>>();
	/**
	 * Holds the same map objects that appear in file_list, chosen in multi mode; delete, copy and
	 * move act on it, and it is cleared whenever multi mode is left.
	 */
	ArrayList<HashMap<String,Object>> del_list = new ArrayList<HashMap<String,Object>>(); //for multi mode
	/**
	 * A single reference shared by every task; a task that shows a new dialog overwrites it, so
	 * later dismissals act on the dialog shown most recently.
	 */
	ProgressDialog waitDialog;
	
	/**
	 * Assigned and logged in by GrabData; later listings, downloads, deletes and mkdir calls reuse
	 * this same instance.
	 */
	WebDavManipulate mani;
	EditText name_edit;
	/**
	 * Server path of the folder on screen, with "/dav/webdav.php/" as the root; ReadFolder and
	 * back navigation change it, and RefreshList and folder creation read it.
	 */
	String currentFolder = "/dav/webdav.php/";
	/**
	 * 0 normally; set to 2 by the first back press at the root so the next press can signal exit,
	 * and set back to 0 whenever back moves up a folder.
	 */
	int back_count = 0;

	/**
	 * IN_NORMAL makes taps open items; the two multi values tell partial from full selection; the
	 * paste values show the target menu after copy or move is chosen.
	 */
	private static final int IN_NORMAL = 1;
	private static final int IN_MULTI = 2;
	private static final int IN_MULTI_ALL = 3;
	private static final int IN_COPY_PASTE = 4;
	private static final int IN_MOVE_PASTE = 5;
	
	/**
	 * Static, so it is shared by every instance of this fragment and outlives any one of them;
	 * onCreate therefore resets it.
	 */
	private static int currentMode = IN_NORMAL; //for multi delete mode 
	/**
	 * ReadFolder calls record(folder, list) before leaving a folder, and back navigation calls
	 * undo(); a null from undo makes back read the parent from the server instead.
	 */
	private TemporaryManager tempManager;
	
	/**
	 * Preferences are read here, before any list click can call openStream, which needs
	 * video_player; setHasOptionsMenu lets the menu callbacks below reach this fragment.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		currentMode = IN_NORMAL;
		tempManager = new TemporaryManager();
		restore_record();
		setHasOptionsMenu(true);
	}
	
	
	private static final String tag = "ResourceFragment";
	/**
	 * Name of the private SharedPreferences file and the two boolean keys that restore_record
	 * reads.
	 */
	private static final String pref = "pref",
								pref_file_browser = "pref_file_browser",
								pref_video_player = "pref_video_player";
	
	// Inflate the layout for this fragment
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInsatanceState){	
		// Inflated without a parent; the listeners are attached before the first listing is
		// started, so taps work as soon as rows appear.
		View v = inflater.inflate(R.layout.resourcelist, null);
		findView(v);
		setlistener();
		GrabData task = new GrabData();
		// The first listing starts at the root; when the retained instance's view is made again,
		// as on rotation, the folder it was showing is listed again.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{currentFolder});
		setRetainInstance(true);
		return v;
	}
	
	private void findView(View v){
		listview = (ListView) v.findViewById(R.id.ResourceListView);
	}
	
	private void setlistener(){
		listview.setOnItemClickListener(listViewItemClick);
		listview.setOnItemLongClickListener(listViewItemLongClick);
	}
	
	
	/**
	 * Passes false as the adapter's third argument; used for normal browsing and after every
	 * listing.
	 */
	private void setAdapter(){
		listAdapter = new FileListAdapter(getActivity(), file_list, false);
		listview.setAdapter(listAdapter);
	}
	/**
	 * Same as setAdapter but passes true as the third argument; only the multi-mode menu item uses
	 * it.
	 */
	private void setAdapters(){
		listAdapter = new FileListAdapter(getActivity(), file_list, true);
		listview.setAdapter(listAdapter);
	}
	
	
	
	/**
	 * Asks the server for the conversion quota as "used/total" and subtracts. For example, "3/10"
	 * gives left = 7 and the format picker, while a fetch or parse failure leaves left at 0 and
	 * shows the limit-reached dialog instead.
	 */
	private void pick_format(final HashMap<String,Object> res){
		
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        int left = 0;
		try{
			String times = CM4allAPI.getInstance().getConvertStatus();
			// Splits at the last slash, so for "3/10" used is "3" and total is "10".
			String used = times.substring(0, times.lastIndexOf("/"));
			String total = times.substring(times.lastIndexOf("/")+1, times.length());
			left = Integer.parseInt(total) - Integer.parseInt(used);
		}catch(Exception e){
			Log.w(tag,"取得次數失敗");
		}
        if(left == 0){
        	alert.setTitle(getResources().getString(R.string.convert_dialog_title));
			alert.setMessage(getResources().getString(R.string.convert_dialog_exceed_limit));
			alert.setPositiveButton(getResources().getString(R.string.alert_dialog_confirm), null);
			alert.show();
        }
        else{	
        	alert.setTitle(getResources().getString(R.string.convert_dialog_title1)
        					+ left 
        					+ getResources().getString(R.string.convert_dialog_title2));
			alert.setCancelable(true);
			String[] menu = getResources().getStringArray(R.array.convert_menu);
			// The list keeps the checked position by itself; the OK handler reads it back from the
			// dialog's ListView, so nothing has to be stored here.
			alert.setSingleChoiceItems(menu, 0, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        }
			});
			
			// Maps the choice to the request type: index 0 is "phone", 1 is "pad" and any other
			// index is "tv". The item's "itemPath" goes to ConvertTask with it.
			DialogInterface.OnClickListener OkClick = 
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ListView lv = ((AlertDialog) dialog).getListView();
						int checked_index = lv.getCheckedItemPosition();
						ConvertTask task = new ConvertTask();
						String path = "" + res.get("itemPath");
						String type;
						if(checked_index == 0) type="phone";
						else if(checked_index == 1) type="pad";
						else type="tv";
						task.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                new String[] {path,type});
					}
			};
			alert.setPositiveButton(getString(R.string.alert_dialog_confirm), OkClick);
			alert.setNegativeButton(getString(R.string.alert_dialog_cancel), null);
			alert.show();	
        }
	}
	
	/**
	 * Renames with the extension kept out of the editor. When filefolderflag is 0 (a folder), the
	 * whole name is editable and nothing is appended. Otherwise "report.final.pdf" is edited as
	 * "report.final", and ".pdf" is added back to whatever is typed.
	 */
	private void handleRename(HashMap<String,Object> selectedRes, int filefolderflag)
	{
		final String absPath = selectedRes.get("itemAbsPath").toString();
		final String extensionFileName;
		final String fileNamewithExtesionName = selectedRes.get("itemText").toString();
		if(filefolderflag== 0)
			extensionFileName = "";
		else
			extensionFileName = takeExtensionName(fileNamewithExtesionName);
		String fileName = fileNamewithExtesionName;
		if(filefolderflag != 0)
			fileName = trimExtensionName(fileName);
		AlertDialog.Builder b2 = new AlertDialog.Builder(getActivity());
		// Kept in a field so that the button callbacks and the worker thread created below can
		// read the typed text.
		name_edit = new EditText(getActivity());
		name_edit.setSingleLine();
		name_edit.setText(fileName);
		// Pre-selects the whole base name, so typing replaces it at once.
		name_edit.setSelection(0, fileName.length());
		final String ext = extensionFileName;
		
		b2.setPositiveButton(R.string.alert_dialog_confirm,new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				close_kb(name_edit);
		        // The rename runs off the UI thread; its outcome travels as the int "renameFlag"
		        // in a Message to rename_handler, which shows the result.
		        Thread thread = new Thread(new Runnable() {
		            @Override
		            public void run() {
		            	String renameString = name_edit.getText().toString() + ext;
		            	// rename_handler reads the returned flag: 0 shows success and refreshes, 1
		            	// shows failure, 2 shows that the name exists, and any other value shows
		            	// nothing.
		            	int renameFlag = BGWorker.getInstance()
		            			.rename(renameString, ext, absPath, file_list);
		            	Message m = new Message();
		            	Bundle data = new Bundle();
		            	data.putInt("renameFlag", renameFlag);
		            	m.setData(data);
		            	rename_handler.sendMessage(m);
		            }
		        });
		        thread.start();
			}
		});
		b2.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				close_kb(name_edit);
			}

			
		});
		AlertDialog alert =b2.create();
		alert.setView(name_edit);
		alert.setTitle(getString(R.string.context_menu_rename));
		alert.setMessage(getString(R.string.alert_dialog_rename_msg));
		alert.show();
	}
	/**
	 * Hides the soft keyboard for the window that holds v; the dialog buttons call it so the
	 * keyboard does not stay up after the dialog closes.
	 */
	private void close_kb(View v){
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	/**
	 * Cuts at the last dot: "a.b.c" becomes "a.b", a name without a dot is returned unchanged, and
	 * ".hidden" becomes "".
	 */
	private String trimExtensionName(String fileName){
		int dotPos = fileName.lastIndexOf(".");
		
		if(dotPos != -1)
			return fileName.substring(0,dotPos);
		return fileName;
	}
	
	/**
	 * Keeps the last dot and everything after it: "a.b.c" gives ".c", and a name without a dot
	 * gives "".
	 */
	private String takeExtensionName(String fileName){
		int dotPos = fileName.lastIndexOf(".");
		
		if(dotPos == -1){
			return "";
		}
		
		return fileName.substring(dotPos,fileName.length());
	}
	
	/**
	 * Picks a menu from the item's kind (folder or file), whether its path lies under GroupShared,
	 * the permission code and, for files, whether it is a video. Choices are matched by label
	 * text, so each onClick rebuilds the item array in the same way as m was chosen, to map which
	 * to a label. Long clicks always pass "3".
	 */
	private void showContextDialog(final HashMap<String,Object> selectedRes, final String permission){
		int m;
		final String probe = "" + selectedRes.get("itemAbsPath");
		AlertDialog.Builder b2 = new AlertDialog.Builder(getActivity());
		b2.setTitle(selectedRes.get("itemText").toString());  
		Log.v(tag, "probe= "+probe);
		if((Boolean) selectedRes.get("itemType")){
			// The slash form matches items inside a group share, such as ".../GroupShared/teamA";
			// the form without the slash then matches the GroupShared entry itself.
			if(probe.lastIndexOf("/dav/webdav.php/GroupShared/")== -1){
				if(probe.lastIndexOf("/dav/webdav.php/GroupShared")== -1)
					m = R.array.longclickfoldercontext;
				else
					m = R.array.groupshare_self_longclickfoldercontext;
			}
			else{
				// "9", "8", and "1" or "3" each select a different folder menu; any other code
				// gets the smallest one.
				if("9".equals(permission))
					m = R.array.groupshare_longclickfoldercontext;
				else if("8".equals(permission))
					m = R.array.groupshare_read_outside_longclickfoldercontext;
				else if("1".equals(permission))
					m = R.array.groupshare_read_longclickfoldercontext;
				else if("3".equals(permission))
					m = R.array.groupshare_read_longclickfoldercontext;
				else
					m = R.array.groupshare_nothing_longclickfoldercontext;
			}
			b2.setItems(m, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Built again from the same conditions as m, so items[which] names the entry
					// that was tapped.
					final String[] items;
					if(probe.lastIndexOf("/dav/webdav.php/GroupShared/") == -1){
						if(probe.lastIndexOf("/dav/webdav.php/GroupShared") == -1)
							items = getResources().
									getStringArray(R.array.longclickfoldercontext);
						else
							items = getResources().
									getStringArray(R.array.groupshare_self_longclickfoldercontext);
					}else{
						if("9".equals(permission))
							items = getResources().
									getStringArray(R.array.groupshare_longclickfoldercontext);
						else if("8".equals(permission))
							items = getResources().
									getStringArray(R.array.groupshare_read_outside_longclickfoldercontext);
						else
							items = getResources().
									getStringArray(R.array.groupshare_read_longclickfoldercontext);
					}
					// Labels are compared with string resources, so the array resources and these
					// strings must use the same text.
					if(items[which].equals(getResources().getString(R.string.context_menu_rename))){
						handleRename(selectedRes, 0);
						
					}else if(items[which].equals(getResources().getString(R.string.context_menu_delete))){
						
					}else if(items[which].equals(getResources().getString(R.string.context_menu_groupshare))){
						String c;
						c = ""+CyvaToEnv.CYVATO_URL;
						c.contains("so.u-sync");
						
					}else if(items[which].equals(getResources().getString(R.string.context_menu_copy))){
						
					}else if(items[which].equals(getResources().getString(R.string.context_menu_move))){
						
					}else if(items[which].equals(getResources().getString(R.string.context_menu_myfavorite))){
						
					}
				}
			});
			AlertDialog dialog = b2.create();
			dialog.getListView().setScrollbarFadingEnabled(false);
	        dialog.getListView().setBackgroundColor(Color.WHITE);
	        dialog.show();
		}else { 
			// The lowercased extension goes to IconParser.file_Icon; a video icon result selects
			// the video menus, which add the conversion entry.
			final String filetype = FileUtils.getExtension(selectedRes.get("itemText").toString()).toLowerCase();
			
			Boolean isVideo = (IconParser.file_Icon(filetype) == R.drawable.video);
			
			if(probe.lastIndexOf("/dav/webdav.php/GroupShared/")== -1){
					if(isVideo)
						m = R.array.longclickvideofilecontext;
					else 
						m = R.array.longclickfilecontext;
			}else{
					if(isVideo)
						m = R.array.groupshare_longclickvideofilecontext;
					else
						m = R.array.groupshare_longclickfilecontext;
			}
			
			b2.setItems(m, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final String[] items;
					String filetype = FileUtils.getExtension(selectedRes.get("itemText").toString()).toLowerCase();
					Boolean isVideo = false;
					
					if(IconParser.file_Icon(filetype) == R.drawable.video)
						isVideo = true;
					else
						isVideo = false;
					
					if(probe.lastIndexOf("/dav/webdav.php/GroupShared/") == -1){
						if(isVideo)
							items = getResources().
									getStringArray(R.array.longclickvideofilecontext);
						else
							items = getResources().
									getStringArray(R.array.longclickfilecontext);
					}else{
						if(isVideo)
							items = getResources().
									getStringArray(R.array.groupshare_longclickvideofilecontext);
						else
							items = getResources().
									getStringArray(R.array.groupshare_longclickfilecontext);
					}
					if(items[which].equals(getResources().getString(R.string.context_menu_download))){
						
					}else if(items[which].equals(getResources().getString(R.string.context_menu_share))){
						
					}else if(items[which].equals(getResources().getString(R.string.context_menu_share_link))){
						// The link payload is the item's parent folder with the server URL
						// stripped, plus a slash and the file name, so the short link is asked for
						// by server-relative path.
						final String fileName = selectedRes.get("itemText").toString();
						String folderName = PathUtils.dirname(selectedRes.get("itemAbsPath").toString()) + "/";
						final String payload = folderName.replace(CyvaToEnv.CYVATO_URL, "") + fileName;
						dialog.cancel();
						AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
						    alert.setTitle("連結分享");
						    alert.setCancelable(true);
						    // Index 0 of the short-link menu copies the link to the clipboard; any
						    // other index sends it by e-mail with the file name.
						    final String[] menu = getResources().getStringArray(R.array.short_link_menu);
						    alert.setItems(menu, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, final int which) {
									// The link is requested from a worker thread, as the UI thread
									// may not call the server; it is copied or mailed on the UI thread.
									new Thread(new Runnable() {
										public void run() {
											final String shortURL = CM4allAPI.getInstance().getShortURL(payload);
											getActivity().runOnUiThread(new Runnable() {
												public void run() {
													new ShareData();
													ShareData shareData = ShareData.getInstance();
													if(which==0){
														// Below API 11 only android.text.ClipboardManager
														// exists; from 11 on the android.content version is
														// used. Both get the same setText call.
														if(android.os.Build.VERSION.SDK_INT < 11){
															android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity()
																	.getSystemService(Context.CLIPBOARD_SERVICE);
															clipboard.setText(shortURL);
														}
														else{
															android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity()
																	.getSystemService(Context.CLIPBOARD_SERVICE);
															clipboard.setText(shortURL);
														}
														Log.v(tag, "shortURL = " + shortURL);
														Toast.makeText(getActivity(), getResources().getString(R.string.already_copy_to_clipboard), Toast.LENGTH_LONG).show();
													}else{
														shareData.EmailforShareData(shortURL, fileName);
													}
												}
											});
										}
									}).start();
								}
							});
						    alert.show();
					}else if(items[which].equals(getResources().getString(R.string.context_menu_myfavorite))){
						
					}else if(items[which].equals(getResources().getString(R.string.context_menu_rename))){
						handleRename(selectedRes, 1);
						
					}else if(items[which].equals(getResources().getString(R.string.files_copy))){
						
					}else if(items[which].equals(getResources().getString(R.string.files_move))){
						
					}else if(items[which].equals(getResources().getString(R.string.files_delete))){
						
					}else if(items[which].equals(getResources().getString(R.string.context_menu_video_wizard))){
						pick_format(selectedRes);
					}
					}
				});
			AlertDialog dialog = b2.create();
			dialog.getListView().setScrollbarFadingEnabled(false);
	        dialog.getListView().setBackgroundColor(Color.WHITE);
	        dialog.show();
		}
	}
	
	/**
	 * In either multi mode a tap toggles the item's selection. Otherwise a folder is opened, music
	 * or video is streamed through CheckAndPlay, an image goes to LazyImageViewer, and anything
	 * else is downloaded and opened by OpenFile.
	 */
	private AdapterView.OnItemClickListener listViewItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			HashMap<String,Object> selectedRes = (HashMap<String, Object>) parent.getAdapter().getItem(position);
			if(currentMode == IN_MULTI || currentMode == IN_MULTI_ALL)
			{
				// The mark is the string "selected" or ""; the same map object is then added to or
				// removed from del_list so the two stay in step.
				if(selectedRes.get("itemListCheckBox").equals("selected"))
				{
					selectedRes.remove("itemListCheckBox");
					selectedRes.put("itemListCheckBox", "");
					del_list.remove(selectedRes);
				}
				else
				{
					del_list.add(selectedRes);
					selectedRes.remove("itemListCheckBox");
					selectedRes.put("itemListCheckBox", "selected");
				}
			
				// Full selection switches the menu variant: for example, with 3 of 3 items
				// selected the mode is IN_MULTI_ALL, and deselecting one returns it to IN_MULTI.
				if(del_list.size() == file_list.size())
					currentMode = IN_MULTI_ALL;
				else
					currentMode = IN_MULTI;
				// invalidateOptionsMenu exists only from Honeycomb on; older versions build the
				// menu again when it is next opened.
				if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.HONEYCOMB)
					getActivity().invalidateOptionsMenu();
			
				listAdapter.notifyDataSetChanged();
			}
			else
			{
				// Parsed from the string form, so both a Boolean and the text "true" count as a
				// folder.
				if(Boolean.parseBoolean(""+selectedRes.get("itemType"))) {
					String path = ""+selectedRes.get("itemAbsPath");
					// Strips the server URL so that openFolder and ReadFolder get a
					// server-relative path.
					path = path.replace(CyvaToEnv.CYVATO_URL, "");
					openFolder(path);
				}
				else {
					String fileName = ""+selectedRes.get("itemText");
					Log.d(tag, "click " + fileName);
					String filetype = FileUtils.getExtension(selectedRes.get("itemText").toString()).toLowerCase();
					// The parent folder with a trailing slash and the file name are sent
					// separately, because createPlayURI takes them as separate arguments.
					if((IconParser.file_Icon(filetype) == R.drawable.music || IconParser.file_Icon(filetype) == R.drawable.video)){
						CheckAndPlay task = new CheckAndPlay();
						task.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                new String[] {PathUtils.dirname(selectedRes.get("itemAbsPath").toString()) + "/" ,selectedRes.get("itemText").toString()});
						
					}
					else if( IconParser.file_Icon(filetype) == R.drawable.image ){
						//call image viewer
						Intent intent = new Intent();
                        Bundle pic_data = new Bundle();
                        // The viewer receives the absolute path under the key "pic_path".
                        pic_data.putString("pic_path", selectedRes.get("itemAbsPath").toString());
                        intent.putExtras(pic_data);
						intent.setClass(getActivity(), LazyImageViewer.class);
						startActivity(intent);
					}
					else {
						OpenFile open_task = new OpenFile();
						open_task.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                selectedRes);
					}
				}
			}


		}
	};
	
	private AdapterView.OnItemLongClickListener listViewItemLongClick = new AdapterView.OnItemLongClickListener(){
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// The permission code is fixed at "3" here, so the group-share menus chosen from other
			// codes are not reached from a long click.
			HashMap<String,Object> selectedRes = (HashMap<String, Object>) parent.getAdapter().getItem(position);
			showContextDialog(selectedRes, "3");
			return true;
		}
	};
	
	private Handler rename_handler = new Handler()
    {
		// Shows the toast for rename flags 0, 1 and 2, and reloads the folder only after a
		// successful rename, so the list shows the new name.
		public void handleMessage(Message msg)
		{
			Bundle data = new Bundle();
			data = msg.getData();
			int renameFlag = data.getInt("renameFlag");
			if(renameFlag == 0)
			{
				AppUtils.showToastLong(getActivity(),
						getResources().getString(R.string.alert_dialog_rename_success));
			}
			else if(renameFlag == 1)
			{
				AppUtils.showToastLong(getActivity(),
						getResources().getString(R.string.alert_dialog_rename_failure));
			}
			else if(renameFlag == 2)
			{
				AppUtils.showToastLong(getActivity(),
						getResources().getString(R.string.alert_dialog_name_exist));
			}
			if(renameFlag == 0){
				refresh();
			}
		}
	};
		
	/*
	 * AsyncTask
	 */	
	class GrabData extends AsyncTask<String, String, String> {
		
		/**
		 * GrabData is the first listing: it creates and logs in mani, lists the given folder into
		 * dummy, then swaps it into file_list and starts the thumbnail download. On a login
		 * failure or an exception, dummy stays empty and dir stays "", so an empty list is shown
		 * and the thumbnails are fetched for the root.
		 */
		boolean login_status = false;
		ArrayList<HashMap<String,Object>> dummy = new ArrayList<HashMap<String, Object>>();
		String dir = "";
		@Override
		protected void onPreExecute() {
			// The view can be created again on a retained instance, so any dialog left from an
			// earlier run is dismissed before a new one is shown.
			if(waitDialog != null){
				if(waitDialog.isShowing())
					waitDialog.dismiss();
			}
			waitDialog = ProgressDialog.show(getActivity(), "", "讀取中...", true, true);
		}
		
		@Override
		protected String doInBackground(String... arg) {
			 try{
				 mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL,CyvaToSiteInfo.USERNAME,CyvaToSiteInfo.PASSWORD);
				 login_status = mani.login();
				 if(login_status){
					 Log.d(tag, "登入成功");
					 dir = (String) arg[0];
					 Log.d(tag,"dir = " +dir);
					 // This first listing uses CYVATO_LOCAL_DIR as its local folder, while every
					 // later listing uses CYVATO_LOCAL_CACHE.
					 dummy = mani.list(dir, CyvaToEnv.CYVATO_LOCAL_DIR).getFileInfoListByMap();
					 Log.d(tag,"dummy size " +dummy.size());
				 }
				 else{
					 Log.w(tag,"登入失敗");
				 }
			 }catch(Exception e){
				 Log.w(tag, "失敗, "+e.getMessage());
			 }
			return null;
		}
		
		@Override
		public void onPostExecute(String reuslt){
			// currentFolder is not changed here; it keeps the value the fragment already held,
			// which matches the folder passed in from onCreateView.
			file_list = dummy;
			sortByName(file_list);
			setAdapter();
			if(waitDialog != null){
				if(waitDialog.isShowing())
					waitDialog.dismiss();
			}
			// Started after the list is shown, so rows appear first and thumbnails fill in when
			// DownloadThumbs finishes.
			download_thumb(dir);
		}	
	}
	
	/**
	 * The thumbnail task and ReadFolder are both started on the thread pool, so they run side by
	 * side rather than one after the other.
	 */
	private void openFolder(String path){
		download_thumb(path.replace(CyvaToEnv.CYVATO_URL, ""));
		ReadFolder task = new ReadFolder();
		task.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                path);	
	}
	/**
	 * An empty path or "/" is treated as the root folder.
	 */
	private void download_thumb(String folderPath){
		String s=folderPath;;
		if("".equals(folderPath)||"/".equals(folderPath))
			s = "/dav/webdav.php/";
		DownloadThumbs task = new DownloadThumbs();
		task.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                s);	
	}
	
	/**
	 * DownloadThumbs asks the server to make thumbnails for a folder, lists that folder with the
	 * shared client, and then logs in a separate client for the downloads. It downloads the
	 * thumbnail of each image or video, except tif, whose local copy is not newer than the
	 * server's time for the file. onPostExecute then redraws the list so the rows can show the new
	 * thumbnails.
	 */
	class DownloadThumbs extends AsyncTask<String, String, String> {
		
		ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String, Object>>();
		@Override
		protected void onPreExecute() {
			
		}
		@Override
		protected String doInBackground(String... arg) {
			// request the server to generate thumbnails.
			CM4allAPI.getInstance()
			.ThumbRequest(CyvaToSiteInfo.USERNAME,arg[0]);
			String target=arg[0];
			// Adds the "/dav/webdav.php" prefix when it is missing and turns "%20" back into
			// spaces before listing.
			if(target.lastIndexOf("/dav/webdav.php")== -1)
				target="/dav/webdav.php"+target;
			try{
				list = mani.list(target.replace("%20", " "), CyvaToEnv.CYVATO_LOCAL_CACHE).getFileInfoListByMap();
			}catch(Exception e){
				Log.w(tag,"無法取得縮圖檔案列表, "+e.getMessage());
			}
			// scan the list and download out-of-date thumbs from the server.
			String path=arg[0];
			// This local client shadows the field, so the downloads below use their own login, not
			// the one shared with the listing tasks.
			WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
			boolean result = mani.login(); 
			if(result && list!=null){
				if(path.lastIndexOf("/dav/webdav.php/")== -1)
					path = "/dav/webdav.php/"+path;
				for(HashMap<String,Object> res : list)
				{
					String name = res.get("itemText").toString();
					String ext = FileUtils.getExtension(name);
					ext = ext.toLowerCase();
					if((IconParser.file_Icon(ext) == R.drawable.image || IconParser.file_Icon(ext) == R.drawable.video)){
						if("tif".equals(ext))
							continue;
						//Extracts the absolute path of file.
						String file_path = ""+CyvaToEnv.CYVATO_URL+res.get("itemPath").toString().replace("/dav/webdav.php", "");
						String temp;
						// Drops the file name and swaps the server URL for
						// THUMB_LOCATION_NO_SLASH, which gives the local folder that holds this
						// file's thumbnail.
						temp = file_path.replace(name, "");
						temp = temp.replace(CyvaToEnv.CYVATO_URL,CyvaToEnv.THUMB_LOCATION_NO_SLASH);	
						//Creates the directory of the file.
						File file = new File(temp);	
						if (!file.exists()) {
							file.mkdirs();
						}
						String extra_ext = ".jpg";
						//Create file path for local disk.
						file_path = ""+file_path + extra_ext;		
						File file1 = new File(file_path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.THUMB_LOCATION_NO_SLASH));	
						// File.lastModified returns 0 for a missing file, so a thumbnail not yet
						// downloaded counts as older than any server time.
						Date local_time = new Date(file1.lastModified());
						// Server times use the "yyyy/MM/dd HH:mm" form. If parsing fails,
						// remote_time stays at the current time, so the thumbnail is downloaded
						// unless the local copy is newer than now.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
						String test = ""+res.get("itemTime");
						Date remote_time = new Date();
						try{
							remote_time = sdf.parse(test);
						}catch(ParseException pe){
							Log.w(tag, "remote time parse failed.");
						}
								
						//check out-of-date problem.
						if(!local_time.after(remote_time)){
							try{
								Log.v(tag, "下載 "+name);
								// The server keeps thumbnails in a ".thumbs" folder beside the
								// file: "/a/p.png.jpg" becomes "/a/.thumbs/p.png.jpg".
								file_path = file_path.replace(name, ".thumbs/"+name);
								mani.download_thumb(file_path, ""+CyvaToEnv.THUMB_LOCATION_NO_SLASH+arg[0],false);
							}catch (CyvaToFileNotFoundException unf){
								Log.w(tag,"download thumbs error1 : " + unf.getMessage());
							}catch (SocketException se) {
								Log.w(tag,"download thumbs error2 : " + se.getMessage());
							}catch (ErrorURLException ue) {
								Log.w(tag,"download thumbs error3 : " + ue.getMessage());
							}catch (CyvaToIOException uioe) {
								Log.w(tag,"download thumbs error4 : " + uioe.getMessage());
							}
						}		
					}
				}				
			}
			else {
				Log.w(tag,"download thumbs, failed at login manipulate...");
			}
			
			return null;
		}
		@Override
		public void onPostExecute(String result){
			listAdapter.notifyDataSetChanged();
		}	
	}
	
	private void openDeleteDialog(final HashMap<String,Object> selectedRes, boolean isFile){
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
         alert.setTitle(getString(isFile?R.string.alert_dialog_file :R.string.alert_dialog_folder)+selectedRes.get("itemText"));
         alert.setMessage(R.string.alert_dialog_delete_msg);
         alert.setIcon(android.R.drawable.ic_menu_help);
         alert.setPositiveButton(R.string.alert_item_delete, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int which) {
             }
         });
         alert.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() { 
	 		@Override
	 		public void onClick(DialogInterface dialog, int which) {
	 		}
         });
	}	
	/**
	 * Needs a non-empty payload, because the message uses the first item's name; the only caller
	 * checks the size first. The title shows the count, for example 3 items.
	 */
	private void openMultiDeleteDialog(final ArrayList<HashMap<String,Object>> payload){
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(String.format(getResources().getString(R.string.delete_files_items), payload.size()));
		alert.setMessage(String.format(getResources().getString(R.string.delete_files_items_msg), payload.get(0).get("itemText")));
		alert.setIcon(android.R.drawable.ic_menu_help);
		alert.setPositiveButton(R.string.alert_item_delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// The progress dialog is shown before the worker starts; del_handler dismisses it.
            	waitDialog = ProgressDialog.show(getActivity(), "", getString(R.string.dialog_in_progress), true, true);           	
          	  	Thread thread = new Thread(new Runnable() {
          	  		@Override
                	public void run() {
          	  			boolean del_result=false;
	              		// Logs in again before the loop, and the loop deletes each item with
	              		// delDir or delFile according to "itemType". The path has PORTAL_URI
	              		// stripped, and a failure on one item is logged without stopping the rest.
	              		boolean login = mani.login();
	              		Log.v(tag, "login?= "+login);
		            	for(HashMap<String,Object> res : payload){
		            		String fileName = ""+ res.get("itemText");
		            		String remote_path = ""+res.get("itemAbsPath");
		            		String no_domain_path = remote_path.replace(CyvaToEnv.PORTAL_URI, "");
		            		Log.v(tag, "filename = "+fileName);
		            		try{
		            			String type = ""+res.get("itemType");
		            			if(Boolean.parseBoolean(type)){
		            				del_result = mani.delDir(no_domain_path);
		            				String text = "刪除 "+fileName + ", " + del_result;
		            				Log.v(tag, text);
		            			}
		            			else{
		            				del_result = mani.delFile(no_domain_path);
		            				String text = "刪除 "+fileName + ", " + del_result;
		            				Log.v(tag, text);
		            			}
		            		}catch(Exception e){
		            			Log.w(tag, ""+e.getMessage());
		            		}
		            	}
		            	// Sent exactly once after the loop, whatever each delete returned, so the
		            	// dialog is always closed and the folder reloaded.
		            	del_handler.sendEmptyMessage(0);
		           	  	}
          	  		});
              		thread.start();   	  
          	   	}
             });
          	alert.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() { 
          		@Override
         		public void onClick(DialogInterface dialog, int which) {
          			// Cancelling the delete also leaves multi mode and clears every selection
          			// mark.
          			resetMultiMode();
         		}
             });
          	alert.show();	
	}
	
	private Handler del_handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Closes the progress dialog that the delete confirmation showed.
			if(waitDialog != null)
			{
				if(waitDialog.isShowing())
					waitDialog.dismiss();
			}
		
			// After a bulk delete, the list always returns to normal mode with nothing selected
			// and is reloaded from the server.
			if(currentMode != IN_NORMAL)
				currentMode = IN_NORMAL;
			del_list.clear();
			if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.HONEYCOMB)
				getActivity().invalidateOptionsMenu();
		
			refresh();
		}
	};
	
	/**
	 * Sorts in place, so callers keep the same list object they passed in.
	 */
	public static void sortByName(ArrayList<HashMap<String, Object>> list) {
		Comparator<HashMap<String,Object>> comparator = new FileInfoListComparator.SortByName();
		Collections.sort(list, comparator);
	}
	
	/**
	 * Returns 2 only on the second back press in a row at the root, and 0 in every other case. In
	 * either multi mode, any key first leaves multi mode and returns 0. Keys other than back have
	 * no effect.
	 */
	public int myOnKeyDown(int keyCode)
	{
		if(currentMode == IN_MULTI || currentMode == IN_MULTI_ALL)
		{
			resetMultiMode();
			return 0;
		}
		
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Log.d(tag, "folder = "+ currentFolder);
			if((!"/dav/webdav.php/".equals(currentFolder)&& !"/".equals(currentFolder))){
				back_count = 0;
				String temp = currentFolder;
				// The parent is found by cutting at the last slash. For example,
				// "/dav/webdav.php/A/B" becomes "/dav/webdav.php/A". An empty or "/" result, or the
				// root without its slash, falls back to the root.
				int index = currentFolder.lastIndexOf("/");
				if(index != -1)
					temp = temp.substring(0, index);
				Log.d(tag, "temp = "+ temp);
				// For example, "/dav/webdav.php/A" cuts to "/dav/webdav.php", which falls back to
				// the root.
				if("/".equals(temp) || "".equals(temp) || "/dav/webdav.php".equals(temp))
					temp = "/dav/webdav.php/";
				Log.d(tag, "temp_fix = "+ temp);
				ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();
				// undo hands back the list recorded when the user went into this folder from its
				// parent, so the parent is shown without a server call and currentFolder moves up
				// to match.
				temp_list = tempManager.undo();
				if(temp_list != null){
					this.file_list = temp_list;
					currentFolder = temp;
					setAdapter();
				}
				else{
					ReadFolder task = new ReadFolder();
					task.executeOnExecutor(
	                        AsyncTask.THREAD_POOL_EXECUTOR,
	                        temp);
				}
			}
			else{
				// The first press at the root shows a toast and sets the count to 2; the next
				// press returns 2. Going up a folder in between sets the count back to 0.
				if(back_count == 2)
					return back_count;
				else {
					Toast.makeText(getActivity(), "再按一次退出", Toast.LENGTH_SHORT).show();
					back_count = 2;
				}
			}
		}
		return 0;
	}
	
	private void restore_record(){
		// Both flags default to true when the keys have not been stored yet.
		SharedPreferences settings = getActivity().getSharedPreferences(pref, Activity.MODE_PRIVATE);
		file_browser = settings.getBoolean(pref_file_browser, true);
		video_player = settings.getBoolean(pref_video_player, true);
	}
	private boolean file_browser = true;
	/**
	 * true sends streams to an external player through ACTION_VIEW; false opens the embedded
	 * VideoViewer. The flag is also passed to createPlayURI.
	 */
	private boolean video_player = true;
	
	private void openStream(URI uri){
		// The MIME type for the ACTION_VIEW intent comes from the app's R.xml.mimetypes table,
		// matched against the stream URI.
		final Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		MimeTypeParser mtp;
		MimeTypes types = null;
		try {
			mtp = new MimeTypeParser();
			final XmlResourceParser in = getActivity().getResources().getXml(R.xml.mimetypes);
			           types = mtp.load(in);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		intent.setDataAndType(Uri.parse(uri.toString()), types.getMimeType(uri.toString()));
		if(video_player){ // call system mediaplayer/cyvato mediaplayer
			startActivity(intent);
		}
		else{
			//call embedded mediaplayer.
			Intent t = new Intent(getActivity(), VideoViewer.class);
			t.putExtra("type", "remote");
			t.putExtra("dest", uri.toString());
			startActivity(t);
		}
	}
	
	/**
	 * CheckAndPlay asks the server for a play URI using the folder and file name, then opens it
	 * with openStream. An empty answer opens nothing; any other answer is trimmed and parsed as a
	 * URI, and a parse failure is only logged.
	 */
	class CheckAndPlay extends AsyncTask<String, String, String> {
		String payload = "";
		
		@Override
		protected void onPreExecute(){
			waitDialog = ProgressDialog.show(getActivity(), "", "取得串流服務...", true, true);
		}
		@Override
		protected String doInBackground(String... arg){
			String folderName = arg[0];
			String fileName = arg[1];
			payload = CM4allAPI.getInstance().createPlayURI(CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD, folderName, fileName, video_player);
			return null;
		}
		@Override
		public void onPostExecute(String result){
			if(waitDialog != null){
				if(waitDialog.isShowing())
					waitDialog.dismiss();
			}
			if(!"".equals(payload)){
				try{
					URI uri = new URI(payload.trim());
					openStream(uri);
				}catch(Exception e){
					Log.w(tag, "建立 URI 失敗, "+ e.getMessage());
				}
			}
		}	
	}
	
	/**
	 * The new folder is created on a worker thread after the name is checked against the current
	 * listing; the result code and the name travel to new_dir_handler in a Message.
	 */
	private void openCreateFolderDialog() {
		View alertView = LayoutInflater.from(getActivity()).inflate(
				R.layout.new_folder, null);
		final EditText fdText = (EditText) alertView
				.findViewById(R.id.new_folder_name);
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setPositiveButton(getResources().getString(
				R.string.alert_dialog_create), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				close_kb(fdText);
				final String folderName = fdText.getText().toString();
				
				Thread thread = new Thread(new Runnable() {
		            @Override
		            public void run() {
		            	// 0: created, 1: empty name, 2: already exists, 3: failed
		            	int mkdirResult = 3;
		        		if(!"".equals(folderName))
		        		{
		        			try
		        			{
		        				Boolean isExist = checkExist(folderName);
		        				if(isExist)
		        					mkdirResult = 2;
		        				else
		        				{
		        					// For example, "/dav/webdav.php/" + "/" + "new" gives
		        					// "/dav/webdav.php//new", and collapsing "//" makes it
		        					// "/dav/webdav.php/new".
		        					String dir_path = currentFolder + "/" +folderName;
		    		        		dir_path = dir_path.replace("//", "/");
		    		        		Log.d(tag,"dir_path = "+dir_path);
		    		        		Boolean result = mani.mkdir(dir_path);
		    		        		if(result)
		    		        		{
		    		        			mkdirResult = 0;
		        					}
		    		        		else
		    		        		{
		    		        			mkdirResult = 3;
		    		        		}
		        				}
		        			
		        			}
		        			catch(Exception e) 
		        			{
		        				// An exception leaves mkdirResult at 3, so the handler shows the
		        				// generic failure message.
		        				Log.w(tag, "新增資料夾失敗, " + e.getMessage());
		        			}
		        		}
		        		else
		        		{
		        			mkdirResult = 1;
		        		}
		        		Message m = new Message();
		            	Bundle data = new Bundle();
		            	data.putString("folderName", folderName);
		            	data.putInt("mkdirResult", mkdirResult);
		            	m.setData(data);
		            	new_dir_handler.sendMessage(m);
		            }
				});
				thread.start();
			}
		});
		alert.setNegativeButton(getResources().getString(
				R.string.alert_dialog_cancel),
				new DialogInterface.OnClickListener()
		{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						close_kb(fdText);
					}
		});
		alert.setView(alertView);
		alert.show();
	}

	// Check whether the new directory name is existed or not.
	private boolean checkExist(String fileName) 
	{
		// The match is exact and case-sensitive and checks files as well as folders, but only
		// entries in the loaded file_list; anything on the server that is not in the listing is
		// not seen.
		boolean result = false;
		ArrayList<HashMap<String, Object>> resItem = this.file_list;
		
		for (HashMap<String, Object> map : resItem) 
		{
			String itemName = map.get("itemText").toString();
			if(itemName.equals(fileName))
				result = true;
		}
		return result;
	}
	
	// Refresh the list and report the result of creating a new directory.
	Handler new_dir_handler = new Handler() {
		// Reloads the folder for every result, including failures, before showing the toast for
		// the code.
		public void handleMessage(Message msg) {
			
			Bundle b = new Bundle();
			b = msg.getData();
			String folderName = b.getString("folderName");
			int mkdirResult = b.getInt("mkdirResult");
			refresh();
			// Toast message for response new directory is created.
			if(mkdirResult==0)
			{
				String text = getString(R.string.toast_folder_create_1)+ folderName
						+ getString(R.string.toast_folder_create_2);
				Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
			}
			else if(mkdirResult==1)
			{
				  Toast.makeText(getActivity(),getString(R.string.toast_folder_empty_name),Toast.LENGTH_SHORT).show();
			}
			else if(mkdirResult==2)
			{
				  Toast.makeText(getActivity(),getString(R.string.toast_folder_existed_name),Toast.LENGTH_SHORT).show();
			}
			else
			{
				String text = getString(R.string.toast_folder_create_1)+ folderName
						+ getString(R.string.toast_folder_create_3);
				Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	private void setAllCheckBox(ArrayList<HashMap<String,Object>> mapList, boolean state)
	{
		// Only the marks are written; callers update del_list and notify the adapter themselves.
		for(HashMap<String,Object> map : mapList)
		{	
			if(state) {
				map.put("itemListCheckBox", "selected");
			} else {
				map.put("itemListCheckBox", "");
			}
		}
	}
	
	/**
	 * Delete asks for confirmation only when something is selected, and otherwise returns to
	 * normal mode. Multi mode rebuilds the list with setAdapters. Copy and move switch to a paste
	 * mode only when del_list is not empty, and keep the selection for later. Cancel clears it.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
			case R.id.menu_delete:
				if(del_list.size() > 0)
					openMultiDeleteDialog(del_list);
				else
					currentMode  = IN_NORMAL;
				break;
			case R.id.menu_favorite:
				break;
			case R.id.menu_multi_mode:
				currentMode = IN_MULTI;
				setAdapters();
				break;
			case R.id.menu_multi_mode_off:
				resetMultiMode();
				break;
			case R.id.menu_new_dir:
				openCreateFolderDialog();
				break;
			case R.id.menu_select_all:
				select_all();
				break;
			case R.id.menu_deselect_all:
				deselect_all();
				break;
			case R.id.menu_refresh:
				refresh();
				break;
			case R.id.menu_upload:
				break;
			case R.id.menu_copy:
				if(del_list.size() > 0){
					currentMode = IN_COPY_PASTE;
					setAdapter();
				}else{
					Toast.makeText(getActivity(),"並沒有選取檔案喔~", Toast.LENGTH_SHORT).show();;
				}
				break;
			case R.id.menu_move:
				if(del_list.size() > 0){
					currentMode = IN_MOVE_PASTE;
					setAdapter();
				}else{
					Toast.makeText(getActivity(),"並沒有選取檔案喔~", Toast.LENGTH_SHORT).show();;
				}
				break;
			case R.id.menu_cancel:
				currentMode = IN_NORMAL;
				del_list.clear();
				break;
			case R.id.menu_help:
				Intent helpActivityIntent = new Intent(getActivity(), Help.class);
				startActivity(helpActivityIntent);
				break;
			case R.id.menu_paste:	
				break;
			default:
				Log.d(tag, "default");
				break;
		}
		// Multi mode, copy, move, select all and the other items may change the mode. From
		// Honeycomb on, the menu has to be invalidated so that onPrepareOptionsMenu inflates the
		// menu for the new mode.
		if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.HONEYCOMB)
			getActivity().invalidateOptionsMenu();
		return super.onOptionsItemSelected(item);
	}
	
	private void resetMultiMode()
	{
		// Clears the marks, the selection and the mode together, then rebuilds the list with
		// setAdapter so it leaves the multi-mode adapter.
		currentMode = IN_NORMAL;
		setAllCheckBox(file_list,false);
		del_list.clear();
		if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.HONEYCOMB)
			getActivity().invalidateOptionsMenu();
		setAdapter();
	}
	
	// to refresh current folder after you migrate or delete any item.
	private void refresh(){
		// RefreshList ignores its argument and reads currentFolder itself, so the empty string
		// passed here has no effect.
		RefreshList task = new RefreshList();
		task.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                "");
	}
	private void deselect_all() 
	{
		// Keeps the fragment in IN_MULTI rather than IN_NORMAL, so the user stays in selection
		// mode with nothing chosen.
		del_list.clear();
		setAllCheckBox(file_list,false);
		listAdapter.notifyDataSetChanged();
		currentMode = IN_MULTI;
	}

	private void select_all() 
	{
		// The selection list is changed together with the marks, and the mode is set to match so
		// the options menu follows. Items already selected are not added a second time.
		del_list.clear();
		// Copies every entry of file_list, so del_list holds the same map objects the marks are
		// written on.
		del_list.addAll(file_list);
		setAllCheckBox(file_list,true);
		listAdapter.notifyDataSetChanged();
		currentMode = IN_MULTI_ALL;
	}	
	
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Always starts from the single-item menu; onPrepareOptionsMenu then replaces it to match
		// currentMode each time the menu is prepared.
		super.onCreateOptionsMenu(menu, inflater);
		menu.clear();
		inflater.inflate(R.menu.resourcelist_menu_single, menu);
	}

	public void onPrepareOptionsMenu(Menu menu) {
		// Clears and inflates afresh on every call, so the menu always matches the mode as it is
		// now.
		final MenuInflater inflater = getSherlockActivity().getSupportMenuInflater();
		menu.clear();
		if (currentMode == IN_NORMAL)
			inflater.inflate(R.menu.resourcelist_menu_single, menu);
		else if (currentMode == IN_MULTI)
			inflater.inflate(R.menu.resourcelist_menu_multi_a, menu);
		else if(currentMode == IN_MULTI_ALL)
			inflater.inflate(R.menu.resourcelist_menu_multi_b, menu);
		else if(currentMode == IN_COPY_PASTE || currentMode == IN_MOVE_PASTE)
			inflater.inflate(R.menu.resourcelist_menu_target, menu);
	}
	
	class ConvertTask extends AsyncTask<String, String, String> {
		Boolean result = false;
		
		@Override
		protected String doInBackground(String... arg){
			CM4allAPI.getInstance().getConvertStatus();
			// Strips the "/dav/webdav.php" prefix: "/dav/webdav.php/v/a.mp4" becomes "/v/a.mp4"
			// before convertReq is called.
			String path = arg[0].replace("/dav/webdav.php", "");
			String type = arg[1];
			result = CM4allAPI.getInstance().convertReq(path, type);
			return "";
		}
		
		@Override
        public void onPostExecute(String useless) {
			
			// result keeps its initial false unless convertReq returned true, so a request that
			// did not go through shows the failure toast.
			if(result)
				Toast.makeText(getActivity(), getResources().getString(R.string.convert_request_success), Toast.LENGTH_LONG).show();
			else
				Toast.makeText(getActivity(), getResources().getString(R.string.convert_request_failed), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * ReadFolder records the folder being left, lists the new one with the shared client, and
	 * swaps in the sorted list on the worker thread. currentFolder is changed only in
	 * onPostExecute. A leading server URL is stripped, and "" or "/" becomes the root.
	 */
	class ReadFolder extends AsyncTask<String, String, String> {
		ArrayList<HashMap<String,Object>> temp_list = new ArrayList<HashMap<String, Object>>();
		String folderPath = "";
		@Override
		protected void onPreExecute() {
			// record current folder list first.
			tempManager.record(currentFolder, file_list);
			// This three-argument form shows a dialog the user cannot cancel, unlike the one in
			// GrabData.
			waitDialog = ProgressDialog.show(getActivity(), "","讀取中...");		
		}	
		@Override
		protected String doInBackground(String... arg) {
			folderPath = arg[0];
			folderPath = folderPath.replace(CyvaToEnv.CYVATO_URL, "");
			if("".equals(folderPath) || "/".equals(folderPath)){
				folderPath = "/dav/webdav.php/";
			}
			try {
				// On failure, file_list keeps the old entries, folderPath goes back to
				// currentFolder and the record made on leaving it is dropped, so onPostExecute
				// stays in the folder shown.
				temp_list = mani.list(folderPath, CyvaToEnv.CYVATO_LOCAL_CACHE).getFileInfoListByMap();
				// keep the previous list and replace file_list.
				old_list = file_list;
				file_list = temp_list;
				sortByName(file_list);
			} 
	       	catch (Exception e) 
	       	{
				Log.w(tag, "read folder failed, " + e.getMessage());
				folderPath = currentFolder;
				tempManager.undo();
			}
			return null;
		}	
		@Override
		protected void onPostExecute(String result){
			if(waitDialog != null){
				if(waitDialog.isShowing())
					waitDialog.dismiss();
			}
			currentFolder = folderPath;
			setAdapter();
			return;
		}
	}
	
	/**
	 * RefreshList lists currentFolder again without touching the folder history. On failure the
	 * old file_list stays and the same entries are shown again.
	 */
	class RefreshList extends AsyncTask<String, String, String> {
		ArrayList<HashMap<String,Object>> temp_list = new ArrayList<HashMap<String, Object>>();
		String folderPath = "";
		@Override
		protected void onPreExecute() {
			// Not cancellable, so the list cannot be used until the listing finishes.
			waitDialog = ProgressDialog.show(getActivity(), "","讀取中...");		
		}	
		@Override
		protected String doInBackground(String... arg) {
			folderPath = currentFolder;
			folderPath = folderPath.replace(CyvaToEnv.CYVATO_URL, "");
			if("".equals(folderPath) || "/".equals(folderPath)){
				folderPath = "/dav/webdav.php/";
			}
			try {
				temp_list = mani.list(folderPath, CyvaToEnv.CYVATO_LOCAL_CACHE).getFileInfoListByMap();
				// keep the previous list and replace file_list.
				old_list = file_list;
				file_list = temp_list;
				sortByName(file_list);
			} 
	       	catch (Exception e) 
	       	{
				Log.w(tag, "read folder failed, " + e.getMessage());
			}
			return null;
		}	
		@Override
		protected void onPostExecute(String result){
			if(waitDialog != null){
				if(waitDialog.isShowing())
					waitDialog.dismiss();
			}
			// Rebuilt even when the listing failed, so any selection marks drawn by the previous
			// adapter are reset to the normal view.
			setAdapter();
			return;
		}
	}
	
	/**
	 * OpenFile downloads the file into a local tree under CYVATO_LOCAL_CACHE that mirrors the
	 * server path, then hands the local copy to OpenFileCommand. If the download fails, the
	 * failure is only logged.
	 */
	class OpenFile extends AsyncTask<HashMap<String,Object>,String,String> {
		String local_path = "";
		
		@Override
		protected void onPreExecute(){
			waitDialog = ProgressDialog.show(getActivity(), "","檔案開啟中", true, true);
		}
		@Override
		protected String doInBackground(HashMap<String,Object>... arg){
			HashMap<String,Object> res = arg[0];
			String fileName = ""+res.get("itemText");
			String download_path = ""+res.get("itemAbsPath");
    		// The local copy mirrors the server path under CYVATO_LOCAL_CACHE. The request path
    		// drops the portal prefix.
    		String local_folder = download_path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.CYVATO_LOCAL_CACHE);
    		// Cuts at the last slash, so the local folder is the mirrored parent, and local_path
    		// below is that folder plus the file name.
    		local_folder = local_folder.substring(0, local_folder.lastIndexOf("/"));
    		download_path = download_path.replace(CyvaToEnv.PORTAL_URI, "");
			
			Log.d(tag, "local folder = "+ local_folder);
			Log.d(tag, "fileName = "+fileName);
			Log.d(tag, "download = "+download_path);
			local_path = local_folder + "/" + fileName;
			try{
				File dir = new File(local_folder);
				// Creates the whole mirrored folder chain first, because the download writes into
				// local_folder.
				dir.mkdirs();
	      		mani.download(download_path, local_folder, false);
			}catch (Exception e){
				Log.w(tag, "下載失敗, "+ e.getMessage());		
			}
			return null;
		}
		@Override
		public void onPostExecute(String result){
			if(waitDialog != null){
				if(waitDialog.isShowing()){
					waitDialog.dismiss();
				}
			}
        		
        	File returnoffile = new File(local_path);
        	// The file's existence is the only success test; if the download failed but a copy
        	// from an earlier download is still there, that copy is opened.
        	if(returnoffile.exists()){
        		Command openCommand = new OpenFileCommand(getActivity(), local_path);
        		openCommand.execute();
        	}
		}
	}
	
	
	
}
