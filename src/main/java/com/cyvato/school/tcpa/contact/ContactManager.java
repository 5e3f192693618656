/*
 * Shows either all of the user's contacts or the members of one group, picked from an action-bar
 * drop-down, and lets the user add, delete, rename and regroup them through dialogs that call the
 * CM4allAPI singleton. The drop-down entries in splist come in three ranges: "all contacts" at
 * index 0, then the system groups, then the user groups. Many methods tell these ranges apart by
 * comparing the selected index with system_group_list.size()+1. onResume starts GrabData, which
 * reloads splist and then rebuilds the spinner and the list. setContactsAdapter is the shared
 * refresh step that refetches list for the selected entry. Tapping a row opens a contextual action
 * mode where rows are toggled into del_list and then deleted or copied into a group, and
 * currentMode, list, del_list and list_backup are shared by the listeners, dialogs and AsyncTask
 * subclasses.
 */
package com.cyvato.school.tcpa.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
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
import com.actionbarsherlock.view.SubMenu;
import com.flurry.android.FlurryAgent;
import com.cyvato.school.tcpa.MPortalMain;
import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.ViewManager;
import com.cyvato.school.tcpa.environment.Item;
import com.cyvato.school.tcpa.qr.scan.QRScanActivity;
import com.cyvato.school.tcpa.util.CM4allAPI;
import com.cyvato.school.tcpa.view.list.CustomListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lifecycle order matters here: onCreate wires the views and an initial one-entry drop-down,
 * onStart opens the analytics session, and onResume loads the real group names and the list in the
 * background.
 */
public class ContactManager extends SherlockActivity {
	// Log names
	private static final String tag = "ContactManager";
	
	//UI elements names
	ProgressDialog progressDialog;
	/**
	 * The selected navigation index of this bar is the main view state; almost every handler reads
	 * it to decide between the contacts view, a system group and a user group.
	 */
	private ActionBar bar = null;
	/**
	 * Recreated on each setNavigation call; the spinner itself is given a separate MyCustomAdapter
	 * built over the same splist array.
	 */
	private ArrayAdapter<String> title_adapter = null;
	/**
	 * Looked up in findview; receives a new adapter each time setContactsAdapter runs.
	 */
	private ListView contact_listview = null;
	/**
	 * Replaced on every setContactsAdapter call and bound to the current list object, so
	 * notifyDataSetChanged only reflects changes made to that same list instance.
	 */
	private CustomListAdapter listAdapter = null;
	/**
	 * Shows a placeholder message when the fetched list is empty and is blanked otherwise.
	 */
	private TextView empty_text = null;
	
	//Lists
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/**
	 * User-defined groups as last returned by getGroups, in the same order as their names appear
	 * in splist after the system groups, so user group k sits at splist index
	 * system_group_list.size()+1+k.
	 */
	private ArrayList<HashMap<String, Object>> group_list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Its size marks the boundary of the drop-down ranges: indices 1 through size are system
	 * groups. Example: with 2 system groups, indices 1 and 2 are system groups and index 3 onward
	 * are user groups.
	 */
	ArrayList<HashMap<String, Object>> system_group_list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Holds the selected rows copied from del_list when "add to group" is chosen, because del_list
	 * is cleared when the action mode closes before the group dialog finishes. setContactsAdapter
	 * overwrites it with a fresh fetch.
	 */
	private ArrayList<HashMap<String, Object>> list_backup = new ArrayList<HashMap<String, Object>>();
	/**
	 * Rows toggled on in action mode. It holds the same map objects that are in list, which is
	 * what lets delete_contacts remove them from list directly.
	 */
	private ArrayList<HashMap<String, Object>> del_list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Placeholder single entry shown until GrabData replaces the array with the result of
	 * getGroups.
	 */
	private String[] splist = { "聯絡人/群組"};
	/**
	 * GrabData appends every group name here on each run without clearing it first.
	 */
	private ArrayList<String> splist2 = new ArrayList<String>();
	
	//Mode in the Group name list
	private final static int IN_CONTACT = 0;
	/**
	 * IN_CONTACT also equals drop-down index 0, which is why several checks compare the navigation
	 * index against it directly.
	 */
	private final static int IN_GROUP = 1;
	/**
	 * Set while rows are being picked in the action mode; listclicklistener uses it to open the
	 * action mode only on the first tap.
	 */
	private final static int IN_CHOOSE = 2;
	/**
	 * Static, so the mode is shared by every instance of this activity and kept across its
	 * recreation within the process.
	 */
	private static int currentMode = IN_CONTACT;
	
	//Contextual menu
	private boolean contextual_menu_open = false;
	/**
	 * Item ids for the "add" submenu built in onPrepareOptionsMenu; onOptionsItemSelected
	 * dispatches on them.
	 */
	public static final int MENU_ADD = Menu.FIRST+4;
	public static final int MENU_ADD_CONTACT = Menu.FIRST+5;
	public static final int MENU_ADD_GROUP = Menu.FIRST+6;
	
	//Dialog shown while waiting for background operations
	private ProgressDialog waitDialog = null;
	
	//Runnable handler
	private Handler focus_alternate_handler = new Handler();
	
	//Algorithm for adding/deleting contact to group
	// 1. When an item is clicked, start the contextual action mode
	// 2. Mark the item's checkbox as selected if un-selected, or hide it if selected
	// 3. When clicked, add/remove that item to/from the selection
	// 4. When "add to group" clicked, choose the target group and update the target group with method "updateGroup"
	
	// Long pressing contacts will bring up the edit nick name form
	private OnItemLongClickListener contactLongClickListener = new OnItemLongClickListener(){

		// Long press opens the nickname editor, but only in the "all contacts" view or a user
		// group. Example with 2 system groups: indices 1 and 2 are refused, while 0 and 3 onward
		// are allowed.
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			if(bar.getSelectedNavigationIndex() <= 0 || bar.getSelectedNavigationIndex() >= system_group_list.size()+1){
				// The adapter item is the row's HashMap, whose ACCOUNT is passed as the contact id
				// and NICKNAME pre-fills the dialog.
				HashMap<String, Object> res = (HashMap<String, Object>) parent.getAdapter().getItem(position);
				// Update "非社群資料" only
				update_nickname(""+res.get("ACCOUNT"), ""+res.get("NICKNAME"));
				// Returning true consumes the long press, so Android does not also deliver a
				// normal click that would open the action mode; returning false in system groups
				// lets that click happen.
				return true;
			}			
			return false;
		}
    	
    }; 
    
    //Create option menu when clicking an item
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
    	
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
        	
            MenuInflater inflater = mode.getMenuInflater();
            // Inflates the contact menu at creation; onPrepareActionMode then replaces it
            // according to the view that is currently selected.
            inflater.inflate(R.menu.contextual_contact, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        	// The menu is cleared first because onCreateActionMode has already inflated items into
        	// it; without this, entries would appear twice.
        	menu.clear();
        	MenuInflater inflater = mode.getMenuInflater();
        	if(bar.getSelectedNavigationIndex() == IN_CONTACT){
	        	inflater.inflate(R.menu.contextual_contact, menu);
        	}else{
        		// System groups (indices 1..size) get the system group menu, and user groups get
        		// the group menu.
        		if(bar.getSelectedNavigationIndex() < system_group_list.size()+1){
        			inflater.inflate(R.menu.system_group_menu, menu);
        		}else{
        			inflater.inflate(R.menu.contextual_group, menu);
        		}
        	}
            return false;
        }

        // Called when the action mode is about to be destroyed
        @Override
        public void onDestroyActionMode(ActionMode mode) {
        	// Leaves IN_CHOOSE and goes back to the mode that matches the drop-down, so the next
        	// row tap opens a new action mode.
        	if(bar.getSelectedNavigationIndex() == IN_CONTACT){
	        	currentMode = IN_CONTACT;
        	}else{
        		currentMode = IN_GROUP;
        	}
        	// The flag is still true only when the mode was closed without picking an action (for
        	// example with back). The list is then refetched, which clears the checkbox marks left
        	// on the rows.
        	if(contextual_menu_open){
        		contextual_menu_open = false;
        		setContactsAdapter();
        	}
        	//Cancel the selection
        	del_list.clear();
        	
        }
        
        // Called when the user clicks a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        	// Reports whether the item was handled; it stays true for delete and add and turns
        	// false for anything else.
        	boolean flag = true;
            switch (item.getItemId()) {
                // Both branches clear contextual_menu_open before finish(), so onDestroyActionMode
                // does not refetch the list in the middle of the action.
                case R.id.delete:
                    // execute delete procedure
                    delete_contacts();
                    contextual_menu_open = false;
                    mode.finish(); // Action picked, so close the CAB
                    break;
                // The selection is copied because finishing the mode runs onDestroyActionMode,
                // which clears del_list, while the group dialog is still waiting for input.
                case R.id.add:
                	//clone the selected list into list_backup
                	list_backup.clear();
                	list_backup.addAll(del_list);            	
                    contacts_to_group2();
                    // Keeping this flag false stops onDestroyActionMode from calling
                    // setContactsAdapter, which would replace list_backup with a fresh fetch
                    // before ContactsMerge reads the selection.
                    contextual_menu_open = false;
                    mode.finish();
                    break;
                // Unhandled items return false so they are passed on instead of being consumed.
                default:
                	contextual_menu_open = false;
                	flag = false;
            }
            return flag;
        }
	};
    
	//Update the UI by the group index
	private Handler go_to_group_handler = new Handler() {
    	// The handler is created with the activity on the main thread, so go_to_group's worker
    	// thread can hand the index over and the selection change runs on the UI thread.
    	public void handleMessage(Message msg) {
    		Bundle data = new Bundle();
    		data = msg.getData();
    		int index = data.getInt("dir_index");
    		// Changing the selection triggers mOnNavigationListener, which reloads the list and
    		// menu for the new index.
    		bar.setSelectedNavigationItem(index);
    	}
    };
    
	
	// Operations when click the item in ListView
    private OnItemClickListener listclicklistener = new OnItemClickListener() {
    	@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    		// The row map is the same object held in list and del_list, so editing its CHECKBOX
    		// value changes the displayed row directly.
    		HashMap<String, Object> selectedRes =  (HashMap<String, Object>) parent.getAdapter().getItem(position);
    		// Only the first tap opens the action mode; later taps while in IN_CHOOSE just toggle
    		// rows.
    		if(currentMode != IN_CHOOSE){   			
    			getSherlock().startActionMode(mActionModeCallback);
        		contextual_menu_open = true;
    			currentMode = IN_CHOOSE;
    			Log.w(tag, "changing mode into IN_CHOOSE");
    		}    		
    	    
    		// The CHECKBOX value switches between "selected" and "gone", and del_list mirrors the
    		// rows currently marked "selected".
    		if("selected".equals(selectedRes.get("CHECKBOX"))){    			
    			if(del_list.contains(selectedRes)){
    				del_list.remove(selectedRes);
    				Log.v(tag, "del " + selectedRes.get("NICKNAME"));
    			}
    			selectedRes.remove("CHECKBOX");
    			selectedRes.put("CHECKBOX", "gone");
    		}else{
    			selectedRes.remove("CHECKBOX");
                selectedRes.put("CHECKBOX", "selected");
                // The contains check keeps the same row from being added twice if its mark and
                // del_list fall out of step.
                if(!del_list.contains(selectedRes)){
                	del_list.add(selectedRes);
                	Log.v(tag, "add " + selectedRes.get("NICKNAME"));
                }
    		}
    		// Redraws the rows so the changed CHECKBOX values appear.
    		listAdapter.notifyDataSetChanged();
    	}
    };
    
    
    //Actions when user click the navigation bar
    ActionBar.OnNavigationListener mOnNavigationListener =new ActionBar.OnNavigationListener() {
		
		// Position 0 is "all contacts"; any other position is a group, and setContactsAdapter
		// later tells system groups from user groups by the index.
		@Override
		public boolean onNavigationItemSelected(int position, long itemId) {
			if(position == 0){
				currentMode = IN_CONTACT;
			}else{
				currentMode = IN_GROUP;
			}
			Log.v(tag, "navigation selected");
			setContactsAdapter();
			// The options menu depends on the selected index, so it is rebuilt through
			// onPrepareOptionsMenu.
			invalidateOptionsMenu(); //force to execute onPrepareOptionsMenu
			return true;
		}
	};
	
	@Override
	protected void onStart(){
		super.onStart();
		// Opens the analytics session that onStop closes with onEndSession.
		FlurryAgent.onStartSession(this,"YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Runs on every resume, including the return from the QR scanner, so group names and the
		// list are always refetched.
		GrabData task = new GrabData();
		// THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting in
		// the serial queue.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		
	}
	
	
    // Fetch group name & system group name
	private String [] getGroups(){
    
		// Both group fields are replaced as a side effect, and every range check in this class
		// depends on them. The result is laid out as ["all contacts", system groups..., user
		// groups...]; example: system [A, B] and user [X] give ["all contacts", A, B, X].
		system_group_list = CM4allAPI.getInstance().GetSystemGroups();
		group_list = CM4allAPI.getInstance().getGroups();
        ArrayList<String> dummy = new ArrayList<String>();
        dummy.add(getResources().getString(R.string.all_contacts));
        for(int i=0; i<system_group_list.size(); i++){
        	// System group names use toString(), which throws if GROUP_NAME is missing; user group
        	// names use concatenation, which yields the text "null" instead.
        	dummy.add(system_group_list.get(i).get("GROUP_NAME").toString());
        }
		
        for(int i=0; i<group_list.size(); i++){
        	dummy.add(""+group_list.get(i).get("GROUP_NAME"));
        }
        String [] sp = dummy.toArray(new String[dummy.size()]);
		return sp;
	}
	
	// Renew the contact's nickname
	private void update_nickname(final String contactId, final String oldName){
		// Builds a rename dialog pre-filled with the current nickname; the new name is sent only
		// when OK is pressed.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.rename_contact_title));
		final EditText editText = new EditText(this);
		editText.setText(oldName);
		// Selecting all the text means typing replaces the old nickname instead of appending to
		// it.
		editText.setSelectAllOnFocus(true); //select all when re-focus
		editText.setSingleLine(true);
		alert.setView(editText);
		alert.setMessage(getResources().getString(R.string.rename_contact_msg));
		alert.setCancelable(true);		
		
		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {		
		       	String newName = editText.getText().toString();
		       	// An empty name skips the API call, but the keyboard is still hidden below.
		       	if(!"".equals(newName)){
		       		// The call is made in the click handler, so it runs on the UI thread and the
		       		// dialog waits for it.
		       		Boolean result = CM4allAPI.getInstance().updateContactNickname(contactId, newName);
		       		if(result){
		       			// Refetching the list makes the changed nickname appear.
		       			setContactsAdapter();
		       			Toast.makeText(
		            			getApplication(), 
		            			getResources().getString(R.string.rename_contact_complete) , 
		            			Toast.LENGTH_SHORT).show();
		        	}else{
		        		Log.d(tag, "result = "+result);
		        		Toast.makeText(
		            			getApplication(), 
		            			getResources().getString(R.string.rename_contact_fail) , 
		            			Toast.LENGTH_SHORT).show();
		        	}
		    	}
		       	//Hide the keyboard
		       	InputMethodManager imm = (InputMethodManager)getSystemService(
		       			Context.INPUT_METHOD_SERVICE);
		       	// The keyboard is hidden by hand because the dialog's EditText may still hold it
		       	// after the dialog closes.
		       	imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		       	listAdapter.notifyDataSetChanged();
		    }
		  };
		
		DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		       	InputMethodManager imm = (InputMethodManager)getSystemService(
		       			Context.INPUT_METHOD_SERVICE);
		       	imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		    }
		  };
		  
		alert.setPositiveButton(getString(R.string.alert_dialog_confirm), OkClick);
		alert.setNegativeButton(getString(R.string.alert_dialog_cancel), CancelClick);
		alert.show();		
	}
	
	
	//1. Initial UI,
	//2. Set Navigation(actionbar dropdown)
	//3. Set listener for pressing ListView,setOnFocusChangeListener
	//4. Register this ViewManager
	@Override
	protected void onCreate(Bundle savedInstancesState){
		// findview must run before anything touches contact_listview or empty_text, and bar must
		// be assigned before setNavigation, which uses it.
		super.onCreate(savedInstancesState);
		setContentView(R.layout.contact_manager);
		// Find all UI elements
		findview();	
		
		//Set up actionbar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		bar = getSupportActionBar();		
		// List mode turns the action bar title area into the group drop-down.
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);    
		// At this point splist holds only its placeholder entry; GrabData fills in the real names
		// after onResume.
		setNavigation();
		bar.setTitle(getResources().getString(R.string.all_contacts));
		// The title is hidden because the drop-down already shows the current entry's name.
		bar.setDisplayShowTitleEnabled(false);
		bar.setIcon(R.drawable.ic_menu_home);
		
		//Set pressing ListView listener
		contact_listview.setOnItemClickListener(listclicklistener);
		contact_listview.setOnItemLongClickListener(contactLongClickListener);
	
		// Registration lets back and home-up check ViewManager for the main portal before
		// finishing.
		ViewManager.register(this);	
		
		//Set the focus to the top of the list after closing EditText
		contact_listview.setOnFocusChangeListener( new OnFocusChangeListener() {	
			@Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if(hasFocus==true) {
		        	// postAtFrontOfQueue runs the scroll ahead of messages already queued on the
		        	// handler.
		        	focus_alternate_handler.postAtFrontOfQueue(new Runnable() {

	                    @Override
	                    public void run() {
	                    	contact_listview.setSelection(0);
	                    }
	                });
		        }
		    }
		});
	
	}
	
	
	private void findview() {
		// Both ids belong to the contact_manager layout set in onCreate.
		contact_listview = (ListView) findViewById(R.id.notification_listview);
		empty_text = (TextView) findViewById(R.id.EmptyTextView);
	}
	
	// Self-defined navigation 
	private void setNavigation(){
		// The adapters take their item count from the array passed in, so after splist is
		// reassigned this method must run again for the new entries to appear.
		title_adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, splist);
		// Rows are drawn by MyCustomAdapter, and selections go to mOnNavigationListener.
		bar.setListNavigationCallbacks(new MyCustomAdapter(ContactManager.this, R.layout.spinner_item, splist), mOnNavigationListener);
		
	}
	
		
	// Delete contact option
	private void delete_contacts(){
		// In the contacts view the selected accounts are deleted outright; in a group view they
		// are only taken out of that group's membership.
		ArrayList<HashMap<String, Object>> payload = new ArrayList<HashMap<String,Object>>();
		// The index is compared with IN_CONTACT (0), meaning the "all contacts" entry.
		if(bar.getSelectedNavigationIndex() == IN_CONTACT){
			// del_list is copied because onDestroyActionMode clears it right after mode.finish(),
			// while the background task is still iterating.
			for(HashMap<String, Object> res: del_list){
				payload.add(res);
			}	
			deleteContacts task = new deleteContacts();
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payload);
		}else{
			// Each selected row is removed from list; this works because del_list holds the same
			// map objects that list contains.
			for(HashMap<String, Object> res: del_list){
				String contactId = ""+res.get("ACCOUNT");
		        String nickName = ""+res.get("NICKNAME");
		        Log.d(tag, "id= " + contactId + ", " + nickName);
		        list.remove(res);
			}
			
			// The remaining rows are sent as the member list for the group named at the selected
			// index, and then the view is refetched.
			CM4allAPI.getInstance().updateGroup(splist[bar.getSelectedNavigationIndex()], list);
	       	setContactsAdapter();
		}
		
	}
	
	// Delete group option
	private void delete_group() {
		// Shows a multi-choice list of user groups only; checked names are deleted when the delete
		// button is pressed.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.del_group_title));
		alert.setCancelable(true);
		boolean[] checked_array = new boolean[splist.length];
		
		//copy the user group names, which follow the system groups
		List<String> new_list = new ArrayList<String>();
		// Starting at size+1 skips "all contacts" and the system groups. Example: with 2 system
		// groups and splist length 5, only indices 3 and 4 are offered.
		for(int i = system_group_list.size()+1; i<splist.length; i++){
			new_list.add(splist[i]);
		}
		String [] array = new_list.toArray(new String[new_list.size()]);
		
		// The click listener does nothing; the checked state is read from the dialog's ListView
		// when the delete button is pressed.
		alert.setMultiChoiceItems(array, checked_array, new DialogInterface.OnMultiChoiceClickListener() {
	        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
	        	
	        }
	    });
		
		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			// Position i in this dialog corresponds to group_list.get(i), because user group names
			// are appended to splist in group_list order.
			ListView lv = ((AlertDialog)dialog).getListView();
			for(int i=0; i<array.length; i++){
				boolean checked = lv.isItemChecked(i);
				if(checked){
					Log.v(tag, splist[i+1] + " checked");	
					String groupname = "";
					HashMap<String, Object> res = group_list.get(i);
					groupname = ""+res.get("GROUP_NAME");
					Log.v(tag, "group id = "+res.get("GROUP_ID"));
					Log.v(tag, "group name = "+groupname);
					// Groups are deleted by name, one API call per checked entry.
					CM4allAPI.getInstance().deleteGroup(groupname);	
				}
			}
			// splist is refreshed and the spinner rebuilt so the deleted groups disappear from the
			// drop-down.
			splist = getGroups();
			title_adapter.notifyDataSetChanged();
			setNavigation(); 
			Toast.makeText(
        			getApplication(), 
        			getResources().getString(R.string.del_group_done),
        			Toast.LENGTH_SHORT).show();
				       
			}
		};

		
		DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			
		    }
		};
		
		alert.setPositiveButton(getString(R.string.alert_dialog_delete), OkClick);
		alert.setNegativeButton(getString(R.string.alert_dialog_cancel), CancelClick);
		alert.show();	
		
		
	}
	
	
	//Merge selected contacts into a group
	// Algorithm variation2 : Select only ONE group
	private void contacts_to_group2(){
		// Single-choice dialog used by the contextual "add" action. It cannot be dismissed by
		// back, so the user must confirm or cancel.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.add_contacts2group));
		alert.setCancelable(false);
		
		//copy the group index > 0
		List<String> new_list = new ArrayList<String>();
		// Skips index 0, so array[k] is splist[k+1] and covers every system and user group.
		for(int i = 1; i<splist.length; i++){
			new_list.add(splist[i]);
		}
		final String [] array = new_list.toArray(new String[new_list.size()]);
		
		// Entry 0 starts checked, so getCheckedItemPosition always has a choice to return when OK
		// is pressed.
		alert.setSingleChoiceItems(array, 0, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {	            
	        }
	    });
		
		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			ListView lv = ((AlertDialog)dialog).getListView();
			// The checked position indexes array, the trimmed copy, not splist.
			int checked_index = lv.getCheckedItemPosition();
			String groupName = array[checked_index];
			Log.d(tag, "check item = "+groupName);
			ContactsMerge task = new ContactsMerge();
	    	// The merge runs in the background and reads the selection from list_backup.
	    	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, groupName);			       
			}
		};
		
		DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			// Cancel refetches the list, which clears the checkbox marks still shown on the
			// selected rows.
			setContactsAdapter();
		    }
		};
		
		alert.setPositiveButton(getString(R.string.alert_dialog_confirm), OkClick);
		alert.setNegativeButton(getString(R.string.alert_dialog_cancel), CancelClick);
		alert.show();		
	}
	
	
	//Merge selected contacts into group/add to group actions
	// Algorithm variation1 : Select multiple group
	private void contacts_to_group(){
		// Multi-choice over all contacts, with the current view's members pre-checked; the checked
		// set is sent to updateGroup for the selected group.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.add_contacts2group));
		alert.setCancelable(true);
		// Contacts are fetched on the UI thread when the dialog is built.
		final ArrayList<HashMap<String, Object>> contacts = CM4allAPI.getInstance().getContacts();
		boolean[] checked_array = new boolean[contacts.size()];
		final boolean[] total_array = new boolean[contacts.size()];
		
		// With no contacts, a toast is shown and the method returns before any dialog appears.
		if(contacts.size()>0){
			// add it to the list, compare the list to the items in all contacts
			List<String> new_list = new ArrayList<String>();
			for(int i = 0; i<contacts.size(); i++){
				new_list.add(""+contacts.get(i).get("NICKNAME"));
				// indexOf relies on HashMap.equals, so a contact counts as a member when its map
				// has the same entries as a row in list.
				if(list.indexOf(contacts.get(i)) != -1){
					checked_array[i] = true;
				}
			}
			final String [] array = new_list.toArray(new String[new_list.size()]);
			
			alert.setMultiChoiceItems(array, checked_array, new DialogInterface.OnMultiChoiceClickListener() {
		        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		        }
		    });
		
			DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				ListView lv = ((AlertDialog)dialog).getListView();
				ArrayList<HashMap<String, Object>> payload = new ArrayList<HashMap<String,Object>>();
				// Walks every dialog position and collects the checked contacts, pre-checked
				// members included.
				for(int i=0; i<array.length; i++){
					Log.i(tag, "i = " + i);
					boolean checked = lv.isItemChecked(i);
					if(checked){
						Log.w(tag, "checked index = "+i+ ", " + contacts.get(i).get("NICKNAME"));
						payload.add(contacts.get(i));
					}
				}
				// An empty selection sends nothing and only shows a toast.
				if(payload.size()>0){
					// The group name comes from the selected drop-down index, so this assumes a
					// group view, which the callers in onOptionsItemSelected check.
					CM4allAPI.getInstance().updateGroup(splist[bar.getSelectedNavigationIndex()], payload);
					setContactsAdapter();
				}else{
					Toast.makeText(
		        			getApplication(), 
		        			getResources().getString(R.string.close_share_due_to_empty) , 
		        			Toast.LENGTH_SHORT).show();
				}
			}
			};
	
			
			DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
			    }
			};
			
			alert.setPositiveButton(getString(R.string.alert_dialog_confirm), OkClick);
			alert.setNegativeButton(getString(R.string.alert_dialog_cancel), CancelClick);
			
		}else{
			Toast.makeText(getApplication(), 
    			getResources().getString(R.string.contact_list_empty) , 
    			Toast.LENGTH_LONG).show();
			return;
		}
    	
    	alert.show();
	}
	
	//Check whether the device has a camera
	private boolean checkCamera() {
		// Offers the QR scan choice only when the device reports a camera.
		return (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA));
	}
	
	//Dialog for adding contacts (camera or manual input)
	private void showContactDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final String[] items = { getString(R.string.qrscan_contact_menu_manual),
				getString(R.string.qrscan_contact_menu_scan) };
		// The choice is matched by comparing label text rather than by position.
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
		
				if(items[which].equals(getString(R.string.qrscan_contact_menu_manual)))
				    add_contact();
				else if(items[which].equals(getString(R.string.qrscan_contact_menu_scan)))
					qr_scan();
			}
		});
		builder.setCancelable(true);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void qr_scan(){
		Intent intent = new Intent();
		intent.setClass(this, QRScanActivity.class);
		// CLEAR_TOP finishes activities above an existing scanner instance in the task instead of
		// stacking another one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// 2345 is the request code matched in onActivityResult.
		startActivityForResult(intent, 2345);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		Bundle bundle = null;
		switch(requestCode){
		case 2345:
			// Only a successful scan that carries an "id" extra adds a contact; the id is trimmed
			// of surrounding whitespace first.
			if(resultCode == Activity.RESULT_OK){
				bundle = data.getExtras();
				if(bundle.containsKey("id")){
					String id = bundle.getString("id").trim();
					add_contact(id);
				}
			}
			break;
		}
	}
	
	// Add contact manually by input the id
	private void add_contact() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.add_contact));
		EditText editText = new EditText(this);
		editText.setSingleLine(true);
		alert.setView(editText);
		alert.setMessage(getResources().getString(R.string.add_contact_msg));
		alert.setCancelable(false);
		
		// A final alias makes the EditText usable inside the anonymous click listener.
		final EditText myWidget = editText;
		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		       	String id = ""+myWidget.getText();
		       	// Manual input goes through the same path as a scanned id, but it is not trimmed.
		       	add_contact(id);
		    }
		  };
		
		DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    }
		};
		
		alert.setPositiveButton(getString(R.string.alert_dialog_confirm), OkClick);
		alert.setNegativeButton(getString(R.string.alert_dialog_cancel), CancelClick);
		alert.show();
	}
	
	//Add contact by id 
	private void add_contact(String id){
		// An empty id skips the API call, yet the list is still refreshed at the end.
		if(!"".equals(id)){
       		// The id is passed as both the second and third arguments.
       		String result = CM4allAPI.getInstance().ContactModified("addContact", id, id);
       		// The result is compared with exact strings; the two error messages include literal
       		// double quotes, so only those exact replies map to specific toasts, and anything else
       		// counts as a generic failure and is logged.
       		if("true".equals(result)){
       			Toast.makeText(
            			getApplication(), 
            			getResources().getString(R.string.add_complete) , 
            			Toast.LENGTH_SHORT).show();
        	}else if("\"User not exists\"".equals(result)){
        		Toast.makeText(
            			getApplication(), 
            			getResources().getString(R.string.contact_not_exist) , 
            			Toast.LENGTH_SHORT).show();
        	}else if("\"User already in your contact list\"".equals(result)){
        		Toast.makeText(
            			getApplication(), 
            			getResources().getString(R.string.contact_already_exist) , 
            			Toast.LENGTH_SHORT).show();
        	}else{
        		Toast.makeText(
            			getApplication(), 
            			getResources().getString(R.string.contact_add_failed) , 
            			Toast.LENGTH_SHORT).show();
        		Log.w(tag, "result = "+result);
        	}
       	}
	
		// Refreshes whatever the outcome.
		setContactsAdapter();	
	}
	
	// Create a new group
	private void create_group(){
		// Creates a group by name, then refreshes the drop-down and switches to the new group.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.create_group_title));
		EditText editText = new EditText(this);
		editText.setText("");
		editText.setSingleLine(true);
		alert.setView(editText);
		alert.setMessage(getResources().getString(R.string.create_group_msg));
		alert.setCancelable(false);		
		
		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {		
		       	// An empty name skips creation, but the keyboard is still hidden and the list
		       	// redrawn.
		       	String name = editText.getText().toString();
		       	if(!"".equals(name)){
		       		String result = CM4allAPI.getInstance().createGroup(name);
		       		if("true".equals(result)){
		       			// splist is reloaded before setNavigation so the new name is counted in
		       			// the rebuilt spinner.
		       			splist = getGroups();
		       			title_adapter.notifyDataSetChanged();
		       			setNavigation();
		       			Toast.makeText(
		            			getApplication(), 
		            			getResources().getString(R.string.create_group_complete) , 
		            			Toast.LENGTH_SHORT).show();
		       			// The new group's index is worked out on a background thread rather than
		       			// computed here.
		       			go_to_group(name);
		        	}else{
		        		Log.d(tag, "result = "+result);
		        		Toast.makeText(
		            			getApplication(), 
		            			getResources().getString(R.string.create_group_fail) , 
		            			Toast.LENGTH_SHORT).show();
		        	}
		       	}
		       	//Hide the keyboard
		       	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		       	imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		       	listAdapter.notifyDataSetChanged();
		    }
		  };
		
		DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	InputMethodManager imm = (InputMethodManager)getSystemService(
		    			Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		    }
		};
		  
		alert.setPositiveButton(getString(R.string.alert_dialog_confirm), OkClick);
		alert.setNegativeButton(getString(R.string.alert_dialog_cancel), CancelClick);
		alert.show();
	}
	
	//Go to that group and update the UI
	private void go_to_group(final String groupName){
	
		// Reloads the group names off the UI thread and searches them for groupName. Example:
		// names ["all contacts", A, B, X, Y] and groupName "Y" give index 4.
		new Thread(new Runnable(){	
			@Override
			public void run(){
				
				String [] temp = getGroups();
				// If the name is not found, index stays 0 and the view falls back to "all
				// contacts".
				int index = 0;
				for(int i=0; i<temp.length; i++){
					String res = temp[i];
					if(groupName.equals(res)){
						index = i;
						break;
					}
				}
				
				Message message = new Message();
				Bundle data = new Bundle();
				data.putInt("dir_index", index);
				message.setData(data);
				// The index goes through the handler because bar may only be changed on the UI
				// thread.
				go_to_group_handler.sendMessage(message);
			}
		}).start();
	}
	
	//Renew a group name
	private void renameGroup(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.rename_group_title));
		EditText editText = new EditText(this);
		// The current name is taken from the selected drop-down entry; the rename goes through the
		// old and new names.
		final String oldName = splist[bar.getSelectedNavigationIndex()];
		editText.setText(oldName);
		editText.setSelectAllOnFocus(true); //select all when re-focus
		editText.setSingleLine(true);
		alert.setView(editText);
		alert.setMessage(getResources().getString(R.string.rename_group_msg));
		alert.setCancelable(false);
		
		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {		
		       	String newName = editText.getText().toString();
		       	if(!"".equals(newName)){
		       		Boolean result = CM4allAPI.getInstance().renameGroup(oldName, newName);
		       		if(result){
		       			// The selected index is saved before the spinner is rebuilt and reselected
		       			// afterwards, keeping the drop-down on the same position.
		       			int selected = bar.getSelectedNavigationIndex();
		       			splist = getGroups();
		       			title_adapter.notifyDataSetChanged();
		       			setNavigation();
		       			bar.setSelectedNavigationItem(selected);
		       			Toast.makeText(
		            			getApplication(), 
		            			getResources().getString(R.string.rename_group_complete) , 
		            			Toast.LENGTH_SHORT).show();
		        	}else{
		        		Log.d(tag, "result = "+result);
		        		Toast.makeText(
		            			getApplication(), 
		            			getResources().getString(R.string.rename_group_fail) , 
		            			Toast.LENGTH_SHORT).show();
		        	}
		    	}
		       	//Hide the keyboard
		       	InputMethodManager imm = (InputMethodManager)getSystemService(
		       			Context.INPUT_METHOD_SERVICE);
		       	imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		    }
		  };
		
		DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		       	InputMethodManager imm = (InputMethodManager)getSystemService(
		       			Context.INPUT_METHOD_SERVICE);
		       	imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		    }
		  };
		  
		alert.setPositiveButton(getString(R.string.alert_dialog_confirm), OkClick);
		alert.setNegativeButton(getString(R.string.alert_dialog_cancel), CancelClick);
		alert.show();
	}
	
	
	//Update the list adapter for the contacts/groups
	private void setContactsAdapter(){
		// Chooses what to fetch from the selected index: 0 is all contacts,
		// 1..system_group_list.size() is a system group, and anything higher is a user group.
		int index = bar.getSelectedNavigationIndex();
		// Index 0 forces IN_CONTACT even if currentMode was left at IN_CHOOSE or IN_GROUP.
		if (index == 0) {
			currentMode = IN_CONTACT;
		}

		// With any other mode and an index above 0, control falls to the group branches below.
		if (currentMode == IN_CONTACT) {
			list = CM4allAPI.getInstance().getContacts();
			// A second, separate fetch fills list_backup, so it does not share map objects with
			// list.
			list_backup = CM4allAPI.getInstance().getContacts();
			listAdapter = new CustomListAdapter(
					this,
					list,
					R.layout.contacts_listitem,
					Item.Contacts.ITEMS, 
					new int[] { R.id.ContactsNickname, R.id.ContactsEmail, R.id.CheckBox1});
			contact_listview.setAdapter(listAdapter);
		}else if(index < system_group_list.size()+1){
			String gid = system_group_list.get(index-1).get("GROUP_ID").toString();
			list = CM4allAPI.getInstance().GetSystemGroupContact(gid);
			list_backup = CM4allAPI.getInstance().GetSystemGroupContact(gid);
			listAdapter = new CustomListAdapter(
					this,
					list,
					R.layout.contacts_listitem,
					Item.Contacts.ITEMS, 
					new int[] { R.id.ContactsNickname, R.id.ContactsEmail, R.id.CheckBox1});
			contact_listview.setAdapter(listAdapter);
		}else {
			// User groups are looked up by their display name in splist.
			list = CM4allAPI.getInstance()
					.getGroupContact(splist[index]);
			list_backup = CM4allAPI.getInstance().getGroupContact(splist[index]);
			listAdapter = new CustomListAdapter(
					this,
					list,
					R.layout.contacts_listitem,
					Item.Contacts.ITEMS, 
					new int[] { R.id.ContactsNickname, R.id.ContactsEmail, R.id.CheckBox1});
			contact_listview.setAdapter(listAdapter);
		}
		
		//Check the contact list is empty or not
		if(list.size() == 0){
			Log.d(tag, "列表是空的");
			empty_text.setText(R.string.empty_folder_contact);
		}else{
			empty_text.setText("");
		}	
	}
	
	
	//Selected option menu (MENU_ADD, MENU_ADD_CONTACT, MENU_ADD_GROUP)
	public boolean onOptionsItemSelected(MenuItem item){

		switch (item.getItemId()) {
		// In a group view, "add" opens the member picker; in the contacts view the same id only
		// opens its submenu.
		case MENU_ADD:
			if(bar.getSelectedNavigationIndex() != IN_CONTACT){
				contacts_to_group();
			}
			break;
		case MENU_ADD_CONTACT:
			// Adding a contact is offered only in the contacts view; there the camera check
			// decides between the scan-or-type menu and direct input.
			if(currentMode == IN_CONTACT){
				if(checkCamera()){
					showContactDialog();
				}else{
					add_contact();
				}
			}else{
				contacts_to_group();
			}
			break;
		case MENU_ADD_GROUP:
			create_group();
			break;
		// Home-up starts the main portal only if it is not already registered, then closes this
		// screen.
		case android.R.id.home:
			if (!ViewManager.contains("MPortalMain")) {
				startActivity(new Intent(this, MPortalMain.class));
			}
			finish();
			break;
		case R.id.menu_delete:
			delete_group();
			break;
		case R.id.menu_edit:
			renameGroup();
			break;
		default:
			Log.d(tag, "default");
			break;
		}
		// The superclass result is returned even for items handled above.
		return super.onOptionsItemSelected(item);
	}
	
	//Setting option menu
	public boolean onCreateOptionsMenu(Menu menu){	
		// onPrepareOptionsMenu clears and rebuilds this menu anyway, so what is inflated here is
		// replaced before display.
		getSupportMenuInflater().inflate(R.menu.action_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	// Call after onCreateOptionsMenu with the same menu object
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){ 
		
		// The menu is rebuilt on each prepare because its contents depend on the selected
		// drop-down index; invalidateOptionsMenu in the navigation listener triggers this.
		menu.clear();
		if(bar.getSelectedNavigationIndex() == IN_CONTACT){
			// The contacts view gets an always-visible add icon whose submenu offers add contact
			// and add group.
			SubMenu subMenu = menu.addSubMenu(1, MENU_ADD, Menu.NONE, getResources().getString(
			   		R.string.contextual_menu_add));
			MenuItem item = subMenu.getItem();
			item.setIcon(android.R.drawable.ic_input_add);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			subMenu.add(1, MENU_ADD_CONTACT, Menu.NONE, getResources().getString(
			   		R.string.contextual_menu_addcontact));
			subMenu.add(1, MENU_ADD_GROUP, Menu.NONE, getResources().getString(
			   		R.string.contextual_menu_addgroup));
			getSupportMenuInflater().inflate(R.menu.action_menu, menu);
		}else{
			// check or delete or rename group
			if( bar.getSelectedNavigationIndex()<system_group_list.size()+1){
				getSupportMenuInflater().inflate(R.menu.system_group_menu, menu);
			}else{
				// User groups get the add icon (MENU_ADD, which opens contacts_to_group) plus the
				// group action menu.
				SubMenu subMenu = menu.addSubMenu(1, MENU_ADD, Menu.NONE, getResources().getString(
				   		R.string.contextual_menu_add));
				MenuItem item = subMenu.getItem();
				item.setIcon(android.R.drawable.ic_input_add);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				getSupportMenuInflater().inflate(R.menu.group_action_menu, menu);				
			}
				
		}   
		return super.onPrepareOptionsMenu(menu);
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;

        // Home starts the launcher's main activity and leaves this one running.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            // Go to HOME screen
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// Go back to main portal
        	ViewManager.unRegister(this);
            if (!ViewManager.contains("MPortalMain")) {
                startActivity(new Intent(this, MPortalMain.class));
            }
            finish();
        } else {
            // All other keys keep their default handling.
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }
	
	
	@Override
	protected void onStop(){
		super.onStop();
		// Closes the analytics session opened in onStart.
		FlurryAgent.onEndSession(this);
	}
	
	// Merge all target contacts into the target group
	class ContactsMerge extends AsyncTask<String, String, String>{

		/**
		 * The API reply is passed to onPostExecute through this field, since doInBackground
		 * returns null.
		 */
		String response = "";
		
		@Override
        protected void onPreExecute() {            
			// The wait dialog can be cancelled, but cancelling only hides it and does not stop the
			// task.
			waitDialog = ProgressDialog.show(
					ContactManager.this, 
					getResources().getString(R.string.dialog_title),
					getResources().getString(R.string.dialog_msg), 
					true, 
					true);
			waitDialog.show();
        }
		
		@Override
		protected String doInBackground(String... arg) {
			String groupName = arg[0];
			List<String> payload2 = new ArrayList<String>();
			// payload refers to list_backup itself, so changes to its maps also affect the shared
			// rows.
			ArrayList<HashMap<String, Object>> payload = list_backup;
			// The group's current members are fetched and the selected contacts are merged in.
			// Example: group [A, B] and selection [B, C] give [A, B, C].
			ArrayList<HashMap<String, Object>> contacts_in_group = CM4allAPI.getInstance().getGroupContact(groupName);
			int original_size = contacts_in_group.size();
			for(HashMap<String, Object> res : payload){
				// CHECKBOX is reset to "gone" before the lookup because HashMap equality covers
				// every key, and a "selected" mark would stop a row from matching the same contact
				// already in the group.
				res.remove("CHECKBOX");
				res.put("CHECKBOX", "gone");
				// Contacts already in the group are skipped, so the merge adds no duplicates.
				int tt = contacts_in_group.indexOf(res);
				if(tt == -1){
					contacts_in_group.add(res);
				}
			}
			
			// The whole merged member list is sent in one update call.
			response = CM4allAPI.getInstance().updateGroup(groupName, contacts_in_group);
			
			return null;
		}
		
		@Override
		public void onPostExecute(String result) { 	
			// Dismissed before the toast; the list is then refetched so the checkbox marks
			// disappear.
			waitDialog.dismiss();
			if("true".equals(response)){
				Toast.makeText(
	        			getApplication(), 
	        			getResources().getString(R.string.toast_add_success) , 
	        			Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(
	        			getApplication(), 
	        			getResources().getString(R.string.toast_add_fail) , 
	        			Toast.LENGTH_SHORT).show();
			}
			setContactsAdapter();
		}
		
	}
	
	//Fetch all contacts in the background
	class GrabContacts extends AsyncTask<String, String, String>{
		
		@Override
        protected void onPreExecute() {
            
			// This wait dialog cannot be cancelled by the user.
			waitDialog = ProgressDialog.show(
					ContactManager.this, 
					getResources().getString(R.string.dialog_title),
					getResources().getString(R.string.dialog_contact_loading_msg), 
					true, 
					false);
        }
		
		@Override
		protected String doInBackground(String... arg) {		
			// Both fields are replaced with new fetches on the worker thread; onPostExecute then
			// runs on the UI thread.
			list = CM4allAPI.getInstance().getContacts();
			list_backup = CM4allAPI.getInstance().getContacts();
			return null;
		}
		
		@Override
		public void onPostExecute(String result) { 	
			
			listAdapter.notifyDataSetChanged();
			waitDialog.dismiss();
		}
		
	}
	
	
	//Fetch all group names in the background
	class GrabData extends AsyncTask<String, String, String> {
		
		@Override
        protected void onPreExecute() {
            
			// progressDialog is shared with RenewGroup and deleteContacts, and each dismisses it
			// only if it is still showing.
			progressDialog = ProgressDialog.show(
					ContactManager.this, 
					getResources().getString(R.string.dialog_title),
					getResources().getString(R.string.dialog_contact_loading_msg));
        }
		
		@Override
		protected String doInBackground(String... arg) {
			// getGroups also refreshes system_group_list and group_list, which setContactsAdapter
			// relies on in onPostExecute.
			splist = getGroups();
			for(String res : splist){
				splist2.add(res);
			}
			return null;
		}
		
		@Override
		public void onPostExecute(String result) { 	
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			
			// setNavigation must follow the splist reload so the spinner gets the new count, and
			// setContactsAdapter then uses the new group boundaries.
			title_adapter.notifyDataSetChanged();
			setNavigation();
			setContactsAdapter();
		}
	}
	
	
	// Spinner adapter
	public class MyCustomAdapter extends ArrayAdapter<String>{

		/**
		 * Drop-down rows get custom styling, while the collapsed spinner keeps the default row.
		 */
		public MyCustomAdapter(Context context, int textViewResourceId,
				String[] objects) {
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}
		
		// The collapsed spinner view uses the default layout
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return super.getView(position, convertView, parent);
		}

		// This funtion will custom design for each row.
		public View getCustomView(int position, View convertView, ViewGroup parent) {
			View row;
			LayoutInflater inflater = getLayoutInflater();
			// The first row uses a layout with an extra centred header label above the entry,
			// drawn on a light green background.
			if(position == 0){
				row = inflater.inflate(R.layout.spinner_item_sub, parent, false);
				TextView label2 = (TextView) row.findViewById(R.id.sp_labe2);
				label2.setText(getResources().getString(R.string.group_tab));
				label2.setGravity(Gravity.CENTER);
				label2.setBackgroundColor(0xFF90EE90);
			}else{
				row = inflater.inflate(R.layout.spinner_item, parent, false);
			}
			TextView label = (TextView) row.findViewById(R.id.sp_label);
			// Row text is read from the current splist field, while the row count comes from the
			// array the adapter was built with.
			label.setText(splist[position]);
			String temp = getResources().getString(R.string.all_contacts);
			// Every entry except "all contacts" is drawn in blue.
			if( !temp.equals(splist[position]) ){
				label.setTextColor(Color.BLUE);
			}
			
			return row;
		}
	}


	/**
	 * For each contact id in the passed array, scans every user group and rewrites only the groups
	 * that contained that account, so the number of membership fetches equals ids times groups.
	 */
	class RenewGroup extends AsyncTask<String [], String, String> {
		
		@Override
        protected void onPreExecute() {
            
			progressDialog = ProgressDialog.show(
					ContactManager.this, 
					getResources().getString(R.string.dialog_title),
					getResources().getString(R.string.dialog_in_progress));
        }
		
		@Override
		protected String doInBackground(String [] ... arg) {
			
			// Only the first array argument is processed.
			for(int i = 0; i<arg[0].length; i++){
				String contactId = arg[0][i];
				Log.w(tag, "del check : " + contactId);

				for(int j=0; j<group_list.size(); j++){
					String name = ""+group_list.get(j).get("GROUP_NAME");
					String groupId = ""+group_list.get(j).get("GROUP_ID");
					Log.w(tag, "list "+ j + " = "+name);
					ArrayList<HashMap<String, Object>> member = CM4allAPI.getInstance().getGroupContact(name);
					ArrayList<HashMap<String, Object>> new_list = new ArrayList<HashMap<String,Object>>();
					// Rebuilds the member list without the matching ACCOUNT. Example: members [a,
					// b, c] and id b give [a, c].
					for(int k=0; k<member.size(); k++){
						HashMap<String, Object> res = member.get(k);
						String id = ""+res.get("ACCOUNT");
						if(contactId.equals(id)){
							Log.v(tag, "spot " + res.get("NICKNAME") + " at " + name );
						}else{
							new_list.add(res);
						}
					}
					// A size change means the contact was present, so only the groups that
					// actually change are updated.
					if(new_list.size() != member.size()){
						String result = CM4allAPI.getInstance().updateGroup(name, new_list);
						Log.d(tag, "result = "+result);
						// Failures are only logged; the loop carries on with the next group.
						if("true".equals(result)){
							Log.v(tag, "更新 "+ name +" 成功");
						}else{
							Log.w(tag, "更新 "+ name +" 失敗");
						}	
					}	
				}
			}
			return null;
		}
		
		@Override
		public void onPostExecute(String result) { 	
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
		}
		
	}

	/**
	 * Deletes each passed contact account in the background, then refetches the list.
	 */
	class deleteContacts extends AsyncTask<ArrayList<HashMap<String, Object>>, String, String> {
		/**
		 * This field shadows the activity's list, so the deletions iterate over the payload and
		 * not the displayed rows.
		 */
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		
		@Override
        protected void onPreExecute() {
            
			progressDialog = ProgressDialog.show(
					ContactManager.this, 
					getResources().getString(R.string.dialog_title),
					getResources().getString(R.string.dialog_in_progress));
        }
		
		@Override
		protected String doInBackground(ArrayList<HashMap<String, Object>> ... arg0) {
			
			list = arg0[0];		
			for(HashMap<String, Object> res: list){
				String contactId = ""+res.get("ACCOUNT");
				// Each account gets its own request with an empty third argument; a failed
				// deletion is only logged, and the loop continues.
				String result = CM4allAPI.getInstance().ContactModified("delContact", contactId, "");
				if(!"true".equals(result)){
					Log.v(tag, contactId + " delete failed, result= "+result);
				}
			}
			return null;
		}
		
		@Override
		public void onPostExecute(String result) { 	
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			// The refetch shows whatever the server now holds, including any contacts whose
			// deletion failed.
			setContactsAdapter();
		}
		
	}
	
}
