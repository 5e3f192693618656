/*
 * Browses the local favorites folder on external storage as a list, opens entries by type, and
 * runs delete, copy, move and new-folder operations on them. getList lists a directory on a worker
 * thread, swaps a new list into file_list and messages myThreadHandler, which rebinds the
 * ListView, sets the empty-folder text and path title, and stops the progress dialog or swipe
 * spinner. path_title's text serves as the current directory for every reload, back step and new
 * folder. Copy and move set currentMode, open Location_FileDialog through pick_path, and pick
 * CopyTask or MoveTask in onActivityResult. The change and stillInThisPage flags, set in onPause
 * and read in onResume, decide whether returning to the page shows the SecurityNo password screen.
 */
package com.cyvato.school.tcpa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvato.school.tcpa.browser.Location_FileDialog;
import com.cyvato.school.tcpa.command.Command;
import com.cyvato.school.tcpa.command.OpenFileCommand;
import com.cyvato.school.tcpa.environment.Item;
import com.cyvato.school.tcpa.environment.SiteEnum;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.image.LazyImageViewer;
import com.cyvato.school.tcpa.music.FolderPlayer;
import com.cyvato.school.tcpa.service.FileInfoListComparator;
import com.cyvato.school.tcpa.service.IconParser;
import com.cyvato.school.tcpa.service.PlayerService;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.util.UnitUtils;
import com.cyvato.school.tcpa.video.VideoViewer;
import com.cyvato.school.tcpa.view.list.CustomListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
* 類別說明：本地收藏資料夾的檔案瀏覽頁
*/
public class FavoriteActivity extends Activity
{
  //variable definition, initialization
  private CustomListAdapter ListAdapter = null;
  /**
   * Rows of the listed directory, one map per entry with keys such as itemText, itemAbsPath,
   * itemType (Boolean, true for a folder) and itemListCheckBox ("selected" or ""); getList
   * replaces the whole object rather than editing it in place.
   */
  private ArrayList<HashMap<String, Object>> file_list = new ArrayList<HashMap<String, Object>>();
  /**
   * Holds the same map objects as file_list, and contains/remove use HashMap equality, so two rows
   * with equal contents count as one; cleared after each delete, copy or move and whenever
   * multi-select is toggled.
   */
  private ArrayList<HashMap<String, Object>> selected_list = new ArrayList<HashMap<String, Object>>();
  private static final String tag = "FavoriteActivity";
  private ListView file_lv = null;
  private TextView emptyText = null;
  private TextView path_title = null;
  private ImageButton homeBtn = null;
  private ImageButton backBtn = null;
  private ImageButton refreshBtn = null;  
  private ImageButton multiBtn = null;
  private ProgressDialog progressDialog = null;
  ProgressDialog waitDialog2;
  private ProgressDialog waitDialog = null;
  /**
   * Parent of the favorites folder; a back step whose parent path equals exactly this string
   * closes the page instead of listing it.
   */
  private String root = "/mnt/sdcard/";
  private String sd_path = CyvaToEnv.FavoriteDir;
  /**
   * The favorite root, e.g. "/mnt/sdcard/" followed by CyvaToEnv.FavoriteDir. Back navigation and
   * the empty-folder message compare against it.
   */
  private String basic = root + sd_path;
  private String origin_path = "";
  /**
   * Compared against the "type" extra that Location_FileDialog returns; any other value is handled
   * as a cancel.
   */
  public final int PATH_SELECTION_OK = 999;
  public final int PATH_SELECTION_ABORT = -999;

  /**
   * Page modes held in currentMode; IN_COPY and IN_MOVE last only from pick_path until the
   * destination result arrives.
   */
  private final int IN_NORMAL = 1;
  private final int IN_MULTI_SELECT = 2;
  private final int IN_COPY = 3;
  private final int IN_MOVE = 4;
  /**
   * Static ids of pending notifications; onCreate cancels the one that is set and resets it to -1,
   * checking the file id first, so at most one is cleared per creation.
   */
  public static int notification_file_id = -1;
  public static int notification_video_id = -1;
  private int currentMode = IN_NORMAL;
  /**
   * Loaded from preferences in restore_record, defaulting to true; when false, images and media
   * are handed to OpenFileCommand instead of the built-in viewer or player.
   */
  private boolean file_browser = true;
  private boolean video_player = true;  
  private static final String pref = "pref";
  private static final String pref_file_browser = "pref_file_browser";
  private static final String pref_video_player = "pref_video_player";
  
  private Button file_process = null;
  private Button file_add = null;
  private Button file_select_all = null;  
  private Button file_ok = null;
  private Button file_cancel = null;  
  private LinearLayout extra_menu_layout = null;
  private LinearLayout extra_menu_select_layout = null;
  
  /**
   * Mirrors the select-all button label: true once every listed row is selected, so the button
   * then deselects.
   */
  private boolean IS_SELECT_ALL = false;
  private Handler focus_alternate_handler = new Handler();  
  /**
   * Set in onPause when the page is left without launching one of its own screens; onResume then
   * requires the password screen.
   */
  private boolean stillInThisPage = false;
  /**
   * Set to true just before the page launches its own viewer, player, path picker or lock screen,
   * so the following onPause does not arm the password check.
   */
  private boolean change = false;
  /**
   * True while a swipe refresh is loading; getList then shows no progress dialog and the handler
   * stops the swipe spinner instead.
   */
  private boolean isRefresh = false;
  private SwipeRefreshLayout swipeLayout;
	
  /**
  * 執行母類別函式，待服與資源初始化，並判斷是否須切至密碼界面
  */  
  @Override
  protected void onResume()
  {
    Log.d(tag, "onReusme");
    super.onResume();
    // 若裝置有密碼鎖定且未在密碼界面中，則轉到密碼界面
    if(MPortalMain.hasDeviceLock && !MPortalMain.checkDevicePass && stillInThisPage)
    {
      // Marking the launch as the page's own keeps the next onPause from setting stillInThisPage,
      // so coming back from SecurityNo does not start it again.
      change = true;
      Intent i = new Intent(this, SecurityNo.class);
      startActivity(i);
    }
    else
    {
      // Clearing the flag lets a later plain pause arm the lock check again.
      change = false;
    }
  }
  
  /**
  * 執行母類別函式，設定畫面配置並呼叫函式於本地資料夾下讀回檔案清單
  */  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
	  
    // Android requires the custom-title feature to be requested before setContentView; the title
    // layout itself is installed after it.
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

    setContentView(R.layout.favorite_activity);    

    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.favoritelisttitle_new);
    
    // Opening the page through a download notification clears that notification.
    if (notification_file_id != -1)
    {
      NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
      notificationManager.cancel(notification_file_id);
      notification_file_id = -1;
    }
    else if (notification_video_id != -1)
    {
      NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
      notificationManager.cancel(notification_video_id);
      notification_video_id = -1;
    }    
    
    // get views
    init();
		
    // set listeners
    setlistener();
    // Registers the page so homeBtnClickListener can later unregister it and check which other
    // screens are open.
    ViewManager.register(this);
    
    // 確認收藏資料夾存在
    Boolean result = false;
    // A failed mkdirs is only logged; getList then treats the unreadable folder as empty and shows
    // the empty-folder text.
    try
    {
      File file = new File(basic);
      if(!file.exists())
      {
        result = file.mkdirs();
      }
      else
      {
        result = true;
      }
    }
    catch(Exception e)
    {
      Log.w(tag, "建立 CyvaTo 資料夾失敗, " + e.getMessage());
    }  
    Log.v(tag, "folder exist? " + result);
    
    // Preferences are read before any row can be tapped, since the click handler consults
    // file_browser and video_player.
    restore_record();
    
    path_title.setText(basic);
    // getList returns before its worker finishes, so setAdapter below binds the list as it is now
    // and myThreadHandler rebinds once the listing is ready.
    getList(basic);
    setAdapter();
  }
  
  /**
  * 尋找，連結本頁畫面元件
  */  
  private void init()
  {
	// The swipe layout wraps the list; onListScroll enables it only while the first row is
	// visible.
	swipeLayout = (SwipeRefreshLayout) findViewById(R.id.FavoriteSwipeLayout);
	swipeLayout.setOnRefreshListener(onSwipeToRefresh);
	swipeLayout.setColorSchemeResources(R.color.main_title);
    file_lv = (ListView)findViewById(R.id.file_listview);
    emptyText = (TextView)findViewById(R.id.EmptyTextView);
    path_title = (TextView)findViewById(R.id.title);
    homeBtn = (ImageButton)findViewById(R.id.homeBtn);
    backBtn = (ImageButton)findViewById(R.id.backBtn);
    multiBtn = (ImageButton)findViewById(R.id.multiBtn);
    
    file_process = (Button)findViewById(R.id.file_process);
    file_add = (Button)findViewById(R.id.file_add);
    file_select_all = (Button)findViewById(R.id.file_select_all);
    extra_menu_layout = (LinearLayout)findViewById(R.id.extra_menu_layout);
    file_ok = (Button)findViewById(R.id.file_ok);
    file_cancel = (Button)findViewById(R.id.file_cancel);
    extra_menu_select_layout = (LinearLayout)findViewById(R.id.extra_menu_select_layout);
  }

  /**
  * 設定listener 
  */   
  private void setlistener()
  {
    file_lv.setOnItemClickListener(file_lv_click_listener);
    homeBtn.setOnClickListener(homeBtnClickListener);
    backBtn.setOnClickListener(backBtnClick);
    multiBtn.setOnClickListener(multiBtnClickListener);
    file_lv.setOnFocusChangeListener(fileListFocusListener);
    file_lv.setOnScrollListener(onListScroll);
    
    file_process.setOnClickListener(file_process_click);
    file_add.setOnClickListener(file_add_click);
    file_select_all.setOnClickListener(select_all_click);
  }
  
  /**
   * Posting to the front of the queue runs the jump to the first row ahead of other pending
   * messages whenever the list gains focus.
   */
  private View.OnFocusChangeListener fileListFocusListener = new View.OnFocusChangeListener()
  {
    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
      if (hasFocus)
      {
        focus_alternate_handler.postAtFrontOfQueue(new Runnable()
        {
          @Override
          public void run()
          {
            file_lv.setSelection(0);
          }
        });
      }
    }
  };
  private View.OnFocusChangeListener homeBtnFocusListener = new View.OnFocusChangeListener()
  {
    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
      if(hasFocus)
      {
        homeBtn.setImageResource(R.drawable.ic_menu_home_white);
      }
      else
      {
        homeBtn.setImageResource(R.drawable.ic_menu_home);
      }
    }
  };

  private View.OnFocusChangeListener multiBtnFocusListener = new View.OnFocusChangeListener()
  {
    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
      if(hasFocus)
      {
        multiBtn.setImageResource(R.drawable.mutidata_white);
      }
      else
      {
        multiBtn.setImageResource(R.drawable.mutidata);
      }
    }
  };
  
  private void showOptions()
  {
    android.app.AlertDialog.Builder b2 = new android.app.AlertDialog.Builder(this);
    // The chosen entry is matched by its label text rather than its index, so the order of the
    // array items does not matter; a label matching none of the three is only logged.
    b2.setItems(R.array.favorite_extra_menu, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        int probe = R.array.favorite_extra_menu;
        String[] items = getResources().getStringArray(probe);
        if (items[which].equals(getResources().getString(R.string.extra_menu_copy)))
        {
          // 複製
          copy_files();
        }
        else if (items[which].equals(getResources().getString(R.string.extra_menu_move)))
        {
          // 搬移
          move_files();
        }
        else if (items[which].equals(getResources().getString(R.string.extra_menu_delete)))
        {
          // 刪除
          delete_files();
        }
        else
        {
          Log.d(tag, "選擇其他 : " + items[which]);
        }
      }
    });
    android.app.AlertDialog dialog = b2.create();
    dialog.show();    
  }
  
  /**
   * Shows the bottom action bar only in multi-select mode and resets the select-all button to its
   * select label each time it is shown.
   */
  private void setFlowMenu()
  {
    if (currentMode == IN_MULTI_SELECT)
    {
      file_select_all.setText(getResources().getString(R.string.file_select_all_text));
      extra_menu_layout.setVisibility(View.VISIBLE);
    }
    else
    {
      extra_menu_layout.setVisibility(View.GONE);
    }
  }
  
  /**
  * 功能：開啟指定路徑檔案，並顯示於檔案列表中
  * @param folderURI : 資料夾路徑
  */    
  private void openFolder(String folderURI)
  {
    // getList is asynchronous, so the size test below reads file_list as it was at call time;
    // myThreadHandler makes the final empty-text choice once the new listing arrives.
    getList(folderURI);
    
    Log.d(tag, "folderURI, " + folderURI);
    path_title.setText(folderURI);
    if(file_list.size() == 0)
    {
      ListAdapter.notifyDataSetChanged();
      path_title.setText(folderURI);
      // The favorites root gets its own empty message, distinct from the one for any subfolder.
      if(basic.equals(folderURI))
      {
        emptyText.setText(R.string.empty_folder_favorite);
      }
      else
      {
        emptyText.setText(R.string.empty_folder);
      }
    }
  }  
  
  /**
  * 類別說明：進行刪除檔案/資料夾工作，非同步方式呈現
  */      
  class DeleteProcess extends AsyncTask<String, String, String> 
  {
    ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();

    /**
    * 執行母類別函式，選定列表，進度提示窗開始顯示刪除中
    */    
    @Override
    protected void onPreExecute()
    {
      // Snapshots the selection on the UI thread so the background loop is unaffected when
      // selected_list is cleared or edited later.
      temp_list.addAll(selected_list);
      // Show the dialog
      waitDialog = ProgressDialog.show(FavoriteActivity.this, getResources().getString(R.string.dialog_title), 
          getResources().getString(R.string.msg_progress_loading));
    }
    
    /** 
    * 功能：逐一刪除選取的檔案/資料夾
    * @param arg : 未使用
    */    
    @Override
    protected String doInBackground(String... arg)
    {
      for (HashMap<String, Object> res : temp_list)
      {
        boolean delete_result = false;
        // Concatenating with "" turns a missing value into the text "null" instead of throwing, so
        // that row fails its exists() check and is skipped.
        String file_path = "" + res.get("itemAbsPath");
        String fileName = "" + res.get("itemText");
        try
        {
          File file = new File(file_path);
          if(file.exists())
          {
            // itemType is stored as a Boolean; folders go through FileUtils.deleteFolder, while
            // plain files use File.delete.
            if(Boolean.parseBoolean(res.get("itemType").toString()))
            {
              // 刪除資料夾
              delete_result = FileUtils.deleteFolder(file);
            }
            else
            {
              // 刪除檔案
              delete_result = file.delete();
            }
          }
        }
        catch(Exception e)
        {
          Log.w(tag, "刪除失敗, " + e.getMessage());
        }
        // The outcome of each item is only logged; the completion toast is shown whether or not
        // every deletion succeeded.
        if(delete_result)
        {
          Log.d(tag, fileName + " 刪除成功");
        }
        else
        {
          Log.d(tag, fileName + "刪除失敗");
        }
      }
      return null;
    }
    
    /**
    * 執行最後任務，進度條消失，顯示刪除完成，清除選取列表並重新讀取目前路徑
    */    
    @Override  
    public void onPostExecute(String result)
    {
      if(waitDialog != null && waitDialog.isShowing())
      {
        waitDialog.dismiss();
      }
      // 通知完成刪除
      Toast.makeText(FavoriteActivity.this, getResources().getString(R.string.favorite_delete_complete), Toast.LENGTH_SHORT).show();      
      selected_list.clear();
      // Reloads the directory currently shown in the title so removed rows disappear.
      getList("" + path_title.getText());
    }
  }   
  
  private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {

	    @Override
	    public void onRefresh() {
	    	swipeLayout.setRefreshing(true);
	    	isRefresh = true;
	    	
			// In normal mode the current directory is cleared and reloaded, and myThreadHandler
			// stops the spinner when that load finishes.
			if (currentMode == IN_NORMAL) 
			{
				String current = 	""+path_title.getText();
				
        file_list.clear();
        ListAdapter.notifyDataSetChanged();
        // 更新目前路徑
        openFolder(current);
			}else{
				// In any other mode the refresh acts as a back press: with multi-select on it only
				// resets the mode, otherwise it loads the parent directory or closes the page.
				boolean wasMulti = multiBtn.isSelected();
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SOFT_LEFT);
				// onKeyDown branches on the keyCode argument alone; the event is passed on to
				// super only when the page exits.
				onKeyDown(KeyEvent.KEYCODE_BACK, event);
				if (wasMulti)
				{
					// Leaving multi-select starts no load, so the spinner is stopped here.
					isRefresh = false;
					swipeLayout.setRefreshing(false);
				}
			}
	    }
	};  	
  
  private AbsListView.OnScrollListener onListScroll = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView arg0, int arg1) {
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			// 僅在列表頂端時允許下拉刷新
			if(firstVisibleItem == 0){
				swipeLayout.setEnabled(true);
			}else{
				swipeLayout.setEnabled(false);
			}
			
		}
	};  
  
  private View.OnClickListener file_process_click = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      // Opening the action menu with nothing selected shows a hint instead.
      if (selected_list.size() == 0)
        Toast.makeText(getApplicationContext(), R.string.file_select_nothing, Toast.LENGTH_SHORT).show();
      else
        showOptions();
    }    
  };
  
  private View.OnClickListener file_add_click = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      // 新增資料夾
      createFolder();
    }    
  };
  
  private View.OnClickListener select_all_click = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      // Toggles between selecting and clearing every listed row, keeping IS_SELECT_ALL and the
      // button label consistent.
      if(IS_SELECT_ALL)
      {
        deselect_all();
        IS_SELECT_ALL = false;
        file_select_all.setText(getResources().getString(R.string.file_select_all_text));
      }
      else
      {
        select_all();
        IS_SELECT_ALL = true;
        file_select_all.setText(getResources().getString(R.string.file_deselect_all_text));
      }
    }    
  };
  
  /**
  * 功能：設定`多選擇`按鈕點擊後的動作 
  */   
  private View.OnClickListener multiBtnClickListener = new Button.OnClickListener()
  {
    public void onClick(View v)
    {
      // Both branches clear the selection and reload; myThreadHandler reads multiBtn.isSelected()
      // to choose between the checkbox and plain row layouts, so the button state is set before
      // the reload.
      if(multiBtn.isSelected())
      {
        // 關閉多選模式
        multiBtn.setSelected(false);
        currentMode = IN_NORMAL;
        selected_list.clear();
        getList("" + path_title.getText());
        // 顯示/隱藏 額外選單
        setFlowMenu();
      }
      else
      {
        // 啟動多選模式
        multiBtn.setSelected(true);
        currentMode = IN_MULTI_SELECT;
        selected_list.clear();
        getList("" + path_title.getText());
        // 顯示/隱藏 額外選單
        setFlowMenu();
      }
    }
  };
  
  /**
  * 功能：設定`首頁`按鈕點擊後的動作
  */
  private View.OnClickListener homeBtnClickListener = new Button.OnClickListener()
  {
    public void onClick(View v)
    {
      // Leaves through the main screen: unregisters this page, finishes a registered ResourceList,
      // and starts MPortalMain only when it is not already registered.
      ViewManager.unRegister(FavoriteActivity.this);
      
      if(ViewManager.contains("ResourceList"))
      {
        ViewManager.unRegister(ResourceList.ma);
        ResourceList.ma.finish();
      }
      
      if(!ViewManager.contains("MPortalMain"))
      {
        Intent itent = new Intent(FavoriteActivity.this, MPortalMain.class);
        startActivity(itent);
      }
      FavoriteActivity.this.finish();
    }
  };
  
  /**
  * 功能：設定`回上一頁`按鈕點擊後的動作
  */  
  private View.OnClickListener backBtnClick = new Button.OnClickListener()
  {
    public void onClick(View v)
    {
      // The on-screen back button reuses the hardware back-key logic in onKeyDown.
      KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SOFT_LEFT);
      onKeyDown(KeyEvent.KEYCODE_BACK, event);
    }
  };
  
  /**
  * 功能：設定`刷新`按鈕點擊後的動作
  */  
  private View.OnClickListener refreshBtnClick = new Button.OnClickListener()
  {
    public void onClick(View v)
    {
      if (currentMode == IN_NORMAL)
      {
        String current = "" + path_title.getText();
        file_list.clear();
        ListAdapter.notifyDataSetChanged();
        openFolder(current);
      }
      else
      {
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SOFT_LEFT);
        onKeyDown(KeyEvent.KEYCODE_BACK, event);
      }
    }
  };
  
  /**
  * 功能：長按事件，不做處理
  */    
  private AdapterView.OnItemLongClickListener fileLongClickListener = new AdapterView.OnItemLongClickListener()
  {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
      {
        return false;
      }
  };

  /**
  * 功能：多選模式下切換點擊物件的選取狀態，否則開啟指定檔案/資料夾 
  */      
  private AdapterView.OnItemClickListener file_lv_click_listener = new AdapterView.OnItemClickListener()
  {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
          // The adapter hands back the row map itself, so edits to its itemListCheckBox value show
          // up in the list after notifyDataSetChanged.
          HashMap<String, Object> selectedRes = (HashMap<String, Object>)((Adapter)parent.getAdapter()).getItem(position);
          if (multiBtn.isSelected())
          {
            // Every row created by getList has itemListCheckBox set to "" or "selected", so equals
            // never runs on null here.
            if(selectedRes.get("itemListCheckBox").equals("selected"))
            {
              // deselect
              if(selected_list.contains(selectedRes))
              {
                selected_list.remove(selectedRes);
                Log.v(tag, "del " + selectedRes.get("itemText"));
              }
              selectedRes.remove("itemListCheckBox");
              selectedRes.put("itemListCheckBox", "");
            }
            else
            {
              // select
              selectedRes.remove("itemListCheckBox");
              selectedRes.put("itemListCheckBox", "selected");
              if(!selected_list.contains(selectedRes))
              {
                selected_list.add(selectedRes);
                Log.v(tag, "add " + selectedRes.get("itemText"));
              }
            }
            // Keeps the select-all label in step with the count, e.g. with 3 listed rows,
            // selecting the third leaves 3 selected and the label switches to deselect all.
            if(selected_list.size() == file_list.size())
            {
              IS_SELECT_ALL = true;
              file_select_all.setText(getResources().getString(R.string.file_deselect_all_text));
            }
            else
            {
              IS_SELECT_ALL = false;
              file_select_all.setText(getResources().getString(R.string.file_select_all_text));
            }
            ListAdapter.notifyDataSetChanged();
          }
          else
          {          
            String ext = FileUtils.getExtension(selectedRes.get("itemText").toString()).toLowerCase();
            // itemType false means a plain file; folders are handled in the final else and open in
            // place.
            if(!(Boolean) selectedRes.get("itemType"))
            {  
              String file_path = "" + selectedRes.get("itemAbsPath");
              String filetype = FileUtils.getExtension(selectedRes.get("itemText").toString()).toLowerCase();
              // Files without a music or video icon open in LazyImageViewer when their icon is the
              // image one and the viewer preference is on; anything else goes to OpenFileCommand.
              if (IconParser.file_Icon(filetype) != R.drawable.music && IconParser.file_Icon(filetype) != R.drawable.video)
              {
                if (IconParser.file_Icon(filetype) == R.drawable.image && file_browser)
                {
                  Intent intent2 = new Intent();
                  Bundle b2 = new Bundle();
                  b2.putString("from", "FavoriteActivity");
                  String pic_path = selectedRes.get("itemAbsPath").toString();
                  Log.i("AAA","pic_path: " + pic_path);
                  b2.putString("pic_path", pic_path);
                  intent2.putExtras(b2);
                  intent2.setClass(FavoriteActivity.this, LazyImageViewer.class);
                  change = true; // 離開本頁時不觸發密碼界面
                  startActivity(intent2);
                }
                else
                {
                  Command openCommand = new OpenFileCommand(FavoriteActivity.this, file_path);
                  openCommand.execute();
                }
              }
              else
              {
                try
                {
                  // Stops any current PlayerService playback before new media starts; a failure is
                  // only logged and the file still opens.
                  command_sender(PlayerService.PLAYER_STOP);
                }
                catch(Exception e)
                {
                  Log.w("debug_tag", "關閉音樂失敗, " + e.getMessage());
                }
                
                // The folder path is the file path with "/name" removed, e.g.
                // "/mnt/sdcard/F/a.mp3" becomes "/mnt/sdcard/F", and FolderPlayer starts with that
                // file preloaded.
                if ("mp3".equals(ext))
                {
                  String target = "" + selectedRes.get("itemAbsPath");
                  String folder = target.replace("/" + selectedRes.get("itemText"), "");
                  Intent intent2 = new Intent();
                  Bundle b2 = new Bundle();
                  b2.putString("folder_path", folder);
                  b2.putBoolean("remote", false);
                  b2.putString("preload", target);
                  intent2.putExtras(b2);
                  intent2.setClass(FavoriteActivity.this, FolderPlayer.class);
                  change = true; // 離開本頁時不觸發密碼界面
                  startActivity(intent2);                
                }
                else if(video_player)
                {
                  String key = file_path;
                  Intent i = new Intent(FavoriteActivity.this, VideoViewer.class);
                  i.putExtra("type", "local_file");
                  i.putExtra("dest", key);
                  startActivity(i);
                  change = true; // 離開本頁時不觸發密碼界面
                }
                else
                {
                  Command openCommand = new OpenFileCommand(FavoriteActivity.this, file_path);
                  openCommand.execute();
                }
              }
            }
            else // 資料夾
            {
              String aUri = "" + selectedRes.get("itemAbsPath");
              openFolder(aUri);
            }          
          }
        }
  };
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.favorite_menu, menu);
    return true;
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    // The menu is cleared and rebuilt each time it opens so it follows the mode: in multi-select,
    // the _ex variant appears once every row is selected (including 0 of 0), the plain multi
    // variant otherwise.
    menu.clear();
    if (currentMode == IN_MULTI_SELECT)
    {
      if (selected_list.size() < file_list.size())
      {
        menuInflater.inflate(R.menu.favorite_menu_multi, menu);
      }
      else
      {
        menuInflater.inflate(R.menu.favorite_menu_multi_ex, menu);
      }
    }
    else
    {
      menuInflater.inflate(R.menu.favorite_menu, menu);
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case R.id.new_folder:
        createFolder();
        break;
      case R.id.exit:
        back(PATH_SELECTION_ABORT);
        break;
      case R.id.copy_files:
        copy_files();
        break;
      case R.id.move_files:
        move_files();
        break;
      case R.id.delete_files:
        delete_files();
        break;
      case R.id.select_all:
        select_all();
        break;
      case R.id.deselect_all:
        deselect_all();
        break;
      default:
        break;
    }
    return true;
  }
  
  private void delete_files()
  {
    // resetMode leaves multi-select but does not clear selected_list, so the task still sees the
    // selection and snapshots it.
    resetMode();
    if (selected_list.size() > 0)
    {
      DeleteProcess task = new DeleteProcess();
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {""});
    }
    else
    {
      Toast.makeText(this, getResources().getString(R.string.favorite_no_file_selected), Toast.LENGTH_SHORT).show();
    }    
  }
  
  private void copy_files()
  {
    resetMode();
    // The mode is set after resetMode because resetMode puts the page back to IN_NORMAL;
    // onActivityResult reads it to choose the copy task.
    currentMode = IN_COPY;
    pick_path();
  }
  
  private void move_files()
  {
    resetMode();
    currentMode = IN_MOVE;
    pick_path();
  }
  
  private void pick_path()
  {
    // Opens the destination picker only when at least one row is selected; its request code must
    // match the one checked in onActivityResult.
    if (selected_list.size() > 0)
    {
      Intent intent = new Intent();
      intent.setClass(FavoriteActivity.this, Location_FileDialog.class);                
      intent.putExtra("origin_path", "123"); // dummy
      intent.putExtra("root", "/mnt/");
      intent.putExtra("sd_path", "sdcard/");
      int targetID = 5566;
      // The picker is the page's own screen, so leaving for it must not arm the password check.
      change = true;
      startActivityForResult(intent, targetID);
    }
    else
    {
      Toast.makeText(this, getResources().getString(R.string.favorite_no_file_selected), Toast.LENGTH_SHORT).show();
    }    
  }
  
  /**
  * 功能：設定重回本頁時的待服與資源
  */  
   @Override
   public void onPause()
   {
     super.onPause();
     Log.d(tag, "onPuase");
     Log.d(tag, "currentMode = " + currentMode);
     // A pause that did not come from launching one of the page's own screens clears the
     // device-pass state and marks the page so onResume shows the lock screen.
     if(change)
     {
       stillInThisPage = false;
     }
     else
     {
       MPortalMain.checkDevicePass = false;
       stillInThisPage = true;
     }
    }
   
    class CopyTask extends AsyncTask<String, String, String> 
    {
      ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();      
      String newPath = "";
  
      @Override
      protected void onPreExecute()
      {
        // Copies the selection on the UI thread before the background loop starts, as
        // DeleteProcess does.
        temp_list.addAll(selected_list);
        // Show the dialog
        waitDialog2 = ProgressDialog.show(FavoriteActivity.this, getResources().getString(R.string.dialog_title), 
            getResources().getString(R.string.msg_progress_loading));
        Log.d(tag, "執行複製操作");
      }

      @Override
      protected String doInBackground(String... arg)
      {
        // The destination arrives with a trailing "/" from onActivityResult, so each target is
        // newPath + name, e.g. "/mnt/sdcard/x/" + "a.txt".
        newPath = arg[0];
        for (HashMap<String, Object> res : temp_list)
        {
          Boolean result = false;
          String fileName = "" + res.get("itemText");
          String file_path = "" + res.get("itemAbsPath");
          try
          {
            File file = new File(file_path);
            if (file.exists())
            {
              if (Boolean.parseBoolean(res.get("itemType").toString()))
              {
                 String target_path = newPath + fileName; 
                 // Folders are copied as a whole from their path with a slash appended to the
                 // target named after the folder.
                 String oldPath = file_path + "/"; 
                 Log.w(tag,"file_path = " + file_path);
                 Log.w(tag,"target_path = " + target_path);                     
                 FileUtils.copyFolder(oldPath, target_path);
              }
              else
              {
                 String target_path = newPath + fileName;
                 Log.w(tag,"file_path = " + file_path);
                 Log.w(tag,"target_path = " + target_path);                     
                 FileUtils.copyFile(file_path, target_path);
              }
            }
          }
          catch(Exception e)
          {
            // An error stops only the current item; the loop goes on with the rest of the
            // selection.
            Log.w(tag, "複製錯誤, " + e.getMessage());
          }
        }
      return null;
      }
      
      @Override  
      public void onPostExecute(String result)
      {
        if(waitDialog2 != null && waitDialog2.isShowing())
        {
          waitDialog2.dismiss();
        }
        // Clears the selection, reloads the current directory and leaves the transfer mode; no
        // completion toast is shown for a copy.
        selected_list.clear();
        getList("" + path_title.getText());
        resetMode();
      }
    }

  /**
  * 選取列表上的檔案/資料夾
  */  
  private void select_all()
  {
    // Marks each listed row selected; the contains check keeps the same row from entering
    // selected_list twice.
    for (HashMap<String, Object> res : file_list)
    {
      res.remove("itemListCheckBox");
      res.put("itemListCheckBox", "selected");
      if(!selected_list.contains(res))
      {
        selected_list.add(res);
      }    
    }
    ListAdapter.notifyDataSetChanged();
  }
  
  /**
  * 取消全部所選取的檔案/資料夾 
  */  
  private void deselect_all()
  {
    // Unmarks each listed row and drops it from the selection, then redraws the checkboxes.
    for (HashMap<String, Object> res : file_list)
    {
      if(selected_list.contains(res))
      {
        selected_list.remove(res);        
      }
      res.remove("itemListCheckBox");
      res.put("itemListCheckBox", "");
    }
    ListAdapter.notifyDataSetChanged();
  }
 
  /**
  * 功能：Activity 回傳時執行，經一些判斷後，進行相關操作
  */  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    try
    {
      // A result without data or extras is handled as a cancel.
      if(requestCode == 5566)
      {
        // Only a result carrying the OK type starts a transfer; the chosen path gets a "/"
        // appended so task targets join cleanly with file names.
        if(data != null && data.getExtras() != null && data.getExtras().getInt("type") == PATH_SELECTION_OK)
        {
          String path = data.getExtras().getString("selected_path");
          Log.d(tag, "selected path= " + path);
          Log.d(tag, "currentMode = " + currentMode);
          if(currentMode == IN_COPY)
          {
            CopyTask task = new CopyTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {path + "/"});
          }
          else if (currentMode == IN_MOVE)
          {
            MoveTask task = new MoveTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {path + "/"});
          }
        }
        else
        {
          // On cancel the flag and mode are reset here, since no task will run to reset them.
          change = false;
          currentMode = IN_NORMAL;
          Toast.makeText(this, getResources().getString(R.string.favorite_cancel_operation), Toast.LENGTH_SHORT).show();
        }
      }
    }
    catch(Exception e)
    {
      Log.d(tag, "檔案操作錯誤, " + e.getMessage());
    }
  }
  
  /**
  * 功能：從尋徑模式，重設成正常模式 
  */    
  private void resetMode()
  {
    // Returns to the plain row layout: the button is unselected, the mode set to normal and the
    // adapter rebuilt; the selection and the rows' checkbox values are left as they are.
    multiBtn.setSelected(false);
    currentMode = IN_NORMAL;
    setFlowMenu();
    IS_SELECT_ALL = false;
    ListAdapter.notifyDataSetChanged();
    setAdapter();    
  }
  
  class MoveTask extends AsyncTask<String, String, String> 
  {
    ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();      
    String newPath = "";

    @Override
    protected void onPreExecute()
    {
      temp_list.addAll(selected_list);
      // Show the dialog
      waitDialog = ProgressDialog.show(FavoriteActivity.this, getResources().getString(R.string.dialog_title), 
          getResources().getString(R.string.msg_progress_loading));
    }

    @Override
    protected String doInBackground(String... arg)
    {
      // Works like CopyTask: folders move as a whole through FileUtils.moveFolder, and single
      // files through FileUtils.move to newPath + name.
      newPath = arg[0];
      
      for (HashMap<String, Object> res : temp_list)
      {
        Boolean result = false;
        String fileName = "" + res.get("itemText");
        String file_path = "" + res.get("itemAbsPath");
        try
        {
          File file = new File(file_path);
          if(file.exists())
          {
            if(Boolean.parseBoolean(res.get("itemType").toString()))
            {
               String target_path = newPath + fileName;
               String oldPath = file_path + "/";

               Log.w(tag,"file_path = " + file_path);
               Log.w(tag,"target_path = " + target_path);                     
               FileUtils.moveFolder(oldPath, target_path);
            }
            else
            {
               String target_path = newPath + fileName;

               Log.w(tag,"file_path = " + file_path);
               Log.w(tag,"target_path = " + target_path);                     
               File toBeMoved = new File(file_path);
               File destination = new File(target_path);
               FileUtils.move(toBeMoved, destination);
               if(destination.exists())
               {
                 result = true;
               }
            }
          }
        }
        catch(Exception e)
        {
          // An error skips only the current item; remaining items are still moved.
          Log.w(tag, "複製錯誤, " + e.getMessage());
        }
      }
      return null;
    }

    @Override  
    public void onPostExecute(String result)
    {
      if(waitDialog != null && waitDialog.isShowing())
      {
        waitDialog.dismiss();
      }
      
      // Reloads the source directory so moved rows disappear, then leaves the transfer mode.
      selected_list.clear();
      getList("" + path_title.getText());
      resetMode();
    }
  }
  
  /**
  * 功能：處理 Home 鍵與返回鍵的事件
  */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean callback = true;
    // The home key starts the launcher home screen and reports the key as handled.
    if (keyCode == KeyEvent.KEYCODE_HOME) {
		Intent home = new Intent();
		home.setAction(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		startActivity(home);
    } else if (keyCode == KeyEvent.KEYCODE_BACK) {
      // With multi-select on, back only leaves that mode and stays in the same folder.
      if(multiBtn.isSelected())
      {
        resetMode();
      }
      else
      {
        String temp = "" + path_title.getText();
        String current_path = temp; 
        // At the favorites root, back closes the page through back(), after which the default key
        // handling also runs.
        if(current_path.equals(basic))            
        {
          back(PATH_SELECTION_ABORT);
          callback = super.onKeyDown(keyCode, event);
        }
        else
        {
          // Keeps the text up to and including the last slash, e.g. "/mnt/sdcard/A/B" becomes
          // "/mnt/sdcard/A/".
          current_path = temp.substring(0, temp.lastIndexOf("/")+1); 
          Log.v(tag,"current_path = " + current_path);
          // A parent equal to root means the step would leave the favorites area, so the page
          // closes instead.
          if(current_path.equals(root))
          {
            back(PATH_SELECTION_ABORT);
            callback = super.onKeyDown(keyCode, event);
          }
          else
          {
            if(emptyText.getText().length() != 0)
            {
              emptyText.setText("");
            }
            // The title is not set here; myThreadHandler sets it from the first row's parent
            // directory, and only when the parent has rows.
            getList(current_path);
          }
        }
      }
    } else {
      callback = super.onKeyDown(keyCode, event);
    }
    return callback;
  }
    
  /**
  * 功能：回到檔案列表
  */  
  private void back(int type)
  {
    // Reopens ResourceList only when it is not registered and the launching intent carried a
    // last_location extra; the page finishes in every case.
    if(!ViewManager.contains("ResourceList"))
    {
      Intent it = new Intent(this, ResourceList.class);
      if (getIntent().getStringExtra("last_location") != null)
      {
        Uri uri = Uri.parse(getIntent().getStringExtra("last_location").trim());
        it.setData(uri);
        startActivity(it);
      }
    }
    finish();
  }
  
  /**
  * 功能：取回目前路徑
  * @return currentPath : 目前路徑
  */     
  private String getCurrentPath()
  {
    String title = (String) getTitle();
    return title;
  }
  /**
  * 功能：刷新本頁路徑顯示 
  */  
  public void refreshListTitle()
  {
    // file_list is always a non-null list in this class, so this runs the first branch and expects
    // at least one row; myThreadHandler calls it only when the list is non-empty.
    if(file_list != null)
    {
      // itemPath is the entry's parent directory, so the title shows the listed folder without a
      // trailing slash.
      path_title.setText(file_list.get(0).get("itemPath").toString());
    }  
    else
    {
      path_title.setText(root);
    }
  }
    
  /**
  * 功能：取得檔案目錄內容並儲存於 ArrayList<HashMap<String, Object>> 型態資料中
  * @param root : 指定目錄
  * @return file_list : 目錄內容
  */ 
  private ArrayList<HashMap<String, Object>> getList(final String root)
  {

    // Dismisses a previous dialog first so consecutive loads do not stack dialogs.
    if(this.progressDialog != null && this.progressDialog.isShowing()) 
    {
      this.progressDialog.dismiss();
    }
    emptyText.setText("");

    // During a swipe refresh the spinner stands in for the progress dialog.
    if(!isRefresh)
	progressDialog = ProgressDialog.show(this, getString(R.string.dialog_title), getString(R.string.msg_progress_login), true,false);
    
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        // A new list object replaces file_list on this worker thread once it is filled and
        // sorted, so the UI thread never sorts a list still being filled. An adapter built
        // earlier still holds the old list, so the handler builds a fresh adapter rather than
        // only notifying.
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        File f = new File(root);
        // listFiles returns null for a missing or unreadable directory; an empty array then yields
        // an empty list and the empty-folder text.
        File[] files = f.listFiles();
        if(files == null)
        {
          // 目錄不存在或無法讀取
          files = new File[0];
        }
        for(int i = 0; i < files.length; i++)
        {
          HashMap<String, Object> map = new HashMap<String, Object>();
          File file = files[i];
          // Skips the content folder, hidden entries whose names start with ".", and two further
          // fixed names.
          if(file.getName().equals(com.cyvato.school.tcpa.environment.CyvaToEnv.CONTENT_FOLDER_NAME) ||  // Content
            file.getName().substring(0, 1).equals(".") ||                              // Hidden
              file.getName().equals("com.vbox.android") ||                               // VBOX
                file.getName().equals("iDC"))                                            // iDC
             {
             // 略過不顯示
             }
          // 一般檔案及資料夾
          else
          {
            // 資料夾
            if(file.isDirectory())
            {
              // Folder rows carry no size or file name; itemType true marks them for opening in
              // place and for folder delete, copy and move.
              map.put("itemDirText", file.getName());
              map.put("itemFileText", "");
              map.put("itemSize", "");
              map.put("itemTime", UnitUtils.convertTime(file.lastModified()));
              map.put("itemFileImage", String.valueOf(R.drawable.folder_blue));
              map.put("itemSyncStateIcon", "");
              map.put("itemType", true);
              map.put("itemAbsPath", file.getPath());
              map.put("itemPath", file.getParent());
              map.put("itemText", file.getName());
              map.put("itemListCheckBox", "");
            }
            // 檔案
            else
            {
              map.put("itemDirText", "");
              map.put("itemFileText", file.getName());
              map.put("itemSize", UnitUtils.convertUnit(file.length()));
              map.put("itemTime", UnitUtils.convertTime(file.lastModified()));
              // The icon is stored as the string form of a drawable id chosen from the lowercase
              // extension.
              map.put("itemFileImage",String.valueOf(IconParser.file_Icon(FileUtils.getExtension(file.getName()).toLowerCase())));
              map.put("itemSyncStateIcon","");
              map.put("itemType", false);
              map.put("itemAbsPath", file.getPath());
              map.put("itemPath", file.getParent());
              map.put("itemText", file.getName());
              map.put("itemListCheckBox", "");
              String filetype = FileUtils.getExtension(map.get("itemText").toString()).toLowerCase();
              // Only image and video files get ItemLocalPath.
              if(IconParser.file_Icon(filetype) == R.drawable.image || IconParser.file_Icon(filetype) == R.drawable.video)
              {
                map.put("ItemLocalPath", file.getPath());
              }
            }
              list.add(map);
          }
        }
        // The list is sorted before it is published, so the UI thread never sees it half built.
        sortByName(list);
        file_list = list;
        // Hands control back to the UI thread, where myThreadHandler rebinds the list and closes
        // the dialog or spinner.
        myThreadHandler.sendEmptyMessage(0);           
      }
    }).start();
    // Returns the list held at call time, not the one the worker is still building.
    return file_list;
  }

  /**
  * 功能：設定以名稱排列檔案或資料夾
  * @param lst : file,dir 清單
  */    
  public static void sortByName(ArrayList<HashMap<String, Object>> lst)
  {
    Comparator<HashMap<String, Object>> obj = new FileInfoListComparator.SortByName();
    // The sort order is set as static state on FileInfoListComparator from the site setting just
    // before sorting, so each sort follows the current setting.
    FileInfoListComparator.setSort(SiteEnum.toSortType(CyvaToSiteInfo.LIST_SORT));
    Collections.sort(lst, obj);
  }

  /**
  * 功能：多執行緒模式，非同步過程中，判斷目前是否為資料夾是否顯示為空，正常情況下是否需顯示刷新畫面，並因此開、關程序進度條 
  */  
  private Handler myThreadHandler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      // An empty listing still rebinds so old rows vanish; the favorites root is recognised with
      // or without a trailing slash in the title.
      if(file_list.size() == 0)
      {
        setAdapter();
        String temp = "" + path_title.getText();
        Log.d(tag, "temp = " + temp);
        if(basic.equals(temp) || basic.equals(temp + "/"))
        {
          emptyText.setText(R.string.empty_folder_favorite);
        }
        else
        {
          emptyText.setText(R.string.empty_folder);
        }
      }
      else
      {
        emptyText.setText("");
        // In multi-select the checkbox layout is used so selections stay visible after a reload.
        if(multiBtn.isSelected())
        {
          setAdapters();
        }
        else
        {
          setAdapter();  
        }
        refreshListTitle();
      }
      // Closes whichever indicator getList started: the progress dialog for a normal load, the
      // swipe spinner and isRefresh flag for a refresh.
      if(!isRefresh)
      {
		  if(null != progressDialog && progressDialog.isShowing())
		  {
		    progressDialog.dismiss();
		  }	
      }else{
    	  isRefresh = false;
    	  swipeLayout.setRefreshing(false);
      }
    }   
  };
  
  /**
  * 功能：設定檔案目錄下轉呈現的清單樣式（Adapter）
  */  
  private void setAdapter()
    {
      // Sorts again and builds a new adapter over the current file_list object, needed because
      // getList replaces that object; the key list and view-id array pair up by position.
      sortByName(file_list);
      ListAdapter = new CustomListAdapter(
          this, file_list, R.layout.favorite_listitem,
              Item.FileList.ITEMS_FOR_FAVORITE,
                new int[] { R.id.DirTextView, R.id.FileTextView, R.id.FileSizeTextView, R.id.LastModifiedTimeTextView, 
                  R.id.File_ResImageView });
      file_lv.setAdapter(ListAdapter);
    }

  private void setAdapters()
  {
	sortByName(file_list);
    // Same as setAdapter with the checkbox row layout and an extra CheckBox1 view bound to the
    // selection key list.
    ListAdapter = new CustomListAdapter(
        this, file_list, R.layout.favorite_listitems,
            Item.FileList.ITEMS_FOR_FAVORITE_SELECT,
              new int[] { R.id.DirTextView, R.id.FileTextView, R.id.FileSizeTextView, R.id.LastModifiedTimeTextView, 
                R.id.File_ResImageView, R.id.CheckBox1});
    
    file_lv.setAdapter(ListAdapter);
  }  
    
  /** 
   * 功能：顯示目前路徑，並詢問要在目前路徑建立新資料夾，若使用者點選 ok 則開始建立
   */
  private void createFolder()
  {
    AlertDialog alert = new AlertDialog.Builder(this).create();
    View alertView = this.getLayoutInflater().inflate(R.layout.new_folder, null);
    // Declared final so both button listeners can read the typed name and close the keyboard.
    final EditText text = (EditText)alertView.findViewById(R.id.new_folder_name);
    alert.setView(alertView);
    alert.setCancelable(true); 
    alert.setButton(DialogInterface.BUTTON_POSITIVE, this.getResources().getString(R.string.alert_dialog_create), new DialogInterface.OnClickListener() 
    { 
  	public void onClick(DialogInterface dialog, int which) 
  	{
  	  closeKB(text);
  		  // The folder is created off the UI thread and the outcome is posted to new_dir_handler.
  		  new Thread(new Runnable()
  		  {
  			public void run()
  			{
  			  String title = "" + path_title.getText();
  			  String path = title + "/" + text.getText();
  			  // Collapses a doubled slash, e.g. title "/mnt/sdcard/A/" with name "new" gives
  			  // "/mnt/sdcard/A//new", then "/mnt/sdcard/A/new".
  			  path = path.replace("//", "/");
  			  Log.d(tag, "path = " + path);
  			  Boolean result = false;
		  	  try
				{
	  		  	File file = new File(path);
				// mkdir creates a single level and returns false when the path already exists, so
				// an empty name, which points at the current folder, reports failure.
				result = file.mkdir();
				}
				catch(Exception e)
				{
				  Log.w(tag, "建立資料夾失敗, " + e.getMessage());
				}
			 	Message m = new Message();
			 	Bundle data = new Bundle();
			 	data.putBoolean("result", result);
			 	m.setData(data);
			 	new_dir_handler.sendMessage(m);
  			}
  		  }).start();
  		 }
  	  }); 
      alert.setButton(DialogInterface.BUTTON_NEGATIVE, this.getResources().getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() 
      { 
  		public void onClick(DialogInterface dialog, int which) 
  		{
  		  closeKB(text);
  		}  
      }); 
      alert.show();  
  }
  
  /**
  * 功能：建立資料夾後的自定義 Handler 執行之任務，用來做出對應的顯示成功或失敗的顯示文字訊息，最後刷新目前路徑 
  */    
  Handler new_dir_handler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      Bundle data = new Bundle();
      // Shows success or failure from the posted flag, then reloads the current folder so a new
      // folder appears.
      Boolean result = msg.getData().getBoolean("result");
  	  if(result)  
  		  Toast.makeText(FavoriteActivity.this, R.string.folder_create_complete, Toast.LENGTH_SHORT).show();  
  	  else  
  		  Toast.makeText(FavoriteActivity.this, R.string.folder_create_failed, Toast.LENGTH_SHORT).show();  
  	  String path = "" + path_title.getText();
  	  openFolder(path);
    }
  };
  
  /**
  * 功能：關閉軟體鍵盤 
  */      
  private void closeKB(View v)
  {
    // Hides the soft keyboard opened for the folder-name field, using that field's window token.
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);   
	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
  }
  
  private void restore_record()
  {
    // Reads the viewer and player switches from the private "pref" preferences file, both
    // defaulting to true when absent.
    SharedPreferences settings = getSharedPreferences(pref, 0);
    file_browser = settings.getBoolean(pref_file_browser, true);
    video_player = settings.getBoolean(pref_video_player, true);
  }  
  private void command_sender(int cmd)
  {
    // Starts PlayerService with the given command code and fixed playlist extras with song index
    // 0; only the cmd value varies between calls.
    Intent intent = new Intent();
    intent.putExtra("cmd", cmd);
    intent.putExtra("playlist_name", "dummy");
    intent.putExtra("playlist_path", "dummy");
    intent.putExtra("song_index", 0);
    intent.setClass(this,PlayerService.class);
    startService(intent);
  }
}
