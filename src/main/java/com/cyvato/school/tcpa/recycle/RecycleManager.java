/*
 * Lists the items of a recycle bin fetched through CM4allAPI and lets the user restore or remove
 * chosen items, or empty the whole bin. GrabData loads in the background on every onResume and
 * after each operation, replaces `list` and binds it to a fresh CustomListAdapter. Tapping rows
 * toggles each row's "CHECKBOX" value and its membership in del_list, and switches the options
 * menu between the normal and the contextual menu through currentMode and invalidateOptionsMenu.
 * ItemModified sends a copy of del_list item by item to the API, reports per-item outcomes in a
 * dialog, then reloads and resets the selection; CleanUp empties the bin after confirmation.
 */
package com.cyvato.school.tcpa.recycle;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import com.cyvato.school.tcpa.CyvaTo;
import com.cyvato.school.tcpa.ViewManager;
import com.cyvato.school.tcpa.environment.Item;
import com.cyvato.school.tcpa.util.CM4allAPI;
import com.cyvato.school.tcpa.view.list.CustomListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class RecycleManager extends SherlockActivity {
    private static final String tag = "RecycleManager";
    private static final int IN_NORMAL = 0;
    private static final int IN_CHOOSE = 1;
    /**
     * Static, so its value is shared by all instances of this class; onPrepareOptionsMenu reads it
     * to choose which menu to inflate.
     */
    private static int currentMode = IN_NORMAL;
    private ActionBar bar = null;
    private ListView recycle_listview = null;
    private CustomListAdapter listAdapter = null;
    private TextView empty_text = null;
    /**
     * The rows the adapter shows; replaced on every load, and its maps are edited in place by the
     * click listener.
     */
    private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
    /**
     * The chosen rows, holding the same map objects as list; contains and remove use HashMap
     * equality, so two maps with equal contents count as one entry.
     */
    private ArrayList<HashMap<String, Object>> del_list = new ArrayList<HashMap<String, Object>>();
    private ArrayList<HashMap<String, Object>> list_backup = new ArrayList<HashMap<String, Object>>();
    /**
     * Set on the first tap of a selection and cleared when a contextual action runs.
     */
    private boolean contextual_menu_open = false;
    private ProgressDialog waitDialog = null;
    private ProgressDialog progressDialog = null;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private Handler focus_alternate_handler = new Handler();

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop, so one analytics session spans each visible period
        // of the screen.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onCreate(Bundle savedInsatancesState) {
        super.onCreate(savedInsatancesState);
        setContentView(R.layout.recycle_manager);
        findviews();
        // prepare actionbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        bar = getSupportActionBar();
        bar.setTitle(getResources().getString(R.string.recycle_label));
        bar.setDisplayShowTitleEnabled(true);
        bar.setIcon(R.drawable.ic_menu_home);

        recycle_listview.setOnItemClickListener(listclicklistener);
     
        recycle_listview.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Posting at the front of the queue runs the selection change ahead of other
                    // pending UI messages, once the focus change itself has finished.
                    focus_alternate_handler.postAtFrontOfQueue(
                        new Runnable() {
                            public void run() {
                                recycle_listview.setSelection(0);
                            }
                        }
                    );
                }
            }
        });
    }
    // find view components
    private void findviews() {
        recycle_listview = (ListView) findViewById(R.id.recycle_listview);
        empty_text = (TextView) findViewById(R.id.EmptyTextView);
    }
    @Override
    protected void onResume() {
        super.onResume();
        GrabData task = new GrabData();
        // Runs on every return to the screen, so changes made elsewhere appear; the thread pool
        // lets it run alongside other tasks instead of waiting in the serial queue.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }
    // reload list, show progressdialog
    private void reload_list() {
        GrabData task = new GrabData();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }
    // fetch the recycle list from the API
    private void load_list() {
        // Called from GrabData.doInBackground, so it runs off the UI thread; onPostExecute reads
        // the new list back on the UI thread.
        list = CM4allAPI.getInstance().GetRecycleList();
        list_backup = CM4allAPI.getInstance().GetRecycleList();
    }
    // consturct recycle list
    private void setlistAdapter() {
        // A new adapter per load, binding the Item.RecycleItem.ITEM keys in order to the four view
        // ids.
        listAdapter = new CustomListAdapter(
                this, list,
                R.layout.recycle_listitem,
                Item.RecycleItem.ITEM,
                new int[]{
                    R.id.RecyclePath, R.id.FileName, R.id.RecycleTime, R.id.CheckBox1});
        recycle_listview.setAdapter(listAdapter);
    }
    // actionmode define function callback
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        // Called when the action mode is created;
        // startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.recycle_menu, menu);
            return true;
        }
        // Called each time the action mode is shown.
        // Always called after onCreateActionMode,
        //but may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            menu.clear();
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.recycle_contextual_menu, menu);
            return false;
        }
        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean ret = true;
            switch (item.getItemId()) {
                case R.id.restore_recycle:
                    ItemModified task = new ItemModified();
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"restore"});
                    contextual_menu_open = false;
                    mode.finish();
                    break;
                case R.id.remove_recycle:
                    task = new ItemModified();
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"remove"});
                    contextual_menu_open = false;
                    mode.finish();
                    break;
                default:
                    contextual_menu_open = false;
                    ret = false;
                    break;
            }
            return ret;
        }
        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            currentMode = IN_NORMAL;
            if (contextual_menu_open) {
                reload_list();
            }
            del_list.clear();
        }
    };
    // define the click item function
    private AdapterView.OnItemClickListener listclicklistener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter hands back the row's own map, so the edits below change what the row
            // shows once notifyDataSetChanged runs.
            HashMap<String, Object> selectedRes = (HashMap<String, Object>) ((Adapter) parent.getAdapter()).getItem(position);
            // The first tap outside choose mode enters it, and invalidateOptionsMenu makes
            // onPrepareOptionsMenu swap in the contextual menu.
            if (currentMode != IN_CHOOSE) {
                // the first time to select a item to do something
                // change to contextual activate mode
                contextual_menu_open = true;
                currentMode = IN_CHOOSE;
                Log.w("RecycleManager", "changing mode into IN_CHOOSE");
                invalidateOptionsMenu();
            }

            // Only "selected" counts as chosen; any other value, or none, is unselected. Example:
            // tapping an unselected row sets "selected" and adds it to del_list; tapping it again
            // sets "gone" and removes it.
            if ("selected".equals(selectedRes.get("CHECKBOX"))) {
                // unselect
                if (del_list.contains(selectedRes)) {
                    del_list.remove(selectedRes);
                    Log.v(tag, "del " + selectedRes.get("ORIGIN_PATH"));
                }
                // rewrote the hashmap
                selectedRes.remove("CHECKBOX");
                selectedRes.put("CHECKBOX", "gone");
            } else {
                // select
                selectedRes.remove("CHECKBOX");
                selectedRes.put("CHECKBOX", "selected");
                if (!del_list.contains(selectedRes)) {
                    del_list.add(selectedRes);
                    Log.v(tag, "add " + selectedRes.get("ORIGIN_PATH"));
                }
            }

            // Clearing the last selection returns to normal mode and its menu.
            if (del_list.size() == 0) {
                  currentMode = IN_NORMAL;
                  invalidateOptionsMenu();
            }
            listAdapter.notifyDataSetChanged();
        }
    };
    // show result
    private void showResult(String type, ArrayList<String> success, ArrayList<String> failed) {
        AlertDialog.Builder alert_builder = new AlertDialog.Builder(this);
        // The dialog is built at once, and its title and view are set on the dialog itself rather
        // than on the builder.
        final AlertDialog alert = alert_builder.create();
        if ("restore".equals(type)) {
            alert.setTitle(getResources().getString(R.string.resotre_op_title));
        } else {
            alert.setTitle(getResources().getString(R.string.remove_op_title));
        }

        LayoutInflater factory = LayoutInflater.from(this);
        // Inflated without a parent because the view is handed to the dialog.
        final View recycle_view = factory.inflate(
                R.layout.recycle_popup,
                null);
        alert.setView(recycle_view);

        ListView success_lv = (ListView) recycle_view.findViewById(R.id.success_listview);
        ArrayAdapter<String> success_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, success);
        success_lv.setAdapter(success_adapter);

        ListView failed_lv = (ListView) recycle_view.findViewById(R.id.failed_listview);
        ArrayAdapter<String> failed_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, failed);
        failed_lv.setAdapter(failed_adapter);
        // hint hidden
        if (failed.size() == 0) {
            ((TextView) recycle_view.findViewById(R.id.failedHint)).setVisibility(View.GONE);
            failed_lv.setVisibility(View.GONE);
        }

        Button okBtn = (Button) recycle_view.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The builder sets no buttons, so this button from the custom layout is
                        // the one that closes the dialog.
                        alert.dismiss();
                    }
                }
        );
        alert.show();
    }



    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Goes back to MPortalMain and finishes this screen.
            case android.R.id.home:
                Intent intent = new Intent();
                intent.setClass(RecycleManager.this, MPortalMain.class);
                startActivity(intent);
                RecycleManager.this.finish();
                break;
            // Works on del_list as it stands; ItemModified copies it in onPreExecute.
            case R.id.restore_recycle:
                ItemModified task = new ItemModified();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"restore"});
                break;
            case R.id.remove_recycle:
                task = new ItemModified();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"remove"});
                break;
            case R.id.remove_all:
                removeAll();
                break;
            default:
                Log.d(tag, "defualt");
                break;
        }
        // Every case falls through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.recycle_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cleared and re-inflated on every invalidation, so the menu always matches currentMode,
        // replacing what onCreateOptionsMenu inflated.
        menu.clear();
        if (currentMode == IN_NORMAL) {
            getSupportMenuInflater().inflate(R.menu.recycle_menu, menu);
        } else {
            getSupportMenuInflater().inflate(R.menu.recycle_contextual_menu, menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // clear all 
    private void removeAll() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.cleanup_title));
        alert.setMessage(getResources().getString(R.string.cleanup_content));
        // The bin is emptied only after the user confirms; the cancel button just closes the
        // dialog.
        alert.setPositiveButton(getResources().getString(R.string.alert_dialog_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        CleanUp task = new CleanUp();
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
                    }
                }
        );
        alert.setNegativeButton(getResources().getString(R.string.alert_dialog_cancel), null);
        alert.show();
    }

    // function to execute the restore and remove operation
    class ItemModified extends AsyncTask<String, String, String> {
        /**
         * Filled in onPreExecute on the UI thread, so doInBackground iterates its own list, which
         * later clearing of del_list cannot change.
         */
        ArrayList<HashMap<String, Object>> payload = new ArrayList<HashMap<String, Object>>();
        ArrayList<String> success_list = new ArrayList<String>();
        ArrayList<String> failed_list = new ArrayList<String>();
        String type = "";
        Boolean status = false;

        protected void onPreExecute() {
            payload.addAll(del_list);
            // show progress dialog
            progressDialog = ProgressDialog.show(
                    RecycleManager.this,
                    getResources().getString(R.string.dialog_title),
                    getResources().getString(R.string.dialog_in_progress)
            );
        }

        protected String doInBackground(String... arg) {
            // "restore" or "remove", passed to the API for each item and later used by showResult
            // to pick the dialog title.
            type = arg[0];
            for (HashMap<String, Object> res : payload) {
                // Concatenating with "" turns a missing path into the text "null" instead of
                // throwing.
                String file_name = res.get("ORIGIN_PATH") + "";
                String d = res.get("RECYCLED_DATE") + "";
                // status holds only the latest item's result; each item is filed separately.
                // Example: of three items where the second fails, success_list gets the first and
                // third and failed_list the second.
                status = CM4allAPI.getInstance().ItemModified(type, res);
                if (status) {
                    success_list.add(file_name);
                } else {
                    failed_list.add(file_name);
                }
            }
            return null;
        }

        public void onPostExecute(final String result) {
            //Dismissing the progress dialog
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Runs on the UI thread: results dialog first, then a reload, then the mode and
            // selection are reset and the menu is rebuilt for normal mode.
            showResult(type, success_list, failed_list);
            reload_list();
            currentMode = IN_NORMAL;
            del_list.clear();
            invalidateOptionsMenu();
        }
    }

    // function to execute the cleanup
    class CleanUp extends AsyncTask<String, String, String> {
        Boolean ex_result = false;

        protected void onPreExecute() {
            //show progress dialog
            progressDialog = ProgressDialog.show(
                    RecycleManager.this,
                    getResources().getString(R.string.dialog_title),
                    getResources().getString(R.string.dialog_in_progress),
                    true,
                    true);
        }

        protected String doInBackground(String... arg) {
            // The API's single yes-or-no answer for the whole bin, reported below as a toast.
            ex_result = CM4allAPI.getInstance().clearRecycleBin();
            return null;
        }

        public void onPostExecute(final String result) {
            //dismissing the progress dialog
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (ex_result) {
                Toast.makeText(RecycleManager.this, getResources().getString(R.string.cleanup_success), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(RecycleManager.this, getResources().getString(R.string.cleanup_failed), Toast.LENGTH_SHORT).show();
            }
            // The list is reloaded whether the clear-up succeeded or failed, unless the screen was
            // left meanwhile (the progress dialog can be cancelled), as its dialog needs a window.
            if (!isFinishing()) reload_list();
        }
    }

    class GrabData extends AsyncTask<String, String, String> {
        protected void onPreExecute() {
            //show progress dialog
            waitDialog = ProgressDialog.show(RecycleManager.this,
                    getResources().getString(R.string.dialog_title),
                    getResources().getString(R.string.dialog_in_progress),
                    true,
                    true
            );
        }

        protected String doInBackground(String... arg) {
            load_list();
            return null;
        }

        public void onPostExecute(final String result) {
            //Dismissing the progress dialog
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }

            // check if empty
            if (list.size() == 0) {
                empty_text.setText(R.string.empty_folder_recycle);
            } else {
                empty_text.setText("");
            }
            // prepare the listadapter
            setlistAdapter();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean done = true;
        // Starts the launcher's home screen and reports the key as handled.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            Intent home_i = new Intent();
            home_i.setAction(Intent.ACTION_MAIN);
            home_i.addCategory(Intent.CATEGORY_HOME);
            startActivity(home_i);
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Unregisters and finishes this screen, then starts CyvaTo when ViewManager holds no
            // entry named "CyvaTo".
            ViewManager.unRegister(this);
            this.finish();
            if (!ViewManager.contains("CyvaTo")) {
                startActivity(new Intent(this, CyvaTo.class));
            }
        } else {
            // Other keys get the default handling and its result.
            done = super.onKeyDown(keyCode, event);
        }
        return done;
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
