/*
 * Shows a recycle-bin listing fetched from RecycleAPI, lets the user open folders in it, and
 * recovers or deletes entries either one at a time or through a multi-select mode. onCreate pushes
 * a root entry onto path_record, applies the saved sort setting and starts GetData. GetData loads
 * and sorts rows for current_sn and current_path off the UI thread, and then setList builds an
 * adapter whose layout depends on currentMode. Opening a folder pushes a path record and the back
 * key pops one. ItemProcess sends selected_list to the API, returns to normal mode and reloads,
 * and ResetTask clears every check mark before redrawing.
 */
package com.cyvato.school.tcpa.recycle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvato.school.tcpa.MPortalMain;
import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.ResourceList;
import com.cyvato.school.tcpa.SecurityNo;
import com.cyvato.school.tcpa.ViewManager;
import com.cyvato.school.tcpa.api.RecycleAPI;
import com.cyvato.school.tcpa.environment.Item;
import com.cyvato.school.tcpa.environment.SiteEnum;
import com.cyvato.school.tcpa.service.FileInfoListComparator;
import com.cyvato.school.tcpa.view.list.CustomListAdapter;
import com.cyvato.school.tcpa.view.list.SingleChoiceAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;

public class RecycleManagerEX extends Activity {

    // units screen layout object
    private CustomListAdapter listAdapter   = null;
    private ImageButton homeBtn             = null;
    private ImageButton backBtn             = null;
    private ImageButton refreshBtn          = null;
    private ImageButton multiBtn            = null;
    private ListView listview               = null;
    private TextView empty_text             = null;
    private ImageButton sortBtn             = null;

    /**
     * Pull-to-refresh container; onListScroll enables it only while the first row is visible.
     */
    private SwipeRefreshLayout swipeLayout;

    // menu layout
    private Button file_process = null;
    private Button file_add = null;
    private Button file_select_all = null;
    private Button file_ok = null;
    private Button file_cancel = null;
    private LinearLayout extra_menu_layout = null;
    private LinearLayout extra_menu_select_layout = null;

    // temp
    private boolean stillInThisPage = false;
    /**
     * change and stillInThisPage together keep onResume from stacking lock screens. When onResume
     * launches SecurityNo it sets change, so the following onPause clears stillInThisPage. The
     * next onResume then sees false and resets change. A later onPause with change false sets
     * stillInThisPage again and clears MPortalMain.checkDevicePass, so the next return asks for
     * the password again.
     */
    private boolean change = false;

    //for multiple selection
    private final int IN_NORMAL = 1;
    private final int IN_MULTI_SELECT = 2;
    /**
     * Decides which adapter layout setList builds, whether the extra menu shows, and whether a tap
     * opens or toggles a row.
     */
    private int     currentMode = IN_NORMAL;
    /**
     * Tracks whether the select-all button currently reads "deselect all". showItemClickOptions
     * recomputes it by comparing selected_list.size() with list.size().
     */
    private boolean IS_SELECT_ALL = false;

    //for data
    private ArrayList<HashMap <String, Object>> list = new ArrayList<HashMap<String, Object>>();
    //for selected items
    private ArrayList<HashMap <String, Object>> selected_list = new ArrayList<HashMap<String, Object>>();
    // for return previous page
    private ArrayList<JSONObject> path_record = new ArrayList<JSONObject>();
    /**
     * Keys of the JSONObjects in path_record, which acts as a stack of (sn, path) pairs. The last
     * element is the folder being shown, and an element count of 1 means the root.
     */
    private final String SN_TAG   = "sn";
    private final String PATH_TAG = "assign_path";
    /**
     * Empty strings stand for the root. GetData reads these two fields on its background thread,
     * so they must be set before load_data is called.
     */
    private String current_sn   = "";
    private String current_path = "";
    // for load data with dialog
    private ProgressDialog waitDialog  = null;

    /**
     * Created during field initialisation on the UI thread, so the Runnables posted to it run on
     * the main thread.
     */
    private Handler focus_alternate_handler = new Handler();

    private String tag = "RecycleManagerEX";

    /**
     * Set only by the swipe listener. While it is true, GetData shows no modal dialog and instead
     * stops the swipe spinner in onPostExecute, then resets this flag.
     */
    private boolean isRefresh = false;

    /**
     * Leaves multi-select before reloading so that setList rebuilds the single-row layout, and
     * clears selected_list because the reloaded rows replace the selected ones.
     */
    private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            swipeLayout.setRefreshing( true ); // progress sign

            isRefresh = true;

            if( currentMode == IN_MULTI_SELECT ){
                currentMode = IN_NORMAL;
                selected_list.clear();
            }

            refresh_list();
        }
    };

    // handle scroll
    private AbsListView.OnScrollListener onListScroll = new AbsListView.OnScrollListener(){
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }
        // Enabling the swipe only at firstVisibleItem 0 means a downward drag in the middle of the
        // list scrolls it instead of starting a refresh.
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (firstVisibleItem == 0){
                swipeLayout.setEnabled(true);
            }
            else{
                swipeLayout.setEnabled(false);
            }
        }
    };

    /**
     * Order matters here. Views are bound before listeners are attached. The root record is pushed
     * before loading so that the back key sees a record count of 1 at the root. The sort setting
     * is applied before the first load so that GetData sorts with it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.recycle_manager_ex);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.recycle_manager_title);

        findviews();
        setlistener();

        current_sn   = "";
        current_path = "";
        AddRecord(current_sn, current_path);

        getSortSetting();

        load_data();
    }

    /**
     * to get sorting setting of rule, and set into Comparator
     */
    private void getSortSetting(){
        // Reads the int "pref_sorting" (default 0), converts it with SiteEnum.toSortType and
        // installs it on the shared comparator singleton that GetData later sorts with.
        FileInfoListComparator sorter = FileInfoListComparator.getComparator();

        SharedPreferences pref = this.getSharedPreferences("pref", MODE_PRIVATE);
        int type = pref.getInt("pref_sorting", 0);
        Log.d(tag, "type = " + type);

        SiteEnum.ListSortType sort = SiteEnum.toSortType(type);
        sorter.setSort(sort);
    }

    /**
     *  add path record
     *  save sn and path into object
     */
    private boolean AddRecord(String sn, String assign_path){
        // Builds a {sn, assign_path} JSONObject and appends it to path_record. If put throws, the
        // method logs a warning, returns false and adds no record.
        boolean result = false;

        JSONObject path = new JSONObject();

        try {
            path.put(SN_TAG, sn);
            path.put(PATH_TAG, assign_path);

            path_record.add(path);

            result = true;
        }
        catch (Exception e){
            Log.w(tag, "儲存路徑紀錄失敗, " + e.getMessage());
        }

        return result;
    }

    private boolean RevertRecord(){
        boolean result = false;

        return result;
    }


    /**
     * just for stop running device password lock process, if user still in file list or device list.
     */
    @Override
    public void onPause(){
        // Runs the change/stillInThisPage handshake described on the change field. Clearing
        // checkDevicePass here is what makes onResume ask for the password after the user leaves
        // and comes back.
        super.onPause();
        if (change) {
            stillInThisPage = false;
        } else {
            MPortalMain.checkDevicePass = false;
            stillInThisPage = true;
        }
    }

    /**
     *  find and bind layout object to java
     */
    private void findviews(){
        // The swipe listener is attached here rather than in setlistener, so swipeLayout has its
        // listener as soon as it is found.
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.RecycleSwipeLayout);
        swipeLayout.setOnRefreshListener( onSwipeToRefresh );
        swipeLayout.setColorSchemeResources( R.color.main_title );

        homeBtn = (ImageButton) findViewById(R.id.homeBtn);
        backBtn = (ImageButton) findViewById(R.id.backBtn);
        multiBtn = (ImageButton) findViewById(R.id.multiBtn);
        sortBtn = (ImageButton) findViewById(R.id.sortBtn);

        listview = (ListView) findViewById(R.id.listview);
        empty_text = (TextView) findViewById(R.id.EmptyTextView);

        file_process = (Button) findViewById(R.id.file_process);
        file_add = (Button) findViewById(R.id.file_add);
        file_select_all = (Button) findViewById(R.id.file_select_all);

        extra_menu_layout = (LinearLayout) findViewById(R.id.extra_menu_layout);
        file_ok = (Button) findViewById(R.id.file_ok);
        file_cancel = (Button) findViewById(R.id.file_cancel);
        extra_menu_select_layout = (LinearLayout) findViewById(R.id.extra_menu_select_layout);
    }

    /**
     *  bind ui_object listener
     */
    private void setlistener(){
        // Must run after findviews, because each call dereferences a view that findviews assigned.
        homeBtn.setOnClickListener(homeBtnClick);
        backBtn.setOnClickListener(backBtnClick);
        multiBtn.setOnClickListener(multiBtnClick);
        sortBtn.setOnClickListener(sortBtnClick);

        listview.setOnItemClickListener(listItemClick);
        listview.setOnItemLongClickListener(listItemLongClick);
        listview.setOnScrollListener(onListScroll);

        file_process.setOnClickListener(FileProcessClick);
        file_select_all.setOnClickListener(FileSelectAllClick);

        // When the list gains focus, the handler posts a selection of row 0 at the front of the
        // queue, so keyboard focus starts at the top row.
        listview.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if( hasFocus ){
                    focus_alternate_handler.postAtFrontOfQueue(new Runnable(){
                        public void run(){
                            listview.setSelection( 0 );
                        }
                    });
                }
            }
        });
    }

    /**
     *  load data
     */
    private void load_data(){
        // Each call creates a new task because an AsyncTask instance can execute only once.
        // THREAD_POOL_EXECUTOR lets the task run alongside other tasks instead of queuing behind
        // them. The empty string argument is not read by doInBackground.
        GetData task = new GetData();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "" );
    }

    /**
     *  show data
     */
    private void setAdapter(){
        //show one part content screen
        listAdapter = new CustomListAdapter(this, list,
                R.layout.recycle_item_ex, Item.RecycleItem.NEW_ITEM,
                new int[] {R.id.RecycleImageView, R.id.RecyclePath, R.id.FileName, R.id.RecycleTime});
        // Normal-mode adapter over the four row views, without a checkbox.
        listview.setAdapter(listAdapter);
    }


    /**
     * Multi-select adapter: uses the same data with a layout that adds CheckBox1 as a fifth view.
     */
    private void setAdapters(){
        //show one part content screen
        listAdapter = new CustomListAdapter(this, list,
                R.layout.recycle_items_ex, Item.RecycleItem.NEW_ITEMS,
                new int[] {R.id.RecycleImageView, R.id.RecyclePath, R.id.FileName, R.id.RecycleTime, R.id.CheckBox1});
        listview.setAdapter(listAdapter);
    }

    /**
     * Acts on whatever is in selected_list. The chosen row is identified by comparing its label
     * text with the recover and delete string resources, so itemModified receives 1 for recover
     * and -1 for delete.
     */
    private void showOptions(){
        //options menu
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        int menu = R.array.recycle_manager_extra_menu;
        final String[] items = getResources().getStringArray(menu);
        DialogInterface.OnClickListener menuClickListener =
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The array entry is compared by text rather than by index, so the array's
                        // order does not matter as long as the labels match these strings.
                        if ( items[which].equals( getString( R.string.recycle_extra_menu_recover ) ) ){
                            itemModified(1);
                        }
                        else if ( items[which].equals( getString( R.string.recycle_extra_menu_delete ) ) ){
                            itemModified(-1);
                        }
                        else{
                            Log.w(tag, "option not found, " + items[which]);
                        }
                    }
                };

        builder.setItems( menu, menuClickListener );
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     *  show options
     * @param selectedRes
     */
    private void showClickOptions(final HashMap <String, Object> selectedRes ){
        //options menu
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        int menu = R.array.recycle_manager_extra_menu;
        final String[] items = getResources().getStringArray(menu);
        DialogInterface.OnClickListener menuClickListener =
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if ( items[which].equals( getString( R.string.recycle_extra_menu_recover ) ) ){
                            // ItemProcess always sends selected_list, so adding the single tapped
                            // row here makes that row the request's target. In normal mode
                            // selected_list is otherwise cleared by mode changes and after each
                            // request.
                            selected_list.add( selectedRes );
                            itemModified( 1 );
                        }
                        else if ( items[which].equals( getString( R.string.recycle_extra_menu_delete ) ) ){
                            selected_list.add( selectedRes );
                            itemModified( -1 );
                        }
                        else{
                            Log.w(tag, "option not found, " + items[which]);
                        }
                    }
                };

        builder.setItems( menu, menuClickListener );
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * type is passed as the AsyncTask Integer parameter: 1 recovers and -1 deletes the contents of
     * selected_list.
     */
    private void itemModified( int type ){
        ItemProcess task = new ItemProcess();
        task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, type );
    }

    /**
     * Clears every row's CHECKBOX in ResetTask, whose onPostExecute then rebuilds the adapter for
     * the current mode.
     */
    private void reset_list(){
        ResetTask task = new ResetTask();
        task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, "" );
    }

    /**
     * A new adapter is built rather than the old one notified, because the row layout differs
     * between the two modes.
     */
    private void setList(){
        if( currentMode == IN_NORMAL ){
            setAdapter();
        }
        else{
            setAdapters();
        }

        // An empty result shows the empty-recycle-folder text; otherwise the text is blanked so it
        // does not overlap the rows.
        if ( list.size() == 0 ){
            empty_text.setText( R.string.empty_folder_recycle );
        }
        else{
            empty_text.setText( "" );
        }

        refresh_extra_menu();
    }

    /**
     * The recover/delete/select-all bar is shown only in multi-select mode.
     */
    private void refresh_extra_menu(){
        if( currentMode == IN_NORMAL ){
            extra_menu_layout.setVisibility( View.GONE );
        }
        else{
            extra_menu_layout.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Clears the visible rows and notifies the adapter so the old content disappears at once.
     * load_data then fetches the rows again for the same current_sn and current_path.
     */
    private void refresh_list(){
        list.clear();
        listAdapter.notifyDataSetChanged();

        load_data();
    }

    /**
     * Marks each row "selected" and adds it if it is not already present. The contains check keeps
     * select-all from adding a row twice when some rows were ticked earlier by hand.
     */
    private void select_all(){
        for( HashMap<String, Object> res : list ){
            res.remove("CHECKBOX");
            res.put("CHECKBOX", "selected");

            if( !selected_list.contains( res ) ){
                selected_list.add( res );
            }
        }

        listAdapter.notifyDataSetChanged();
    }

    /**
     * Reverses select_all: each row is removed from selected_list and its CHECKBOX is set back to
     * "".
     */
    private void deselect_all(){
        for( HashMap<String, Object> res : list ){
            if( selected_list.contains( res ) ){
                selected_list.remove(res);
            }

            res.remove("CHECKBOX");
            res.put("CHECKBOX", "");
        }

        listAdapter.notifyDataSetChanged();
    }

    /**
     * In normal mode, "" + get turns a missing IS_DIR into "null", so only the exact text "true"
     * counts as a folder. A folder becomes the current location, is pushed onto path_record and is
     * loaded; any other row opens the recover/delete dialog.
     */
    private void showItemClickOptions(HashMap<String, Object> target){
        if( currentMode == IN_NORMAL ){
            String isDir = "" + target.get("IS_DIR");
            if ( "true".equals(isDir) ) {
                current_sn = "" + target.get("SN");
                current_path = "" + target.get("ASSIGN_PATH");
                AddRecord(current_sn, current_path);

                load_data();
            }
            else{
                showClickOptions( target );
            }
        }
        else{
            // Multi-select is entered through reset_list, whose ResetTask gives every row a
            // CHECKBOX value, so the get here finds "" or "selected".
            if( target.get("CHECKBOX").equals("selected") ){
                if( selected_list.contains( target ) ){
                    selected_list.remove(target);
                    Log.v( tag, "del " + target.get("FILE_NAME") );
                }

                target.remove("CHECKBOX");
                target.put("CHECKBOX", "");
            }
            else{
                target.remove("CHECKBOX");
                target.put("CHECKBOX", "selected");

                if( !selected_list.contains( target ) ){
                    selected_list.add( target );
                    Log.v( tag, "add " + target.get("FILE_NAME") );
                }
            }

            // Keeps the select-all button in step with manual ticks. For example, ticking the
            // third of three rows makes the sizes 3 and 3, so IS_SELECT_ALL becomes true and the
            // label switches to "deselect all".
            if( selected_list.size() == list.size() ){
                Log.d(tag, "select all");
                IS_SELECT_ALL = true;
                file_select_all.setText(getString( R.string.file_deselect_all_text ));
            }
            else{
                IS_SELECT_ALL = false;
                file_select_all.setText(getString( R.string.file_select_all_text ));
            }

            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A long press skips folder navigation and goes straight to the recover/delete dialog, even
     * for folder rows.
     */
    private void showItemLongClickOptions(HashMap<String, Object> target){
        showClickOptions( target );
    }

    /**
     * ask for the device password again when coming back to this page while the device lock is on
     */
    @Override
    protected void onResume() {
        // Opens SecurityNo only when a device lock is set, the password has not been confirmed and
        // onPause recorded that the user left while on this page. Otherwise change is reset.
        super.onResume();

        if (MPortalMain.hasDeviceLock && MPortalMain.checkDevicePass == false && stillInThisPage){
            change = true;
            Intent resume_data = new Intent();
            resume_data.setClass(this, SecurityNo.class);
            startActivity(resume_data);
        } else {
            change = false;
        }
    }

    //--------------------------------------------------------------------------------------------------
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true for the home and back keys, which this method handles itself. Every other
        // key goes to super.
        boolean result = true;

        //home
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);

            //back
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if( currentMode == IN_NORMAL ) {
                // With records root, A and B the size is 3, so index - 2 = 1 selects A and index -
                // 1 = 2 removes B before A is loaded. With size 1 the user is at the root and
                // leaves the page.
                int index = path_record.size();

                if (index > 1) {
                    JSONObject temp = path_record.get(index - 2);
                    path_record.remove(index - 1);
                    try {
                        current_sn = temp.getString(SN_TAG);
                        current_path = temp.getString(PATH_TAG);
                    } catch (Exception e) {
                        Log.w(tag, "路徑讀取失敗, " + e.getMessage());
                    }
                    load_data();
                } else {
                    Log.d(tag, "根目錄 back key event");
                    // ResourceList is restarted only if ViewManager does not already list it, and
                    // the start uses this activity's "last_location" extra as its data URI.
                    if ( !ViewManager.contains( "ResourceList" ) ) {
                        Intent resourceIntent = new Intent(this, ResourceList.class);
                        String lastLocation = "";
                        // A missing extra leaves lastLocation as "", which is still parsed into a
                        // Uri and set on the intent.
                        if (this.getIntent().getStringExtra("last_location") != null) {
                            lastLocation = this.getIntent().getStringExtra("last_location").trim();
                        }
                        Uri uri = Uri.parse(lastLocation);
                        resourceIntent.setData(uri);
                        startActivity(resourceIntent);
                    }

                    finish();
                }
            }
            else{
                // In multi-select mode, back only returns to normal mode and redraws the list; it
                // does not move up a folder.
                currentMode = IN_NORMAL;
                selected_list.clear();
                reset_list();
            }

        }else{
            result = super.onKeyDown(keyCode, event);
        }

        return result;

    }


    //--------------------------------------------------------------------------------------------------
    private View.OnClickListener homeBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Finishes the registered ResourceList instance so that it does not stay behind
            // MPortalMain, starts MPortalMain only if it is not already registered, then closes
            // this page.
            if( ViewManager.contains( "ResourceList" ) ){
                ViewManager.unRegister( ResourceList.ma );
                ResourceList.ma.finish();
            }

            if( !ViewManager.contains( "MPortalMain" ) ){
                Intent intent = new Intent(RecycleManagerEX.this, MPortalMain.class);
                RecycleManagerEX.this.startActivity(intent);
            }

            RecycleManagerEX.this.finish();
        }
    };

    //--------------------------------------------------------------------------------------------------
    private View.OnClickListener backBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //simulate back key event in code
            KeyEvent my_event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SOFT_LEFT);
            RecycleManagerEX.this.onKeyDown(KeyEvent.KEYCODE_BACK, my_event);
        }
    };

    //--------------------------------------------------------------------------------------------------
    private View.OnClickListener refreshBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            refresh_list();
        }
    };

    //--------------------------------------------------------------------------------------------------
    private View.OnClickListener multiBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Toggles the mode and starts the new mode with an empty selection and the "select
            // all" label. reset_list then clears the check marks and rebuilds the adapter for the
            // new mode.
            if( currentMode == IN_NORMAL ){
                currentMode = IN_MULTI_SELECT;
            }
            else{
                currentMode = IN_NORMAL;
            }

            selected_list.clear();

            IS_SELECT_ALL = false;
            file_select_all.setText( getString( R.string.file_select_all_text ) );

            reset_list();
        }
    };

    //--------------------------------------------------------------------------------------------------
    private View.OnClickListener sortBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Maps the comparator's current sort code to a dialog row: 0 to row 0, 5 to row 1, 2
            // to row 2 and 6 to row 3. Any other code leaves row 0 checked.
            FileInfoListComparator sorter = FileInfoListComparator.getComparator();

            int checkedItem = 0;
            SiteEnum.ListSortType type = sorter.getType();

            switch( type.toInt() ){
                case 0:
                    checkedItem = 0;
                    break;
                case 5:
                    checkedItem = 1;
                    break;

                case 2:
                    checkedItem = 2;
                    break;
                case 6:
                    checkedItem = 3;
                    break;

                default:
                    break;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(RecycleManagerEX.this);
            final String[] items = getResources().getStringArray(R.array.file_list_sort_option);
            builder.setCancelable(true);
            // The dialog is created before its content view is inflated; setView later supplies
            // that view with zero padding.
            final AlertDialog dialog = builder.create();

            View customLayout = LayoutInflater.from( RecycleManagerEX.this ).inflate( R.layout.sort_dialog, null );
            ListView lv = (ListView)customLayout.findViewById(R.id.sortlist);
            SingleChoiceAdapter adapter = new SingleChoiceAdapter(RecycleManagerEX.this, items, checkedItem);
            lv.setAdapter( adapter );
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String item = (String) parent.getAdapter().getItem(position);
                    RadioButton button = (RadioButton) view.findViewById(R.id.radio);

                    // Reverses the mapping above by row label, so the order of
                    // file_list_sort_option must match the codes 0, 5, 2 and 6.
                    if( item.equals(items[0] )){
                        FileInfoListComparator sorter = FileInfoListComparator.getComparator();
                        SiteEnum.ListSortType sort = SiteEnum.toSortType(0);
                        sorter.setSort( sort );
                    }
                    else if( item.equals(items[1] )){
                        FileInfoListComparator sorter = FileInfoListComparator.getComparator();
                        SiteEnum.ListSortType sort = SiteEnum.toSortType(5);
                        sorter.setSort( sort );
                    }
                    else if( item.equals(items[2] )){
                        FileInfoListComparator sorter = FileInfoListComparator.getComparator();
                        SiteEnum.ListSortType sort = SiteEnum.toSortType(2);
                        sorter.setSort( sort );
                    }
                    else if( item.equals(items[3] )){
                        FileInfoListComparator sorter = FileInfoListComparator.getComparator();
                        SiteEnum.ListSortType sort = SiteEnum.toSortType(6);
                        sorter.setSort( sort );
                    }

                    dialog.dismiss();

                    // Leaves multi-select before reloading so that the rebuilt list uses the
                    // normal layout and no stale selection remains.
                    if( currentMode == IN_MULTI_SELECT ){
                        currentMode = IN_NORMAL;
                        selected_list.clear();
                    }

                    refresh_list();
                }
            });
            dialog.setView(customLayout, 0, 0, 0, 0);
            dialog.show();
        }
    };

    //--------------------------------------------------------------------------------------------------
    private View.OnClickListener FileProcessClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // With nothing selected, a toast is shown instead of the recover/delete menu, so
            // ItemProcess is never started on an empty selection from this button.
            if( selected_list.size() == 0 ){
                Toast toast = Toast.makeText(getApplicationContext(), R.string.file_select_nothing, Toast.LENGTH_SHORT);
                toast.show();
            }
            else{
                showOptions();
            }
        }
    };

    //--------------------------------------------------------------------------------------------------
    private View.OnClickListener FileSelectAllClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // IS_SELECT_ALL decides the direction of the toggle, and the label is updated to offer
            // the opposite action next time.
            if( IS_SELECT_ALL ){
                deselect_all();
                IS_SELECT_ALL = false;

                file_select_all.setText(getString( R.string.file_select_all_text ));
            }
            else{
                select_all();
                IS_SELECT_ALL = true;

                file_select_all.setText(getString( R.string.file_deselect_all_text ));
            }
        }
    };


    //--------------------------------------------------------------------------------------------------
    private AdapterView.OnItemClickListener listItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Each adapter item is one row's HashMap, the same object held in list, so changes to
            // its CHECKBOX show up on the next notify.
            @SuppressWarnings("unchecked")
            HashMap<String, Object> target = (HashMap<String, Object>) parent.getAdapter().getItem(position);

            showItemClickOptions( target );
        }
    };

    //--------------------------------------------------------------------------------------------------
    private AdapterView.OnItemLongClickListener listItemLongClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            boolean result = false;

            @SuppressWarnings("unchecked")
            HashMap<String, Object> target = (HashMap<String, Object>) parent.getAdapter().getItem(position);

            // Long presses act only in normal mode; in multi-select the method returns false and
            // leaves the press unconsumed.
            if( currentMode == IN_NORMAL ){
                showItemLongClickOptions( target );
                result = true;
            }

            return result;
        }
    };

    //--------------------------------------------------------------------------------------------------
    /**
     * for data loading
     */
    class GetData extends AsyncTask<String , String , String> {
        /**
         * Starts empty and is replaced by the API result in doInBackground. onPostExecute then
         * installs it as list.
         */
        ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();

        @Override
        protected void onPreExecute() {
            // A swipe refresh already shows the swipe spinner, so the modal dialog is shown only
            // for other loads.
            if( !isRefresh ){
                waitDialog = ProgressDialog.show(RecycleManagerEX.this, "", getString(R.string.dialog_reading_msg));
            }
        }

        @Override
        protected String doInBackground(String ... string) {
            // Builds and sorts into the task's own rows; onPostExecute hands them to list on the UI
            // thread, so the adapter keeps the old rows until setList builds a new one.
            rows = RecycleAPI.getInstance().getRecycleSubList(current_sn, current_path);

            // The shared comparator carries the setting from getSortSetting or the sort dialog, so
            // every load uses the latest choice.
            FileInfoListComparator sorter = FileInfoListComparator.getComparator();
            Collections.sort( rows, sorter );

            return null;
        }

        @Override
        public void onPostExecute(String file_url) {
            // Ends whichever progress indicator onPreExecute started: the modal dialog, or the
            // swipe spinner when isRefresh is set.
            if( !isRefresh ){
                if (waitDialog != null && waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }
            }
            else{
                isRefresh = false;
                swipeLayout.setRefreshing( false ); // stop progress sign
            }
            // list now refers to this task's rows, so select_all, deselect_all and ResetTask
            // operate on the newly loaded rows.
            list = rows;
            setList();
        }

    }

    //--------------------------------------------------------------------------------------------------
    /**
     * recovers or deletes the selected items
     */
    class ItemProcess extends AsyncTask<Integer, String, String> {

        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask makes the background
         * write visible to the UI thread.
         */
        boolean status = false;

        @Override
        protected void onPreExecute() {
            // Stored in the shared waitDialog field, which onPostExecute checks and dismisses.
            waitDialog = ProgressDialog.show(RecycleManagerEX.this, "", getString(R.string.dialog_in_progress));
        }

        @Override
        protected String doInBackground(Integer ... op){
            // Unboxes the single argument from itemModified: 1 for recover, -1 for delete.
            int type = (int)op[0];
            status = RecycleAPI.getInstance().ItemsModified(selected_list, type);
            return null;
        }

        @Override
        public void onPostExecute(String file_url) {
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }

            if( status ){
                Toast toast = Toast.makeText(getApplicationContext(), R.string.recycle_response_success, Toast.LENGTH_SHORT);
                toast.show();
            }
            else{
                Toast toast = Toast.makeText(getApplicationContext(), R.string.recycle_response_fail, Toast.LENGTH_SHORT);
                toast.show();
            }

            // Whether the request succeeded or failed, the page returns to normal mode with no
            // selection and reloads the current folder to show the server's state.
            currentMode = IN_NORMAL;
            selected_list.clear();

            load_data();
        }
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * clears the check marks of all items and shows the list again
     */
    class ResetTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            // Shares waitDialog with the other tasks; this task's onPostExecute dismisses it.
            waitDialog = ProgressDialog.show(RecycleManagerEX.this, "", getString(R.string.dialog_in_progress));
        }

        @Override
        protected String doInBackground(String ... string) {
            // Blanks CHECKBOX on every row so the next adapter starts with no row ticked, and so
            // showItemClickOptions can read a value from each row.
            for( HashMap<String, Object> res : list ){
                res.remove("CHECKBOX");
                res.put("CHECKBOX", "");
            }

            return null;
        }

        @Override
        public void onPostExecute(String file_url) {
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }

            // Runs on the UI thread after the check marks are cleared, and builds the adapter for
            // whichever mode currentMode now holds.
            setList();
        }

    }
}
