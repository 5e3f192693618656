/*
 * Lets the user pick which contacts and groups a folder is shared with and set its permission,
 * then sends that choice to the server. On the first resume GetContactsList loads contacts, user
 * groups and system groups, plus the folder's current share state, into the static lists ais
 * (accounts) and gis (group ids). Clicks on the contact tab edit ais directly. The group tab loads
 * lazily through GetGroupContactList, which calls setStandardGroups to build one ExpandListGroup
 * per group_list entry and fills the groupInfo cache for the expanded group. Avatar downloads run
 * as separate AsyncTasks, throttled by current_download_items, and store their file paths in the
 * contact maps on the UI thread. The complete item joins ais and gis into semicolon lists, posts
 * them and a permission code on a worker thread, then returns to the screen named in from.
 */
package com.cyvato.school.tcpa;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cyvato.school.tcpa.contact.ShareManager;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.util.CM4allAPI;
import com.cyvato.school.tcpa.util.DeviceUtils;
import com.cyvato.school.tcpa.view.list.ExpandListAdapter;
import com.cyvato.school.tcpa.view.list.GroupShareSelectContactListAdapter;
import com.cyvato.school.tcpa.widget.ExpandListChild;
import com.cyvato.school.tcpa.widget.ExpandListGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onCreate only builds the tabs and finds the views; all loading waits for onResume, so the views
 * and the action bar exist before any task's onPostExecute touches them.
 */
public class GroupShareSelect extends SherlockActivity {

	private ListView contactListView;
	private GroupShareSelectContactListAdapter contactListAdapter;
	/**
	 * One flag per entry of contacts, by the same index; it is rebuilt whenever
	 * setContactListAdapter runs, so its length always matches contacts at that moment.
	 */
	private boolean[] contactShared;
	private ActionBar bar;
	private Switch switchCopyAndDownload;
	private Switch switchUpload;

	/**
	 * Set to the running instance in onCreate so other code can reach this activity statically.
	 */
	public static GroupShareSelect gss;
	private ExpandableListView expandListView;
	private ArrayList<ExpandListGroup> ExpListGroupItems;
	/**
	 * group_list and group_id_list are parallel: index i gives a group's name and its id.
	 * GetContactsList puts all user groups first and system groups after them, so an index >=
	 * groups.size() always means a system group.
	 */
	public static ArrayList<String> group_list;
	public static ArrayList<String> group_id_list;
	/**
	 * Count of avatar downloads started but not yet finished; new downloads start only while it is
	 * below 20, and each task's onPostExecute decrements it.
	 */
	int current_download_items = 0;
	private ExpandListAdapter expandlListAdapter;
	/**
	 * First visible flat position of the group list, saved when scrolling stops; the tab touch
	 * handler uses it to toggle between the top and that saved spot.
	 */
	private int exp_fvp = 0;
	/**
	 * Set when a selection changes, so the other tab rebuilds its view of ais and gis on the next
	 * tab switch instead of showing stale checkboxes.
	 */
	public boolean hasClickCB = false;
	/**
	 * Contact maps of the group most recently loaded by setStandardGroups, in child order.
	 */
	public static ArrayList<HashMap<String, Object>> contactsInGroup = new ArrayList<HashMap<String, Object>>();
	/**
	 * Cache from group position (index in group_list) to that group's contact maps, by child
	 * index; the avatar tasks and the scroll listener look up rows by this same pair.
	 */
	public static HashMap<Integer, ArrayList<HashMap<String, Object>>> groupInfo = new HashMap<Integer, ArrayList<HashMap<String, Object>>>();
	/**
	 * Permission code read from the current share state: "1", "2" or "3" as mapped onto the
	 * switches in GetContactsList.onPostExecute; any other value falls to the default there.
	 */
	String permission = "";

	private String tag = "GroupShareSelect";
	ArrayList<String> contact_list = new ArrayList<String>();

	String FolderName = "";
	String RelativePath = "";
	/**
	 * stillInThisPage and change track the device-lock check across onPause/onResume: see those
	 * two methods.
	 */
	private boolean stillInThisPage = false;
	private boolean change = false;

	ArrayList<HashMap<String, Object>> contacts = new ArrayList<HashMap<String, Object>>();

	ArrayList<HashMap<String, Object>> groups = new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, Object>> systemGroups = new ArrayList<HashMap<String, Object>>();

	/**
	 * Serializable map passed in the "list" extra; its keys differ by caller, as read in
	 * GetContactsList.doInBackground.
	 */
	HashMap<String, Object> selectedRes = null;

	/**
	 * ais holds the accounts and gis the group ids currently selected for sharing; both are filled
	 * by GetContactsList and are what the complete action sends.
	 */
	public static ArrayList<String> ais, gis;

	/**
	 * Name of the calling screen ("ResourceList" or "ShareManager"); it picks how the extras are
	 * read and where leaving the screen returns to.
	 */
	String from = "";

	ProgressDialog waitDialog = null;

	/**
	 * Toggles one contact's share state: the flag in contactShared and the account in ais are kept
	 * in step, so ais alone is enough when the choice is sent.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Log.i(tag, "position: " + position);
			if (contactShared[position]) {
				contactShared[position] = false;
				// ArrayList.remove(Object) drops only the first match; the contains check before
				// each add keeps at most one copy per account.
				ais.remove("" + contacts.get(position).get("ACCOUNT").toString());
			} else {
				contactShared[position] = true;
				if (!ais.contains(""
						+ contacts.get(position).get("ACCOUNT").toString()))
					ais.add(contacts.get(position).get("ACCOUNT").toString());
			}

			Log.i(tag, "contactShared[" + position + "]: "
					+ contactShared[position]);

			// Updates the tapped row's checkbox in place rather than rebuilding the adapter, so
			// the list keeps its scroll position.
			contactListAdapter.setViewCheckBox(view, contactShared[position]);
			hasClickCB = true;
		}
	};
	
	/**
	 * Returning false leaves the expand or collapse of the group to the list's default handling,
	 * which in turn fires groupExpandListener.
	 */
	ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {
		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,
				int groupPosition, long id) {
			Log.i(tag, "groupClickListener");
			return false;
		}
	};

	ExpandableListView.OnGroupCollapseListener groupCollapseListenr = new ExpandableListView.OnGroupCollapseListener() {

		@Override
		public void onGroupCollapse(int groupPosition) {
			Log.i(tag, "groupCollapseListenr");
		}
	};
	
	/**
	 * Position of the group expanded last, or -1 if none yet; it lets the expand listener collapse
	 * the previous group so only one stays open at a time.
	 */
	private int preGroupPosition = -1;
	ExpandableListView.OnGroupExpandListener groupExpandListener = new ExpandableListView.OnGroupExpandListener() {
		@Override
		public void onGroupExpand(int groupPosition) {
			Log.i(tag, "groupExpandListener");
			
			Log.i("BBB", "expand in normal");
			
			// A different group is opening: collapse the old one and load this one's contacts.
			// Re-expanding the same group, as GetGroupContactList.onPostExecute does after
			// loading, takes the else branch and only scrolls, so it does not load again.
			if (preGroupPosition != groupPosition) {
				
				if (preGroupPosition != -1)
					expandListView.collapseGroup(preGroupPosition);
				
				preGroupPosition = groupPosition;
				
				// An AsyncTask can execute only once, so a finished task is replaced by a new
				// instance; a pending one, never run, is reused. While one is running this request
				// is skipped.
				if (task.getStatus() != AsyncTask.Status.RUNNING) {
					if (task.getStatus() == AsyncTask.Status.FINISHED) {
						task = new GetGroupContactList();
					}
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, groupPosition + "");
				}

				Log.i(tag, "groupPosition: " + groupPosition);
				expandListView.setSelection(groupPosition);

			} else {
				expandListView.setSelection(groupPosition);
			}
		}

	};
	
	/**
	 * Tapping the tab that is already selected scrolls its list instead of switching. Returning
	 * false passes the touch on, so the TabHost still handles normal tab changes.
	 */
	View.OnTouchListener onTouch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// Contact tab: jump to the first row if not already there.
				if (v == tabwidget.getChildAt(0) && tab == 0) {
					
					if (contactListView.getFirstVisiblePosition() == 0) {
						Log.i("AAA", "1111");
					} else {
						Log.i("AAA", "2222");
						contactListView.setSelection(0);
					}
				} else if (v == tabwidget.getChildAt(1) && tab == 1) {
					Log.i("AAA", "3333");
					// Group tab: if the list is at the saved spot, go to the top; otherwise go
					// back to the saved spot. The flat position exp_fvp is decoded into a group or
					// child so the matching setSelected call keeps that row in view.
					if (expandListView.getFirstVisiblePosition() == exp_fvp) { 
						expandListView.setSelection(0);
					} else {
						long longposition = expandListView.getExpandableListPosition(exp_fvp);
						int type = ExpandableListView.getPackedPositionType(longposition);
						if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
							int gP = ExpandableListView.getPackedPositionGroup(longposition);
							expandListView.setSelectedGroup(gP);
						} else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
							int gP = ExpandableListView.getPackedPositionGroup(longposition);
							int cP = ExpandableListView.getPackedPositionChild(longposition);
							expandListView.setSelectedChild(gP, cP, true);
						} else {
							expandListView.setSelection(0);
						}
					}
				}
				break;
			}
			default:
				break;
			}
			return false;
		}

	};

	private TabHost tabhost;
	private TabWidget tabwidget;

	/**
	 * Index of the tab shown before the current change (0 contacts, 1 groups, 2 permission),
	 * compared in onTabChanged to tell where the user came from.
	 */
	private int tab = 0;

	/**
	 * Single task slot for loading the group list; replaced with a new instance whenever it must
	 * run again, since an AsyncTask cannot be executed twice.
	 */
	GetGroupContactList task = new GetGroupContactList();

	TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {

		@Override
		public void onTabChanged(String tabId) {

			// contact
			if (tabhost.getCurrentTab() == 0) {
				
				// Back from the group tab after selection changes: rebuild the contact adapter
				// from ais so the contact checkboxes match choices made in the group tab.
				if (tab == 1 && hasClickCB) {
					checkContactListAdapter();
					hasClickCB = false;
				}
				tab = 0;
				
			// group
			} else if (tabhost.getCurrentTab() == 1) {
				
				if (tab == 0) {
					
					// First visit to the group tab: the initial task has never run, so load all
					// groups with position -1 (no group expanded).
					if (task.getStatus() == AsyncTask.Status.PENDING) {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "-1");
						hasClickCB = false;
					} else {
						// Later visits: if a group is open and selections changed, reload that
						// group so its child checkboxes reflect the current ais.
						if (preGroupPosition != -1 && expandListView.isGroupExpanded(preGroupPosition) && hasClickCB) {
							
							if (task.getStatus() != AsyncTask.Status.RUNNING) {
								task = new GetGroupContactList();
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, preGroupPosition + "");
							}
							hasClickCB = false;
						}
					}
				}
				tab = 1;
			// permission
			} else if (tabhost.getCurrentTab() == 2) {
				tab = 2;
			}
		}
	};
	/**
	 * Makes the extras read and the contact load in onResume happen only on the first resume.
	 */
	private boolean isInit = false;
	/**
	 * Group positions whose contacts were cached by the initial (position -1) pass of
	 * setStandardGroups.
	 */
	ArrayList<Integer> userGroup = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groupshare_select);

		// Static handle assigned before anything else so it is set for any code that reaches the
		// activity through gss.
		gss = this;
		
		// findview must run before onResume, since the tasks started there use the views and the
		// tab host it sets up.
		findview();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		bar = getSupportActionBar();
		bar.setDisplayShowTitleEnabled(true);
		bar.setIcon(new ColorDrawable(getResources().getColor(
				android.R.color.transparent)));
		
		// Title stays empty until GetContactsList knows the folder name and sets it in
		// onPostExecute.
		bar.setTitle("");
	}

	private void findview() {

		setTab();

		contactListView = (ListView) findViewById(R.id.listViewContact);
		expandListView = (ExpandableListView) findViewById(R.id.expGroupListView);
		switchCopyAndDownload = (Switch) findViewById(R.id.switch_download_copy);
		switchUpload = (Switch) findViewById(R.id.switch_upload);
	}
	
	private void setTab() {
	
		tabhost = (TabHost) findViewById(android.R.id.tabhost);
		// TabHost.setup() is required before addTab when the host is found with findViewById
		// rather than hosted by a TabActivity.
		tabhost.setup();
		
		TabHost.TabSpec spec;
		
		spec = tabhost.newTabSpec("Contact");
		spec.setContent(R.id.tab_gs_contacts);
						
		View tab = LayoutInflater.from(this).inflate(R.layout.contact_tab_indicator, null);
		TextView text = (TextView) tab.findViewById(R.id.tabTextView);
		text.setText(getResources().getString(R.string.contact_title));
		
		spec.setIndicator(tab);
		tabhost.addTab(spec);
		
		spec = tabhost.newTabSpec("Group");
		spec.setContent(R.id.tab_gs_contacts_in_group);
		
		View tab2 = LayoutInflater.from(this).inflate(R.layout.contact_tab_indicator, null);
		TextView text2 = (TextView) tab2.findViewById(R.id.tabTextView);
		text2.setText(getResources().getString(R.string.group_title));
		
		spec.setIndicator(tab2);
		tabhost.addTab(spec);
		
		spec = tabhost.newTabSpec("Permission");
		spec.setContent(R.id.tab_gs_permission);
		
		View tab3 = LayoutInflater.from(this).inflate(R.layout.contact_tab_indicator, null);
		TextView text3 = (TextView) tab3.findViewById(R.id.tabTextView);
		text3.setText(getResources().getString(R.string.permission_setting));
		
		spec.setIndicator(tab3);
		tabhost.addTab(spec);
		
		// The current tab is set before the change listener is attached, so the initial selection
		// does not run the loading logic in tabChangeListener.
		tabhost.setCurrentTab(0);
		tabhost.setOnTabChangedListener(tabChangeListener);

		tabwidget = tabhost.getTabWidget();
		// Only the contact and group tabs get the scroll-to-top touch handler; the permission tab
		// has no list.
		tabwidget.getChildAt(0).setOnTouchListener(onTouch);
		tabwidget.getChildAt(1).setOnTouchListener(onTouch);
	}

	@Override
	protected void onResume() {

		// Device lock: when a lock is set, not yet passed, and onPause recorded that the user left
		// while on this page, show SecurityNo and remember with change that this activity sent
		// them there.
		if (MPortalMain.hasDeviceLock && MPortalMain.checkDevicePass == false
				&& stillInThisPage == true) {
			change = true;
			startActivity(new Intent(this, SecurityNo.class));
		} else {
			change = false;
		}

		if (!isInit) {
			GetContactsList getContactsList = new GetContactsList();
			Intent it = getIntent();
			// The extra is read as a plain map whose keys depend on the caller; GetContactsList
			// handles both layouts.
			selectedRes = (HashMap<String, Object>) it
					.getSerializableExtra("list");
			from = it.getStringExtra("from");

			// Loads contacts off the UI thread; the progress dialog opens in its onPreExecute and
			// closes in onPostExecute.
			getContactsList.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, selectedRes);

			Log.i(tag, "from: " + from);
			isInit = true;
		}

		super.onResume();
	}

	

	/**
	 * Builds one ExpandListGroup per group_list entry with its shared flag taken from gis.
	 * position -1 is the first pass, which fills children only for user groups whose name is not
	 * in the "[id name]" form; any other position fills children only for that group. Example:
	 * with 2 user groups and 1 system group, position 2 loads the system group at systemGroups
	 * index 2 - 2 = 0.
	 */
	private ArrayList<ExpandListGroup> setStandardGroups(int position) {

		Log.i(tag, "setStandardGroups");

		ArrayList<ExpandListGroup> groupList = new ArrayList<ExpandListGroup>();
		ArrayList<ExpandListChild> contactList = new ArrayList<ExpandListChild>();
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		ExpandListGroup group = null;
		String groupName = "";
		String groupID = "";
		// Size of the user-group block at the front of group_list and group_id_list; indexes at or
		// above it are system groups.
		int userGroupSize = groups.size();

		for (int i = 0; i < group_list.size(); i++) {
			Log.i(tag, "setStandardGroups systemgroup");
			
			group = new ExpandListGroup();
			groupName = group_list.get(i);

			group.setName(groupName);

			groupID = group_id_list.get(i);
			
			// A group is marked shared when its id is in gis, the selection list that the complete
			// action sends.
			if (gis.contains(groupID)) {
				Log.i(tag, "contain " + groupID + ": true");
				group.setShared(true);
			} else {
				Log.i(tag, "contain " + groupID + ": false");
				group.setShared(false);
			}

			if (position != -1 && i == position) {
				boolean gotData = false;
				// Cached contacts are taken once and removed from the cache; they are put back
				// under the same key below, after the share flags are re-read from ais.
				if (groupInfo.containsKey(position)) {
					list = groupInfo.get(position);
					groupInfo.remove(position);
					gotData = true;
				}
				// A fresh list each time, so the cache entry for an earlier group is not changed
				// by this pass.
				contactsInGroup = new ArrayList<HashMap<String, Object>>();
				
				if (position >= userGroupSize) {
					
					if (!gotData) {
						// System groups are fetched by their GROUP_ID; the index into systemGroups
						// is the list position minus the number of user groups.
						HashMap<String, Object> sysGroup = systemGroups.get(i - userGroupSize);
						String gid = sysGroup.get("GROUP_ID").toString();
						Log.i(tag, "gid: " + gid);
						Log.i(tag, "setStandardGroups getSysGroCon");
						list = CM4allAPI.getInstance().GetSystemGroupContact(gid);
						Log.i(tag, "setStandardGroups getSysGroCon fin");
					}

					Log.i(tag, "list size: " + list.size());
					for (int x = 0; x < list.size(); x++) {

						String nickname = list.get(x).get("NICKNAME")
								.toString();
						String account = list.get(x).get("ACCOUNT").toString();
						ExpandListChild contact = new ExpandListChild();

						contact.setName(nickname);
						contact.setTag(null);
						if (ais.contains(account))
							contact.setShared(true);
						else
							contact.setShared(false);
						if (!list.get(x).containsKey("avatar_path")) {
							list.get(x).put("avatar_path", "");
						}
						
						contactsInGroup.add(x, list.get(x));
						contactList.add(contact);
					}
					Log.i(tag, "setStandardGroups end");
				} else {
				
					if (!gotData) {
						// School groups have names like "[7A Math]": the text between "[" and the
						// first space ("7A" here) is the id used to fetch members; other user
						// groups are fetched by name.
						if (groupName.startsWith("[") && groupName.endsWith("]") 
								&& groupName.contains(" ")) {
							String groupId = groupName.substring(1, groupName.indexOf(" "));
							
							list = CM4allAPI.getInstance().getSchoolGroupContact(groupId);
						} else {
							list = CM4allAPI.getInstance().getGroupContact(groupName);
						}
					} 
					for (int x = 0; x < list.size(); x++) {
						ExpandListChild contact = new ExpandListChild();
						String nickname = list.get(x).get("NICKNAME")
								.toString();
						String account = list.get(x).get("ACCOUNT").toString();
	
						contact.setName(nickname);
						contact.setTag(null);
						if (ais.contains(account))
							contact.setShared(true);
						else
							contact.setShared(false);
						if (!list.get(x).containsKey("avatar_path")) {
							list.get(x).put("avatar_path", "");
						}
						
						contactsInGroup.add(x, list.get(x));
						contactList.add(contact);
					}
				}
				
				// The cache entry now holds the refreshed maps, each with an "avatar_path" key, in
				// the same order as the children built above.
				groupInfo.put(position, contactsInGroup);
				
				// Starts avatar downloads from the first child onward and stops at the first child
				// already marked "download_avatar" or once 20 downloads are in flight; later rows
				// are requested by the group list's scroll listener.
				for (int k = 0; k < groupInfo.get(position).size(); ++k) {
				
					if (!groupInfo.get(position).get(k).containsKey("download_avatar") && current_download_items < 20) {
						getGroupContactAvatar(groupInfo.get(position).get(k)
								.get("NICKNAME").toString(), k, groupInfo.get(position).get(k)
								.get("ACCOUNT").toString(), position);
						current_download_items++;
					} else {
						break;
					}
				}
			} else if (position == -1 && i < groups.size()
					&& (!groupName.startsWith("[") || !groupName.endsWith("]")
					|| !groupName.contains(" "))) {
				
				// First pass for a plain user group: fetch its members by name, tag each with its
				// group name, and cache them under index i.
				list = CM4allAPI.getInstance().getGroupContact(groupName);
				
				ArrayList<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
				
				for (int x = 0; x < list.size(); x++) {
					ExpandListChild contact = new ExpandListChild();
					String nickname = list.get(x).get("NICKNAME").toString();
					String account = list.get(x).get("ACCOUNT").toString();
					list.get(x).put("GROUP", groupName);
					
					contact.setName(nickname);
					contact.setTag(null);
					if (ais.contains(account))
						contact.setShared(true);
					else 
						contact.setShared(false);
					
					if (!list.get(x).containsKey("avatar_path")) {
						list.get(x).put("avatar_path", "");
					}
					
					tempList.add(x, list.get(x));
					contactList.add(contact);
				}
				// Cached under the loop index i, the same key the later single-group pass and the
				// avatar tasks use for this group.
				groupInfo.put(i, tempList);
				userGroup.add(i);
			}

			// Each group gets its own child list; fresh lists are made for the next group so none
			// share the same ArrayList.
			group.setItems(contactList);

			contactList = new ArrayList<ExpandListChild>();
			list = new ArrayList<HashMap<String, Object>>();

			groupList.add(group);
		}

		return groupList;
	}

	/**
	 * Starts one DownloadGroupContactThumbs; its four arguments are strings, and the two positions
	 * are parsed back to int in doInBackground.
	 */
	private void getGroupContactAvatar(String nickname, int position,
			String account, int positionInGroupInfo) {
		DownloadGroupContactThumbs task = new DownloadGroupContactThumbs();

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nickname, "" + position,
				account, "" + positionInGroupInfo);
	}

	/**
	 * Resolves both paths with getCanonicalPath so ".." parts and links are expanded before
	 * comparing. The base gets a trailing separator so that, for a base resolving to /a/b, a path
	 * such as /a/bc/x does not count as inside it.
	 */
	private static boolean isInAvatarFolder(String path) throws IOException {
		String base = new File(CyvaToEnv.THUMB_AVATAR).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return new File(path).getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Rebuilds the contact adapter only once the first load has made one.
	 */
	private void checkContactListAdapter() {

		if (contactListAdapter != null) {
			setContactListAdapter();	
			contactListView.setAdapter(contactListAdapter);
		}
	}

	/**
	 * Recomputes contactShared from ais and starts avatar downloads for contacts not yet marked
	 * "download_avatar", while fewer than 20 are in flight. Each contact gets an empty
	 * "avatar_path" if it has none, so every map has that key.
	 */
	private void setContactListAdapter() {

		contactShared = new boolean[contacts.size()];

		Log.i(tag, "contacts.size(): " + contacts.size());
		Log.i(tag, "ais.size(): " + ais.size());

		for (int i = 0; i < contacts.size(); i++) {

			if (!contacts.get(i).containsKey("avatar_path")) {
				contacts.get(i).put("avatar_path", "");
			}

			if (ais.contains(contacts.get(i).get("ACCOUNT").toString()))
				contactShared[i] = true;
			else
				contactShared[i] = false;

			
			Log.i(tag, "contactShared[" + i + "]= " + contactShared[i]);

			if (!contacts.get(i).containsKey("download_avatar") && current_download_items < 20) {
				DownloadContactThumbs task = new DownloadContactThumbs();

				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contacts
						.get(i).get("NICKNAME").toString(), "" + i, contacts
						.get(i).get("ACCOUNT").toString());

				current_download_items++;
			}
		}

		// The adapter receives contactShared and contacts directly, and the click listener changes
		// contactShared, so both stay in step with what is displayed.
		contactListAdapter = new GroupShareSelectContactListAdapter(this,
				new String[contacts.size()], contactShared, contacts, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.gs_select_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The menu is cleared and inflated again on every prepare, so it never holds duplicate
		// items.
		menu.clear();
		getSupportMenuInflater().inflate(R.menu.gs_select_menu, menu);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case android.R.id.home:

			// Up navigation: start the calling screen again when ViewManager.contains reports it
			// is not present, then finish this one.
			if (from.equals("ResourceList")
					&& (!ViewManager.contains("ResourceList"))) {
				Intent it = new Intent();
				it.setClass(this, ResourceList.class);
				startActivity(it);
			} else if (from.equals("ShareManager")
					&& (!ViewManager.contains("ShareManager"))) {
				Intent it = new Intent();
				it.setClass(this, ShareManager.class);
				startActivity(it);
			}
			finish();

			break;

		case R.id.complete:

			// Without a connection nothing is sent and the screen stays open with a short toast.
			if (DeviceUtils.isConnection(this)) {

				String uids = "";
				String gids = "";

				// Joins ais into "a;b;..." and skips accounts already listed. Example: ais = [x,
				// y, x] gives "x;y;", trimmed below to "x;y".
				for (int i = 0; i < ais.size(); i++) {
					if (!uids.contains(";" + (String) ais.get(i) + ";")
							&& !uids.startsWith((String) ais.get(i) + ";")
							&& !uids.endsWith(";" + (String) ais.get(i))) {
						uids += ais.get(i) + ";";
					}
				}
				
				// Each selected group id is looked up in group_id_list; ids found in the
				// system-group block get an "s" prefix. Example: with 2 user groups, an id at
				// index 2 is sent as "s" + id. Ids not in group_id_list are left out.
				for (int i = 0; i < gis.size(); i++) {
					int userGroupSize = groups.size();

					if (group_id_list.contains(gis.get(i))) {
						int index = group_id_list.indexOf(gis.get(i));

						if (index >= userGroupSize) {
							gids += "s" + group_id_list.get(index) + ";";
						} else {
							gids += group_id_list.get(index) + ";";
						}
					}
				}
				
				// Drops the trailing ";". The length check matters for an empty string:
				// lastIndexOf returns -1, which equals length - 1, and substring(0, -1) would
				// throw.
				if (gids.lastIndexOf(";") == gids.length() - 1
						&& gids.length() != 0) {
					gids = gids.substring(0, gids.length() - 1);
				}

				if (uids.lastIndexOf(";") == uids.length() - 1
						&& uids.length() != 0) {
					uids = uids.substring(0, uids.length() - 1);
				}

				Log.i(tag, "gids: " + gids);
				Log.i(tag, "uids: " + uids);

				// Copied into final locals so the worker thread's Runnable can use them.
				final String finalGids = gids, finalUids = uids;
				// The updates go to the server, which the UI thread may not do; the result is shown
				// and the screen left on the UI thread.
				new Thread(new Runnable() {
					public void run() {
						Boolean update_status = false;
						update_status = CM4allAPI.getInstance().updateShareList(finalGids,
								finalUids, RelativePath);
				
						String new_permission;
						// Permission code from the two switches: both on is "3", upload only "2",
						// copy/download only "1", neither "0"; GetContactsList.onPostExecute reads
						// the same codes back.
						if (switchCopyAndDownload.isChecked()
								&& switchUpload.isChecked()) {
							new_permission = "3";
						} else if (switchUpload.isChecked()) {
							new_permission = "2";
						} else if (switchCopyAndDownload.isChecked()) {
							new_permission = "1";
						} else {
							new_permission = "0";
						}

						Log.i(tag, "newPermission: " + new_permission);

						Boolean update_status2 = false;
						update_status2 = CM4allAPI.getInstance().updatePermission(
								RelativePath, new_permission);

						// Success is reported only when both the share list and the permission
						// updates return true.
						final boolean updated = (update_status && update_status2) == true;
						runOnUiThread(new Runnable() {
							public void run() {
								if (updated) {
									Toast.makeText(
											getApplication(),
											getResources().getString(
													R.string.groupshare_update_success),
											Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(
											getApplication(),
											getResources().getString(
													R.string.groupshare_update_failed),
											Toast.LENGTH_LONG).show();
								}

								// Same return navigation as the Up button, run after the result
								// toast.
								if (from.equals("ResourceList")
										&& (!ViewManager.contains("ResourceList"))) {
									Intent it = new Intent();
									it.setClass(GroupShareSelect.this, ResourceList.class);
									startActivity(it);
								} else if (from.equals("ShareManager")
										&& (!ViewManager.contains("ShareManager"))) {
									Intent it = new Intent();
									it.setClass(GroupShareSelect.this, ShareManager.class);
									startActivity(it);
								}
								finish();
							}
						});
					}
				}).start();
			} else {
				Toast.makeText(
						this,
						getResources()
								.getString(R.string.msg_network_failed),
						Toast.LENGTH_SHORT).show();
			}

			break;

		default:
			break;
		}

		// Every branch falls through to the superclass, so the item is also passed on to it.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// change is true when onResume itself opened SecurityNo, so this pause does not re-arm the
		// check. Any other pause clears checkDevicePass and sets stillInThisPage, so the next
		// onResume asks for the device lock.
		if (change == true) {
			stillInThisPage = false;
		} else {
			MPortalMain.checkDevicePass = false;
			stillInThisPage = true;
		}

		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		Log.i(tag, "onKeyDown");

		// Home is consumed here by launching the launcher intent directly.
		if (keyCode == KeyEvent.KEYCODE_HOME) {

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			return true;
		}

		// Back returns like the Up button, then still passes the key to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (from.equals("ResourceList")
					&& (!ViewManager.contains("ResourceList"))) {
				Intent it = new Intent();
				it.setClass(this, ResourceList.class);
				startActivity(it);
			} else if (from.equals("ShareManager")
					&& (!ViewManager.contains("ShareManager"))) {
				Intent it = new Intent();
				it.setClass(this, ShareManager.class);
				startActivity(it);
			}
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Downloads one group member's avatar. Arguments are nickname, child index, account and group
	 * position; the result path is written into groupInfo in onPostExecute on the UI thread.
	 */
	class DownloadGroupContactThumbs extends AsyncTask<String, Integer, String> {

		/**
		 * Child index and group position, the two keys needed to find this contact's map in
		 * groupInfo.
		 */
		int position;
		int positionInGroupInfo;

		/**
		 * Outputs of doInBackground for onPostExecute: hasChanged asks for a list refresh,
		 * avatarTarget is the local file path, markAvatar records that the server answered so the
		 * row is not fetched again.
		 */
		boolean hasChanged = false;
		String avatarTarget = null;
		boolean markAvatar = false;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... arg) {

			Log.i(tag, "arg[0]=nickname :" + arg[0]);
			Log.i(tag, "arg[1]=position :" + arg[1]);
			Log.i(tag, "arg[2]=account :" + arg[2]);
			Log.i(tag, "arg[3]=position in groupInfo : " + arg[3]);

			HttpURLConnection conn = null;
			InputStream input = null;
			OutputStream output = null;
			File partial = null;
			// Both positions are parsed before the network call, so onPostExecute has them even
			// when the download fails.
			position = Integer.parseInt(arg[1]);

			positionInGroupInfo = Integer.parseInt(arg[3]);
			String filename = "";
			try {
				// The avatar is requested by account; the file is stored under the nickname.
				URL url = new URL(CyvaToEnv.PORTAL_URI + "/avatar/"
						+ arg[2].trim());
				Log.i(tag, "url: " + CyvaToEnv.PORTAL_URI + "/avatar/"
						+ arg[2].trim());
				conn = (HttpURLConnection) url.openConnection();
				conn.connect();

				conn.setInstanceFollowRedirects(false);

				// expect HTTP 200 OK, so we don't mistakenly save error
				// report
				// instead of the file
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					String msg = conn.getResponseCode() + " "
							+ conn.getResponseMessage();
					Log.w(tag, msg);
					return "Server returned HTTP " + msg;
				}

				String depo = conn.getHeaderField("Content-Disposition");
				Log.i(tag, arg[0] + " depo: " + depo);
				// The file name is the text after "filename=" with quotes removed. Example: a
				// header ending filename="5.jpg" gives "5.jpg". A missing header or one without
				// "filename=" throws, and the catch below only logs it.
				filename = depo.split("filename=")[1]
						.replace("filename=", "").replace("\"", "").trim();
				Log.i(tag, arg[0] + " filename: " + filename);

				if (!"".equals(filename)) {
					
					// The stored name is nickname + server name; removing the nickname again
					// leaves the version. Example: nickname "amy" and "5.jpg" give "amy5.jpg" and
					// version 5. A name that is not a number plus ".jpg" makes parseInt throw into
					// the catch.
					filename = arg[0] + filename;
					String tempFilName = filename.replace(arg[0], "");
					tempFilName = tempFilName.trim();
					int version = Integer.parseInt(tempFilName.replace(
							".jpg", ""));
					Log.d(tag, arg[0] + " version = " + version);
					// Each nickname has its own folder under THUMB_AVATAR, e.g. THUMB_AVATAR +
					// "amy/amy5.jpg".
					String target = CyvaToEnv.THUMB_AVATAR + arg[0] + "/"
							+ filename;
					
					Log.i(tag, arg[0] + " target: " + target);
					// Both the folder and the target must resolve inside the avatar root, so a
					// nickname or file name containing ".." cannot place the file elsewhere.
					if (!isInAvatarFolder(CyvaToEnv.THUMB_AVATAR + arg[0] + "/")
							|| !isInAvatarFolder(target)) {
						throw new IOException("avatar path out of folder: " + target);
					}
					String oldFileName = "";
					int avatar_version = 0;

					File folder = new File(CyvaToEnv.THUMB_AVATAR + arg[0]
							+ "/");
					// mkdirs returns false when the folder already exists, so folderExist is only
					// logged.
					boolean folderExist = folder.mkdirs();

					File f = new File(target);
					Log.i(tag, arg[0] + " folderExist: " + folderExist);

					// No file with this version yet: download it straight to the target.
					if (!f.exists()) {
						int fileLength = conn.getContentLength();
						Log.d(tag, "file length = " + fileLength);
						input = conn.getInputStream();
						// partial points at the file while it is being written; it is cleared only
						// after the copy completes, so the finally block deletes a file left half
						// written by a failure or a cancel.
						partial = f;
						output = new FileOutputStream(target);

						byte data[] = new byte[4096];
						int count;
						while ((count = input.read(data)) != -1) {
							// allow canceling
							if (isCancelled()) {
								input.close();
								return null;
							}
							output.write(data, 0, count);
						}
						partial = null;

						Log.d(tag, "download ok");
					} else {
						// The file exists: the version of the last file listed in the folder is
						// compared with the server's, and the file is downloaded again only when
						// the server version is higher.
						File x = new File(CyvaToEnv.THUMB_AVATAR + arg[0]
								+ "/");
						File[] vx = x.listFiles();
						int vxCount = 0;
						for (File f1 : vx) {
							oldFileName = f1.getName();
							Log.i(tag, arg[0] + " f.getName: "
									+ oldFileName);
							vxCount++;
						}
						if (!oldFileName.equals("")) {
							if (!(oldFileName.replace(arg[0], "")).equals("")) {
								String tempFilName1 = oldFileName.replace(
										arg[0], "");
								tempFilName1 = tempFilName1.trim();
								avatar_version = Integer
										.parseInt(tempFilName1.replace(
												".jpg", ""));
							}
						}
						// After a newer version is saved, the older file is deleted when its
						// version differs, so the folder keeps one avatar.
						if ((vxCount > 0) && (avatar_version < version)) {
							int fileLength = conn.getContentLength();
							Log.d(tag, "file length = " + fileLength);
							input = conn.getInputStream();
							partial = f;
							output = new FileOutputStream(target);

							byte data[] = new byte[4096];
							int count;
							while ((count = input.read(data)) != -1) {
								// allow canceling
								if (isCancelled()) {
									input.close();
									return null;
								}
								output.write(data, 0, count);
							}
							partial = null;

							if (avatar_version != version) {
								try {
									File deleteFile = new File(
											CyvaToEnv.THUMB_AVATAR + arg[0]
													+ "/" + oldFileName);
									if (deleteFile.exists()) {
										Log.d(tag,
												"remove old avatar : "
														+ deleteFile
																.delete());
									}
								} catch (Exception e) {
									Log.w(tag,
											"remove old avatar after renew failed, "
													+ e.getMessage());
								}
							}

							Log.d(tag, "download ok");

						} else {
							Log.d(tag, "nothing changed, using old avatar");
						}
					}

					// avatarTarget is set on both the download and the keep-old paths, so the row
					// shows the file either way.
					avatarTarget = target;
					hasChanged = true;
				} else {
					Log.d(tag, "no avatar record on server");
				}

				// Reached whenever the server answered 200 and the name was handled, even with no
				// avatar, so the row is not requested again; a non-200 answer returns earlier and
				// leaves the row unmarked.
				markAvatar = true;

				return null; // success
			} catch (Exception e) {
				Log.w(tag, "get filename from url failed, " + e.getMessage());
			} finally {
				try {
					if (input != null) {
						input.close();
					}
					if (output != null) {
						output.close();
					}
				} catch (Exception e) {
					Log.w(tag, "close IO failed, " + e.getMessage());
				}
				// Deletes only a file whose write did not finish; partial is null after a
				// completed copy.
				if (partial != null)
					partial.delete();
				if (conn != null) {
					conn.disconnect();
				}
			}

			return null;
		}

		@Override
		public void onPostExecute(String result) {
			// groupInfo is keyed by group position, then by child index; these are the
			// same pair that setStandardGroups and the scroll listener pass in. The adapter
			// reads these maps, so they are written here on the UI thread.
			if (avatarTarget != null)
				groupInfo.get(positionInGroupInfo).get(position)
						.put("avatar_path", avatarTarget);
			// The maps are changed here on the UI thread because the list adapter reads them.
			if (markAvatar)
				groupInfo.get(positionInGroupInfo).get(position)
						.put("download_avatar", true);
			// adapter
			if (expandlListAdapter != null) {
				// When the refresh fails, or no group adapter exists yet, the mark is removed so a
				// later scroll requests this avatar again.
				if (hasChanged == true) {
					try {
						Log.v(tag, "refresh notify");
						expandlListAdapter.notifyDataSetChanged();
					} catch (Exception ex) {
						Log.w(tag,
								"listview update failed, " + ex.getMessage());

						if (groupInfo.get(positionInGroupInfo).get(position)
								.containsKey("download_avatar")) {
							groupInfo.get(positionInGroupInfo).get(position)
									.remove("download_avatar");
						}
					}
				}
			} else {
				if (groupInfo.get(positionInGroupInfo).get(position)
						.containsKey("download_avatar")) {
					groupInfo.get(positionInGroupInfo).get(position)
							.remove("download_avatar");
				}
			}

			// Frees a slot under the limit of 20 whatever the outcome.
			current_download_items--;
		}
	}

	/**
	 * Same download and versioning steps as DownloadGroupContactThumbs, for one row of the contact
	 * tab; the result goes into contacts at the given index.
	 */
	class DownloadContactThumbs extends AsyncTask<String, Integer, String> {

		int position;

		boolean hasChanged = false;
		String avatarTarget = null;
		boolean markAvatar = false;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... arg) {

			Log.i(tag, "arg[0]=nickname :" + arg[0]);
			Log.i(tag, "arg[1]=position :" + arg[1]);
			Log.i(tag, "arg[2]=account :" + arg[2]);

			HttpURLConnection conn = null;
			InputStream input = null;
			OutputStream output = null;
			File partial = null;
			position = Integer.parseInt(arg[1]);

			String filename = "";
			try {
				URL url = new URL(CyvaToEnv.PORTAL_URI + "/avatar/"
						+ arg[2].trim());
				Log.i(tag,
						"url: " + CyvaToEnv.PORTAL_URI + "/avatar/"
								+ arg[2].trim());
				conn = (HttpURLConnection) url.openConnection();
				conn.connect();

				conn.setInstanceFollowRedirects(false);

				// expect HTTP 200 OK, so we don't mistakenly save error
				// report
				// instead of the file
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					String msg = conn.getResponseCode() + " "
							+ conn.getResponseMessage();
					Log.w(tag, msg);
					return "Server returned HTTP " + msg;
				}

				String depo = conn.getHeaderField("Content-Disposition");
				Log.i(tag, arg[0] + " depo: " + depo);
				filename = depo.split("filename=")[1]
						.replace("filename=", "").replace("\"", "").trim();
				Log.i(tag, arg[0] + " filename: " + filename);

				if (!"".equals(filename)) {
					filename = arg[0] + filename;
					String tempFilName = filename.replace(arg[0], "");
					tempFilName = tempFilName.trim();
					int version = Integer.parseInt(tempFilName.replace(
							".jpg", ""));
					Log.d(tag, arg[0] + " version = " + version);
					String target = CyvaToEnv.THUMB_AVATAR + arg[0] + "/"
							+ filename;
					Log.i(tag, arg[0] + " target: " + target);
					if (!isInAvatarFolder(CyvaToEnv.THUMB_AVATAR + arg[0] + "/")
							|| !isInAvatarFolder(target)) {
						throw new IOException("avatar path out of folder: " + target);
					}
					String oldFileName = "";
					int avatar_version = 0;

					File folder = new File(CyvaToEnv.THUMB_AVATAR + arg[0]
							+ "/");
					boolean folderExist = folder.mkdirs();

					File f = new File(target);
					Log.i(tag, arg[0] + " folderExist: " + folderExist);

					if (!f.exists()) {
						int fileLength = conn.getContentLength();
						Log.d(tag, "file length = " + fileLength);
						input = conn.getInputStream();
						partial = f;
						output = new FileOutputStream(target);

						byte data[] = new byte[4096];
						int count;
						while ((count = input.read(data)) != -1) {
							// allow canceling
							if (isCancelled()) {
								input.close();
								return null;
							}
							output.write(data, 0, count);
						}
						partial = null;

						// Here avatarTarget is set on each path that leaves a file in place,
						// including the unchanged case below.
						avatarTarget = target;
						Log.d(tag, "download ok");
					} else {
						File x = new File(CyvaToEnv.THUMB_AVATAR + arg[0]
								+ "/");
						File[] vx = x.listFiles();
						int vxCount = 0;
						for (File f1 : vx) {
							oldFileName = f1.getName();
							Log.i(tag, arg[0] + " f.getName: "
									+ oldFileName);
							vxCount++;
						}
						if (!oldFileName.equals("")) {
							if (!(oldFileName.replace(arg[0], "")).equals("")) {
								String tempFilName1 = oldFileName.replace(
										arg[0], "");
								tempFilName1 = tempFilName1.trim();
								avatar_version = Integer
										.parseInt(tempFilName1.replace(
												".jpg", ""));
							}
						}
						if ((vxCount > 0) && (avatar_version < version)) {
							int fileLength = conn.getContentLength();
							Log.d(tag, "file length = " + fileLength);
							input = conn.getInputStream();
							partial = f;
							output = new FileOutputStream(target);

							byte data[] = new byte[4096];
							int count;
							while ((count = input.read(data)) != -1) {
								// allow canceling
								if (isCancelled()) {
									input.close();
									return null;
								}
								output.write(data, 0, count);
							}
							partial = null;

							if (avatar_version != version) {
								try {
									File deleteFile = new File(
											CyvaToEnv.THUMB_AVATAR + arg[0]
													+ "/" + oldFileName);
									if (deleteFile.exists()) {
										Log.d(tag,
												"remove old avatar : "
														+ deleteFile
																.delete());
									}
								} catch (Exception e) {
									Log.w(tag,
											"remove old avatar after renew failed, "
													+ e.getMessage());
								}
							}

							avatarTarget = target;
							Log.d(tag, "download ok");

						} else {
							Log.d(tag, "nothing changed, using old avatar");
							avatarTarget = target;
						}
					}

					// hasChanged is set whenever the server sent a file name, so the contact list
					// refreshes after each such download.
					hasChanged = true;
				} else {
					Log.d(tag, "no avatar record on server");
				}

				markAvatar = true;

				return null; // success
			} catch (Exception e) {
				Log.w(tag, "get filename from url failed, " + e.getMessage());
			} finally {
				try {
					if (input != null) {
						input.close();
					}
					if (output != null) {
						output.close();
					}
				} catch (Exception e) {
					Log.w(tag, "close IO failed, " + e.getMessage());
				}
				if (partial != null)
					partial.delete();
				if (conn != null) {
					conn.disconnect();
				}
			}

			return null;
		}

		@Override
		public void onPostExecute(String result) {
			// The adapter reads contacts, so the worker's results are applied here.
			if (avatarTarget != null)
				contacts.get(position).put("avatar_path", avatarTarget);
			// Marked rows are skipped by setContactListAdapter and by the contact scroll listener.
			if (markAvatar)
				contacts.get(position).put("download_avatar", true);
			// adapter
			if (contactListAdapter != null) {
				if (hasChanged == true) {
					try {
						Log.v(tag, "refresh notify");
						contactListAdapter.notifyDataSetChanged();
					} catch (Exception ex) {
						Log.w(tag,
								"listview update failed, " + ex.getMessage());

						if (contacts.get(position).containsKey(
								"download_avatar")) {
							contacts.get(position).remove("download_avatar");
						}
					}
				}
			} else {
				// No adapter yet: the mark is removed so the row is fetched again once a list
				// exists.
				if (contacts.get(position).containsKey("download_avatar")) {
					contacts.get(position).remove("download_avatar");
				}
			}

			// Decremented after every run, including failed ones, so the counter returns to zero
			// once all downloads end.
			current_download_items--;
		}
	}

	// 取得聯絡人
	public class GetContactsList extends
			AsyncTask<HashMap<String, Object>, String, String> {
		@Override
		protected void onPreExecute() {
			// Indeterminate dialog that the user may cancel; onPostExecute dismisses it only if it
			// is still showing.
			waitDialog = ProgressDialog
					.show(GroupShareSelect.this,
							getResources().getString(R.string.dialog_title),
							getResources()
									.getString(R.string.dialog_in_progress),
							true, true);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected String doInBackground(HashMap<String, Object>... params) {
			// params[0] is selectedRes from onResume; it is read only for the "from" cases below.
			HashMap<String, Object> res = params[0];

			// Fetches contacts, user groups and system groups; the next steps index them directly.
			contacts = CM4allAPI.getInstance().getContacts();
			groups = CM4allAPI.getInstance().getGroups();
			systemGroups = CM4allAPI.getInstance().GetSystemGroups();
			
			// Fresh selection and group lists on every load, so nothing carries over from an
			// earlier instance of this screen.
			ais = new ArrayList<String>();
			gis = new ArrayList<String>();
			group_list = new ArrayList<String>();
			group_id_list = new ArrayList<String>();

		
			// User groups are added before system groups; other code relies on this order to tell
			// the two kinds apart by index.
			for (int j = 0; j < groups.size(); j++) {
				String group_name = groups.get(j).get("GROUP_NAME").toString()
						.trim();
				String group_id = groups.get(j).get("GROUP_ID").toString()
						.trim();
				group_list.add(group_name);
				group_id_list.add(group_id);
			}
			
			for (int j = 0; j < systemGroups.size(); j++) {
				String group_name = systemGroups.get(j).get("GROUP_NAME")
						.toString().trim();
				String group_id = systemGroups.get(j).get("GROUP_ID")
						.toString().trim();
				group_list.add(group_name);
				group_id_list.add(group_id);
			}

			// From ResourceList the item path and folder text are in the extra, and the current
			// share entries come from the server: entries with ACCOUNT go to ais, with GROUP_ID to
			// gis, and any other entry carries the permission.
			if (!from.equals("") && from.equals("ResourceList")) {
				RelativePath = "" + res.get("itemPath");
				FolderName = "" + res.get("itemDirText");

				ArrayList<HashMap<String, Object>> current = CM4allAPI
						.getInstance().getShareList(RelativePath);

				Log.i(tag, "RelativePath: " + RelativePath);

				for (int i = 0; i < current.size(); i++) {
					HashMap<String, Object> h = current.get(i);

					if (h.get("ACCOUNT") != null) {
						ais.add("" + h.get("ACCOUNT"));
					} else if (h.get("GROUP_ID") != null) {
						gis.add(h.get("GROUP_ID").toString().trim());
						Log.i(tag,
								"current gis: "
										+ h.get("GROUP_ID").toString().trim());
					} else {
						permission = "" + h.get("PERMISSION");
					}
				}

			} else if (!from.equals("") && from.equals("ShareManager")) {

				// From ShareManager everything is in the extra: the folder name is the text after
				// the last "/" of PATH, e.g. "docs/work" gives "work".
				RelativePath = "" + res.get("PATH");
				FolderName = RelativePath.substring(
						RelativePath.lastIndexOf("/") + 1,
						RelativePath.length());

				permission = "" + res.get("PERMISSION");
				try {
					// GIDS and UIDS are JSON arrays of objects with "gid" and "uid" fields. On a
					// parse error the loop stops and only the ids read so far stay in gis and ais.
					JSONArray gids = new JSONArray("" + res.get("GIDS"));
					for (int i = 0; i < gids.length(); i++) {
						JSONObject g = gids.getJSONObject(i);
						String gid = "" + g.get("gid");
						gid = gid.trim();
						Log.i(tag, "sm gid: " + gid);
						gis.add(gid);
					}

					JSONArray uids = new JSONArray("" + res.get("UIDS"));
					for (int i = 0; i < uids.length(); i++) {
						JSONObject u = uids.getJSONObject(i);
						String uid = "" + u.getString("uid");
						uid = uid.trim();
						ais.add(uid);
						Log.i(tag, "sm uid: " + uid);
					}
				} catch (Exception ex) {
					Log.w(tag, "JSON decode failed : " + ex.getMessage());
				}
			}

			// The contact adapter is built here, after ais is filled, so its checkboxes show the
			// current shares and onPostExecute only has to attach it.
			setContactListAdapter();

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}

			// The title is the share title string followed by the folder name found above.
			bar.setTitle(getResources()
					.getString(R.string.share_popup_title)
					+ FolderName);

			contactListView.setAdapter(contactListAdapter);
			contactListView.setOnItemClickListener(itemClickListener);
			// When scrolling changes state, avatars are requested for every visible contact not
			// yet marked "download_avatar"; unlike setContactListAdapter, this listener does not
			// check the limit of 20.
			contactListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					int endPos = contactListView.getLastVisiblePosition();
					int po = contactListView.getFirstVisiblePosition();

					while (po <= endPos) {
						if (!contacts.get(po)
								.containsKey("download_avatar")) {
							DownloadContactThumbs task = new DownloadContactThumbs();

							task.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									contacts.get(po).get("NICKNAME").toString(),
									"" + po,
									contacts.get(po).get("ACCOUNT").toString());

							current_download_items++;
						}
						po++;
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}
			});
			
			Log.i(tag, "permission: " + permission);
			// Maps the permission code onto the two switches; any value other than "1", "2" or "3"
			// falls to the default of copy/download on and upload off.
			if ("1".equals(permission)) {
				switchUpload.setChecked(false);
				switchCopyAndDownload.setChecked(true);
			} else if ("2".equals(permission)) {
				switchUpload.setChecked(true);
				switchCopyAndDownload.setChecked(false);
			} else if ("3".equals(permission)) {
				switchCopyAndDownload.setChecked(true);
				switchUpload.setChecked(true);
			} else {
				switchCopyAndDownload.setChecked(true);
				switchUpload.setChecked(false);
			}
		}
	}

	/**
	 * Loads the group tab. Its argument is a group position as a string, or "-1" for the first
	 * load with nothing expanded.
	 */
	public class GetGroupContactList extends AsyncTask<String, String, String> {
		
		/**
		 * Stays -1 until doInBackground parses its argument.
		 */
		int position = -1;

		@Override
		protected void onPreExecute() {

			waitDialog = ProgressDialog
					.show(GroupShareSelect.this,
							getResources().getString(R.string.dialog_title),
							getResources()
									.getString(R.string.dialog_in_progress),
							true, true);
		}

		@Override
		protected String doInBackground(String... params) {
			
			// setStandardGroups makes network calls, so it runs here rather than on the UI thread.
			position = Integer.parseInt(params[0]);
			ExpListGroupItems = setStandardGroups(position);

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}

			// A new adapter is made on every load, so the whole group list is rebuilt and any
			// expanded state is lost.
			expandlListAdapter = new ExpandListAdapter(GroupShareSelect.this,
					ExpListGroupItems);
			expandListView.setAdapter(expandlListAdapter);

			// expand the requested group
			if (position != -1) {
				// Re-opens the loaded group. preGroupPosition already equals position, so the
				// expand listener only scrolls and does not start another load.
				expandListView.expandGroup(position);
			} else {
				// A full reload starts from the top, so the saved scroll spot is reset.
				exp_fvp = 0;
			}

			// active group listener
			expandListView.setOnGroupClickListener(groupClickListener);
			// Listeners are attached after setAdapter, so the expand above does not fire a new
			// load.
			expandListView.setOnGroupCollapseListener(groupCollapseListenr);
			expandListView.setOnGroupExpandListener(groupExpandListener);

			expandListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					
					// Saves the first visible flat position when scrolling stops; the tab touch
					// handler uses it.
					if (scrollState == SCROLL_STATE_IDLE) {
						exp_fvp = expandListView.getFirstVisiblePosition();
						Log.i("AAA", " exp_fvp: " + exp_fvp);
					}
					
					// With a group open, each visible child row whose avatar is not marked gets a
					// download, up to 20 in flight.
					if (preGroupPosition != -1 && scrollState == SCROLL_STATE_IDLE) {
						
						int last = expandListView.getLastVisiblePosition();
						Log.i("BBB", "getFirstVisiblePosition " + exp_fvp);
						Log.i("BBB", "getLastVisiblePosition " + last);
	
						// Flat list positions are decoded into group and child; group header rows
						// are skipped.
						for (int count = exp_fvp; count <= last; count++) {

							long longposition = expandListView
									.getExpandableListPosition(count);
							int type = ExpandableListView
									.getPackedPositionType(longposition);

							if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
								int gP = ExpandableListView
										.getPackedPositionGroup(longposition);
								int cP = ExpandableListView
										.getPackedPositionChild(longposition);
	
								Log.i("BBB", "gp: " + gP + "group Name: "
										+ group_list.get(gP) + " cP: " + cP
										+ "con name: "  
										+ groupInfo.get((Integer) gP).get(
												cP).get("NICKNAME"));
	
								// The counter is raised before the task starts, so a later row in
								// the same pass sees the slot as taken.
								if (current_download_items < 20) {
									if (!groupInfo.get(gP).get(cP).containsKey("download_avatar")) {
										current_download_items++;
										getGroupContactAvatar(groupInfo.get(gP)
												.get(cP).get("NICKNAME")
												.toString(), cP, groupInfo
												.get(gP).get(cP).get("ACCOUNT")
												.toString(), gP);
									}
								}
							}
						}
						
						// Ends the handler once the visible rows have been checked.
						return;
					}
						
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {

				}
			});
		}
	}

}
