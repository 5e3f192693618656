/*
 * Lists the folders the user shares and lets them stop or edit that sharing. The getData
 * background task fetches the share folders, contacts, user groups and system groups from the API
 * singleton into four fields; its onPostExecute calls setList, which builds the row adapter for
 * the current mode. In normal mode a tap opens GroupShareSelect for the row and a long press asks
 * to close its sharing. In multi-select mode a tap toggles the row's "CHECKBOX" value and its
 * place in selected_list, and the extra menu stops sharing for all selected rows. Each server
 * change ends by running getData again. The two settings dialogs read the same fields and turn
 * checked names back into group and account ids.
 */
package com.cyvato.school.tcpa.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.ScaleXSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cyvato.school.tcpa.GroupShareSelect;
import com.cyvato.school.tcpa.MPortalMain;
import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.ResourceList;
import com.cyvato.school.tcpa.SecurityNo;
import com.cyvato.school.tcpa.ViewManager;
import com.cyvato.school.tcpa.environment.Item;
import com.cyvato.school.tcpa.util.CM4allAPI;
import com.cyvato.school.tcpa.view.list.CustomListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareManager extends Activity {

	private SwipeRefreshLayout swipeLayout;
	private ImageButton homeBtn = null;
	private ImageButton backBtn = null;
	private ImageButton refreshBtn = null;
	private ImageButton multiBtn = null;
	private TextView empty_text = null;
	private Button file_process = null;
	private Button file_add = null;
	private Button file_select_all = null;
	private Button file_ok = null;
	private Button file_cancel = null;
	private LinearLayout extra_menu_layout = null;
	private LinearLayout extra_menu_select_layout = null;
	
	/**
	 * Set to true by onPause when no lock screen was launched, and read by onResume to decide
	 * whether to demand the device pass.
	 */
	private boolean stillInThisPage = false;
	/**
	 * True while the lock screen launched by onResume is in front, so the next onPause does not
	 * mark this page as still showing.
	 */
	private boolean change = false;
	/**
	 * Static, so it is reassigned in every onCreate; setAdapter and setAdapters replace
	 * listAdapter on each setList call.
	 */
	private static ListView FolderList = null;
	private static CustomListAdapter listAdapter = null;
	
	/**
	 * One map per shared folder. The code reads the keys PATH, PERMISSION, GIDS, UIDS and CHECKBOX
	 * from it. getData replaces the whole list object on each load.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> contacts = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> groups = new ArrayList<HashMap<String, Object>>();
	/**
	 * In the sectioned dialog these names come before the user groups, and their ids are sent with
	 * an "s" prefix.
	 */
	private ArrayList<HashMap<String, Object>> systemGroups = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Holds the same map objects as list. contains and remove use HashMap.equals, which compares
	 * entries, so two rows with identical contents count as one.
	 */
	private ArrayList<HashMap<String, Object>> selected_list = new ArrayList<HashMap<String, Object>>();
	private ProgressDialog waitDialog = null;
	/**
	 * Created during activity construction on the main thread, so posted focus fixes run on the UI
	 * thread.
	 */
	private Handler focus_alternate_handler = new Handler();
	
	private final int IN_NORMAL = 1;
	private final int IN_MULTI_SELECT = 2;
	/**
	 * Decides which adapter setList builds and whether the extra menu and checkbox rows are shown.
	 */
	private int currentMode = IN_NORMAL;
	/**
	 * Tracks what the select-all button will do next and so which label it shows.
	 */
	private boolean IS_SELECT_ALL = false;
	private final String tag = "ShareManager";
	
	@Override
	protected void onStart() {
		super.onStart();
		// Opens the analytics session that onStop closes.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.logEvent("GroupMg");
	}
	
	@Override
	protected void onCreate(Bundle savedInstancesState) {
		super.onCreate(savedInstancesState);
		// A window feature must be requested before setContentView, and setFeatureInt below must
		// come after it, or the custom title is not applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.share_manager);
		
		getWindow().setFlags(LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
				LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.share_manager_title);

		
		// findviews must run before setlistener, because the listeners are attached to the views
		// it looks up. Both must finish before load_data, whose result is shown through
		// FolderList.
		findviews();
		setlistener();
		
        load_data();
        
        ViewManager.register(this);
        onAttachedToWindow();
	}

	private void findviews() {
		
		swipeLayout = (SwipeRefreshLayout) this.findViewById(R.id.ShareManagerSwipeLayout);
		swipeLayout.setOnRefreshListener(onSwipeToRefresh);
		// The refresh spinner takes the title bar color.
		swipeLayout.setColorSchemeResources(R.color.main_title);
		
		homeBtn = (ImageButton) this.findViewById(R.id.homeBtn);
		backBtn = (ImageButton) this.findViewById(R.id.backBtn);
		multiBtn = ( ImageButton) this.findViewById(R.id.multiBtn);
		
		FolderList = (ListView) this.findViewById(R.id.SharedList);
		
		empty_text = (TextView) this.findViewById(R.id.EmptyTextView);
		
		file_process = (Button) this.findViewById(R.id.file_process);
		file_add = (Button) this.findViewById(R.id.file_add);
		file_select_all = (Button) this.findViewById(R.id.file_select_all);
		extra_menu_layout = (LinearLayout) this.findViewById(R.id.extra_menu_layout);
		file_ok = (Button) this.findViewById(R.id.file_ok);
		file_cancel = (Button) this.findViewById(R.id.file_cancel);
		extra_menu_select_layout = (LinearLayout) this.findViewById(R.id.extra_menu_select_layout);
		
	}
	
	private void setlistener() {
		homeBtn.setOnClickListener(homeBtnClickListener);
		backBtn.setOnClickListener(backBtnClick);
		multiBtn.setOnClickListener(multiBtnClick);
		
		FolderList.setOnItemClickListener(listitemclicklistener);
		FolderList.setOnItemLongClickListener(itemLongClickListener);
		
		FolderList.setOnScrollListener(onListScroll);
		
		file_process.setOnClickListener(FileProcessClick);
		file_select_all.setOnClickListener(FileSelectAllClick);
		
		// When the list gains focus, its selection jumps to the first row. postAtFrontOfQueue runs
		// this on the next loop turn, ahead of messages already queued.
		FolderList.setOnFocusChangeListener(new OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					focus_alternate_handler.postAtFrontOfQueue(new Runnable(){
						@Override
						public void run() {
							FolderList.setSelection(0);
						}
					});
			}
			
		});
	}
	
	/**
	 * The thread-pool executor lets this load run alongside other AsyncTasks instead of waiting
	 * behind them on the default serial executor. The empty-string argument is ignored by
	 * doInBackground.
	 */
	private void load_data(){
		getData task = new getData();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}
	
	/**
	 * Asks for confirmation before closing sharing for one folder path. The message is the path
	 * placed between two string resources.
	 */
	private void close_confirm(final String RelativePath){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setTitle(getResources().getString(R.string.close_share));
		String msg = getResources().getString(R.string.close_share_msg1) + RelativePath + getResources().getString(R.string.close_share_msg2);
		alert.setMessage(msg);
		
		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// The request goes to the server, which the UI thread may not do; the result is shown
				// and the list reloaded on the UI thread.
				new Thread(new Runnable() {
					public void run() {
						final Boolean result = CM4allAPI.getInstance().closeShareFolder(RelativePath);
						runOnUiThread(new Runnable() {
							public void run() {
								if(result)
									Toast.makeText(ShareManager.this.getApplication(), ShareManager.this.getResources().getString(R.string.close_complete), Toast.LENGTH_SHORT).show();
								else
									Toast.makeText(ShareManager.this.getApplication(), ShareManager.this.getResources().getString(R.string.close_fail), Toast.LENGTH_SHORT).show();
								
								getData task = new getData();
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
							}
						});
					}
				}).start();
			}
			
		};
		
		alert.setPositiveButton(getString(R.string.alert_dialog_confirm), OkClick);
		// A null listener means Cancel only dismisses the dialog.
		alert.setNegativeButton(getString(R.string.alert_dialog_cancel), null);
		
		alert.show();
	}

	/**
	 * Shows one sectioned, multiple-choice list holding system groups, then user groups, then
	 * contacts. Rows the folder already shares with are pre-checked, and the read and write boxes
	 * come from PERMISSION. OK sends the checked ids and the new permission code as two separate
	 * updates.
	 */
	private void showShareSettingsDialog(final HashMap<String, Object> target){
		ArrayList<String> contact_list = new ArrayList<String>();
		ArrayList<String> group_list = new ArrayList<String>();
		// The permission codes are "1" read only, "2" write only and "3" both. Any other value
		// leaves both boxes unchecked.
		String permission = ""+target.get("PERMISSION");
		Log.v("ShareManager", "permission = "+ permission);
		
		for(int i=0 ; i<contacts.size(); i++){
			String nickname = ""+contacts.get(i).get("NICKNAME");
			contact_list.add(nickname);
		}
		
		// The order matters: system groups first, then user groups. The OK handler treats any
		// index below systemGroups.size() as a system group.
		for(int i=0 ; i<systemGroups.size(); i++){
			String sysGroup = ""+systemGroups.get(i).get("GROUP_NAME");
			group_list.add(sysGroup);
		}
		
		for(int i=0; i<groups.size(); i++){
			String group_name = ""+groups.get(i).get("GROUP_NAME");
			group_list.add(group_name);
		}
		
		// These hold display names, not ids. Matching against the lists uses indexOf, so with
		// duplicate names the first entry wins.
		ArrayList<String> cis = new ArrayList<String>();
		ArrayList<String> gis = new ArrayList<String>();
		final String RelativePath = ""+target.get("PATH");
		// Takes the text from the last "/" to the end, keeping the slash: "/GroupShared/Docs"
		// gives "/Docs".
		final String FolderName = RelativePath.substring(RelativePath.lastIndexOf("/"), RelativePath.length());
		
		// GIDS and UIDS hold JSON array text of objects with gid/name and uid/nickname. If parsing
		// fails partway, the names read so far are kept and the dialog still opens.
		try{
			JSONArray items = new JSONArray(""+target.get("GIDS"));
			for(int i=0; i<items.length(); i++){
				JSONObject item = items.getJSONObject(i);
				String s = ""+item.get("gid");
				String group_name = ""+item.get("name");
				gis.add(group_name);
			}
			items = new JSONArray(""+target.get("UIDS"));
			for(int i=0; i<items.length(); i++){
				JSONObject item = items.getJSONObject(i);
				String s = ""+item.getString("uid");
				String nickname = ""+item.getString("nickname");
				cis.add(nickname);
			}
		}catch(Exception e){
			Log.w(tag, "JSON decode failed : "+e.getMessage());
		}
		
		SpannableStringBuilder font = new SpannableStringBuilder(FolderName);
		
		Object boldspan = new StyleSpan(Typeface.ITALIC);
		Object skewspan = new ScaleXSpan(1f);
		Object sizespan = new RelativeSizeSpan(0.75f);
		
		font.setSpan(sizespan, 0, FolderName.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		
		AlertDialog alert = new AlertDialog.Builder(this).create();
	
		alert.setCancelable(true);
	
		LayoutInflater inflater = LayoutInflater.from(this);
		View alertView = inflater.inflate(R.layout.popup_ex, null);
		// Zero spacing places the custom layout flush with the dialog edges.
		alert.setView(alertView, 0, 0, 0, 0);
		
		View titleView = inflater.inflate(R.layout.popup_title, null);
		TextView title = (TextView) titleView.findViewById(R.id.popup_title);
		title.setText(getResources().getString(R.string.sharing)+FolderName);
		alert.setCustomTitle(titleView);
		
	
		final ListView pop_lv = (ListView) alertView.findViewById(R.id.pop_listview);
		final ArrayAdapter<String> group_adapter = new ArrayAdapter<String>(this, R.layout.popup_ex_item, group_list);
		final ArrayAdapter<String> contact_adapter = new ArrayAdapter<String>(this, R.layout.popup_ex_item, contact_list);
		// Multiple-choice mode is needed for setItemChecked and getCheckedItemPositions to track
		// rows.
		pop_lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		//adapter
		final SeparatedListAdapter pop_adapter = new SeparatedListAdapter(this);
		// A section is added only when it has entries, so the view-type count below shows which
		// sections exist.
		if(group_adapter.getCount() > 0)pop_adapter.addSection(getResources().getString(R.string.group_title), group_adapter);
		if(contact_adapter.getCount() > 0)pop_adapter.addSection(getResources().getString(R.string.contact_title), contact_adapter);
	
		pop_lv.setAdapter(pop_adapter);
		
		pop_lv.setOnFocusChangeListener(new OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					focus_alternate_handler.postAtFrontOfQueue(new Runnable(){
						@Override
						public void run() {
							pop_lv.setSelection(0);
						}
					});
			}
			
		});
		
		Button okBtn = (Button) alertView.findViewById(R.id.okBtn);
		Button abortBtn = (Button) alertView.findViewById(R.id.contact_listview);
		final CheckBox writeBox = (CheckBox) alertView.findViewById(R.id.writeBox);
		final CheckBox readBox = (CheckBox) alertView.findViewById(R.id.readBox);
		
		if("1".equals(permission)){
			readBox.setChecked(true);
		}
		else
			if("2".equals(permission)){
				writeBox.setChecked(true);
			}
			else
				if("3".equals(permission)){
					readBox.setChecked(true);
					writeBox.setChecked(true);
				}
		
		// The code treats three view types as both sections being present, and two as only one
		// section.
		final int type_amount = pop_adapter.getViewTypeCount();
		Log.v("ShareManager", "type amount : "+type_amount);
		if(type_amount == 3){
			for(int i=0; i<gis.size(); i++){
				int index = group_list.indexOf(gis.get(i));
				Log.v("ShareManager", gis.get(i) + " = "+index);
				if(index != -1)
					pop_lv.setItemChecked(index+1, true);				//"群組列表"佔一個位置
			}
			for(int i=0; i<cis.size(); i++){
				int index = contact_list.indexOf(cis.get(i));
				// Worked example: with 2 system and 3 user groups, row 0 is the group header,
				// groups fill rows 1 to 5, the contact header is row 6, and contact 0 lands on
				// 5+0+2 = 7. The value is used only when index is not -1.
				int base = group_list.size() + index + 2;	//"群組列表"和"聯絡人列表"各佔一個位置
				Log.v("ShareManager", cis.get(i) + " = "+base);
				if(index != -1)
					pop_lv.setItemChecked(base, true);
				
			}
		}
		else if(type_amount == 2){
			// With a single section, its header is row 0, so entry k sits at row k+1 whichever
			// section it is.
			if(group_adapter.getCount() > 0){
				for(int i=0; i<gis.size(); i++){
					int index = group_list.indexOf(gis.get(i));
					if(index != -1)
						pop_lv.setItemChecked(index+1, true);			//"群組列表"佔一個位置
				}
			}
			else{
				for(int i=0; i<cis.size(); i++){
					int index = contact_list.indexOf(cis.get(i));
					if(index != -1)
						pop_lv.setItemChecked(index+1, true);			//"聯絡人列表"佔一個位置
				}
			}
		}
		
		
		// Final aliases, so the listener below can capture the non-final locals.
		final ArrayList<String> gl = group_list;
		final ArrayList<String> cl = contact_list;
		okBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Keys are adapter positions, header rows included. A position never checked reads
				// as false.
				SparseBooleanArray lv_checked = pop_lv.getCheckedItemPositions();
				String gids = "";
				String uids = "";
				
				if(type_amount == 3){
					for(int i=0 ; i<pop_adapter.getCount(); i++){
						
						// Type 1 is treated as a group row and type 2 as a contact row. Rows of
						// any other type add nothing.
						int type = pop_adapter.getItemViewType(i);
						String temp = (String) pop_adapter.getItem(i);
						Boolean status = lv_checked.get(i);
						
						if(status){
							if(type == 1){
								int index = gl.indexOf(temp);
								// Example: with 2 system groups, gl index 1 is a system group and
								// sends "s" plus its GROUP_ID, while gl index 3 maps to
								// groups.get(1) and sends that GROUP_ID bare.
								if(index < systemGroups.size()){
									String gid = "s" + systemGroups.get(index).get("GROUP_ID");
									gids += gid+";";
								}else{
									index = index - systemGroups.size();
									String gid = groups.get(index).get("GROUP_ID")+"";
									gids += gid+";";
								}
								
							}else if(type == 2){
								int index = cl.indexOf(temp);
								String uid = contacts.get(index).get("ACCOUNT")+"";
								uids += uid+";";
							}
						}
						
					}
				}
				else if(type_amount == 2){
					if(group_adapter.getCount() > 0){
						for(int i=0 ; i<pop_adapter.getCount(); i++){
							Boolean status = lv_checked.get(i);
							if(status){
								String temp = (String) pop_adapter.getItem(i);
								int index = gl.indexOf(temp);
								
								if(index < systemGroups.size()){
									String gid = "s" + systemGroups.get(index).get("GROUP_ID");
									gids += gid+";";
								}else{
									index = index - systemGroups.size();
									String gid = groups.get(index).get("GROUP_ID")+"";
									gids += gid+";";
								}
							}
						}
					}else{
						for(int i=0 ; i<pop_adapter.getCount(); i++){
							Boolean status = lv_checked.get(i);
							if(status){
								String temp = (String) pop_adapter.getItem(i);
								int index = cl.indexOf(temp);
								// The contact's ACCOUNT value, not its nickname, is what is sent
								// as the uid.
								String uid = contacts.get(index).get("ACCOUNT")+"";
								uids += uid+";";
							}
						}
					}
				}else{
					Log.w("ShareManager","群組及聯絡人列表均為空白");
				}
				
				// Drops the trailing separator, so "12;s4;" becomes "12;s4". An empty string stays
				// empty.
				if((gids.lastIndexOf(";") == (gids.length()-1)) && (gids.length() != 0))
					gids = gids.substring(0, gids.length()-1);
				
				if((uids.lastIndexOf(";") == (uids.length()-1)) && (uids.length() != 0))
					uids = uids.substring(0, uids.length()-1);
				
				Boolean update_status = false;
				
				// The share list and the permission are updated in two calls. Success needs both,
				// but a first call that succeeds stays applied even if the second fails.
				update_status = CM4allAPI.getInstance().updateShareList(gids, uids, RelativePath);
				
				String new_permission = "";
				
				// The reverse of the pre-check mapping: both boxes give "3", write only "2", read
				// only "1", neither "0".
				if(readBox.isChecked() && writeBox.isChecked())
					new_permission = "3";
				else if(writeBox.isChecked())
					new_permission = "2";
				else if(readBox.isChecked())
					new_permission = "1";
				else
					new_permission = "0";
				
				Boolean update_status2 = false;
				
				update_status2 = CM4allAPI.getInstance().updatePermission(RelativePath, new_permission);
				
				if(update_status && update_status2){
					Toast.makeText(ShareManager.this.getApplication(), ShareManager.this.getResources().getString(R.string.update_complete), Toast.LENGTH_LONG).show();
					
					getData task = new getData();
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					
				}
				else{
					Toast.makeText(ShareManager.this.getApplication(), ShareManager.this.getResources().getString(R.string.update_fail), Toast.LENGTH_LONG).show();
					
				}
				
				// The dialog closes whatever the outcome, and only success triggers a reload.
				alert.dismiss();
				
			}
		});
		
		abortBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				alert.dismiss();
			}
			
		});
		
		alert.show();
	}
	
	/**
	 * Same flow as showShareSettingsDialog, but with separate group and contact lists and no
	 * system groups. List positions therefore equal indexes in groups and contacts, with no header
	 * offset.
	 */
	private void showShareSettingsTwoListDialog(final HashMap<String, Object> target){
		ArrayList<String> contact_list = new ArrayList<String>();
		ArrayList<String> group_list = new ArrayList<String>();
		String permission = ""+target.get("PERMISSION");
		Log.v("ShareManager", "permission = "+ permission);
		
		for(int i=0 ; i<contacts.size(); i++){
			String nickname = ""+contacts.get(i).get("NICKNAME");
			contact_list.add(nickname);
		}
		for(int i=0; i<groups.size(); i++){
			String group_name = ""+groups.get(i).get("GROUP_NAME");
			group_list.add(group_name);
		}
		
		ArrayList<String> cis = new ArrayList<String>();
		ArrayList<String> gis = new ArrayList<String>();
		final String RelativePath = ""+target.get("PATH");
		final String FolderName = RelativePath.substring(RelativePath.lastIndexOf("/"), RelativePath.length());
		
		try{
			JSONArray items = new JSONArray(""+target.get("GIDS"));
			for(int i=0; i<items.length(); i++){
				JSONObject item = items.getJSONObject(i);
				String s = ""+item.get("gid");
				String group_name = ""+item.get("name");
				gis.add(group_name);
			}
			items = new JSONArray(""+target.get("UIDS"));
			for(int i=0; i<items.length(); i++){
				JSONObject item = items.getJSONObject(i);
				String s = ""+item.getString("uid");
				String nickname = ""+item.getString("nickname");
				cis.add(nickname);
			}
		}catch(Exception e){
			Log.w(tag, "JSON decode failed : "+e.getMessage());
		}
		
		SpannableStringBuilder font = new SpannableStringBuilder(FolderName);
		
		Object boldspan = new StyleSpan(Typeface.ITALIC);
		Object skewspan = new ScaleXSpan(1f);
		Object sizespan = new RelativeSizeSpan(0.75f);
		
		font.setSpan(sizespan, 0, FolderName.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		
		AlertDialog alert = new AlertDialog.Builder(this).create();
	
		alert.setCancelable(true);
	
		LayoutInflater inflater = LayoutInflater.from(this);
		View alertView = inflater.inflate(R.layout.popup, null);
		alert.setView(alertView);
		
		View titleView = inflater.inflate(R.layout.popup_title, null);
		TextView title = (TextView) titleView.findViewById(R.id.popup_title);
		title.setText(getResources().getString(R.string.sharing)+FolderName);
		alert.setCustomTitle(titleView);
		
	
		final ListView group_lv = (ListView) alertView.findViewById(R.id.group_listview);
		// The platform multiple-choice row layout draws the check mark for each checked position.
		final ArrayAdapter<String> group_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, group_list);
		group_lv.setAdapter(group_adapter);
		group_lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		final ListView contact_lv = (ListView) alertView.findViewById(R.id.notification_listview);
		final ArrayAdapter<String> contact_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, contact_list);
		contact_lv.setAdapter(contact_adapter);
		contact_lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		group_lv.setOnFocusChangeListener(new OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					focus_alternate_handler.postAtFrontOfQueue(new Runnable(){
						@Override
						public void run() {
							group_lv.setSelection(0);
						}
					});
			}
			
		});
		

		contact_lv.setOnFocusChangeListener(new OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					focus_alternate_handler.postAtFrontOfQueue(new Runnable(){
						@Override
						public void run() {
							contact_lv.setSelection(0);
						}
					});
			}
			
		});
		
		Button okBtn = (Button) alertView.findViewById(R.id.okBtn);
		Button abortBtn = (Button) alertView.findViewById(R.id.contact_listview);
		final CheckBox writeBox = (CheckBox) alertView.findViewById(R.id.writeBox);
		final CheckBox readBox = (CheckBox) alertView.findViewById(R.id.readBox);
		
		if("1".equals(permission)){
			readBox.setChecked(true);
		}
		else
			if("2".equals(permission)){
				writeBox.setChecked(true);
			}
			else
				if("3".equals(permission)){
					readBox.setChecked(true);
					writeBox.setChecked(true);
				}
		
		// Positions here map straight to list indexes, since there are no section headers.
		for(int i=0; i<cis.size(); i++){
			int index = contact_list.indexOf(cis.get(i));
			if(index != -1)
				contact_lv.setItemChecked(index, true);
		}
		for(int i=0; i<gis.size(); i++){
			int index = group_list.indexOf(gis.get(i));
			if(index != -1)
				group_lv.setItemChecked(index, true);
		}
		
		okBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				SparseBooleanArray group_checked = group_lv.getCheckedItemPositions();
				SparseBooleanArray contact_checked = contact_lv.getCheckedItemPositions();
				String gids = "";
				String uids = "";
				// Position i is the same index in groups because the adapter was built from groups
				// in that order. Group ids are sent without a prefix.
				for(int i=0 ; i<groups.size(); i++){
					if(group_checked.get(i)){
						String gid = ""+groups.get(i).get("GROUP_ID");
						gids = gids + gid + ";";
					}
				}
				for(int i=0 ; i<contacts.size(); i++){
					if(contact_checked.get(i)){
						String uid = ""+contacts.get(i).get("ACCOUNT");
						uids = uids + uid + ";";
					}
				}
				
				Log.v("ShareManager", "read and download : "+readBox.isChecked());
				Log.v("ShareManager", "upload : "+writeBox.isChecked());
				
				if(gids.lastIndexOf(";") == (gids.length()-1) && (gids.length() != 0))
					gids = gids.substring(0, gids.length()-1);
				
				if(uids.lastIndexOf(";") == (uids.length()-1) && (uids.length() != 0))
					uids = uids.substring(0, uids.length()-1);
				
				Boolean update_status = false;
				
				update_status = CM4allAPI.getInstance().updateShareList(gids, uids, RelativePath);
				
				// Starts at "0", so leaving both boxes unchecked sends no-access.
				String new_permission = "0";
				
				if(readBox.isChecked() && writeBox.isChecked())
					new_permission = "3";
				else if(writeBox.isChecked())
					new_permission = "2";
				else if(readBox.isChecked())
					new_permission = "1";
				
				Boolean update_status2 = false;
				
				update_status2 = CM4allAPI.getInstance().updatePermission(RelativePath, new_permission);
				
				if(update_status && update_status2){
					Toast.makeText(ShareManager.this.getApplication(), ShareManager.this.getResources().getString(R.string.update_complete), Toast.LENGTH_LONG).show();
					
					getData task = new getData();
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					
				}
				else{
					Toast.makeText(ShareManager.this.getApplication(), ShareManager.this.getResources().getString(R.string.update_fail), Toast.LENGTH_LONG).show();
					
				}
				
				alert.dismiss();
				
			}
		});
		
		abortBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				alert.dismiss();
			}
			
		});
		
		alert.show();
	}
	
	/**
	 * Clears every row's CHECKBOX off the UI thread, then onPostExecute rebuilds the adapter for
	 * the current mode.
	 */
	private void reset_list(){
		ResetTask task = new ResetTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}
	
	/**
	 * Normal mode uses the four-field row layout and multi-select mode uses the layout with a
	 * checkbox. The empty-state text appears only when no folders were loaded.
	 */
	private void setList(){
		
		if(currentMode == IN_NORMAL)
			setAdapter();
		else
			setAdapters();

		if(list.size() == 0)
			empty_text.setText(R.string.empty_folder_share_manager);
		else{
			empty_text.setText("");
		}
		
		refresh_extra_menu();
		
	}
	
	private void setAdapter() {
		listAdapter = new CustomListAdapter(this, list, R.layout.sharedlist_item, 
				Item.SharedFolder.ITEM, new int[] {
		R.id.folder_title, R.id.folder_groups, R.id.folder_contacts, R.id.folder_permission} );
		FolderList.setAdapter(listAdapter);
	}

	/**
	 * Like setAdapter, but also binds CheckBox1 to the fifth key listed in
	 * Item.SharedFolder.ITEMS.
	 */
	private void setAdapters() {
		listAdapter = new CustomListAdapter(this, list, R.layout.sharedlist_items, 
				Item.SharedFolder.ITEMS, new int[] {
		R.id.folder_title, R.id.folder_groups, R.id.folder_contacts, R.id.folder_permission, R.id.CheckBox1} );
		FolderList.setAdapter(listAdapter);
	}
	
	private void refresh_extra_menu(){
		// The extra action bar is shown only in multi-select mode.
		if(currentMode == IN_NORMAL){
			extra_menu_layout.setVisibility(View.GONE);
		}
		else{
			extra_menu_layout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Options come from a string-array resource and are matched by their label text. Only the
	 * "disable" entry does anything; any other choice is just logged.
	 */
	private void showOptions() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("");
		int menu = R.array.share_manager_extra_menu;
        final String[] items = getResources().getStringArray(menu);
        builder.setItems(menu, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	if(items[which].equals(getString(R.string.share_manager_extra_menu_disable))){
	        		cancel_sharing();
	        	}else{
	        		Log.w(tag, "option not found, "+items[which]);
	        	}
	    	}
	    });
		AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	private void cancel_sharing(){
		
		StopSharing task = new StopSharing(); 
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}
	
	/**
	 * Marks every row selected and adds it to selected_list once, then redraws.
	 */
	private void select_all(){
		for(HashMap<String, Object> res : list){
			res.remove("CHECKBOX");
			res.put("CHECKBOX", "selected");
			if(!selected_list.contains(res))selected_list.add(res);
		}
		
		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Removes each row from selected_list and clears its mark, then redraws.
	 */
	private void deselect_all(){
		for(HashMap<String, Object> res : list){
			if(selected_list.contains(res))selected_list.remove(res);
			res.remove("CHECKBOX");
			res.put("CHECKBOX", "");
		}
		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Clearing the list empties the screen at once. isRefresh makes getData skip the progress
	 * dialog and stop the spinner instead.
	 */
	private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {
		
		@Override
		public void onRefresh() {
			swipeLayout.setRefreshing(true);
			list.clear();
			listAdapter.notifyDataSetChanged();
			isRefresh = true;
			load_data();
		}
	};
	
	private boolean isRefresh = false;
	
	private AbsListView.OnScrollListener onListScroll = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			// Pull-to-refresh works only while row 0 is the first visible row. Lower down, a
			// downward drag scrolls the list instead.
			if( firstVisibleItem == 0)
				swipeLayout.setEnabled(true);
			else
				swipeLayout.setEnabled(false);
		}
	};
	
	
	private View.OnClickListener FileProcessClick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// The options menu acts on selected_list, so it opens only when at least one row is
			// selected.
			if(selected_list.size() == 0){
				Toast.makeText(getApplicationContext(), R.string.file_select_nothing, Toast.LENGTH_SHORT).show();
			}
			else
				showOptions();
		}
		
	};
	
	private View.OnClickListener FileSelectAllClick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if(IS_SELECT_ALL){
				deselect_all();
				IS_SELECT_ALL = false;
				file_select_all.setText(getString(R.string.file_select_all_text));
			}
			else{
				select_all();
				IS_SELECT_ALL = true;
				file_select_all.setText(getString(R.string.file_deselect_all_text));
			}
		}
		
	};
	
	private ImageButton.OnClickListener homeBtnClickListener = new ImageButton.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Removes this screen from the registry and finishes a registered ResourceList. It
            // starts MPortalMain only if that screen is not already registered, so no second copy
            // is opened.
            ViewManager.unRegister(ShareManager.this);
            if(ViewManager.contains("ResourceList")){
               	ViewManager.unRegister(ResourceList.ma);
                ResourceList.ma.finish();
                }
            if(!ViewManager.contains("MPortalMain"))
            		startActivity(new Intent(ShareManager.this, MPortalMain.class));
            ShareManager.this.finish();
        }
    };
    
    private ImageButton.OnClickListener backBtnClick = new ImageButton.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Passes the back key code to onKeyDown. onKeyDown looks only at the keyCode argument,
			// so the soft-left code inside the event does not matter.
			KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, 
                    KeyEvent.KEYCODE_SOFT_LEFT);
			onKeyDown(KeyEvent.KEYCODE_BACK, event);
			
		}
    	
    };
    
    private ImageButton.OnClickListener refreshBtnClick = new ImageButton.OnClickListener(){

		@Override
		public void onClick(View v) {
			list.clear();
			listAdapter.notifyDataSetChanged();
			load_data();
		}
    	
    };
    
    private ImageButton.OnClickListener multiBtnClick = new ImageButton.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Each switch empties the selection and clears the row marks before the adapter for
			// the new mode is built.
			if(currentMode == IN_NORMAL){
				currentMode = IN_MULTI_SELECT;
				selected_list.clear();
				reset_list();
			}
			else{
				currentMode = IN_NORMAL;
				selected_list.clear();
				reset_list();
			}
		}
		
	};
	

    
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener(){

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
        	
        	// The long press asks to close sharing in either mode. Returning true consumes the
        	// press, so no click follows.
        	HashMap<String,Object> target = (HashMap<String,Object>) parent.getAdapter().getItem(position);
        	String RelativePath = ""+target.get("PATH");
        	
        	close_confirm(RelativePath);

			return true;
        }
    	
    };
	
	private AdapterView.OnItemClickListener listitemclicklistener = new AdapterView.OnItemClickListener(){
		@Override
	    public void onItemClick(AdapterView<?>parent, View view, int position, long id) {

			// Adapter rows are the same map objects held in list, so changes to target show up in
			// list and selected_list.
			HashMap<String,Object> target = (HashMap<String,Object>) parent.getAdapter().getItem(position);
			
			if(currentMode == IN_NORMAL){
				Intent intent = new Intent();
				// The whole row map travels as a Serializable extra, so every value in it must be
				// serializable. The "from" extra names this screen.
				intent.putExtra("list", target);
				intent.putExtra("from", "ShareManager");
				intent.setClass(ShareManager.this, GroupShareSelect.class);
			
				// Removed from the registry and finished, so this screen does not stay under
				// GroupShareSelect.
				ViewManager.unRegister(ShareManager.this);
				startActivity(intent);
				finish();
			}
			else{
				// ResetTask sets CHECKBOX to "" on every row when multi-select mode starts, and
				// this toggles between "" and "selected".
				if(target.get("CHECKBOX").equals("selected")){
					if(selected_list.contains(target)){
						selected_list.remove(target);
						Log.v(tag, "del "+target.get("PATH"));
					}
					target.remove("CHECKBOX");
					target.put("CHECKBOX", "");
					
				}
				else{
					target.remove("CHECKBOX");
					target.put("CHECKBOX", "selected");
					if(!selected_list.contains(target)){
						selected_list.add(target);
						Log.v(tag, "add "+target.get("PATH"));
					}
				}
				
				// Keeps the select-all label in step: with 3 rows, selecting the third makes the
				// sizes 3 and 3, so the button flips to deselect.
				if(selected_list.size() == list.size()){
					IS_SELECT_ALL = true;
					file_select_all.setText(getString(R.string.file_deselect_all_text));
				}
				else{
					IS_SELECT_ALL = false;
					file_select_all.setText(getString(R.string.file_select_all_text));
				}
				
				listAdapter.notifyDataSetChanged();
			}

		}
		
	};
	
	class ResetTask extends AsyncTask<String,String,String> {
		
		ArrayList<HashMap<String,Object>> payload = new ArrayList<HashMap<String,Object>>();
		@Override
		protected void onPreExecute() {
			
		}
		@Override
		protected String doInBackground(String... arg) {
			
			for(HashMap<String,Object> res : list){
				res.remove("CHECKBOX");
				res.put("CHECKBOX", "");
			}
			
			return null;
		}
		@Override
		public void onPostExecute(String result) {
			
			setList();
		}
	}
	
	/**
	 * Shows a blocking progress dialog and closes sharing for each selected path in turn, logging
	 * each result. An exception stops the remaining paths, and afterwards the screen returns to
	 * normal mode and reloads.
	 */
	class StopSharing extends AsyncTask<String,String,String> {
		
		
		@Override
		protected void onPreExecute() {
			waitDialog = ProgressDialog.show(ShareManager.this, "",
					getString(R.string.dialog_in_progress));
		}
		@Override
		protected String doInBackground(String... arg) {
			try{
				Log.v(tag, "===");
				for(HashMap<String,Object> res : selected_list){
					String RelativePath = ""+res.get("PATH");
					Boolean result = CM4allAPI.getInstance().closeShareFolder(RelativePath);
					Log.i(tag,"stop: "+RelativePath+", "+result);
				}
				Log.v(tag, "===");
				
			}catch(Exception e){
				Log.w(tag, "stop sharing failed, "+e.getMessage());
			}
			return null;
		}
		@Override
		public void onPostExecute(String reuslt) {
			if(waitDialog!=null && waitDialog.isShowing())waitDialog.dismiss();
			
			currentMode = IN_NORMAL;
			load_data();
		}
	}
	
	/**
	 * Reads the localized permission and section labels, then passes them to getShareFolders so
	 * the rows come back with display text. After that it fetches contacts, user groups and system
	 * groups. The fields are assigned on the background thread and used only after onPostExecute
	 * runs on the UI thread.
	 */
	class getData extends AsyncTask<String,String,String> {
		
		ArrayList<HashMap<String,Object>>dummy = new ArrayList<HashMap<String,Object>>();
		@Override
		protected void onPreExecute() {
			// Only non-swipe loads show this dialog, and the final true makes it cancelable. Swipe
			// loads show the pull spinner instead.
			if(!isRefresh)
				waitDialog = ProgressDialog.show(ShareManager.this, getResources().getString(R.string.dialog_title),
						getResources().getString(R.string.dialog_sharelist_loading_msg), true, true);
					
		}
		@Override
		protected String doInBackground(String... arg) {
			String allow_all = ShareManager.this.getResources().getString(R.string.folder_permission_allow_all);
			String allow_download = ShareManager.this.getResources().getString(R.string.folder_permission_allow_download);
			String allow_upload = ShareManager.this.getResources().getString(R.string.folder_permission_allow_upload);
			String deny = ShareManager.this.getResources().getString(R.string.folder_permission_deny);
			
			String group = ShareManager.this.getResources().getString(R.string.share_list_group_title);
			String contact = ShareManager.this.getResources().getString(R.string.share_list_contact_title);
			
			list = CM4allAPI.getInstance().getShareFolders(allow_all, allow_download, allow_upload, deny, group, contact);
			contacts = CM4allAPI.getInstance().getContacts(); 
			groups = CM4allAPI.getInstance().getGroups();
	        systemGroups = CM4allAPI.getInstance().GetSystemGroups();
			return null;
		}
		@Override
		public void onPostExecute(String result) {
			if(!isRefresh){
				if(waitDialog!=null && waitDialog.isShowing())
					waitDialog.dismiss();
			}
			else{
				// Clears the swipe flag so the next plain load shows its dialog again.
				swipeLayout.setRefreshing(false);
				isRefresh = false;
			}

			setList();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal = true;
		// HOME opens the launcher. In normal mode BACK returns to ResourceList, or just finishes
		// if ResourceList is already registered. In multi-select mode BACK only leaves that mode.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent intent= new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			this.startActivity(intent);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(currentMode == IN_NORMAL){
				ViewManager.unRegister(this);
				if(!ViewManager.contains("ResourceList")){
		            	Intent it = new Intent(this, ResourceList.class);
				String lastLocation = getIntent().getStringExtra("last_location");
				// Opens the last location passed in by the caller, trimmed, or "/GroupShared/" if
				// none was passed.
				if(lastLocation!=null)lastLocation=lastLocation.trim();
				else lastLocation="/GroupShared/";
				Uri uri = Uri.parse(lastLocation);
		            	it.setData(uri);
		            	startActivity(it);
	            }
				
				this.finish();
			}
			else{
				currentMode = IN_NORMAL;
				selected_list.clear();
				reset_list();
			}
		} else {
			retVal = super.onKeyDown(keyCode, event);
		}
		return retVal;
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Trace: the first resume finds stillInThisPage false and does nothing. The pause that
		// follows sets it true and clears checkDevicePass. The next resume with a device lock sets
		// change and starts SecurityNo. That pause then resets stillInThisPage, so coming back
		// from SecurityNo does not open it again.
		if(MPortalMain.hasDeviceLock && !MPortalMain.checkDevicePass && stillInThisPage){
			change = true;
			startActivity(new Intent(this, SecurityNo.class));
		}else{
			change = false;
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		if(change)
			stillInThisPage = false;
		else{
			MPortalMain.checkDevicePass = false;
			stillInThisPage = true;
		}

	}
	@Override
	protected void onStop() {
		super.onStop();
		// Closes the analytics session opened in onStart.
		FlurryAgent.onEndSession(this);
	}
	
}
