/*
 * Shows the user's messages in a list, fetched through CM4allAPI, and lets the user open one or
 * delete one or all of them. onResume and reload_list start GrabData, which on a pool thread
 * copies the stored domain settings into CyvaToEnv on the first load and fetches messages into
 * loaded_list; back on the UI thread it swaps that into list and builds a new adapter. Deletes run
 * in RemoveAllMessages, which calls the server once per SN and then reloads, so the list always
 * shows server state. The rows list, del_list, waitDialog and the static currentMode are shared
 * between the listeners, dialogs and tasks.
 */
package com.cyvato.school.tcpa.message;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.cyvato.school.tcpa.MPortalMain;
import com.cyvato.school.tcpa.MProtalItems;
import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.ViewManager;
import com.cyvato.school.tcpa.command.transfer.TransferController;
import com.cyvato.school.tcpa.environment.Item;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.service.MyFavoriteList;
import com.cyvato.school.tcpa.service.CyvaToService;
import com.cyvato.school.tcpa.service.db.DataBaseHelper;
import com.cyvato.school.tcpa.util.CM4allAPI;
import com.cyvato.school.tcpa.view.list.CustomListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageCenter extends SherlockActivity {
	
	private final static String tag = "MessageCenter";

	private final static int IN_NORMAL = 0x0;
	private final static int IN_CHOOSE = 0x1;
	/**
	 * Static, so the mode is shared by every instance of this activity; onResume puts it back to
	 * IN_NORMAL each time.
	 */
	private static int currentMode = IN_NORMAL;

	/**
	 * Taken from MPortalMain.mi in onCreate, so MPortalMain must have set it first or
	 * mi.getBtnRight() throws a NullPointerException.
	 */
	MProtalItems mi;
	private ActionBar bar = null;

	public ListView message_listview = null;
	private CustomListAdapter listAdapter = null;
	private ImageButton btnRight;
	private TextView noMessageTxt = null;
	/**
	 * Replaced wholesale on each load, and list positions from clicks index into it, so a position
	 * is only valid for the list the adapter was built over.
	 */
	public ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Rows ticked in choose mode; RemoveAllMessages deletes these when its first argument is
	 * neither "single" nor "all".
	 */
	private ArrayList<HashMap<String, Object>> del_list = new ArrayList<HashMap<String, Object>>();
	private boolean contextual_menu_open = false;

	private ProgressDialog waitDialog = null;
	private ProgressDialog aa = null;

	private Handler focus_alternate_handler = new Handler();

	/**
	 * Written in doInBackground and read in onPostExecute, which AsyncTask runs on the UI thread
	 * after the background work has finished.
	 */
	private ArrayList<HashMap<String, Object>> loaded_list = null;

	@Override
	protected void onStart(){
		super.onStart();
		
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onCreate(Bundle savedInstancesState) {
		super.onCreate(savedInstancesState);
		setContentView(R.layout.message_center);

		// Paired with ViewManager.unRegister in the exit dialog's confirm button.
		ViewManager.register(this);
		
		mi = MPortalMain.mi;

		btnRight = mi.getBtnRight();
		btnRight.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				deleteAll();
			}
		});
		
		message_listview = (ListView)findViewById(R.id.message_listview);
		noMessageTxt = (TextView) findViewById(R.id.txt_message_center);
		message_listview.setOnItemClickListener(list_link_clicklistener);
		message_listview.setOnItemLongClickListener(list_long_clicklistener);
		message_listview.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					// Posting at the front of the queue runs the reset ahead of pending messages,
					// so the list jumps back to the first row as soon as it gains focus.
					focus_alternate_handler.postAtFrontOfQueue(new Runnable(){
						@Override
						public void run() {
							message_listview.setSelection(0);
						}
					});
				}
			}
			
		});

		mi.setMsgCenter(this);
	}

	@Override
	protected void onPause(){
		super.onPause();
	}

	/**
	 * Asks for confirmation first; on confirm RemoveAllMessages gets "all" and copies every row of
	 * list as it stands when doInBackground runs.
	 */
	public void deleteAll(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.msg_menu_remove_all))
			.setMessage(getResources().getString(R.string.alert_dialog_delete_msg))
			.setPositiveButton(getResources().getString(R.string.context_menu_delete), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					Toast.makeText(MessageCenter.this, getResources().getString(R.string.msg_menu_remove_all), Toast.LENGTH_SHORT).show();
					RemoveAllMessages task = new RemoveAllMessages();
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "all");
				}
			})
			.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
				}
			});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		currentMode = IN_NORMAL;

		// Re-fetching on every resume refreshes the list when the user comes back from
		// MessageDetail.
		GrabData task = new GrabData();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}

	public void reload_list(){
		GrabData task = new GrabData();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");		
	}

	/**
	 * Counts finished loads; only the value zero triggers setSite.
	 */
	private int loadTimes = 0;

	/**
	 * CheckDomainInfo runs before GetDomainInfo reads the map, and each of the six keys must be
	 * present, because a missing one makes toString throw on the background thread inside
	 * load_list.
	 */
	public void setSite(){
		DataBaseHelper.getInstance().CheckDomainInfo();
		HashMap<String, Object> temp = new HashMap<String, Object>();
		temp = DataBaseHelper.getInstance().GetDomainInfo();
		Log.i("MessageCenter", "CyvaToEnv.CYVATO_URL :" + CyvaToEnv.CYVATO_URL);
		CyvaToEnv.CYVATO_URL = temp.get("CYVATO_URL").toString();
		Log.i("MessageCenter", "after change CyvaToEnv.CYVATO_URL :" + CyvaToEnv.CYVATO_URL);
		CyvaToEnv.GATEWAY_PATH = temp.get("GATEWAY_PATH").toString();
		CyvaToEnv.GATEWAY_URL = temp.get("GATEWAY_URL").toString();
		CyvaToEnv.PORTAL_URI = temp.get("PORTAL_URI").toString();
		CyvaToEnv.PORTAL_URI_6GFREE = temp.get("PORTAL_URI_6GFREE").toString();
		CyvaToEnv.THUMB_DAV = temp.get("THUMB_DAV").toString();
	}
	
	/**
	 * Runs on a background thread. The domain settings are copied into CyvaToEnv only on the first
	 * load, and before the first getAllMessages call.
	 */
	private void load_list(){
		if(loadTimes == 0)
			setSite();
		
		// Loads into loaded_list; list is replaced on the UI thread when onPostExecute rebuilds
		// the adapter.
		loaded_list = CM4allAPI.getInstance().getAllMessages();
		loadTimes++;
	}
	
	/**
	 * A new adapter is needed on every load because list is a new object each time; the columns of
	 * Item.MessageCenter.ITEMSS map in order onto the four view ids.
	 */
	private void setlistAdapter(){
		listAdapter = new CustomListAdapter(
				this, 
				list, 
				R.layout.message_item,
				Item.MessageCenter.ITEMSS,
				new int[]{
						R.id.msg_title,	
						R.id.msg_content,
						R.id.msg_date,
						R.id.CheckBox1
				});
		message_listview.setAdapter(listAdapter);
	}

	private AdapterView.OnItemClickListener list_link_clicklistener = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Child views are indexed from the first visible row, so position minus first gives the
			// tapped child. For example, first 3 and position 5 give index 2.
			int num_of_visible_view = position - message_listview.getFirstVisiblePosition();
			message_listview.getChildAt(num_of_visible_view).setBackgroundResource(R.drawable.pop_selector);

			Intent it = new Intent(MessageCenter.this, MessageDetail.class);
			// Only the row index is passed to MessageDetail, not the message data itself.
			it.putExtra("position", position);
			startActivity(it);
		}
	};

	private AdapterView.OnItemLongClickListener list_long_clicklistener = new AdapterView.OnItemLongClickListener(){
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			int num_of_visible_view = position - message_listview.getFirstVisiblePosition();
			message_listview.getChildAt(num_of_visible_view).setBackgroundResource(R.drawable.pop_selector);

			// Both values are passed: the visible-child index for the highlight and the list
			// position for looking up the SN.
			showDeleteDialog(num_of_visible_view, position);
			return true;
		}
	};

	/**
	 * Toggles a row's CHECKBOX between "selected" and "gone" and keeps del_list in step. For
	 * example, tapping row A gives del_list [A] and IN_CHOOSE; tapping A again gives [] and
	 * IN_NORMAL again.
	 */
	private AdapterView.OnItemClickListener listclicklistener = new AdapterView.OnItemClickListener(){
		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id){
			HashMap<String, Object> selectedRes = (HashMap<String, Object>)((Adapter)parent.getAdapter()).getItem(position);
			
			if(currentMode != IN_CHOOSE){
				contextual_menu_open = true;
				currentMode = IN_CHOOSE;
				Log.w(tag, "changing mode into IN_CHOOSE");
				
				invalidateOptionsMenu();
			}
			
			if("selected".equals(selectedRes.get("CHECKBOX"))){
				// contains and remove use HashMap equality, so a row matches by its contents.
				if(del_list.contains(selectedRes)){
					del_list.remove(selectedRes);
					Log.v(tag, "del "+selectedRes.get("SN"));
				}
				selectedRes.remove("CHECKBOX");
				selectedRes.put("CHECKBOX","gone");
			}else{
				selectedRes.remove("CHECKBOX");
				selectedRes.put("CHECKBOX","selected");
				
				if(!del_list.contains(selectedRes)){
					del_list.add(selectedRes);
					Log.v(tag, "add "+selectedRes.get("SN"));
				}
			}
			
			
			if(del_list.size() == 0){
				currentMode = IN_NORMAL;
				
				invalidateOptionsMenu();
			}
			
			// Redraws the rows so the checkbox column follows the new CHECKBOX values.
			listAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Closing the action mode resets the mode, reloads only if contextual_menu_open is set, and
	 * then empties del_list.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback(){

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.message_menu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			menu.clear();
			mode.getMenuInflater().inflate(R.menu.message_contextual_menu, menu);
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			currentMode = IN_NORMAL;
			if(contextual_menu_open)
				reload_list();
			// Cleared after the reload has only been started, since GrabData runs asynchronously.
			del_list.clear();
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean handled = true;
			switch(item.getItemId()){
			case R.id.remove_message:
				Toast.makeText(MessageCenter.this, "刪除", Toast.LENGTH_SHORT).show();
				break;
			case R.id.remove_all_message:
				Toast.makeText(MessageCenter.this, "刪除所有訊息", Toast.LENGTH_SHORT).show();
				break;
			default:
				// An unhandled item clears the flag, so closing the mode after it does not reload.
				contextual_menu_open = false;
				handled = false;
				break;
			}
			return handled;
		}
	};

	class GrabData extends AsyncTask<String, String, String>{

		@Override
		protected void onPreExecute(){

		}

		@Override
		protected String doInBackground(String... arg) {

			load_list();

			return null;
		}

		public void onPostExecute(String result){
			list = loaded_list;
			setlistAdapter();

			// The empty-list text is shown only when the load returned no rows.
			if(list.size() > 0)
				noMessageTxt.setText("");
			else
				noMessageTxt.setText("No Message!");
		}
	}

	/**
	 * An argument of "silent" hides the result toast; the progress dialog is shown either way.
	 */
	class MarkAllAsRead extends AsyncTask<String, String, String>{

		String mode = "";
		boolean ex_result = false;

		@Override
		protected void onPreExecute(){
			// The two true flags make the dialog indeterminate and cancelable; waitDialog is
			// shared, so a later task replaces the reference.
			waitDialog = ProgressDialog.show(
					MessageCenter.this, 
					getResources().getString(R.string.dialog_title), 
					getResources().getString(R.string.dialog_in_progress), true, true);
		}

		@Override
		protected String doInBackground(String... arg) {

			mode = arg[0];

			ex_result = CM4allAPI.getInstance().MarkMessageAsRead();

			return null;
		}

		public void onPostExecute(String result){
			// The isShowing check matters because the user may already have cancelled the dialog.
			if(waitDialog != null && waitDialog.isShowing()) waitDialog.dismiss();
			if(!"silent".equals(mode)){
				if(ex_result)
					Toast.makeText(MessageCenter.this, getResources().getString(R.string.mark_all_msg_as_read), Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(MessageCenter.this, getResources().getString(R.string.execution_failed), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * The first argument selects the targets. "single" needs a second argument, the SN of the
	 * row. "all" takes every row, and any other value takes del_list.
	 */
	class RemoveAllMessages extends AsyncTask<String, String, String>{
		/**
		 * Row references are copied here before the loop, so the loop walks this snapshot rather
		 * than list or del_list themselves.
		 */
		ArrayList<HashMap<String, Object>> target_list = new ArrayList<HashMap<String, Object>>();

		@Override
		protected void onPreExecute(){
			waitDialog = ProgressDialog.show(
					MessageCenter.this, 
					getResources().getString(R.string.dialog_title), 
					getResources().getString(R.string.dialog_in_progress), true, true);
		}

		@Override
		protected String doInBackground(String... arg) {
			
			if("single".equals(arg[0])){
				// The SN was read from the shown list on the UI thread when the dialog opened.
				String temp = arg[1]; 

				try{
					int sn = Integer.parseInt(temp);
					delete_msg(sn);
				}catch(Exception e){
					Log.d(tag, "取得序號失敗, " + e.getMessage());
				}
				
			}else{
				if("all".equals(arg[0]))
					this.target_list.addAll(list);
				else
					this.target_list.addAll(del_list);
				
				Log.d(tag, "list size= "+this.target_list.size());
				
				for(HashMap<String, Object> res : this.target_list){
					// String concatenation turns a null SN into "null", which parseInt rejects;
					// the row is logged and skipped. An SN of 42 gives "42" and then 42.
					String temp = ""+res.get("SN");
					try{
						int sn = Integer.parseInt(temp);
						// Each row is deleted on its own, so one failure does not stop the rest.
						delete_msg(sn);
					}catch(Exception e){
						Log.d(tag, "取得序號失敗, " + e.getMessage());
					}
				}
			}
			
			return null;
		}

		public void onPostExecute(String result){
			if(waitDialog != null && waitDialog.isShowing()) waitDialog.dismiss();
			// Reloading shows what is left on the server after the deletes.
			reload_list();
		}
	}

	public void showDeleteDialog(final int num_of_visible_view, final int position){
		message_listview.getChildAt(num_of_visible_view).setBackgroundResource(R.drawable.pop_selector);
		// The SN is read here on the UI thread, while position still matches the list the adapter
		// shows.
		final String sn = "" + list.get(position).get("SN");
		AlertDialog.Builder builder = new AlertDialog.Builder(MessageCenter.this)
		.setPositiveButton(R.string.alert_dialog_delete, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				RemoveAllMessages task = new RemoveAllMessages();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "single", sn);

				// This runs right after the task starts, before the delete finishes; the real
				// refresh comes from reload_list in onPostExecute.
				listAdapter.notifyDataSetChanged();
				dialog.cancel();
			}})
			.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}})

				.setTitle(R.string.alert_dialog_delete_msg);
		builder.show();
	}

	/**
	 * where becomes the task's first argument, so "all" deletes every row and any other value
	 * except "single" deletes del_list.
	 */
	public void showDeleteDialog(final String where){
		final String delete_where = where;
		AlertDialog.Builder builder = new AlertDialog.Builder(MessageCenter.this)
		.setPositiveButton(R.string.alert_dialog_delete, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				RemoveAllMessages task = new RemoveAllMessages();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, delete_where);
				listAdapter.notifyDataSetChanged();
				dialog.cancel();
			}})
			.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}})

				.setTitle(R.string.alert_dialog_delete_msg);
		builder.show();
	}

	/**
	 * One server call per message SN.
	 */
	private void delete_msg(int sn){
		CM4allAPI.getInstance().deleteMessage(sn);
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		boolean handled = true;
		// Home launches the home screen itself and reports the key as handled.
		if (keyCode==KeyEvent.KEYCODE_HOME) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		}else if(keyCode == KeyEvent.KEYCODE_BACK){
			// exitDialog must run first because it assigns exitdialog; each Back press builds a
			// new dialog with the current message.
			exitDialog(showExitDialog());
			exitdialog.show();
		}else if(keyCode == KeyEvent.KEYCODE_SEARCH){
			// 搜尋鍵直接吃掉
		}else{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	/**
	 * 取得Exit Dialog的訊息
	 * @return Dialog顯示的內容
	 */
	public String showExitDialog(){
		String message;
		Log.i("hey", "showExitDialog");
		if(mi.getMpMain().IsDeviceLink()){
			if(TransferController.newInstance().isTransmit()){
				Log.i("hey", "檔案正在傳輸中");
				message = getResources().getString(R.string.exit_trans_desc);
			}
			else{
				Log.i("hey", "沒有檔案在傳輸");
				message = getResources().getString(R.string.exit_desc);
			}
		}
		else{
			Log.i("hey", "沒有檔案在傳輸也沒登入");
			message = getResources().getString(R.string.exit_desc);
		}
		return message;
	}
	
	AlertDialog exitdialog;
	
	/**
	 * 建立一個新的Dialog
	 * @param exitMessage Dialog的內容顯示
	 */
	public void exitDialog(String exitMessage){
		exitdialog = new AlertDialog.Builder(MessageCenter.this) 
		.setIcon(android.R.drawable.ic_menu_help) 
		.setTitle(R.string.exit_app_title) 
		.setMessage(exitMessage)
		.setPositiveButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {	

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.i("hey","按下取消不做事");
			}
		}) 
		.setNegativeButton(R.string.alert_dialog_confirm, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton){
				Log.i("hey", "結束口袋碟");
				// 提供檔案傳輸中結束口袋碟使用
				TransferController.release();
				
				MyFavoriteList.releaseInstance();
				
				ViewManager.unRegister(MessageCenter.this);
				MessageCenter.this.getApplicationContext().stopService(new Intent(MessageCenter.this,  CyvaToService.class));
				MessageCenter.this.finish();
				// Killing the process ends it at once, so every release and stop step has to come
				// before this call.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}).create(); 
	}
}
