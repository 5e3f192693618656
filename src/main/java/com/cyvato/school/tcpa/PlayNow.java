/*
 * Shows the songs of one M3U playlist, drives playback by sending command intents to
 * PlayerService, and mirrors the progress the service broadcasts back. onCreate takes the playlist
 * path and name from the launching intent and builds the rows with getSongs, which parses the M3U
 * file, reads durations of local copies, and queues missing songs for download and records them in
 * the database. Buttons and row clicks become startService calls whose "cmd" extra carries the
 * action, along with the playlist and current song index. MyReceiver listens for
 * "android.intent.action.progress-sso" and updates the seek bar, times, title, status and the
 * playing-row marker. Static fields such as currentMode, current_status, current_position and
 * playlist_path are shared between the instance and the static getSongs. Multi-select mode marks
 * rows for deletion, and DeleteTask then removes them and rewrites the M3U file.
 */
package com.cyvato.school.tcpa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cyvato.school.tcpa.environment.Item;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.service.FileInfoListComparator;
import com.cyvato.school.tcpa.service.PlayerService;
import com.cyvato.school.tcpa.service.db.DataBaseHelper;
import com.cyvato.school.tcpa.view.list.CustomListAdapter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.http.HttpResponse;

/**
 * Most playback and playlist state is static so that getSongs, which is static, can read the
 * current mode, status, position and paths. playNow is set to the instance created with extras,
 * and getSongs uses it to load string resources.
 */
public class PlayNow extends Activity {
    private static final String tag = "PlayNow";
    
    /**
     * DESELECT_ALL, SELECT_ALL and DELETE_ALL are arguments for CB_modified, while the IN_* values
     * are page modes held in currentMode. The two groups overlap numerically (SELECT_ALL and
     * IN_DELETE are both 1), so a value from one group must never be compared with the other.
     */
    private static final int DESELECT_ALL = 0;
    private static final int SELECT_ALL = 1;
    private static final int IN_DELETE = 1;
    private static final int IN_MULTI_SELECT = 2;
    private static final int IN_NORMAL = 0;
    private static final int DELETE_ALL = 2;
    /**
     * getSongs adds songs that have no local copy to need_download_list only while this flag is
     * false.
     */
    private static boolean downloading = false;
    
    /**
     * Written by MyReceiver as "m:ss" text, and reset to "0:00" when the last song ends without
     * looping.
     */
    public static TextView elapsed_time ;
    public static TextView total_time;
    private ImageButton homeBtn = null;
    private ImageButton pauseBtn = null;
    private TextView playlist_title = null;
    
    /**
     * onPause sets stillInThisPage to true unless change is set, and onResume opens SecurityNo
     * only when stillInThisPage is true and the device lock has not been passed.
     */
    private boolean stillInThisPage = false;
    private boolean change = false;
    
    public boolean resumeOnHomeKey = false;
    public boolean backgroundApplication = false;
    public boolean homeKeyPressed = false;
    
    public Item.ApplicationSecurity applicarionSecurity = new Item.ApplicationSecurity();
    
    private ImageButton previousBtn;
    private ImageButton nextBtn;
    private ImageButton multiBtn; 
    private ImageButton addBtn;
    private ImageButton sortBtn;
    static ListView playlist = null;
    public static CustomListAdapter playlist_adapter = null;
    private ImageButton loopBtn;
    private ImageButton cancelBtn;
    private ImageButton removeBtn;
    private ImageButton removeExeBtn;
    /**
     * Row positions of the selected rows, stored as decimal strings (row 3 is "3"). It runs
     * parallel to del_list, and del_songs uses it to decide which rows survive.
     */
    private ArrayList<String> del_item_no = new ArrayList<String>();
    private static final String PLAYLIST_PATH = CyvaToEnv.ABOX_PLAYLIST;
    /**
     * Both are taken from the launching intent's extras and reused for every service command and
     * every reload of the M3U file.
     */
    private static String playlist_path = ""; 
    private static String playlist_name = ""; 
    public static MediaPlayer myMediaPlayer = null;
    
    /**
     * getSongs reads this to choose each row's default CHECKBOX value and to decide whether
     * missing songs are queued for download, so it must be set before any adapter is rebuilt.
     */
    private static int currentMode = IN_NORMAL; 
    /**
     * Index of the song the service reports as current. MyReceiver updates it only when the
     * broadcast playlist path equals this page's path, and command_sender sends it as
     * "song_index".
     */
    private static int current_position = 0;
    /**
     * Starts from the "current_status" extra and is then overwritten by every broadcast's
     * "playback_status".
     */
    private static int current_status = PlayerService.PLAYER_STOP;
    /**
     * Rows that getSongs found without a local file. It is static, so it keeps its entries across
     * instances, and onResume asks the service to download whenever it is non-empty.
     */
    private static ArrayList<HashMap<String, Object>> need_download_list = new ArrayList<HashMap<String, Object>>();
    /**
     * Playlist path from the latest broadcast. getSongs marks a row as "playing" only when this
     * equals playlist_path, so a song playing from another playlist is not highlighted here.
     */
    private static String playing_playlist = "";

    public static PlayNow playNow = null;
    /**
     * Rows shown by the adapter. Each map holds "Title", "Local_path", "Path", "CHECKBOX" and
     * usually "Length", and getSongs replaces the whole list on each reload.
     */
    private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
    /**
     * Tracks which label the select-all button shows, so that its next press either selects or
     * clears every row.
     */
    private boolean IS_SELECT_ALL = false;
    /**
     * Selected rows, held by reference. HashMap equality compares contents, so contains and remove
     * match any row with the same keys and values.
     */
    private ArrayList<HashMap<String, Object>> del_list = new ArrayList<HashMap<String, Object>>();
    
    String inputDir = "";
    String inputID = "";
    String inputPassword = "";
    String remoteFileName = "";
    String remoteFileSize = "";
    public String downloadURL = "";
    public String audioString = null;
    private ProgressDialog progressDialog = null;
    private boolean StatusResult = true;
    public String audioTransferedHttp = "";
    private HttpResponse getResponse = null;
    private int isConnect_time;
    
    private int sec_percent = 0;
    private String current_play = "";
    private String temp_store = CyvaToEnv.ABOX_PLAYLIST + "temp.mp3";
    
    private ProgressDialog waitDialog = null;
    
    /**
     * Reset to -1 after a seek or a pause, and set from current_position by MyReceiver when the
     * index changes.
     */
    private int previous_position = -1;
    private String current_title = "";
    private String current_download = "";
    private Boolean quit = false;
    
    MyReceiver receiver = null;
    private SeekBar vol_seek = null;
    /**
     * Loop-all flag. It is restored from preferences in onResume, saved in onPause, and
     * overwritten by each broadcast's "loop_all".
     */
    private boolean looping = false;
    private boolean asking = false;
    /**
     * True while a background reload started by MyReceiver is running, so repeated broadcasts do
     * not start overlapping reloads. update_handler clears it.
     */
    private boolean updating = false;
    
    private ImageView hint = null;
    /**
     * Created on the main thread, so runnables posted to it touch the list view on the UI thread.
     */
    private Handler focus_alternate_handler = new Handler();
    private ImageButton prevBtnEX = null;
    private ImageButton nextBtnEX = null;
    private ImageButton playBtn = null;
    public static SeekBar seekbarProgress;
    private TextView track_title = null;
    private ImageButton backBtn = null;
    private AudioManager mAudioManager;
    private PopupWindow popup = null;
    private int max_vol = 0;
    private int current_vol = 0;
    private ImageView bar1 = null;
    private ImageView bar2 = null;
    private ImageView bar3 = null;
    /**
     * Whether the three bar animations are running. MyReceiver starts or stops them only when the
     * playback status crosses this value, not on every broadcast.
     */
    boolean anime_status = false;
    private Button addSongBtn = null;
    private Button file_process = null;
    private Button file_add = null;
    private Button file_select_all = null;
    private Button file_ok = null;
    private Button file_cancel = null;
    private LinearLayout extra_menu_layout = null;
    private LinearLayout extra_menu_select_layout = null;
    private ImageButton refreshBtn = null;
    
    /**
     * Opens an analytics session on every start. onStop closes it, so each start is paired with an
     * end.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // FlurryAgent
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY_PLACEHOLDER");
    }
    
    /**
     * Order matters here: the window feature must be requested before setContentView, views must
     * be found before init, reg and the adapter use them, and the list is built only after
     * playlist_path is known.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.playnow);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); 
        
        // The custom title layout can only be installed after setContentView has created the
        // window content.
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.playnow_title);
        //取得歌曲資訊
        Bundle bundle = this.getIntent().getExtras();
        // Without extras there is no playlist to show, so the page redirects to Playlists and
        // passes on "last_location". finish only schedules the close, so the setup below still
        // runs with the previous static path and name.
        if (bundle != null) {
            playNow = this;
            playlist_path = bundle.getString("playlist_path");
            Log.v(tag, "播放清單位置= " + playlist_path);
            playlist_name = bundle.getString("playlist_name");
            Log.v(tag, "播放清單名稱= " + playlist_name);
            // Bundle.getInt returns 0 for a missing key, so only an explicit -1 keeps the previous
            // static status. A missing key stores 0.
            if (bundle.getInt("current_status") != -1) {
            	current_status = bundle.getInt("current_status");
            }
        
        } else {
            // avoid null value crash
            ViewManager.unRegister(this);
            Intent it = new Intent(this, Playlists.class);
            if(getIntent().getStringExtra("last_location") != null){
                it.putExtra("last_location", getIntent().getStringExtra("last_location"));
            }
            startActivity(it);
            finish();
        }
        
        findviews();
        init();
        
        reg();
        playlist_title.setText(playlist_name);
        setPlaylistAdapter();
        
        ViewManager.register(this);
        homeKeyPressed = false;
        this.onAttachedToWindow();
        
        setlistener();
        myMediaPlayer = new MediaPlayer();
    }
    
    /**
     * Looks up every view in the current content view. It must run again after each
     * setContentView, because the old references then point at a discarded view tree.
     */
    private void findviews() {
        /*
         * 找播放清單
         */
        playlist = (ListView) findViewById(R.id.PlaylistView);
        homeBtn = (ImageButton) findViewById(R.id.HomeButton);
        
        /*
         * 時間轉動軸 和 播放時間
         */
        elapsed_time = (TextView) findViewById(R.id.elapsed_time);
        total_time = (TextView) findViewById(R.id.total_time);
        seekbarProgress = (SeekBar) findViewById(R.id.SeekBarProgress);
        /*
         * 找播放清單名稱
         */
        playlist_title = (TextView) findViewById(R.id.PlaynowTitleLabel);
        /*
         * 找工具列
         */
        previousBtn = (ImageButton) findViewById(R.id.previousBtn);
        nextBtn = (ImageButton) findViewById(R.id.nextBtn);
        addBtn = (ImageButton) findViewById(R.id.add_button);
        loopBtn = (ImageButton) findViewById(R.id.loop_button);
        hint = (ImageView) findViewById(R.id.playnow_hint);
        multiBtn = (ImageButton) findViewById(R.id.multiBtn);
        prevBtnEX = (ImageButton) findViewById(R.id.prevBtnEX);
        nextBtnEX = (ImageButton) findViewById(R.id.nextBtnEX);
        playBtn = (ImageButton) findViewById(R.id.playBtn);
        track_title = (TextView) findViewById(R.id.track_title);
        vol_seek = (SeekBar) findViewById(R.id.vol_seekbar);
        backBtn = (ImageButton) findViewById(R.id.backBtn);
        bar1 =  (ImageView) findViewById(R.id.bar1);
        bar2 =  (ImageView) findViewById(R.id.bar2);
        bar3 =  (ImageView) findViewById(R.id.bar3);
        addSongBtn = (Button) findViewById(R.id.addSongBtn);
        file_process = (Button) findViewById(R.id.file_process);
        file_add =  (Button) findViewById(R.id.file_add);
        file_select_all = (Button) findViewById(R.id.file_select_all);
        extra_menu_layout = (LinearLayout) findViewById(R.id.extra_menu_layout);
        file_ok =  (Button) findViewById(R.id.file_ok);
        file_cancel = (Button) findViewById(R.id.file_cancel);
        extra_menu_select_layout = (LinearLayout) findViewById(R.id.extra_menu_select_layout);
        refreshBtn = (ImageButton) findViewById(R.id.refreshBtn);
        sortBtn = (ImageButton) findViewById(R.id.sortBtn);
    }
    
    /**
     * Sizes the volume bar to the music stream's maximum index and sets it to the current level,
     * so bar progress maps one to one to stream volume.
     */
    private void init() {
        mAudioManager =(AudioManager) getSystemService(Activity.AUDIO_SERVICE);
        max_vol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Log.d(tag,"max vol = " + max_vol);
        vol_seek.setMax(max_vol);
        current_vol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        vol_seek.setProgress(current_vol);
    }
    
    /**
     * Wires focus, click and seek listeners to the views found by findviews.
     * onConfigurationChanged calls it again after rebuilding the layout.
     */
    private void setlistener() {
        homeBtn.setOnFocusChangeListener(homeBtnFocusListener);
        previousBtn.setOnFocusChangeListener(previousBtnFocusListener);
        nextBtn.setOnFocusChangeListener(nextBtnFocusListener);
        multiBtn.setOnFocusChangeListener(multiBtnFocusListener);
        playlist.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // jump to the first item
                    focus_alternate_handler.postAtFrontOfQueue(new Runnable() {
                        public void run() {
                            playlist.setSelection(0);
                        }
                    });
                }
            }
        });
        playlist.setOnItemClickListener(listViewOnItemClickListener);
        homeBtn.setOnClickListener(homeBtnItemClickListener);
        multiBtn.setOnClickListener(multiBtnClickListener);
        playBtn.setOnClickListener(playBtnClickListener);
        vol_seek.setOnSeekBarChangeListener(volSeekChangeListener);
        nextBtnEX.setOnClickListener(nextBtnEXClickListener);
        prevBtnEX.setOnClickListener(prevBtnEXClickListener);
        addSongBtn.setOnClickListener(addBtnClickListener);
        loopBtn.setOnClickListener(loopBtnClickListener);
        backBtn.setOnClickListener(backBtnListener);
        seekbarProgress.setOnSeekBarChangeListener(seekbarChange);
        // Replaces the progress drawable each time listeners are wired, so a rebuilt layout gets
        // the same seek bar look.
        seekbarProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_color));
        file_process.setOnClickListener(FileProcessClick);
        file_select_all.setOnClickListener(FileSelectAllClick);
        refreshBtn.setOnClickListener(refreshBtnClick);
        sortBtn.setOnClickListener(sortBtnClickListener);
    }
    
    /**
     * Forces normal mode, rereads the M3U through setPlaylistAdapter, and
     * hides the selection menu. currentMode is set first because getSongs uses it to choose the
     * rows' checkbox state.
     */
    private View.OnClickListener refreshBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
           currentMode = IN_NORMAL;
           multiBtn.setSelected(false);
           setPlaylistAdapter();
           refresh();
           refresh_extra_menu();
        }
    };
    
    /**
     * Toggles between selecting and clearing every row, and flips the button label to show what
     * the next press will do.
     */
    private View.OnClickListener FileSelectAllClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (IS_SELECT_ALL) {
                deselect_all();
                IS_SELECT_ALL = false;
                file_select_all.setText(getString(R.string.file_select_all_text));
            } else {
                select_all();
                IS_SELECT_ALL = true;
                file_select_all.setText(getString(R.string.file_deselect_all_text));
            }
        }
        
    };
    
    /**
     * Marks every row "selected" and adds it to del_list and its index to del_item_no. The
     * contains checks keep a second call from adding duplicates: with 3 rows, two calls still
     * leave del_item_no as "0", "1", "2".
     */
    private void select_all() {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).remove("CHECKBOX");
            list.get(i).put("CHECKBOX", "selected");
            if (!del_list.contains(list.get(i))) {
                del_list.add(list.get(i));
            }
            if (!del_item_no.contains("" + i)) {
                del_item_no.add("" + i);
            }
        }
        playlist_adapter.notifyDataSetChanged();
    }
    
    /**
     * Clears the selection state of every row and empties both selection collections. The CHECKBOX
     * value becomes "", which is the unchecked state used in multi-select mode.
     */
    private void deselect_all() {
        // clear delete list.
        for (HashMap<String, Object> res : list) {
            if (del_list.contains(res)) {
                del_list.remove(res);
            }
            res.remove("CHECKBOX");
            res.put("CHECKBOX", "");
        }
        del_item_no.clear();
        
        playlist_adapter.notifyDataSetChanged();
    }
    
    /**
     * Logs the selected titles, then either shows a toast because nothing is selected or asks for
     * delete confirmation through showOptionMenu.
     */
    private View.OnClickListener FileProcessClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.d(tag, "---");
            for (HashMap<String, Object> res : del_list) {
                Log.v(tag, "" + res.get("Title"));
            }
            Log.d(tag, "---");
            if (del_list.size()==0) {
                Toast.makeText(getApplicationContext(), R.string.file_select_nothing, Toast.LENGTH_SHORT).show();
            } else {
                showOptionMenu();
            }
        }
        
    };
    
    /**
     * Set when MyReceiver sees the last song end without looping and unregisters itself. Row
     * clicks and the play button re-register the receiver while it is true, and onPause skips
     * unregistering so the same receiver is not unregistered twice.
     */
    private boolean isCompleted = false;
    private boolean receiverRegistered = false;
    
    /**
     * Created on the main thread, so handleMessage runs there. MyReceiver's worker thread posts the
     * reread rows here, so list and the adapter are updated on the UI thread; clearing updating lets
     * the next broadcast start another reload.
     */
    private Handler update_handler = new Handler(){
        
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            list = (ArrayList<HashMap<String, Object>>) msg.obj;
            playlist_adapter.reset(list);
            playlist_adapter.notifyDataSetChanged();
            updating = false;
        }
    };
    
    private SeekBar.OnSeekBarChangeListener seekbarChange = new SeekBar.OnSeekBarChangeListener() {
        
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            previous_position = -1;
            int seek_time = seekbarProgress.getProgress();
            Intent intent = new Intent();
            intent.putExtra("cmd", PlayerService.PLAYER_SEEK);
            intent.putExtra("playlist_name", playlist_name);
            intent.putExtra("playlist_path", playlist_path);
            intent.putExtra("song_index", current_position);
            intent.putExtra("seek_time", seek_time);
            intent.setClass(PlayNow.this, PlayerService.class);
            startService(intent);
            super_refresh();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            if (current_status == PlayerService.PLAYER_PLAY && currentMode == IN_NORMAL) {
                if (!playBtn.isFocused()) {
                    playBtn.setImageResource(R.drawable.playback_pause_mini_selector);
                }
                if (looping) {
                    loopBtn.setImageResource(R.drawable.playback_loop_all_selector);
                } else {
                    loopBtn.setImageResource(R.drawable.playback_loop_off_selector);
                }
            }
        }
        
    };
    
    private OnItemClickListener listViewOnItemClickListener = new OnItemClickListener() {
        @SuppressWarnings("unchecked")
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // background service got stop
            
            if (isCompleted && currentMode == IN_NORMAL) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.intent.action.progress-sso");
                registerReceiver(receiver, filter);
                isCompleted = false;
            }
            
            // Any playing song is stopped before the click is handled, in every mode.
            if (current_status == PlayerService.PLAYER_PLAY) {
                command_sender(PlayerService.PLAYER_STOP);
            }
            
            HashMap<String, Object> res = (HashMap<String, Object>) parent.getAdapter().getItem(position);
            
            // In normal mode the clicked row's position becomes "song_index" for PLAYER_PLAY, so
            // the service starts that song.
            if (currentMode == IN_NORMAL) {
                Log.d(tag, "目前點擊到的位置= " + position);
                Intent intent = new Intent();
                intent.putExtra("cmd", PlayerService.PLAYER_PLAY);
                intent.putExtra("playlist_name", playlist_name);
                intent.putExtra("playlist_path", playlist_path);
                intent.putExtra("song_index", position);
                intent.setClass(PlayNow.this, PlayerService.class);
                startService(intent);
            } else if (currentMode == IN_MULTI_SELECT) {
                // remove and add checkbox selected text
                // then add to delete_list & delete_item_no.
                if ("selected".equals(res.get("CHECKBOX"))) {
                    if(del_list.contains(res)) {
                        del_list.remove(res);
                        Log.v(tag,"del " + res.get("Title"));
                    }
                    res.remove("CHECKBOX");
                    res.put("CHECKBOX", "");
                    del_item_no.remove("" + position);
                } else {
                    res.remove("CHECKBOX");
                    res.put("CHECKBOX", "selected");
                    if (!del_list.contains(res)) {
                        del_list.add(res);
                        Log.v(tag,"add " + res.get("Title"));
                    }
                    del_item_no.add("" + position);
                }
                
                // Keeps the select-all label in step with manual clicks: with 5 rows, selecting
                // the fifth one makes del_list size 5, and the label switches to deselect.
                if (del_list.size()==list.size()) {
                    IS_SELECT_ALL = true;
                    file_select_all.setText(getString(R.string.file_deselect_all_text));
                } else {
                    IS_SELECT_ALL = false;
                    file_select_all.setText(getString(R.string.file_select_all_text));
                }
                
                playlist_adapter.notifyDataSetChanged();
            }
        }
    };
    
    /**
     * Leaves the player by unregistering this page, closing any open ResourceList, and starting
     * MPortalMain only if it is not already registered, so no second copy is stacked.
     */
    private OnClickListener homeBtnItemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewManager.unRegister(PlayNow.this);
            if (ViewManager.contains("ResourceList")) {
                ViewManager.unRegister(ResourceList.ma);
                ResourceList.ma.finish();
            }
            if (!ViewManager.contains("MPortalMain")) {
                startActivity(new Intent(PlayNow.this, MPortalMain.class));
            }
            PlayNow.this.finish();
        }
    };
    
    /**
     * Stops playback, clears any selection, and switches between normal and multi-select mode. The
     * mode is set before the adapter is rebuilt because getSongs uses it to give rows "gone" or ""
     * as their checkbox state.
     */
    private OnClickListener multiBtnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            command_sender(PlayerService.PLAYER_STOP);
            playBtn.setImageResource(R.drawable.playback_play_mini_selector);
            del_list.clear();
            del_item_no.clear();
            IS_SELECT_ALL = false;
            if (currentMode == IN_NORMAL) {
                currentMode = IN_MULTI_SELECT;
                setMultiPlaylistAdapter();
            } else {
                currentMode = IN_NORMAL;
                setPlaylistAdapter();
            }
            file_select_all.setText(getString(R.string.file_select_all_text));
            refresh_extra_menu();
        }
    };
        
    /**
     * Stops playback, leaves any selection mode, and then hands off to ResourceList to add songs.
     */
    private OnClickListener addBtnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            command_sender(PlayerService.PLAYER_STOP);
            reset();
            add_songs();
        }
    };
    
    private OnClickListener sortBtnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            sort();
        }
    };
    
    /**
     * Updates the icon and sends PLAYER_LOOPALL or PLAYER_NONLOOP according to the old value, then
     * flips the flag. The next broadcast's "loop_all" overwrites it with the service's own state.
     */
    private OnClickListener loopBtnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!looping) {
                loopBtn.setImageResource(R.drawable.playback_loop_all_selector);
                command_sender(PlayerService.PLAYER_LOOPALL);
            } else {
                loopBtn.setImageResource(R.drawable.playback_loop_off_selector);
                command_sender(PlayerService.PLAYER_NONLOOP);
            }
            looping = !looping;
        }
    };
    
    private OnClickListener removeExeBtnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            multiBtn.setVisibility(LinearLayout.INVISIBLE);
            removeExeBtn.setVisibility(LinearLayout.INVISIBLE);
            cancelBtn.setVisibility(LinearLayout.INVISIBLE);
            DeleteTask task = new DeleteTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
        }
    };
    
    private OnClickListener cancelBtnListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            del_list.clear();
            multiBtn.setVisibility(LinearLayout.INVISIBLE);
            currentMode = IN_NORMAL;
            removeExeBtn.setVisibility(LinearLayout.INVISIBLE);
            cancelBtn.setVisibility(LinearLayout.INVISIBLE);
            setPlaylistAdapter();
            refresh();
        }
    };
    
    /**
     * In normal mode, reuses the BACK handling in onKeyDown; only the keyCode argument is read
     * there, not the event. In other modes the press is only logged.
     */
    private OnClickListener backBtnListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentMode == IN_NORMAL) {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SOFT_LEFT);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            } else {
                Log.w(tag,"currentMode = " + currentMode);
            }
        }
    };
    
    /**
     * Sends PLAYER_NEXT or PLAYER_PREVIOUS with the current index, and the service picks the
     * neighbouring song.
     */
    private OnClickListener nextBtnEXClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Toast.makeText(PlayNow.this, "next", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.putExtra("cmd", PlayerService.PLAYER_NEXT);
            intent.putExtra("playlist_name", playlist_name);
            intent.putExtra("playlist_path", playlist_path);
            intent.putExtra("song_index", current_position);
            intent.setClass(PlayNow.this, PlayerService.class);
            startService(intent);
        }
    };
    
    private OnClickListener prevBtnEXClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Toast.makeText(PlayNow.this, "prev", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.putExtra("cmd", PlayerService.PLAYER_PREVIOUS);
            intent.putExtra("playlist_name", playlist_name);
            intent.putExtra("playlist_path", playlist_path);
            intent.putExtra("song_index", current_position);
            intent.setClass(PlayNow.this, PlayerService.class);
            startService(intent);
        }
    };
    
    /**
     * The icon is changed right away, but current_status itself changes only when the next
     * broadcast arrives.
     */
    private OnClickListener playBtnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(tag, "playBtn click");
            if (isCompleted) {
                Log.i("AAA", "isComplete!");
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.intent.action.progress-sso");
                registerReceiver(receiver, filter);
                receiverRegistered = true;
            }
            // auto = pause/play; stop = queue restoration / play;
            if (current_status == PlayerService.PLAYER_PLAY) { // to pause (current status play)
                Toast.makeText(getApplication(), getResources().getString(R.string.plackback_pause),
                        Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.putExtra("cmd", PlayerService.PLAYER_PAUSE);
                intent.putExtra("playlist_name", playlist_name);
                intent.putExtra("playlist_path", playlist_path);
                intent.putExtra("song_index", current_position);
                intent.setClass(PlayNow.this, PlayerService.class);
                startService(intent);
                playBtn.setImageResource(R.drawable.playback_play_mini_selector);
            } else if (current_status == PlayerService.PLAYER_PAUSE) { // to play (current status pause)
                Toast.makeText(getApplication(), getResources().getString(R.string.playback_play),
                        Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.putExtra("cmd", PlayerService.PLAYER_PAUSE);
                intent.putExtra("playlist_name", playlist_name);
                intent.putExtra("playlist_path", playlist_path);
                intent.putExtra("song_index", current_position);
                intent.setClass(PlayNow.this, PlayerService.class);
                startService(intent);
                playBtn.setImageResource(R.drawable.playback_pause_mini_selector);
            } else if (current_status == PlayerService.PLAYER_STOP) { // to play (current status stop/run first)
                Log.d(tag,"current status = stop");
                if (currentMode == IN_NORMAL) {
                    Intent intent = new Intent();
                    if (isCompleted) {
                        intent.putExtra("cmd", PlayerService.PLAYER_PLAY);
                        isCompleted = false;
                        Log.i("AAA", "play!");
                    } else {
                        intent.putExtra("cmd", PlayerService.PLAYER_RESTORE);
                    }
                    intent.putExtra("playlist_name", playlist_name);
                    intent.putExtra("playlist_path", playlist_path);
                    intent.putExtra("song_index", 0);
                    intent.setClass(PlayNow.this, PlayerService.class);
                    startService(intent);
                }
            }
        }
    };
    
    /**
     * The final volume is applied on release with no flags. While dragging, only positions of 8
     * and up are applied immediately: FLAG_SHOW_UI shows the system volume panel while
     * the stream is below 9. For example, dragging from 7 to 8 with the stream at 7 sets 8 and
     * shows the panel, while 9 to 10 is set silently.
     */
    private OnSeekBarChangeListener volSeekChangeListener = new OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int vol = seekBar.getProgress();
            Log.d(tag,"vol = " + vol);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int vol = seekBar.getProgress();
            if (vol >= 8) {
                if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) >=9 ) {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);    
                } else {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, AudioManager.FLAG_SHOW_UI);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar){
            
        }
    };
    
    /**
     * These focus listeners swap each button between its focused and its normal icon.
     */
    private OnFocusChangeListener homeBtnFocusListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                homeBtn.setImageResource(R.drawable.ic_menu_home_white);
            } else {
                homeBtn.setImageResource(R.drawable.ic_menu_home);
            }
        }
    };
    
    private OnFocusChangeListener previousBtnFocusListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                previousBtn.setImageResource(R.drawable.arrow_left_select);
            } else {
                previousBtn.setImageResource(R.drawable.arrow_left);
            }
        }
    };
    
    private OnFocusChangeListener nextBtnFocusListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                nextBtn.setImageResource(R.drawable.arrow_right_select);
            } else {
                nextBtn.setImageResource(R.drawable.arrow_right);
            }
        }
    };
    
    private OnFocusChangeListener multiBtnFocusListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                multiBtn.setImageResource(R.drawable.mutidata_white);
            } else {
                multiBtn.setImageResource(R.drawable.mutidata);
            }
        }
    };
    
    /**
     * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs del_songs on a
     * worker thread. The progress dialog cannot be cancelled, which keeps list, del_list and
     * del_item_no from changing while the worker reads them. Afterwards the page returns to normal
     * mode and reloads the rows from the rewritten M3U file.
     */
    class DeleteTask extends AsyncTask<String, String, String> {
        
        @Override
        protected void onPreExecute() {
            // Display progress dialog
            waitDialog = ProgressDialog
                    .show(PlayNow.this,
                            "",
                            getResources().getString(R.string.saving_playlist), true, false);
        }
        
        @Override
        protected String doInBackground(String... params) {
            del_songs();
            return null;
        }
        
        @Override
        protected void onPostExecute(String result) {
            waitDialog.dismiss();
            currentMode = IN_NORMAL;
            setPlaylistAdapter();
            refresh();
            refresh_extra_menu();
        }
    }
    
    /**
     * Marks every row selected and copies list into del_list, or clears every mark and empties
     * del_list. del_item_no is not touched, and DELETE_ALL does nothing. The adapter is notified
     * on the UI thread afterwards.
     */
    class CB_modified extends AsyncTask<Integer, String, String> {

        @Override
        protected String doInBackground(Integer... params) {
            if (params[0]==SELECT_ALL) {
                for (HashMap<String, Object> selectedRes : list) {
                    selectedRes.remove("CHECKBOX");
                    selectedRes.put("CHECKBOX", "selected");
                    del_list.clear();
                    del_list.addAll(list);
                }
            } else if (params[0]==DESELECT_ALL) {
                for (HashMap<String, Object> selectedRes : list) {
                    selectedRes.remove("CHECKBOX");
                    selectedRes.put("CHECKBOX", "");
                    del_list.clear();
                }
            } else if (params[0]==DELETE_ALL) {
                
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(String result) {
            playlist_adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Asks for confirmation before deleting. Confirming starts DeleteTask on the thread pool, and
     * cancelling only shows a toast.
     */
    private void showOptionMenu() {
        AlertDialog.Builder b2 = new AlertDialog.Builder(this);
        b2.setTitle(getResources().getString(R.string.delete_song_title));
        b2.setMessage(getResources().getString(R.string.alert_dialog_delete_msg));
        b2.setPositiveButton(getResources().getString(R.string.alert_dialog_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	DeleteTask task = new DeleteTask();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
            }
        });
        b2.setNegativeButton(getResources().getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(PlayNow.this, getResources().getString(R.string.alert_dialog_cancel), Toast.LENGTH_SHORT).show();
            }
        });
        AlertDialog dialog = b2.create();
        dialog.show();
    }
    
    /**
     * Precondition: each bar's background must be an AnimationDrawable, or the cast throws
     * ClassCastException.
     */
    private void animate(Object ob, boolean status) {
        AnimationDrawable anim = (AnimationDrawable) ob;
        if (status) {
            anim.start();
        } else {
            anim.stop();
        }
    }
    
    /**
     * Creates a new receiver and registers it for the service's progress action. onResume calls it
     * again after onPause has cleared the receiver.
     */
    private void reg() {
        receiver = new MyReceiver();
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.progress-sso");
        registerReceiver(receiver, filter);
        receiverRegistered = true;
        Log.v(tag,"註冊監聽器");
    }
    
    /**
     * Shown when a broadcast carries "asking". The user's answer goes back to the service as
     * PLAYER_ALLOW_DOWNLOAD or PLAYER_DENY_DOWNLOAD.
     */
    private void downloadConfirm() {
        new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setTitle(R.string.transmission_alert_label)
        .setMessage(R.string.transmission_alert_txt)
        .setPositiveButton(R.string.transmission_alert_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                command_sender(PlayerService.PLAYER_ALLOW_DOWNLOAD);
            }
        })
        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                command_sender(PlayerService.PLAYER_DENY_DOWNLOAD);
            }
        })
        .show();
    }
    
    /**
     * Returns true only for a mobile connection. getActiveNetworkInfo returns null when no network
     * is active; the resulting exception is caught and the method returns false.
     */
    public boolean connectionIs3G(){
        ConnectivityManager CM = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = CM.getActiveNetworkInfo();
        boolean result = false;
        try {
            int netType = activeNetworkInfo.getType();
            if(netType == ConnectivityManager.TYPE_MOBILE) {
                result = true;
            } else if(netType == ConnectivityManager.TYPE_WIFI) {
                result = false;
            } else {
                result = false;
            }
        } catch (Exception e) {
            Log.v(tag, "取得連線類型失敗" +e.getMessage());
        }
        return result;
    }
    
    /**
     * Rereads the M3U file into a fresh list and adapter, and shows the empty-list hint only when
     * there are no rows. Item.PlaylistItem.ITEMS lists the row keys that are bound, in order, to
     * the title, length and checkbox views.
     */
    private void setPlaylistAdapter(){
        Log.v(tag, "setplaylistadapter getsong");
        list = getSongs();
        if(list.size() == 0){
            hint.setVisibility(View.VISIBLE);
        }
        else
            hint.setVisibility(View.GONE);
        
        playlist_adapter = new CustomListAdapter(this, list, R.layout.playlist_item,
                Item.PlaylistItem.ITEMS, 
                new int[] { R.id.song_title, R.id.song_length , R.id.CheckBox1});
        playlist.setAdapter(playlist_adapter);
    }
    
    /**
     * Same rebuild as setPlaylistAdapter without touching the hint. The rows' checkbox state still
     * comes from currentMode inside getSongs.
     */
    private void setMultiPlaylistAdapter(){
        Log.v(tag, "setmultiplaylist getsong");
        list = getSongs();
        playlist_adapter = new CustomListAdapter(this, list, R.layout.playlist_item,
                Item.PlaylistItem.ITEMS,
                new int[] { R.id.song_title, R.id.song_length, R.id.CheckBox1 });
        playlist.setAdapter(playlist_adapter);
    }

    /*
     * 取歌曲列表
     */
    public static ArrayList<HashMap<String, Object>> getSongs(){
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        
        // default checkbox state of items that are not playing
        String content = "";
        // The default checkbox state is "gone" in normal mode and "" (unchecked) in multi-select
        // mode; IN_DELETE also gets "".
        if (currentMode == IN_NORMAL) {
            content = "gone";
            need_download_list.clear();
        } else if (currentMode == IN_MULTI_SELECT) {
            content = "";
        }
        
        try {
            Log.v(tag, playlist_path);
            M3Uparser mp = new M3Uparser();
            M3Uparser.M3UHolder mh = mp.parseFile(new File(playlist_path));
            for (int i = 0; i < mh.getSize(); i++) {
            
                String title = mh.getName(i);
                String url = mh.getUrl(i);
                MediaPlayer player = new MediaPlayer();
                HashMap<String, Object> selectedRes = new HashMap<String, Object>();
                if (!"".equals(title)) {
                    // Drops everything from the last newline on, so "Song\nmore" becomes "Song".
                    int index = title.lastIndexOf("\n");
                    if (index != -1) {
                        title = title.substring(0, index);
                    }
                    selectedRes.put("Title", title);
                    // 由雲端下來所需的
                    String scout = url.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.ABOX_PLAYLIST + playlist_name);
                    Log.w(tag, "scout= " + scout);
                    File file = new File(scout);
                    // 檢查local有無此檔案
                    if (file.exists()) {
                        Log.w(tag, "exist");
                        selectedRes.put("Local_path", scout);
                        //get length
                        try {
                            FileInputStream inputStream = new FileInputStream(file);
                            try {
                                player.setDataSource(inputStream.getFD());
                            } finally {
                                inputStream.close();
                            }
                            player.prepare();
                            // getDuration is in milliseconds and is shown as m:ss with the seconds
                            // padded: 185000 ms is 185 s, shown as "3:05". Minutes are not wrapped
                            // into hours, so 3700 s is shown as "61:40".
                            int sec = player.getDuration()/1000;
                            Log.w(tag, "duration= " + sec);
                            String show = "";
                            if (sec%60 < 10){
                                show = (sec/60) + ":0" + sec%60;
                            } else {
                                show = (sec/60) + ":" + sec%60; 
                            }
                            selectedRes.put("Length", show);
                            player.reset();
                            player.release();
                            
                        } catch (Exception e) {
                           Log.d(tag, "Async get length failed.");
                           Log.d(tag, "error: " + e.getMessage());
                        }
                    } else {
                        //only for information record purpose.
                        selectedRes.put("Local_path", url);
                        
                        // needs download; add to download queue.
                        selectedRes.put("Length", playNow.getResources().getString(R.string.synchronization));
                        if (currentMode == IN_NORMAL) {
                            if(!downloading) {
                                need_download_list.add(selectedRes);
                            }
                            String song_path = url;
                            try {
                                // Cuts the URL just after its last '3', so "x/song.mp3?t=1"
                                // becomes "x/song.mp3". A URL with no '3' gives lastIndexOf -1 and
                                // an empty string.
                                song_path = song_path.substring(0, song_path.lastIndexOf("3") + 1);
           
                                // add to database.
                                if (!DataBaseHelper.getInstance()
                                        .searchPlaylistTable(playlist_name,song_path)){
                                    DataBaseHelper
                                        .getInstance()
                                        .addPlaylistDownload(playlist_name,
                                            scout,
                                                song_path);
                                }
                            } catch (Exception e) {
                                Log.w(tag, "searching failed : " + e.getMessage());
                            }
                        }
                    }
                    // "Path" always keeps the URL exactly as written in the M3U file. del_songs
                    // uses it both as the database key and to find the local file.
                    selectedRes.put("Path", url);
                //check whether the display is currently selected or not.
                
                    if (i == current_position && currentMode == IN_NORMAL && current_status == PlayerService.PLAYER_PLAY && playing_playlist.equals(playlist_path)) {
                        selectedRes.put("CHECKBOX", "playing");
                        Log.d(tag, "目前正在播放 " + current_position + " " + selectedRes.get("Title"));
                        
                    } else{
                        selectedRes.put("CHECKBOX", content);
                    }
                    list.add(selectedRes); 
                }
                player.release();
            }
        } catch (Exception e) {
            // parsing failed; return the songs collected so far
        }
        return list;
    }
    
    /*
     * 清單排序(BY NAME)
     */
    public static  void sortByName(ArrayList<HashMap<String, Object>> list) {
        Comparator<HashMap<String, Object>> comparator = new FileInfoListComparator.SortByDisplayName();
        Collections.sort(list, comparator);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added to the menu; returning true still lets the menu be displayed.
        getMenuInflater();
        return true;
    }
    
    /*
     * 到新增音樂頁面
     */
    private void add_songs() {
        if(current_status == PlayerService.PLAYER_PLAY){
            command_sender(PlayerService.PLAYER_STOP);
        }
        Bundle bundle = new Bundle();
        bundle.putString("from", "PlayNow");
        bundle.putString("playlist_name", playlist_name);
        bundle.putString("playlist_path", playlist_path);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(this, ResourceList.class);
        ViewManager.unRegister(this);
        startActivity(intent);
        finish();
    }
    
    /**
     * Both stop playback, set the mode, and rebuild the rows so that getSongs applies the matching
     * checkbox state.
     */
    private void turn_to_delete_mode(){
        command_sender(PlayerService.PLAYER_STOP);
        currentMode = IN_DELETE;
        setMultiPlaylistAdapter();
        multiBtn.setSelected(false);
    }
    
    private void turn_to_multi_mode(){
        command_sender(PlayerService.PLAYER_STOP);
        currentMode = IN_MULTI_SELECT;
        setMultiPlaylistAdapter();
        multiBtn.setSelected(false);
    }
    
    /**
     * Runs on DeleteTask's worker thread. It works out which rows survive, removes each selected
     * row from the list and the database, deletes its local file unless a survivor still uses the
     * same file, and finally rewrites the M3U file from the survivors.
     */
    private  void del_songs() {
/*
 * Part 1. Set Variables.
 */
        ArrayList<HashMap<String, Object>> payload = list;
        ArrayList<HashMap<String, Object>> still_alive = new ArrayList<HashMap<String, Object>>();
        
        // still_alive == survivors (remember them)
        for (int i = 0; i < payload.size(); i++) {
            if (!del_item_no.contains(i+"")) {
                still_alive.add(payload.get(i));
            }
        }
        
        for (HashMap<String, Object> temp : del_list) {
            // Each selected row has its own try, so a failure on one row does not stop the others
            // from being deleted.
            try {
/*
 * Part 2-1. Remove the song from payload.
 */
                payload.remove(temp);
                
                // remove from db.
                // temp.get("Path").toString() is the same as the data in db
                DataBaseHelper.getInstance().RemoveFromPlaylistTable(playlist_name, temp.get("Path").toString());
                
/*
 * Part 2-2. Find the path of the song and remove it.
 */      
                String path = temp.get("Path") + "";
                path = path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.ABOX_PLAYLIST + playlist_name);
                
                // A file shared by a surviving row is kept. For example, if two rows both point at
                // /p/a.mp3 and only one is deleted, the file stays on disk.
                boolean hasSong = false;
                // check for deleted songs (do NOT remove the song since it DO EXIST in the playlist.)
                for (int i = 0; i < still_alive.size(); i++) {
                    if (temp.get("Local_path").toString().trim().equals(still_alive.get(i).get("Local_path").toString().trim())) {
                        hasSong = true;
                    }
                }
                File target = new File(path);
                if (!hasSong && target.exists()) {
                    target.delete();
                }
            } catch (Exception e) {
                Log.v(tag, "error: "+ e.getMessage());
            }
        }
/*
 * Part 4. Rewrite the m3u file using the 'survivors' (those who are not deleted).
 */
        String filePath = PlayNow.playlist_path; 
        
        // Writes "#EXTM3U", then for each survivor an "#EXTINF:-1, <Title>" line followed by its
        // Local_path. Downloaded songs are therefore written with their local path; for example, a
        // single survivor A gives "#EXTM3U\n#EXTINF:-1, A\n<local path of A>\n".
        try {
            String charset = "UTF-8";
            int buffer_size = 8192;
            FileOutputStream out = new FileOutputStream(filePath);
            OutputStreamWriter osw = new OutputStreamWriter(out, charset);
            new BufferedWriter(osw, buffer_size);
            String RawData = "#EXTM3U\n"; 
            Log.v(tag, "=========剩餘音樂=========");
            for (HashMap<String, Object> test : still_alive) {
                String title = test.get("Title").toString();
                int index = title.lastIndexOf("\n");
                if (index != -1) {
                    title = title.substring(0, index -1);
                }
                Log.d(tag, "title= " + test.get("Title"));
                Log.i(tag, "loca_path= " + test.get("Local_path"));
                Log.w(tag, "path= " + test.get("Path"));
            
                RawData += "#EXTINF:-1, " + test.get("Title") +"\n";
                RawData += test.get("Local_path") +"\n";
            }
            Log.v(tag, "=========||||||=========");
            out.write(RawData.getBytes());
            out.close();
        } catch (Exception e) {
            Log.w(tag, "" + e.getMessage());
        }
    }
    
    /**
     * Stops playback if it is playing or paused, then replaces this page with SortMusicView for
     * the same playlist.
     */
    private void sort() {
        if( current_status == PlayerService.PLAYER_PLAY || current_status == PlayerService.PLAYER_PAUSE ){
            command_sender(PlayerService.PLAYER_STOP);
        }
        playBtn.setImageResource(R.drawable.playback_play_mini_selector);
        Bundle bundle = new Bundle();
        bundle.putString("from", "PlayNow");
        bundle.putString("playlist_name", playlist_name);
        bundle.putString("playlist_path", playlist_path);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(this, SortMusicView.class);
        ViewManager.unRegister(this);
        startActivity(intent);
        finish();
    }
    
    /**
     * Asks for a playlist name. OK only shows the entered text as a toast, hides the keyboard and
     * notifies the adapter; Cancel just hides the keyboard.
     */
    public void create_playlist() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.new_playlist_title));
        final EditText editText = new EditText(this);
        editText.setText("");
        alert.setView(editText);
        alert.setMessage(getResources().getString(R.string.new_playlist_view));
        alert.setCancelable(false);
        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // 確定的話編輯文字方塊中的文字
                Toast.makeText(getApplication(), editText.getText(), Toast.LENGTH_SHORT).show();
                //隱藏键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                playlist_adapter.notifyDataSetChanged();
            }
        };
        DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //隱藏键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        };
        alert.setPositiveButton("確定", OkClick);
        alert.setNegativeButton("取消", CancelClick);
        alert.show();
    }
    
    /**
     * Saves the loop flag, and unregisters the receiver only if completion has not already done
     * so, since unregistering twice throws. The receiver is then set to null so onResume registers
     * a new one. The lock flags decide whether the next resume shows SecurityNo.
     */
    @Override
    protected void onPause() {
        super.onPause();
        previous_position = -1;
        quit = true;
        try {
            save_record();
            if(!isCompleted || receiverRegistered) {
                unregisterReceiver(receiver);
            }
            receiver = null;
            receiverRegistered = false;
        } catch (Exception e) {
            Log.w(tag, "取消註冊失敗" + e.getMessage());
            Log.w(tag, "error : " + e.getMessage());
        }
        if(change){
            stillInThisPage = false;
        }
        else{

            MPortalMain.checkDevicePass = false;
            stillInThisPage = true;
        }
    }
    
    /**
     * Ends the analytics session opened in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
    
    /**
     * Returns true for HOME and BACK, consuming them, and passes every other key to the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            homeKeyPressed = true;            
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // BACK first closes any open wait dialog, then leaves multi-select mode if it is
            // active, and otherwise returns to Playlists.
            if(waitDialog!=null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
            if (currentMode == IN_MULTI_SELECT) {
                currentMode = IN_NORMAL;
                setPlaylistAdapter();
                refresh();
                refresh_extra_menu();
            } else {
                ViewManager.unRegister(this);
                Bundle bundle = new Bundle();
                //next play_playlist needs this key.
                bundle.putString("last_time_playlist_path", playlist_path);
                bundle.putString("last_time_playlist_name", playlist_name);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setClass(this, Playlists.class);
                if(getIntent().getStringExtra("last_location") != null){
                    intent.putExtra("last_location", getIntent().getStringExtra("last_location"));
                }
                startActivity(intent);
                finish();
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
    
    /**
     * IN_DELETE has no menu state of its own; it is only logged.
     */
    private void refresh_extra_menu() {
        if (currentMode == IN_NORMAL) {
            extra_menu_layout.setVisibility(View.GONE);
        } else if (currentMode == IN_MULTI_SELECT) {
            extra_menu_layout.setVisibility(View.VISIBLE);
        } else {
            Log.i(tag, "cant handle, currentMode = " + currentMode);
        }
    }
    
    /**
     * Shows SecurityNo when a device lock is set, has not been passed, and the page was paused
     * without leaving it. It then restores the loop icon, registers a new receiver if onPause
     * cleared it, and asks the service to download any queued songs.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(tag, "onResume");
        if (MPortalMain.hasDeviceLock && !MPortalMain.checkDevicePass && stillInThisPage) {
            change = true;
            startActivity(new Intent(this, SecurityNo.class));
        } else {
            change = false;
        }

        try {
            restore_record();
            if (looping) {
                loopBtn.setImageResource(R.drawable.playback_loop_all_selector);
            } else {
                loopBtn.setImageResource(R.drawable.playback_loop_off_selector);
            }
        } catch (Exception e) {
            Log.w(tag, "讀取偏好設定失敗, " + e.getMessage());
        }
        
        if(receiver == null) {
            reg();
        }
        
        if(need_download_list.size()>0){
            command_sender(PlayerService.PLAYER_DOWNLOAD);
            need_download_list.clear();
        }
    }
    
    /*
     * adapter要先設好才能呼叫 此function視為adapter內容有些微變動
     */
    private void refresh() {
        playlist_adapter.reset(list);
        playlist_adapter.notifyDataSetChanged();
    }
 /*
  * refresh 的過程會calling getsongs() 視為adapter內容變很多
  */
    private void super_refresh() {
        Log.v(tag,"super refresh getsong");
        list = getSongs();
        playlist_adapter.reset(list);
        playlist_adapter.notifyDataSetChanged();
    }
    
    /**
     * Every service command carries the playlist name, path and current song index, so the service
     * always knows which playlist it refers to.
     */
    private void command_sender(int cmd) {
        Intent intent = new Intent();
        intent.putExtra("cmd", cmd);
        intent.putExtra("playlist_name", playlist_name);
        intent.putExtra("playlist_path", playlist_path);
        intent.putExtra("song_index", current_position);
        intent.setClass(PlayNow.this, PlayerService.class);
        startService(intent);
    }
    
    /**
     * Loop state is kept under "pref_music_loop" in the private "pref" file and defaults to off.
     * commit writes it synchronously during onPause.
     */
    private void restore_record(){
        SharedPreferences settings = getSharedPreferences("pref", Context.MODE_PRIVATE);
        boolean loop_status = settings.getBoolean("pref_music_loop", false);
        Log.v(tag, "循環紀錄為: " + loop_status);
        looping = loop_status;
    }
    
    private void save_record(){
        SharedPreferences settings = getSharedPreferences("pref", Context.MODE_PRIVATE);
        settings.edit().putBoolean("pref_music_loop", looping).commit();
    }
    
    /**
     * Both orientations use the same layout. setContentView discards the old view tree, so the
     * views and listeners are found and wired again, the volume bar is reset, any selection mode
     * is left, and the rows are rebuilt.
     */
    @Override
    public void onConfigurationChanged(Configuration _newConfig) {
        anime_status = false;
        if (_newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.playnow);
            findviews();
            setlistener();
        } else {
            setContentView(R.layout.playnow);
            findviews();
            setlistener();
        }
        init();
        if (currentMode == IN_DELETE || currentMode == IN_MULTI_SELECT) {
            reset_delete();
        }
        setPlaylistAdapter();
        super.onConfigurationChanged(_newConfig);
    }
    
    private void reset_delete() {
        del_list.clear();
        del_item_no.clear();
        multiBtn.setVisibility(LinearLayout.INVISIBLE);
        currentMode = IN_NORMAL;
        if (removeExeBtn != null) {
            removeExeBtn.setVisibility(LinearLayout.INVISIBLE);
        }
        if (cancelBtn != null) {
            cancelBtn.setVisibility(LinearLayout.INVISIBLE);
        }
    }
    
    /**
     * Only acts outside normal mode. It drops the selection and rebuilds the rows and menu, so
     * callers may call it unconditionally.
     */
    private void reset() {
        if (currentMode != IN_NORMAL) {
            del_list.clear();
            del_item_no.clear();
            currentMode = IN_NORMAL;
            setPlaylistAdapter();
            refresh_extra_menu();
        }
    }
    
    
    
    /**
     * Registered without a handler, so onReceive runs on the main thread and may touch views
     * directly. Each broadcast carries the times in milliseconds, the status, loop flag, playlist
     * path, song index and title, plus optional "update" and "asking" flags.
     */
    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            bundle.getInt("progress");
            int pass = bundle.getInt("elapsed_time");
            int total = bundle.getInt("total_time");
      
            seekbarProgress.setMax(total);
            seekbarProgress.setProgress(pass);
            
            // Elapsed milliseconds are shown as m:ss: 65000 becomes 65 s, shown as "1:05".
            int temp_time = pass/1000;
            String temp = "";
            if (temp_time %60 < 10 ) {
                temp = (temp_time/60) + ":0" + temp_time %60;
            } else {
                temp = (temp_time/60) + ":" + temp_time %60;
            }
            elapsed_time.setText("" + temp);
            
            temp_time = total/1000;
            if (temp_time %60 < 10 ) {
                temp = (temp_time/60) + ":0" + temp_time %60;
            } else {
                temp = (temp_time/60) + ":" + temp_time %60;
            }
            
            total_time.setText("" + temp);
            
            current_status = bundle.getInt("playback_status");
            looping = bundle.getBoolean("loop_all"); 
            String path = bundle.getString("playlist_path");
            playing_playlist = bundle.getString("playlist_path");
            current_title = bundle.getString("song_title");
            track_title.setText(current_title);
            // The position is taken only from broadcasts for this page's playlist, so another
            // playlist's index is never applied to these rows.
            if (playlist_path.equals(path)) {
                current_position = bundle.getInt("song_index");
                
                try {
                    // When the current row is not yet marked "playing", the marker has moved. A
                    // worker thread rereads the rows and hands them to update_handler, and
                    // updating prevents a second reload from starting meanwhile.
                    if((list.get(current_position).get("CHECKBOX")).toString() !="playing" 
                            && !updating 
                            && currentMode == IN_NORMAL
                            && current_status == PlayerService.PLAYER_PLAY) {
                        updating = true;
                        new Thread(new Runnable(){

                            @Override
                            public void run() {
                                updating = true;
                                Log.v(tag,"run getsong");
                                ArrayList<HashMap<String, Object>> songs = getSongs();
                                Message m = new Message();
                                m.obj = songs;
                                Bundle data = new Bundle();
                                m.setData(data);
                                update_handler.sendMessage(m);
                            }
                        }).start();
                    }
                } catch (Exception e){
                    Log.w(tag, "checking song_index failed " +e.getMessage());
                }
                
                if(current_position != previous_position) {
                    previous_position = current_position;
                }
            }
            
            Log.i("AAA", "current status: " + current_status);
            Log.i("AAA", "current position: " + current_position);
            Log.i("AAA", "list size: " + list.size());
            Log.i("AAA", "pass: " + pass + " total: " + total);
            
            // Detects the end of the last playing song without looping: for 4 rows, index 3 with total
            // 180000 and elapsed 179600 leaves 400 ms, which is under 500. The service is sent
            // PLAYER_ENDPLAY, the labels and the row marker are cleared, and the receiver
            // unregisters itself, with isCompleted recording that for later re-registration.
            if(current_status == PlayerService.PLAYER_PLAY && current_position == list.size() - 1 && total - pass <500 && !looping) {
                Log.i("AAA", "最後一首歌且不循環，停下來");
                
                elapsed_time.setText("0:00");
                total_time.setText("0:00");
                track_title.setText("");
                
                current_status = PlayerService.PLAYER_ENDPLAY;
                command_sender(current_status);
                
                list.get(current_position).remove("CHECKBOX");
                list.get(current_position).put("CHECKBOX", "gone");
                playlist_adapter.notifyDataSetChanged();
                
                playBtn.setImageResource(R.drawable.playback_play_mini_selector);
                isCompleted = true;
                receiverRegistered = false;
                
                unregisterReceiver(receiver);
                
            }
            
            // The bar animations start or stop only when the playing state differs from
            // anime_status.
            if (current_status == PlayerService.PLAYER_PLAY) {
                if (!anime_status) {
                    anime_status = true;
                    Drawable ob1 = bar1.getBackground();
                    Drawable ob2 = bar2.getBackground();
                    Drawable ob3 = bar3.getBackground();
                    animate(ob1,anime_status);
                    animate(ob2,anime_status);
                    animate(ob3,anime_status);
                    
                }
                
            } else {
                if (anime_status) {
                    anime_status = false;
                    Drawable ob1 = bar1.getBackground();
                    Drawable ob2 = bar2.getBackground();
                    Drawable ob3 = bar3.getBackground();
                    animate(ob1,anime_status);
                    animate(ob2,anime_status);
                    animate(ob3,anime_status);
                }
            }
            
            
            // "update" asks for a full reread of the playlist, for example so that a finished
            // download shows its real length instead of the syncing label.
            if (bundle.getBoolean("update")) {
                super_refresh();
            }
            
            // "asking" opens the download confirmation dialog, whose answer is sent back to the
            // service.
            asking = bundle.getBoolean("asking");
            if (asking) {
                downloadConfirm();
                asking = false;
            }
        }

    }

    
    
    /**
     * Prepares a MediaPlayer on the given path off the UI thread. Failures are only logged, and
     * the result is always null.
     */
    class read_length extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            MediaPlayer player = new MediaPlayer(); 
            try {
              player.setDataSource(params[0]);
              player.prepare();
            } catch (Exception e) {
                Log.d(tag, "Async get length failed.");
            }
            return null;
            
        }
        
        @Override
        protected void onPostExecute(String result) {
        }
    }
    
    /**
     * doInBackground does no work and returns null.
     */
    class SendTask extends AsyncTask<ArrayList<HashMap<String, Object>>, String, String> {
        
        @Override
        protected String doInBackground(ArrayList<HashMap<String, Object>>... params) {
            return null;
        }
    }
    
    
}
