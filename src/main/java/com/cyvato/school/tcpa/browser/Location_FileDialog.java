/*
 * A directory picker screen that lists the folders and files under a starting path, lets the user
 * go into folders, create a new folder and, in "download" mode, switch to another storage area
 * under /mnt. It hands the chosen folder back as an activity result. Folder reads run on a worker
 * thread that fills file_list and then signals myThreadHandler, which rebuilds the adapter on the
 * UI thread. The title_path text view holds the current folder and is the shared state that BACK,
 * OK, folder creation and the result all read.
 */
package com.cyvato.school.tcpa.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.domain.DomainController;
import com.cyvato.school.tcpa.environment.Item;
import com.cyvato.school.tcpa.environment.SiteEnum;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.service.FileInfoListComparator;
import com.cyvato.school.tcpa.service.IconParser;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.util.UnitUtils;
import com.cyvato.school.tcpa.view.list.CustomListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Callers must pass "root", "sd_path" and "origin_path" extras, and optionally "mode". The first
 * folder shown is root + sd_path, so root should end with "/" and sd_path should name a folder
 * below it.
 */
public class Location_FileDialog extends Activity {
    private static final String tag = "Location_FileDialog";
    private CustomListAdapter listAdapter = null;
    /**
     * Rows for the list, one map per visible entry, keyed by the "item*" strings set in getList.
     * getList's worker thread replaces this whole list rather than editing it in place.
     */
    private ArrayList<HashMap<String, Object>> file_list = new ArrayList<HashMap<String, Object>>();
    private ListView file_lv = null;
    private Button okBtn = null;
    private Button cancelBtn = null;
    private Button newDirBtn = null;
    private TextView emptyText = null;
    private TextView title_path = null;
    private TextView title_text = null;
    private ImageButton storageBtn = null;
    private ProgressDialog progressDialog = null;
    /**
     * Only "download" changes behaviour: it shows the storage switch button and its own title.
     */
    private String mode = "";
    /**
     * Upper bound for BACK navigation: onKeyDown closes the picker once the parent path equals
     * this string exactly, trailing slash included.
     */
    private String root = "/mnt/sdcard/";
    private String sd_path = "CyvaTo/";
    /**
     * Read from the extras and logged; nothing else in this class uses it.
     */
    private String origin_path = "";

    /**
     * Progress dialog and running task for the storage scan; onPostExecute clears mCheck so the
     * next button press can start a new scan.
     */
    ProgressDialog checkDialog;
    StorageCheck mCheck;

    /**
     * Sent back in the "type" extra; the activity result code is always RESULT_OK, so callers must
     * tell OK from abort by this value.
     */
    public final int PATH_SELECTION_OK = 999;
    public final int PATH_SELECTION_ABORT = -999;

    /**
     * Extras are read before the views are set up; a missing extras bundle would throw here. The
     * custom title feature must be requested before setContentView, and setFeatureInt only works
     * after it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getIntent().getExtras();
        origin_path = bundle.getString("origin_path");
        root = bundle.getString("root");
        sd_path = bundle.getString("sd_path");
        Log.v(tag, "origin_path = " + origin_path);
        if (bundle.containsKey("mode")) {
            mode = bundle.getString("mode");
        }

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.location_pick_dir);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.location_pick_dir_title);

        init();
        setlistener();

        if ("download".equals(mode)) {
            title_text.setText(getString(R.string.download_dialog_title));
            storageBtn.setVisibility(View.VISIBLE);
        } else
            title_text.setText(getString(R.string.files_download));
    }

    /**
     * Runs on first show and after every return to the screen, so the picker always restarts at
     * root + sd_path rather than the folder last browsed.
     */
    protected void onResume() {
        super.onResume();

        // folder already exist?
        Boolean result = false;
        // Makes sure the start folder exists with mkdirs, which also creates missing parents; a
        // failure is only logged and listing goes on with an empty folder.
        try {
            File file = new File(root + sd_path);
            if (file.exists() == false)
                result = file.mkdirs();
            else
                result = true;
        } catch (Exception e) {
            Log.w(tag, "建立 CyvaTo 資料夾失敗, " + e.getMessage());
        }

        Log.v(tag, "folder exist? " + result);

        title_path.setText(root + sd_path);
        getList(root + sd_path);
        setAdapter();
    }

    private void init() {
        file_lv = (ListView) this.findViewById(R.id.file_listview);
        emptyText = (TextView) findViewById(R.id.EmptyTextView);
        okBtn = (Button) findViewById(R.id.okBtn);
        cancelBtn = (Button) findViewById(R.id.cancelBtn);
        newDirBtn = (Button) findViewById(R.id.newDirBtn);
        title_path = (TextView) findViewById(R.id.title_path);
        title_text = (TextView) findViewById(R.id.title_text);
        storageBtn = (ImageButton) findViewById(R.id.storageBtn);
    }

    /**
     * Cancel and OK both close through back(), differing only in the type code; tapping a row only
     * opens folders.
     */
    private void setlistener() {
        file_lv.setOnItemClickListener(file_lv_click_listener);
        cancelBtn.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v) {
                back(PATH_SELECTION_ABORT);
            }
        });

        newDirBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                createFolder();
            }
        });

        okBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                back(PATH_SELECTION_OK);
            }
        });

        storageBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                access_check();
            }
        });

        file_lv.setOnFocusChangeListener(fileListFocusListener);
    }

    /**
     * A scan already running is cancelled and replaced; if cancel(false) returns false the task
     * has already finished or been cancelled, so no new scan starts from this press.
     */
    private void access_check() {
        if (mCheck == null) {
            newCheck();
        } else if (mCheck.cancel(false)) {
            newCheck();
        }
    }

    private void newCheck() {
        mCheck = (StorageCheck) new StorageCheck();
        mCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows a name prompt; the folder is made in a background thread inside the folder shown in
     * title_path, and the outcome goes to new_dir_handler.
     */
    private void createFolder() {
        AlertDialog alert = new AlertDialog.Builder(this).create();
        View alertView = getLayoutInflater().inflate(R.layout.new_folder, null);
        final EditText text = (EditText) alertView.findViewById(R.id.new_folder_name);
        alert.setView(alertView);
        alert.setCancelable(true);
        alert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.alert_dialog_create), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(text.getWindowToken(), 0);

                new Thread(new Runnable() {
                    public void run() {
                        String title = title_path.getText() + "";
                        // Uses mkdir, not mkdirs, so it fails and reports false when the name is
                        // empty, already exists, or the parent is missing.
                        String path = title + "/" + text.getText();
                        Boolean result = false;
                        try {
                            File file = new File(path);
                            result = file.mkdir();
                        } catch (Exception e) {
                            Log.w(tag, "建立資料夾失敗, " + e.getMessage());
                        }

                        // The Boolean result travels in a Bundle so the UI thread can pick the
                        // toast; a thrown exception leaves it false.
                        Message m = new Message();
                        Bundle data = new Bundle();
                        data.putBoolean("result", result);
                        m.setData(data);
                        new_dir_handler.sendMessage(m);
                    }
                }).start();
            }
        });

        alert.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
            }
        });
        alert.show();
    }

    /**
     * Created on the main thread, so handleMessage runs there and can show toasts and touch views.
     * After either toast it reloads the current folder so a new folder appears in the list.
     */
    Handler new_dir_handler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle data = new Bundle();
            data = msg.getData();
            Boolean result = data.getBoolean("result");
            if (result)
                Toast.makeText(Location_FileDialog.this, getResources().getString(R.string.folder_create_complete), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(Location_FileDialog.this, getResources().getString(R.string.folder_create_failed), Toast.LENGTH_SHORT).show();

            String path = title_path.getText() + "";
            openFolder(path);
        }
    };

    /**
     * Clears the shown rows, starts an async reload, and sets the title right away;
     * refreshListTitle later resets it from the loaded rows if the folder is not empty.
     */
    private void openFolder(final String folderURI) {
        file_list.clear(); // 先清掉table
        getList(folderURI); // 再更新資料
        title_path.setText(folderURI);
    }

    /**
     * setSort is called before Collections.sort because it sets shared static sort state that the
     * comparator reads from CyvaToSiteInfo.LIST_SORT.
     */
    public static void sortByName(ArrayList<HashMap<String, Object>> item_list) {
        Comparator<HashMap<String, Object>> fileNameComparator = new FileInfoListComparator.SortByName();
        FileInfoListComparator.setSort(SiteEnum.toSortType(CyvaToSiteInfo.LIST_SORT));
        Collections.sort(item_list, fileNameComparator);
    }

    /**
     * Shows a non-cancelable progress dialog, then reads the folder on a new thread. The returned
     * reference is the list held at call time, not the one the thread builds, so callers rely on
     * myThreadHandler for the result.
     */
    private ArrayList<HashMap<String, Object>> getList(final String root) {
        progressDialog = ProgressDialog.show(this, "", getString(R.string.msg_progress_login), true, false);

        new Thread(new Runnable() {
            public void run() {
                // A new list is built so rows from the previous folder never mix in; the field is
                // swapped only once the list is complete and sorted, just before the handler
                // message, so the UI thread never sorts a list that is still being filled.
                ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
                File f = new File(root);
                File[] files = f.listFiles(); // 創見檔案陣列
                // listFiles returns null for an unreadable path or one that is not a folder;
                // treating that as empty makes the screen show the empty-folder text instead of
                // crashing.
                if (files == null)
                    files = new File[0];
                for (int i = 0; i < files.length; i++) { // 跑所有的檔案
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    final File file = files[i];
                    final boolean r = file.canRead();
                    final boolean w = file.canWrite();
                    if (r) {
                        String fileName = file.getName();
                        // Hides dot-names and two fixed folder names; unreadable entries are
                        // skipped above and only logged with their read and write flags.
                        if (!fileName.substring(0, 1).equals(".") && !file.getName().equals("com.vbox.android") && !file.getName().equals("iDC")) {
                            if (file.isDirectory()) { // 判斷是否檔案目錄
                                map.put("itemDirText", file.getName());
                                map.put("itemFileText", "");
                                map.put("itemSize", "");
                                map.put("itemTime", UnitUtils.convertTime(file.lastModified()));
                                map.put("itemDirImage", String.valueOf(R.drawable.folder_blue));
                                map.put("itemFileImage", "");
                                map.put("itemSyncStateIcon", "");
                                // itemType is a Boolean that the click listener casts; itemAbsPath
                                // is the path opened on tap, and itemPath (the parent) is what
                                // refreshListTitle shows.
                                map.put("itemType", true); // true:Folder // false:File
                                map.put("itemAbsPath", file.getPath());
                                map.put("itemPath", file.getParent());
                                map.put("itemText", file.getName());
                            } else {
                                map.put("itemDirText", "");
                                map.put("itemFileText", file.getName());
                                map.put("itemSize", UnitUtils.convertUnit(file.length()));
                                map.put("itemTime", UnitUtils.convertTime(file.lastModified()));
                                map.put("itemDirImage", "");
                                map.put("itemFileImage", String.valueOf(IconParser.file_Icon(FileUtils.getExtension(file.getName()).toLowerCase())));
                                map.put("itemSyncStateIcon", "");
                                map.put("itemType", false); // true:Folder // false:File
                                map.put("itemAbsPath", file.getPath());
                                map.put("itemPath", file.getParent());
                                map.put("itemText", file.getName());
                            }
                            list.add(map);
                        }
                    } else
                        Log.w(tag, file.getName() + "," + r + "," + w);
                }
                // Sorted here in the worker and again in setAdapter, so the order is right
                // whichever list setAdapter receives.
                sortByName(list);
                file_list = list;
                myThreadHandler.sendEmptyMessage(0);
            }
        }).start();
        return file_list;
    }

    /**
     * Builds a fresh adapter over the current file_list each time. The seven view ids match in
     * count and order the seven display entries getList puts in each map: folder name, file name,
     * size, time, folder icon, file icon and sync icon.
     */
    private void setAdapter() {
        sortByName(file_list);

        listAdapter = new CustomListAdapter(Location_FileDialog.this, file_list, R.layout.location_send_file_listitem, Item.FileList.ITEMS_FOR_SEND_FILE, new int[] { R.id.DirTextView, R.id.FileTextView, R.id.FileSizeTextView, R.id.LastModifiedTimeTextView, R.id.Dir_ResImageView, R.id.File_ResImageView, R.id.SyncStateImageView });
        file_lv.setAdapter(listAdapter);
    }

    /**
     * Only folder rows react; file rows are shown for context and cannot be picked.
     */
    private OnItemClickListener file_lv_click_listener = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
            HashMap<String, Object> selectedRes = (HashMap<String, Object>) parent.getAdapter().getItem(index);
            Boolean type = (Boolean) selectedRes.get("itemType");

            if (type) { // Folder
                String aUri = selectedRes.get("itemAbsPath") + "";
                Log.v(tag, "aUri = " + aUri);
                openFolder(aUri);
            }
        }
    };

    // 更新Adapter
    private Handler myThreadHandler = new Handler() {
        // Runs on the UI thread after getList's worker finishes. An empty folder gets the empty
        // text and keeps its title; otherwise the title is taken from the first row.
        @Override
        public void handleMessage(Message msg) {
            if (file_list.size() == 0) {
                setAdapter();
                emptyText.setText(R.string.empty_folder);
            } else {
                emptyText.setText("");
                setAdapter();
                refreshListTitle();
            }

            // Dismisses the dialog that getList opened; the check covers a dialog already gone.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The storage scan is started by a button, not by onResume, so it is released here and
        // never shows its dialog on a destroyed activity.
        if (mCheck != null) {
            mCheck.cancel(true);
        }
        if (checkDialog != null && checkDialog.isShowing()) {
            checkDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * When the list gains focus, moving the selection to the first row is queued ahead of other
     * pending messages.
     */
    private View.OnFocusChangeListener fileListFocusListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) focus_alternate_handler.postAtFrontOfQueue(new Runnable() {
                public void run() {
                    file_lv.setSelection(0);
                }
            });
        }
    };

    private Handler focus_alternate_handler = new Handler();

    /**
     * BACK moves up one folder until the parent equals root. Example with root "/mnt/sdcard/":
     * title "/mnt/sdcard/CyvaTo/docs" gives "/mnt/sdcard/CyvaTo/", which is reloaded and then shown
     * as "/mnt/sdcard/CyvaTo". The next BACK gives "/mnt/sdcard/", which matches root and closes
     * with abort. A title ending in "/" has that slash dropped first, so BACK still moves up one
     * folder.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String current_path = title_path.getText() + "";
            // 實際進入、退出時，一定是到 "/" 後面；以防萬一濾掉
            // move to one up folder
            if (current_path.endsWith("/") && !current_path.equals(root))
                current_path = current_path.substring(0, current_path.length() - 1);
            current_path = current_path.substring(0, current_path.lastIndexOf("/") + 1);
            
            if (current_path.equals(root)) { // 到根目錄了
                DomainController.resetTmpListItem_fa();
                back(PATH_SELECTION_ABORT);
                // The abort result is set and finish() called before the default handling, so the
                // caller sees PATH_SELECTION_ABORT, not RESULT_CANCELED.
                result = super.onKeyDown(keyCode, event);
            } else {
                if (emptyText.getText().length() != 0)
                    emptyText.setText("");
                // The title is not set here; it is updated by refreshListTitle when the parent
                // folder has rows.
                getList(current_path);
                result = true;
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Returns the folder in title_path with one trailing slash removed, e.g. "/mnt/sdcard/CyvaTo/"
     * becomes "/mnt/sdcard/CyvaTo".
     */
    private void back(int type) {
        listAdapter = null; // 清空adapter

        Intent intent = new Intent();
        String selected_path = getCurrentPath();
        if (selected_path.lastIndexOf("/") == selected_path.length() - 1)
            selected_path = selected_path.substring(0, selected_path.length() - 1);

        intent.putExtra("type", type);
        intent.putExtra("selected_path", selected_path);
        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    /**
     * Uses the parent path of the first row as the current folder, so it needs a non-empty list;
     * myThreadHandler calls it only in that case.
     */
    public void refreshListTitle() {
        if (file_list != null)
            title_path.setText(file_list.get(0).get("itemPath").toString());
        else
            title_path.setText(root);
    }

    private String getCurrentPath() {
        String title = title_path.getText() + "";
        return title;
    }

    /**
     * Scans /mnt for entries that can be both read and written and offers them in a list; choosing
     * one moves root and sd_path to that entry.
     */
    class StorageCheck extends AsyncTask<Void, Void, String> {
        /**
         * dev_list and title_list are filled together, so a dialog index picks the matching entry
         * in dev_list.
         */
        ArrayList<HashMap<String, Object>> dev_list = new ArrayList<HashMap<String, Object>>();
        ArrayList<String> title_list = new ArrayList<String>();

        @Override
        protected void onPreExecute() {
            checkDialog = ProgressDialog.show(Location_FileDialog.this, "", getString(R.string.dialog_reading_msg));
        }

        @Override
        protected String doInBackground(Void... arg) {
            // If /mnt cannot be listed, listFiles returns null and the loop throws; the catch logs
            // it and the dialog shows an empty list.
            try {
                File mnt = new File("/mnt");
                File[] items = mnt.listFiles();
                for (File item : items) {
                    if (item.canRead() && item.canWrite()) {
                        HashMap<String, Object> res = new HashMap<String, Object>();

                        String phy_path = item.getAbsolutePath();
                        String title = item.getName();

                        res.put("phy_path", phy_path);
                        res.put("title", title);

                        dev_list.add(res);
                        title_list.add(title);
                    }
                }
            } catch (Exception e) {
                Log.w(tag, "get dev list failed, " + e.getMessage());
            }

            return null;
        }

        @Override
        public void onPostExecute(String result) {
            if (checkDialog != null && checkDialog.isShowing())
                checkDialog.dismiss();

            // Clearing mCheck lets the next storage button press start a fresh scan through
            // access_check.
            mCheck = null;
            AlertDialog.Builder b2 = new AlertDialog.Builder(Location_FileDialog.this);
            String[] items = title_list.toArray(new String[title_list.size()]);
            b2.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    HashMap<String, Object> item = dev_list.get(which);
                    // Splits the chosen path into root and sd_path by removing the entry name from
                    // the path. Example: "/mnt/sdcard" with title "sdcard" gives root "/mnt/" and
                    // sd_path "sdcard/". replace removes every occurrence of the name in the path.
                    // The new root also becomes the stopping point for BACK.
                    root = item.get("phy_path") + "";

                    String title = item.get("title") + "";
                    root = root.replace(title, "");
                    sd_path = title + "/";

                    Log.d(tag, "sd_path = " + sd_path);
                    Log.d(tag, "root = " + root);

                    title_path.setText(root + sd_path);
                    getList(root + sd_path);
                    setAdapter();
                }
            });
            b2.setCancelable(true);
            AlertDialog dialog = b2.create();
            dialog.show();
        }
    };
};
