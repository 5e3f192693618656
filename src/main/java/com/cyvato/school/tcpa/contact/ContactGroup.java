/*
 * Shows the members of one contact group, picked by the "position" intent extra, which indexes the
 * user groups followed by the system groups. GrabData loads the group names off the main thread.
 * setContactsAdapter then fetches the chosen group's contacts and rebuilds the parallel arrays
 * behind ContactListAdapter. It also starts DownloadContactThumbs tasks that cache avatar files
 * and write their paths back into those arrays. A tap enters a contextual choose mode that
 * collects rows into del_list, and a long press offers removal directly; confirmed removals are
 * sent as the group's full remaining member list. System groups and school groups (names shaped
 * like "[id rest]") are refused for every change.
 */
package com.cyvato.school.tcpa.contact;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.cyvato.school.tcpa.MPortalMain;
import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.SecurityNo;
import com.cyvato.school.tcpa.ViewManager;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.util.CM4allAPI;
import com.cyvato.school.tcpa.view.list.ContactListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactGroup extends SherlockActivity {
	/**
	 * Generation counter raised by every adapter rebuild; each thumbnail task carries the value it
	 * started with and only writes into the arrays or list when it still matches.
	 */
	private int notifyTime = 0;
	private static final String tag               = "ContactGroup";
	ProgressDialog progressDialog;
	private ActionBar bar = null;
	private TextView  empty_text = null;
	/**
	 * Contacts of the shown group, in the same order as the arrays built from it; del_list holds
	 * these same map objects, so removing them from list matches by equality.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/**
	 * User groups from the last getGroups call; its size is the boundary where position stops
	 * meaning a user group and starts indexing system_group_list.
	 */
	private ArrayList<HashMap<String, Object>> group_list = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> list_backup = new ArrayList<HashMap<String, Object>>();
	/**
	 * Rows chosen for removal, filled by taps in choose mode or by a long press; cleared when the
	 * action mode ends or after a long-press removal is confirmed.
	 */
	private ArrayList<HashMap<String, Object>> del_list = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> system_group_list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Group names in getGroups order, indexed by position; it holds a single empty name until
	 * GrabData replaces it.
	 */
	private String[] splist = {""};
	private ArrayList<String> splist2 = new ArrayList<String>();
	/**
	 * account, nickname, avatarPath and checkBox are rebuilt together with list's length, so index
	 * i in each describes list.get(i); avatarPath entries stay null until a thumbnail task fills
	 * them.
	 */
	private String[] account = null;
	private String[] nickname = null;
	private String[] avatarPath = null;
	private boolean [] checkBox;
	private boolean contextual_menu_open = false;
	private ListView  contact_listview;
	private ProgressDialog waitDialog = null;
	/**
	 * Set by onPause when this screen is left without the change flag; onResume uses it to decide
	 * whether the device lock screen must be shown.
	 */
	private boolean  stillInThisPage = false;
	private boolean change = false;
	
	protected void onStart(){
	    super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	@Override
	protected void onResume() {
		super.onResume();
		// With a device lock enabled and the pass not yet checked, a screen that was paused here
		// opens SecurityNo on return; change is raised for that start and reset at the end of
		// every resume.
		if(MPortalMain.hasDeviceLock && !MPortalMain.checkDevicePass){
			if(stillInThisPage){
				change = true;
				Intent intent = new Intent();
            	intent.setClass(ContactGroup.this, SecurityNo.class);
            	startActivity(intent);
			}
		}
		change = false;
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	private static final int IN_CONTACT = 0;
	private static final int IN_CHOOSE = 2;
	/**
	 * Static, so it is shared by all instances; IN_CHOOSE while the contextual action mode is
	 * open, IN_CONTACT otherwise.
	 */
	private static int currentMode = IN_CONTACT;
	
	private Menu menu;
	private ContactListAdapter listAdapter;
	/**
	 * Index of the shown group in splist, taken from the intent extra "position" with 0 as the
	 * default.
	 */
	private int position;
	
	/**
	 * MENU_ADD and MENU_ADD_CONTACT lead to the same contacts_to_group dialog after the same
	 * editability check.
	 */
	public static final int MENU_ADD = 5;
	public static final int MENU_ADD_CONTACT = 6;
	public static final int MENU_ADD_GROUP = 7;
	
	/**
	 * Refreshes both group fields from CM4allAPI and returns user group names followed by system
	 * group names. For example, user groups A and B with one system group S give {A, B, S}, so
	 * position 2 maps to system_group_list index 2 - 2 = 0. User names go through string
	 * concatenation, while system names go through toString.
	 */
	private String[] getGroups(){
		system_group_list = CM4allAPI.getInstance().GetSystemGroups();
		group_list = CM4allAPI.getInstance().getGroups();
		ArrayList<String> dummy = new ArrayList<String>();
		for(int i = 0; i < group_list.size(); i++){
			dummy.add(""+group_list.get(i).get("GROUP_NAME"));
		}
		Log.i(ContactGroup.tag, "system_group_list size: " + system_group_list.size());
		for(int i = 0; i < system_group_list.size(); i++){
			dummy.add(system_group_list.get(i).get("GROUP_NAME").toString());
			Log.i(ContactGroup.tag, "system_group_list[" + i + "]:" + system_group_list.get(i).get("GROUP_NAME").toString());
		}
		String[] sp = dummy.toArray(new String[dummy.size()]);
		return sp;
	}
	
	/**
	 * An empty id returns before any request. On the result "true" the account is recorded in
	 * ContactManagerRoot.cmr; other results are matched against exact server messages, quotes
	 * included, and anything unmatched is logged as a failure.
	 */
	private void add_contact(final String id){
		//access CM4allAPI and add contact
		if("".equals(id)){
			return;
		}
		String result = CM4allAPI.getInstance().ContactModified("addContact", id, id);
		if("true".equals(result)){
			ContactManagerRoot.cmr.hasAdd = true;
			ContactManagerRoot.cmr.accountList.add(id);
			Toast.makeText(ContactGroup.this.getApplication(), getResources().getString(R.string.add_complete), Toast.LENGTH_SHORT).show();
			
			return;
		}
		else if("\"User not exists\"".equals(result)){
			Toast.makeText(ContactGroup.this.getApplication(), getResources().getString(R.string.contact_not_exist), Toast.LENGTH_SHORT).show();
		}
		else if("\"User already in your contact list\"".equals(result)){
			Toast.makeText(ContactGroup.this.getApplication(), getResources().getString(R.string.contact_already_exist), Toast.LENGTH_SHORT).show();
		}
		else {
			Toast.makeText(ContactGroup.this.getApplication(), getResources().getString(R.string.contact_add_failed), Toast.LENGTH_SHORT).show();
			Log.w(ContactGroup.tag, "result = " + result);
		}
	}
	
	/**
	 * The menu always offers removal; it also offers adding the pressed contact as a personal
	 * contact when the shown group is a school group and that account is not already in
	 * ContactManagerRoot.cmr.accountList. Here position is the group index field, while
	 * position_in_list is the pressed row.
	 */
	private OnItemLongClickListener contactLongClickListener = new OnItemLongClickListener(){
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position_in_list, long id) {
			final HashMap<String, Object> res = list.get(position_in_list);
			String [] items = new String[]{getResources().getString(R.string.contextual_group_remove_contact)};
			if(splist[position].startsWith("[") && splist[position].endsWith("]") && splist[position].contains(" ") && !ContactManagerRoot.cmr.accountList.contains(list.get(position_in_list).get("ACCOUNT").toString())){
				items = new String[]{getResources().getString(R.string.contextual_group_remove_contact), getResources().getString(R.string.contextual_menu_addcontact)};
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(ContactGroup.this)
			.setItems(items, new DialogInterface.OnClickListener(){

				public void onClick(DialogInterface dialog, int which) {
					if(which==0) {
						//long press to remove one of user
						if(position < group_list.size() && (!splist[position].startsWith("[") || !splist[position].endsWith("]") || !splist[position].contains(" "))){
							if(!del_list.contains(res)){
								del_list.add(res);	
								Log.v(ContactGroup.tag, "add " + res.get("NICKNAME"));
							}
							String del = "";
							for(int i = 0; i < del_list.size(); i++){
								del += del_list.get(i).get("NICKNAME");
								if(i != del_list.size()-1){
									del += ", ";
								}
							}
							AlertDialog.Builder builder = new AlertDialog.Builder(ContactGroup.this)
							.setCancelable(false)
							.setPositiveButton(getResources().getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener(){

								public void onClick(DialogInterface dialog, int which) {
									//remove the selected contacts from this group
								 	delete_contacts();
									del_list.clear();
								}
								
							})
							.setNegativeButton(getResources().getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener(){

								public void onClick(DialogInterface dialog, int which) {
									
								}
								
							})
							.setMessage(getResources().getString(R.string.contextual_menu_delcontact) + del + "?");
							AlertDialog dialog_delete = builder.create();
							dialog_delete.show();
						}else{
							Toast.makeText(ContactGroup.this, getResources().getString(R.string.system_group_cannot_change), Toast.LENGTH_LONG).show();
							return ;
						}
					}
					else if(which==1){
						// account is indexed by row in the same order as list, so it gives the
						// pressed contact's id.
						add_contact(account[position_in_list]);
					}
				}
			});
			AlertDialog dialog_long = builder.create();
			dialog_long.show();
			return true;
		}
	};
	
	private void update_nickname(final String contactId, String oldName){
		//access CM4allAPI and update nickname
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(this.getResources().getString(R.string.rename_contact_title));
		final EditText editText = new EditText(this);
		editText.setText(oldName);
		editText.setSelectAllOnFocus(true);
		editText.setSingleLine(true);
		alert.setView(editText);
		alert.setMessage(this.getResources().getString(R.string.rename_contact_msg));
		alert.setCancelable(true);
		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
				String newName = editText.getText().toString();
				if(!"".equals(newName)){
					//do update
					Boolean result = CM4allAPI.getInstance().updateContactNickname(contactId, newName);
					if(result){
						//refresh, do a rebuild of listview
						setContactsAdapter();
						Toast.makeText(ContactGroup.this.getApplication(), getResources().getString(R.string.rename_contact_complete), Toast.LENGTH_SHORT).show();
					}
					else {
						Log.d(ContactGroup.tag, "result = " + result);
						Toast.makeText(ContactGroup.this.getApplication(), getResources().getString(R.string.rename_contact_fail), Toast.LENGTH_SHORT).show();
					}
				}
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				listAdapter.notifyDataSetChanged();
			}
		};
		DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		};
		
		alert.setPositiveButton(getString(R.string.alert_dialog_confirm), OkClick);
		alert.setNegativeButton(getString(R.string.alert_dialog_cancel), CancelClick);
		alert.show();
	}
	
	/**
	 * findview must run before the listeners are attached because they act on contact_listview.
	 * The group load starts last, and its onPostExecute fills the list while a progress dialog is
	 * shown.
	 */
	@Override
	protected void onCreate(Bundle savedInstancesState) {
		super.onCreate(savedInstancesState);
		setContentView(R.layout.contact_manager);
		Intent intent = getIntent();
		position = intent.getIntExtra("position", 0);
		findview();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		bar = getSupportActionBar();
		bar.setDisplayShowTitleEnabled(true);
		bar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		bar.setTitle("");
		contact_listview.setOnItemClickListener(listclicklistener);
		contact_listview.setOnScrollListener(new OnScrollListener(){
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch(scrollState){
				// When scrolling stops, each visible row without a "hasAvatar" mark gets a
				// thumbnail task while fewer than 20 are running. The arguments are nickname, row,
				// account and notifyTime, all as strings.
				case OnScrollListener.SCROLL_STATE_IDLE:
					//this is a timing to load image
					int end_position = contact_listview.getLastVisiblePosition();
					int first_position = contact_listview.getFirstVisiblePosition();
					for(int po = first_position; po <= end_position; po++){
						if(current_task_num < 20 && !list.get(po).containsKey("hasAvatar")){
							DownloadContactThumbs task = new DownloadContactThumbs();

							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{nickname[po], po+"", account[po], ""+notifyTime});
							current_task_num++;
						}
					}
					break;
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
			
		});
		contact_listview.setOnItemLongClickListener(contactLongClickListener);
		// Registered here and unregistered on home-up or back, where ContactManagerRoot is
		// restarted if it is no longer registered.
		ViewManager.register(this);
		GrabData task = new GrabData();

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
	}
	
	private void findview(){
		contact_listview = (ListView)findViewById(R.id.contact_listview);
		empty_text = (TextView)findViewById(R.id.EmptyTextView);
	}
	
	/**
	 * Removes each selected map from list, then sends the whole remaining list as the group's new
	 * member set, so the server gets a replacement, not a delta. setContactsAdapter then refetches
	 * the group and raises notifyTime, which voids pending thumbnail results.
	 */
	private void delete_contacts(){
		for(HashMap<String, Object> res : del_list){
			String contactId = res.get("ACCOUNT") + "";
			String nickName = res.get("NICKNAME") + "";
			Log.d(ContactGroup.tag, "id= " + contactId + ", " + nickName);
			list.remove(res);
		}
		CM4allAPI.getInstance().updateGroup(splist[position], list);
		setContactsAdapter();
	}
	
	/**
	 * Offers every contact with those already in the group pre-checked by ACCOUNT. On confirm, the
	 * full checked set is sent to updateGroup, so unchecking a member drops it from the group. An
	 * empty selection only shows a toast and leaves the group unchanged. With no contacts at all,
	 * a toast is shown and the dialog opens without items or buttons.
	 */
	private void contacts_to_group(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.add_contacts2group));
		alert.setCancelable(true);
		final ArrayList<HashMap<String, Object>> contacts = CM4allAPI.getInstance().getContacts();
		boolean checked_array[] = new boolean[contacts.size()];
		boolean [] zs = new boolean[contacts.size()];
		if(contacts.size() > 0){

			List<String> new_list =  new  ArrayList<String>();
			//获取所有联系人列表
			for(int i = 0; i < contacts.size(); i++){
				new_list.add("" + contacts.get(i).get("NICKNAME"));
				for(int j = 0; j < list.size(); j++){
					// ACCOUNT values are compared with Object.equals, so a match needs equal
					// values of the same type.
					if(list.get(j).get("ACCOUNT").equals(contacts.get(i).get("ACCOUNT"))){
						checked_array[i] = true;
						Log.i(ContactGroup.tag, "check "+ i);
						break;
					}
				}
			}
			final String[] array = new_list.toArray(new String[new_list.size()]);
			alert.setMultiChoiceItems(array, checked_array, new DialogInterface.OnMultiChoiceClickListener(){

				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				}
				
			});
			
			DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener(){

				public void onClick(DialogInterface dialog, int which) {
					// Checked state is read from the dialog's ListView, which tracks the
					// multi-choice clicks; array indices line up with contacts because both come
					// from the same loop.
					ListView lv = ((AlertDialog) dialog).getListView();
	                ArrayList<HashMap<String, Object>> payload = new ArrayList<HashMap<String, Object>>();
					for(int i = 0; i < array.length; i++){
						Log.i(ContactGroup.tag, "i = " + i);
		                boolean checked = lv.isItemChecked(i);
		                
		                if (checked) {
		                    Log.w(ContactGroup.tag, "checked index = " + i + ", " + contacts.get(i).get("NICKNAME"));
		                    payload.add(contacts.get(i));
		                }
					}
					if(payload.size() > 0){
						//put in list, then update group
						CM4allAPI.getInstance().updateGroup(splist[position], payload);
						setContactsAdapter();
					}
					else{
						Toast.makeText(ContactGroup.this.getApplication(), getResources().getString(R.string.no_contact_select), Toast.LENGTH_SHORT).show();
					}
				}
			};
			DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener(){

				public void onClick(DialogInterface dialog, int which) {
					
				}
				
			};
			
			alert.setPositiveButton(getString(R.string.alert_dialog_confirm), OkClick);
			alert.setNegativeButton(getString(R.string.alert_dialog_cancel), CancelClick);
		}
		else{
			Toast.makeText(ContactGroup.this.getApplication(), getResources().getString(R.string.contact_list_empty), Toast.LENGTH_LONG).show();
		}
		alert.show();
	}
	
	private void renameGroup(final int position){
		//access CM4allAPI and rename Group name
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(this.getResources().getString(R.string.rename_group_title));
		final EditText editText = new EditText(this);
		final String oldName = splist[position];
		editText.setText(oldName);
		editText.setSelectAllOnFocus(true);
		editText.setSingleLine(true);
		alert.setView(editText);
		alert.setMessage(this.getResources().getString(R.string.rename_group_msg));
		alert.setCancelable(false);
		
		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
				String newName = editText.getText().toString();
				if(!"".equals(newName)){
					//do update
					Boolean result = CM4allAPI.getInstance().renameGroup(oldName, newName);
					if(result){
						//refresh, do a rebuild of listview
						splist = getGroups();
						setContactsAdapter();
						Toast.makeText(ContactGroup.this.getApplication(), getResources().getString(R.string.rename_group_complete), Toast.LENGTH_SHORT).show();
					}
					else {
						Log.d(ContactGroup.tag, "result = " + result);
						Toast.makeText(ContactGroup.this.getApplication(), getResources().getString(R.string.rename_group_fail), Toast.LENGTH_SHORT).show();
					}
				}
				bar.setTitle(splist[position]);
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		};
		DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		};
		alert.setPositiveButton(getString(R.string.alert_dialog_confirm), OkClick);
		alert.setNegativeButton(getString(R.string.alert_dialog_cancel), CancelClick);
		alert.show();
	}
	
	/**
	 * Rebuilds the arrays and adapter from a list already in memory, with no fetch;
	 * onDestroyActionMode uses it to clear the checkboxes. notifyTime is raised first, so tasks
	 * started before this rebuild cannot write into the new arrays.
	 */
	private void setContactsAdapter(ArrayList<HashMap<String, Object>> list){
		notifyTime++;
		list_backup = list;
		account = new String[list.size()];
		nickname = new String[list.size()];
		avatarPath = new String[list.size()];
		checkBox = new boolean[list.size()];
		for(int i = 0; i < list.size(); i++){
			account[i] = list.get(i).get("ACCOUNT").toString().trim();
			nickname[i] = list.get(i).get("NICKNAME").toString().trim();
			checkBox[i] = false;
		}
		listAdapter = new ContactListAdapter(ContactGroup.this, nickname, avatarPath, checkBox);
		contact_listview.setAdapter(listAdapter);
		for(int i = 0; i < list.size(); i++){
			// Only rows that fit under the 20-task cap get a thumbnail now; the others are
			// requested when scrolling next stops.
			if(current_task_num < 20){
				DownloadContactThumbs task = new DownloadContactThumbs();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{nickname[i], i+"", account[i], ""+notifyTime});
				current_task_num++;
			}
		}
		if(list.size() == 0){
			Log.d(ContactGroup.tag, "列表是空的");
			empty_text.setText(R.string.empty_folder_contact);
		} else {
			empty_text.setText("");
		}
	}
	/**
	 * Refetches the shown group's contacts, choosing the source by kind: a system group by its
	 * GROUP_ID, a school group by the id inside its name, and any other group by its name. It then
	 * rebuilds the arrays and adapter like the overload above.
	 */
	private void setContactsAdapter(){
		notifyTime++;
		if(position >= group_list.size()){
			//system group
			String gid = system_group_list.get(position - group_list.size()).get("GROUP_ID").toString();
			list = CM4allAPI.getInstance().GetSystemGroupContact(gid);			
			list_backup = list;
			account = new String[list.size()];
			nickname = new String[list.size()];
			avatarPath = new String[list.size()];
			checkBox = new boolean[list.size()];
			for(int i = 0; i < list.size(); i++){
				account[i] = list.get(i).get("ACCOUNT").toString().trim();
				nickname[i] = list.get(i).get("NICKNAME").toString().trim();
				checkBox[i] = false;
			}
			listAdapter = new ContactListAdapter(ContactGroup.this, nickname, avatarPath, checkBox);
			contact_listview.setAdapter(listAdapter);
			for(int i = 0; i < list.size(); i++){
				if(current_task_num < 20){
					DownloadContactThumbs task = new DownloadContactThumbs();
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{nickname[i], i+"", account[i], ""+notifyTime});
					current_task_num++;
				}
			}
		}
		else {
			//normal group
			//學校組別
			if(splist[position].startsWith("[") && splist[position].endsWith("]") & splist[position].contains(" ")){
				// The id is the text between "[" and the first space; for example, "[7A Class]"
				// gives "7A".
				String groupId = splist[position].substring(1, splist[position].indexOf(" "));
				Log.i("here", "groupId: " + groupId);
				list = CM4allAPI.getInstance().getSchoolGroupContact(groupId);
			}
			else {
				//其他群組
				list = CM4allAPI.getInstance().getGroupContact(splist[position]);
			}
			
			list_backup = list;
			account = new String[list.size()];
			nickname = new String[list.size()];
			avatarPath = new String[list.size()];
			checkBox = new boolean[list.size()];
			for(int i = 0; i < list.size(); i++){
				account[i] = list.get(i).get("ACCOUNT").toString().trim();
				nickname[i] = list.get(i).get("NICKNAME").toString().trim();
				checkBox[i] = false;
			}
			listAdapter = new ContactListAdapter(ContactGroup.this, nickname, avatarPath, checkBox);
			contact_listview.setAdapter(listAdapter);
			for(int i = 0; i < list.size(); i++){
				if(current_task_num < 20){
					DownloadContactThumbs task = new DownloadContactThumbs();
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{nickname[i], i+"", account[i], ""+notifyTime});
					current_task_num++;
				}
			}
		}
		// list has been replaced by the fetched contacts in both branches, so the empty hint
		// reflects the group just loaded.
		if(list.size() == 0){
			Log.d(ContactGroup.tag, "列表是空的");
			empty_text.setText(R.string.empty_folder_contact);
		} else {
			empty_text.setText("");
		}
	}

	/**
	 * The first tap opens the contextual action mode; every tap then toggles the row's checkbox
	 * and its membership in del_list. The position parameter here is the row, hiding the group
	 * index field.
	 */
	private OnItemClickListener listclicklistener = new OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			final HashMap<String, Object> selectedRes = list.get(position);
			Log.i("here", "selectedRes keyset: " + selectedRes.keySet());
			if(currentMode != IN_CHOOSE){
				getSherlock().startActionMode(mActionModeCallback);
				contextual_menu_open = true;
				currentMode = IN_CHOOSE;
				Log.w(ContactGroup.tag, "changing mode into IN_CHOOSE");
			}
			// A checked row whose map is not in del_list stays checked; the checkbox is cleared
			// only when the map is actually removed.
			if(checkBox[position] == true){
				if(del_list.contains(selectedRes)){
					del_list.remove(selectedRes);
					Log.v(ContactGroup.tag, "del " + selectedRes.get("NICKNAME"));
					checkBox[position] = false;
					listAdapter.setViewCheckBox(view, position, false);
				}
			}
			else{
				if(!del_list.contains(selectedRes)){
					del_list.add(selectedRes);	
					Log.v(ContactGroup.tag, "add " + selectedRes.get("NICKNAME"));
				}
				checkBox[position] = true;
				listAdapter.setViewCheckBox(view, position, true);
			}
			listAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Number of thumbnail tasks started and not yet finished; it rises where tasks start and falls
	 * in their onPostExecute, and new starts are capped at 20.
	 */
	int current_task_num = 0;

	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved first. The appended
	 * separator keeps a sibling such as "/a/bc" from matching base "/a/b". The base itself does
	 * not count as inside, because its canonical path lacks the trailing separator.
	 */
	private static boolean isWithinFolder(File base, File candidate) throws IOException {
		String basePath = base.getCanonicalPath();
		String candidatePath = candidate.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return candidatePath.startsWith(prefix);
	}

	/**
	 * Fetches one contact's avatar from the portal and takes the file name, a version number plus
	 * ".jpg", from Content-Disposition. It caches the file under
	 * THUMB_AVATAR/<nickname>/<nickname><version>.jpg and downloads only when that file is missing
	 * or the cached version is lower. Results reach the main thread through the fields below.
	 */
	class DownloadContactThumbs extends AsyncTask<String, Integer, String>{
		int position;
		int times;
		boolean hasChanged = false;
		String path = null;
		boolean markAvatar = false;
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected String doInBackground(String... arg) {
			Log.i(ContactGroup.tag, "arg[0]=nickname: " + arg[0]);
			Log.i(ContactGroup.tag, "arg[1]=position: " + arg[1]);
			Log.i(ContactGroup.tag, "arg[2]=account: " + arg[2]);
			Log.i(ContactGroup.tag, "arg[3]=notifyTime: " + arg[3]);
			HttpURLConnection conn = null;
			InputStream input = null;
			OutputStream output = null;
			File partial = null;
			position = Integer.parseInt(arg[1]);
			times = Integer.parseInt(arg[3]);

			String uri = CyvaToEnv.PORTAL_URI + "/avatar/" + arg[2].trim();
			try {
				URL url = new URL(uri);
				Log.i(ContactGroup.tag, "url: " + CyvaToEnv.PORTAL_URI + "/avatar/" + arg[2].trim());
				conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				conn.setInstanceFollowRedirects(false);
				if(conn.getResponseCode() != HttpURLConnection.HTTP_OK){
					String msg = conn.getResponseCode() + " " + conn.getResponseMessage();
					Log.w(ContactGroup.tag, msg);
					return "Server returned HTTP " + msg;
				}
				// A missing header makes split fail, and the outer catch then ends the task with
				// no avatar marked. For example, 'attachment; filename="3.jpg"' yields "3.jpg".
				String depo = conn.getHeaderField("Content-Disposition");
				Log.i(ContactGroup.tag, arg[0] + " depo: " + depo);
				String filename = depo.split("filename=")[1].replace("filename=", "").replace("\"", "").trim();
				Log.i(ContactGroup.tag, arg[0] + " filename: " + filename);
				if (!"".equals(filename)) {
					// The nickname is prefixed and stripped again, so the version comes from the
					// server name alone; "3.jpg" gives 3, and a non-numeric name throws, landing
					// in the outer catch.
					filename = arg[0] + filename;
					String tempFilName =  filename.replace(arg[0], "").trim();
					int version = Integer.parseInt(tempFilName.replace(".jpg", ""));
					Log.d(ContactGroup.tag, arg[0] + " version = " + version);
					String target = CyvaToEnv.THUMB_AVATAR + arg[0] + "/" + filename;
					Log.i(ContactGroup.tag, arg[0] + " target: " + target);
					String oldFileName = "";
					int avatar_version = 0;
					File folder = new File(CyvaToEnv.THUMB_AVATAR + arg[0] + "/");
					File file = new File(target);
					File avatarBase = new File(CyvaToEnv.THUMB_AVATAR);
					// The nickname and file name both come from data, so any resolved path outside
					// the avatar base ends the task with no path and no "hasAvatar" mark.
					if (!isWithinFolder(avatarBase, folder) || !isWithinFolder(avatarBase, file)) {
						Log.w(ContactGroup.tag, arg[0] + " avatar path outside avatar folder: " + target);
						return null;
					}

					// mkdirs returns false when the folder already exists, so false here is not an
					// error.
					boolean folderexist = folder.mkdirs();
					int count;

					Log.i(ContactGroup.tag, arg[0] + " folderExist: " + folderexist);
					
					if(!file.exists()){
					        int fileLength = conn.getContentLength();
							Log.d(ContactGroup.tag, "file length = " + fileLength);
					        // download the file
							input = conn.getInputStream();
							// partial points at the target while it is being written, so a cancel
							// or exception leaves it set and the finally block deletes the
							// incomplete file; it is cleared only after the loop completes.
							partial = file;
							output = new FileOutputStream(target);
							byte data[] = new byte[4096];
							while ((count = input.read(data)) != -1) {
				               // allow canceling with back button
				                if (isCancelled()) {
				                    input.close();
				                    return null;
				                }
								output.write(data, 0, count);
							}
							partial = null;
							Log.d(ContactGroup.tag, "download ok");
							// Only records target for avatarPath when no rebuild has happened since this
							// task started. For example, a task started with notifyTime 3 must not
							// touch the arrays after a delete has raised notifyTime to 4, because
							// its position may now be another contact or out of range.
							if(times == notifyTime){
								path = target;
							}
					}else{
						// oldFileName ends as the last name listFiles returns, and the cached
						// version is parsed from it after stripping the nickname and ".jpg".
						int fileCount = 0;
						for(File f : folder.listFiles()){
							oldFileName = f.getName();
							Log.i(ContactGroup.tag, arg[0] + " f.getName: " + oldFileName);
							fileCount++;
						}
						if(!oldFileName.equals("") && !oldFileName.replace(arg[0], "").equals("")){
							tempFilName =  oldFileName.replace(arg[0], "").trim();
							avatar_version = Integer.parseInt(tempFilName.replace(".jpg", ""));
						}
						// A file is downloaded again only when the folder holds files and their
						// parsed version is lower than the server's; otherwise the existing target
						// path is reused.
						if (fileCount > 0 && avatar_version < version) {
							//	delete old avatar and put new avatar
							int fileLength = conn.getContentLength();
							Log.d(ContactGroup.tag, "file length = " + fileLength);
							// download the file
							input = conn.getInputStream();
							partial = file;
							output = new FileOutputStream(target);
							byte data[] = new byte[4096];
							while ((count = input.read(data)) != -1) {
								// allow canceling with back button
								if (isCancelled()) {
									input.close();
									return null;
								}
								output.write(data, 0, count);
							}
							partial = null;
							// The older file is deleted only after the new one is fully written,
							// so a failed download keeps the previous avatar.
							if(avatar_version != version){
								try{
									File old = new File(folder, oldFileName);
									if (old.exists()) {
										Log.d(ContactGroup.tag, "remove old avatar : " + old.delete());
									}
								}
								catch(Exception k){
									Log.w(ContactGroup.tag, "remove old avatar after renew failed, " + k.getMessage());
								}
							}
							Log.d(ContactGroup.tag, "download ok");
							if(times == notifyTime){
								path = target;
							}
						} else {
							Log.d(ContactGroup.tag, "nothing changed, using old avatar");
							if(times == notifyTime){
								path = target;
							}
						}
					}
					// Set whenever the server named a file and the path checks passed, whether a
					// download happened or not.
					hasChanged = true;
					
				} else {
					Log.d(ContactGroup.tag, "no avatar record on server");
				}
				// The mark stops repeat requests from scroll events, but it is recorded only when
				// no rebuild has happened since the task started.
				if(times == notifyTime){
					markAvatar = true;
				}
			} catch(Exception e){
				Log.w(ContactGroup.tag, "get filename from url failed, " + e.getMessage());
			} finally {
				try {
					if (input != null)
						input.close();
					if (output != null)
						output.close();
				} catch (Exception e) {
					Log.w(ContactGroup.tag, "close IO failed, " + e.getMessage());
				}
				if (partial != null)
					partial.delete();
				if (conn != null)
					conn.disconnect(); 
			}
			return null;
		}
		@Override
		public void onPostExecute(String result){
			if(times == notifyTime){
				if(path != null)
					avatarPath[position] = path;
				if(markAvatar)
					list.get(position).put("hasAvatar", true);
			}
			boolean convert = true;
			if(listAdapter==null || listAdapter.getImageView(position)==null){
				convert = false;
			}
			
			if(!convert){
				if(times == notifyTime){
					if(((HashMap)list.get(position)).containsKey("hasAvatar")){
						((HashMap)list.get(position)).remove("hasAvatar");
					}
				}
			}
			else {
				if(hasChanged){
					try{
						if(times == notifyTime){
							Log.v(ContactGroup.tag, "refresh notify");
							listAdapter.setImage(position, avatarPath[position]);
							listAdapter.notifyDataSetChanged();
						}
					}
					catch(Exception e){
						Log.w(ContactGroup.tag, "listview update failed, " + e.getMessage());
						if(times == notifyTime){
							if(((HashMap)list.get(position)).containsKey("hasAvatar")){
								((HashMap)list.get(position)).remove("hasAvatar");
							}
						}
					}
				}
			}
			current_task_num--;
		}
	}

	/**
	 * Kept so that onPause can close an open action mode.
	 */
	private ActionMode actionmode = null;
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        // Called when the action mode is created; startActionMode() was called
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.contextual_group, menu);
            actionmode = mode;
            return true;
        }
        // Called each time the action mode is shown. Always called after
		// onCreateActionMode, but may be called multiple times if the
		// mode is invalidated.
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        	// Clears and re-inflates the contextual menu each time, then returns false because
        	// nothing else changed.
        	menu.clear();
        	actionmode = mode;
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.contextual_group, menu);
            return false;
        }
        // Called when the user selects a contextual menu item
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
        	switch (item.getItemId()) {
            // Deletion is refused for system groups and school-form names; these paths clear the
            // checkboxes through resetAllCB and set contextual_menu_open to false first, so
            // onDestroyActionMode does not rebuild. Otherwise a confirmation lists the selected
            // names.
            case R.id.delete:
				if (del_list.size() > 0) {
					if(position >= group_list.size()){
						Toast.makeText(ContactGroup.this, getResources().getString(R.string.system_group_cannot_change), Toast.LENGTH_LONG).show();
						contextual_menu_open = false;
						mode.finish(); // Action picked, so close the CAB
						currentMode = IN_CONTACT;
						listAdapter.resetAllCB();
						return true;
					}
					if(splist[position].startsWith("[") && splist[position].endsWith("]") && splist[position].contains(" ")){
						Toast.makeText(ContactGroup.this, getResources().getString(R.string.system_group_cannot_change), Toast.LENGTH_LONG).show();
						contextual_menu_open = false;
						mode.finish(); // Action picked, so close the CAB
						currentMode = IN_CONTACT;
						listAdapter.resetAllCB();
						return true;
					}
					else {
					String del = "";
					for (int i = 0; i < del_list.size(); i++) {
						del += del_list.get(i).get("NICKNAME");
						if (i != del_list.size() - 1) {
							del += ", ";
						}
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ContactGroup.this)
							.setCancelable(false)
							.setPositiveButton(
									getResources().getString(R.string.alert_dialog_ok),
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog, int which) {
											// remove the selected contacts from this group
											delete_contacts();
											// contextual_menu_open is cleared before finish, so
											// onDestroyActionMode skips its rebuild;
											// delete_contacts has already rebuilt the list.
											contextual_menu_open = false;
											mode.finish(); // Action picked, so close the CAB
											currentMode = IN_CONTACT;												
										}

									})
							.setNegativeButton(
									getResources().getString(R.string.alert_dialog_cancel),
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog, int which) {

										}

									})
							.setMessage(
									getResources().getString(R.string.contextual_group_remove_contact)
											+ del + "?");
					AlertDialog dialog = builder.create();
					dialog.show();
					}
				} else {
					// With nothing selected, the mode just closes; contextual_menu_open is false,
					// so no rebuild happens.
					contextual_menu_open = false;
                    mode.finish(); // Action picked, so close the CAB
                    currentMode = IN_CONTACT;
					}   
                return true;
            default:
			    contextual_menu_open = false;
				currentMode = IN_CONTACT;
                return false;
            }
        }
        // Called when the user exits the action mode
        public void onDestroyActionMode(ActionMode mode) {
        	if(contextual_menu_open){
    			contextual_menu_open = false;
    			setContactsAdapter(list);
    		}
        	currentMode = IN_CONTACT;
            actionmode = null;
            del_list.clear();
        }
    };

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.contact_menu_empty, menu);
		setMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		setMenu(menu);
		MenuItem item;
		item = menu.add(1, MENU_ADD_CONTACT, 0, getResources().getString(R.string.contextual_menu_addcontact));
		item.setIcon(android.R.drawable.ic_input_add);
		item.setShowAsAction((MenuItem.SHOW_AS_ACTION_ALWAYS));
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.contact_menu_empty, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		// Behaves like the back key: it unregisters this screen, reopens ContactManagerRoot if
		// that screen is no longer registered, and finishes.
		case android.R.id.home:
            ViewManager.unRegister(this);
			if (!ViewManager.contains("ContactManagerRoot")) {
				Intent intent = new Intent();
				intent.setClass(ContactGroup.this, ContactManagerRoot.class);
				startActivity(intent);
			}   
			finish();
			break;
		case MENU_ADD:
			// The same check as the long-press removal: only user groups whose names are not in
			// the school form can have members added.
			if(position < group_list.size() && (!splist[position].startsWith("[") || !splist[position].endsWith("]") || !splist[position].contains(" "))){
				contacts_to_group();	
			}
			else{
				Toast.makeText(ContactGroup.this, getResources().getString(R.string.system_group_cannot_change), Toast.LENGTH_LONG).show();
			}
			break;
		case MENU_ADD_CONTACT:
			if(position < group_list.size() && (!splist[position].startsWith("[") || !splist[position].endsWith("]") || !splist[position].contains(" "))){
				contacts_to_group();	
			}
			else{
				Toast.makeText(ContactGroup.this, getResources().getString(R.string.system_group_cannot_change), Toast.LENGTH_LONG).show();
			}
			break;
		default:
			Log.d(ContactGroup.tag, "default");
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * getGroups makes its CM4allAPI calls on the background thread; the title and list are set in
	 * onPostExecute on the main thread, after which the progress dialog shown in onPreExecute is
	 * dismissed.
	 */
	class GrabData extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			progressDialog=ProgressDialog.show(ContactGroup.this, getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_contact_loading_msg));
		}
		@Override
		protected String doInBackground(String... arg0) {
			//get group list
			splist = getGroups();
			// splist2 receives every name on each run, so running the task twice would hold each
			// name twice.
			for(String res : splist){
				splist2.add(res);
			}
			return null;
		}
		@Override
		public void onPostExecute(String reuslt) {
			//update view
			bar.setTitle(splist[position]);
			setContactsAdapter();
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	class RenewGroup extends AsyncTask<String[], String, String>{
		@Override
		protected void onPreExecute() {
			progressDialog=ProgressDialog.show(ContactGroup.this, getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_in_progress));
		}
		@Override
		protected String doInBackground(String[]... arg) {
			//arg[0] is account list
			for(int i = 0; i < arg[0].length; i++){
				String contactId = arg[0][i];
				Log.w(ContactGroup.tag, "del check : " + contactId);
				//traverse all groups
				for(int j = 0; j < group_list.size(); j++){
					String name = "" + group_list.get(j).get("GROUP_NAME");
					String s = "" + group_list.get(j).get("GROUP_ID");
					Log.w(ContactGroup.tag, "list " + j + " = " + name);
					ArrayList<HashMap<String, Object>> member = CM4allAPI.getInstance().getGroupContact(name);
					ArrayList<HashMap<String, Object>> new_list =  new ArrayList<HashMap<String, Object>>();
					for(int k = 0; k < member.size(); k++){
						HashMap<String, Object> res = member.get(k);
						String id = "" + res.get("ACCOUNT");
						//if the contact to be dismissed is found, just skip it. no embed into new_list
						if(contactId.equals(id)){
							Log.v(ContactGroup.tag, "spot " + res.get("NICKNAME") + " at " + name);
						}
						else{
							new_list.add(res);
						}
					}
					if(new_list.size() != member.size()){
						//the contact was found in this group, so update the group by using new_list
						String result = CM4allAPI.getInstance().updateGroup(name, new_list);
						Log.d(ContactGroup.tag, "result = " + result);
						if("true".equals(result)){
							Log.v(ContactGroup.tag, "更新 " + name + " 成功");						
						}
						else {
							Log.w(ContactGroup.tag, "更新 " + name + " 失敗");						
						}
					}
				}
			}
			return null;
		}
		@Override
		public void onPostExecute(String result){
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}
	
	class deleteContacts extends AsyncTask<ArrayList<HashMap<String, Object>>, String, String>{

		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		@Override
		protected void onPreExecute() {
			progressDialog=ProgressDialog.show(ContactGroup.this, getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_in_progress));
		}
		@Override
		protected String doInBackground(
				ArrayList<HashMap<String, Object>>... arg) {
			list = arg[0];
			for(HashMap<String, Object> res : list){
				String contactId = res.get("ACCOUNT") + "";
				String result = CM4allAPI.getInstance().ContactModified("delContact", contactId, "");
				if(!"true".equals(result)){
					Log.v(ContactGroup.tag, contactId + " delete failed, result= " + result);
				}
			}
			return null;
		}
		@Override
		public void onPostExecute(String result){
			setContactsAdapter();
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}
	private void setMenu(Menu menu) {
		this.menu = menu;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The home key opens the launcher and is consumed, so this screen stays registered.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			ViewManager.unRegister(this);
			if (!ViewManager.contains("ContactManagerRoot")) {
				Intent intent = new Intent();
				intent.setClass(ContactGroup.this, ContactManagerRoot.class);
				startActivity(intent);
			}   
			finish();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	protected void onStop(){
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	/**
	 * Ends any open action mode, whose exit rebuilds the list with no checks. Unless change is
	 * set, it clears MPortalMain.checkDevicePass and marks stillInThisPage, which makes the next
	 * resume show the lock screen when a device lock is enabled.
	 */
	protected void onPause(){
		super.onPause();
		if(actionmode!=null)
		{
			actionmode.finish();
		}
		if(!change){
			MPortalMain.checkDevicePass = false;
			stillInThisPage = true;
		}
		else{
			stillInThisPage=false;
		}
	}
}
