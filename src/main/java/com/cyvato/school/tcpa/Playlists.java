/*
 * Shows the saved .m3u playlists as a list, lets the user create, rename, multi-select and delete
 * them, and drives PlayerService through a mini player bar. Every playback command goes out as a
 * startService intent built by command_sender, carrying the current playlist name, path and song
 * index. Progress comes back through MyReceiver, which updates the bar, the time labels, the title
 * and the bar animation. The receiver is registered in onResume and unregistered in onPause or
 * when the last song ends. currentMode switches the list between single-tap play (IN_NORMAL) and
 * checkbox selection (IN_MULTI_SELECT), with del_list holding the checked rows.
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
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cyvato.school.tcpa.environment.Item;
import com.cyvato.school.tcpa.environment.SiteEnum;
import com.cyvato.school.tcpa.environment.SiteEnum.ListSortType;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.service.ApplicationSecurity;
import com.cyvato.school.tcpa.service.FileInfoListComparator;
import com.cyvato.school.tcpa.service.IconParser;
import com.cyvato.school.tcpa.service.PlayerService;
import com.cyvato.school.tcpa.service.db.DataBaseHelper;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.view.list.CustomListAdapter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Playlists extends Activity {
	private static String tag="Playlists";
	
	/**
	 * Static so that other code can reach the list view and its adapter; both are replaced each
	 * time setSingleAdapter or setMultiAdapter rebuilds the list.
	 */
	static ListView playlist_List = null;
	public static CustomListAdapter playlist_ListAdapter = null;
	/**
	 * Loaded from preferences by read_pref; when true, MyReceiver does not stop playback at the
	 * end of the last song.
	 */
	private boolean looping= false;
	/**
	 * Set when MyReceiver ends playback itself and unregisters; the play button uses it to
	 * register the receiver again, and command_sender clears it.
	 */
	private boolean isCompleted= false;
	
	/**
	 * Directory that holds the playlist files; file paths are built by plain concatenation, so it
	 * is expected to end with a separator.
	 */
	private static final String PLAYLIST_PATH = CyvaToEnv.ABOX_PLAYLIST;
	/**
	 * Set only by the add-list button, so that send_to_playnow tells PlayNow to start in the
	 * stopped state.
	 */
	private boolean isAddList = false;
	//buttons of head
	private ImageButton homeBtn = null;
	private ImageButton backBtn = null;
	private ImageButton refreshBtn = null;
	private ImageButton multiBtn = null;
	private ImageButton playnowBtn = null;
	
	/**
	 * change and stillInThisPage pass state from onResume to onPause for the device lock check;
	 * see onResume.
	 */
	private boolean change =false;
    private boolean stillInThisPage=false;
    
    public boolean resumeOnHomeKey = false;
	public boolean backgroundApplication = false;
	public boolean homeKeyPressed = false;
	public ApplicationSecurity applicarionSecurity = new ApplicationSecurity();

	
	//bottom buttons
	private Button file_process= null;
	private Button file_add= null;
	private Button file_select_all= null;
	
	private Button file_ok= null;
	private Button file_cancel= null;
	
	private Button addListBtn;
	
	private LinearLayout extra_menu_layout = null;
	private LinearLayout extra_menu_select_layout= null;
	
	public ImageButton favorite_filesdownloadBtn = null;
	private List<String> MyPlaylist = new ArrayList<String>();
	/**
	 * One of IN_NORMAL, IN_DELETE or IN_MULTI_SELECT; it decides what a row tap does, which
	 * adapter refresh builds, and what the back key does.
	 */
	private int currentMode = IN_NORMAL;
	private static final int IN_NORMAL= 0;
	private static final int IN_DELETE= 1;
	private static final int IN_MULTI_SELECT= 2;
	private boolean IS_SELECT_ALL= false;	
	/**
	 * Row maps for the current adapter, keyed NAME, itemText, itemType, PATH, image, COUNT and, in
	 * selection mode, CHECKBOX; rebuilt from disk on every adapter switch.
	 */
	private ArrayList<HashMap<String, Object>> list=new ArrayList<HashMap<String, Object>>();
	/**
	 * Rows chosen for delete or rename. These are the same map objects as in list, so changing
	 * CHECKBOX on a row also changes the entry held here.
	 */
	private ArrayList<HashMap<String, Object>> del_list= new ArrayList<HashMap<String, Object>>();
	/**
	 * Playlist the player service last reported or was last given; command_sender sends these with
	 * every command, and the Play Now button reopens them.
	 */
	private String last_time_playlist_path= "";
	private String last_time_playlist_name= "";
	private Button leftBtn= null;
	private Button rightBtn= null;
	private TextView elapsed_time= null;
	private TextView total_time= null;
	private ImageView hint= null;
	
	/**
	 * Song index and status as last reported by PlayerService through MyReceiver; prev, next, seek
	 * and play decide what to send from current_status.
	 */
	private int current_position;
	private int current_status;
	private String current_title= "";
	
	/**
	 * Used by the list focus listener to post the jump to the first row.
	 */
	private Handler focus_alternate_handler= new Handler();
	
	/**
	 * Handles the "android.intent.action.progress-sso" broadcast from the player. Time values in
	 * the extras are in milliseconds.
	 */
	public class MyReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle= intent.getExtras();
			
			int pass;
			int total;
			
			bundle.getInt("progress");
			pass= bundle.getInt("elapsed_time");
			total= bundle.getInt("total_time");
			
			String temp;
			int temp_time;
			
			// The progress bar runs from 0 to the track length in ms, so its value can be sent
			// back unchanged as seek_time in seekbarChange.
			seekbarProgress.setMax(total);
			seekbarProgress.setProgress(pass);
			
			// Milliseconds become m:ss with a zero-padded seconds field. For example, pass = 65432
			// gives 65 s, then 1 and 5, shown as "1:05"; total = 245000 gives "4:05".
			temp_time= pass/ 1000;
			if((temp_time%60) < 10){
				temp= temp_time/ 60+ ":0"+ (temp_time%60);
			}else{
				temp= temp_time/ 60+ ":"+ (temp_time%60);
			}
			elapsed_time.setText(temp);
			
			temp_time= total/ 1000;
			if((temp_time%60) < 10){
				temp= temp_time/ 60+ ":0"+ (temp_time%60);
			}else{
				temp= temp_time/ 60+ ":"+ (temp_time%60);
			}
			total_time.setText(temp);
			
			bundle.getString("playlist_path");
			
			// These fields are overwritten on every broadcast, so the list page follows whatever
			// playlist the service is actually playing.
			last_time_playlist_path= bundle.getString("playlist_path");
			last_time_playlist_name= bundle.getString("playlist_name");			
			
			current_status= bundle.getInt("playback_status");
			current_position= bundle.getInt("song_index");
			
			// The title and play icon updates are kept inside try so that a failure here only logs
			// a warning and the end-of-list check below still runs.
			try{
				current_title= bundle.getString("song_title");
				track_title.setText(current_title);
			
				if(current_status == PlayerService.PLAYER_PLAY){
					playBtn.setImageResource(R.drawable.playback_pause_mini_selector);
				}else{
					playBtn.setImageResource(R.drawable.playback_play_mini_selector);
				}
			}catch(Exception e){
				Log.w(tag, "設定標題失敗, "+ e.getMessage());
			}
			Log.i(tag, "current status: "+ current_status);
			Log.i(tag, "current position: "+ current_position);
			Log.i(tag, "pass: "+ pass+ " total: "+ total);
			// last song almost finished and not looping: end playback
			if(current_status== PlayerService.PLAYER_PLAY && current_position== PlayerService.song_list.size()-1 && total-pass< 500 && !looping){
				elapsed_time.setText("0:00");
				total_time.setText("0:00");
				track_title.setText("");
				current_status= PlayerService.PLAYER_ENDPLAY;
				command_sender(current_status);
				playBtn.setImageResource(R.drawable.playback_play_mini_selector);
				
				isCompleted= true;
				// After this call onPause may find the receiver already gone; that is why its
				// unregister is wrapped in try.
				unregisterReceiver(receiver);
			}

			// anime_status records the last state given to the bars, so their frame animations are
			// started or stopped only when playback changes state, not on every broadcast.
			if(current_status== PlayerService.PLAYER_PLAY){
				if(!anime_status){
					anime_status= true;
					Drawable ob1= bar1.getBackground();
					Drawable ob2= bar2.getBackground();
					Drawable ob3= bar3.getBackground();
					animate(ob1, anime_status);
					animate(ob2, anime_status);
					animate(ob3, anime_status);
				}
			}else{
				if(anime_status){
					anime_status= false;
					Drawable ob1= bar1.getBackground();
					Drawable ob2= bar2.getBackground();
					Drawable ob3= bar3.getBackground();
					animate(ob1, anime_status);
					animate(ob2, anime_status);
					animate(ob3, anime_status);
				}
			}
		}
	}
    
    /**
     * Reads the "pref" preferences file; a missing "pref_music_loop" key means no looping.
     */
    private void read_pref() {
        SharedPreferences settings = getSharedPreferences("pref", 0); 
        
        looping= settings.getBoolean("pref_music_loop", false);
	}
    
    /**
     * Starts the Flurry session here and ends it in onStop, so each visible period of the page
     * counts as one session with one "MusicBox" event.
     */
    @Override
    protected void onStart(){
    	super.onStart();
    	FlurryAgent.onStartSession( this, "YOUR_FLURRY_API_KEY" );
        FlurryAgent.logEvent( "MusicBox" );
    }
    
	/**
	 * Expects the launching intent to carry extras; the last playlist name and path are used only
	 * when both keys are present. Views must be looked up before init and setlistener because both
	 * read them, and the adapter is built last so the list is ready before ViewManager.register.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.playlist_list_ex);
		getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,android.view.WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.playlist_list_title);
		Bundle bundle = this.getIntent().getExtras();
		if (bundle.containsKey("last_time_playlist_path")&& bundle.containsKey("last_time_playlist_name")) {
			last_time_playlist_path= bundle.getString("last_time_playlist_path");
			last_time_playlist_name= bundle.getString("last_time_playlist_name");
		}
		
		findviews();
		
		init();
		
		setlistener();
		setSingleAdapter();
				
		ViewManager.register(this);
		
		homeKeyPressed = false;
        onAttachedToWindow();
        
        this.read_pref();
	}
	
	/**
	 * A long press opens the rename/delete dialog for that row in any mode.
	 */
	private AdapterView.OnItemLongClickListener playlist_longclick_listener= new AdapterView.OnItemLongClickListener() {
		
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			final HashMap<String, Object> selectedRes = (HashMap<String, Object>)parent.getAdapter().getItem(position);
			showContextDialog(selectedRes);
			return true;
		}
	};
	
	/**
	 * Lists the playlist_longclick array. The choice is matched by comparing the chosen label with
	 * the rename string, so any entry that is not rename is treated as delete.
	 */
	private void showContextDialog(final HashMap<String, Object> selectedRes){
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(selectedRes.get("NAME").toString());
		
		b.setItems(R.array.playlist_longclick, new DialogInterface.OnClickListener() {
	        
	       @Override
	   	public void onClick(DialogInterface dialog, int which) {
	        		String[] items= getResources().getStringArray(R.array.playlist_longclick);
	        		if(items[which].equals(getResources().getString(R.string.context_menu_rename))){
	        			//do rename
	        			
	        			stop_download();
	        			
	        			rename_playlist(selectedRes);
	        		}else{
	        			//do delete
	        			del_list.add(selectedRes);
	    				// Delete reuses the batch path: the row is added to del_list and
	    				// CB_modified removes the file and its folder off the UI thread, then
	    				// refreshes.
	    				new CB_modified().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, DELETE_ALL);
	        		}
	    		}
	    });
		
		AlertDialog dialog = b.create();
		dialog.getListView().setBackgroundColor(Color.WHITE);
		dialog.show();
	}
	
	/**
	 * Sets the volume bar range to 0..max for the music stream and starts it at the current level,
	 * so bar steps match volume steps one to one.
	 */
	private void init(){
		mAudioManager= (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		max_vol= mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		Log.d(tag, "max vol = "+max_vol);
		vol_seek.setMax(max_vol);
		
		current_vol= mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		vol_seek.setProgress(current_vol);
	}
	
	private ImageButton nextBtnEX = null;
	private TextView track_title= null;
	private ImageButton prevBtnEX = null;
	private ImageButton playBtn= null;
	private SeekBar seekbarProgress= null;
	private SeekBar vol_seek= null;
	/**
	 * Fills the view fields from the layout; every other method assumes this has run.
	 */
	private void findviews(){
		playlist_List = (ListView) this.findViewById(R.id.PlaylistView);
		homeBtn = (ImageButton) this.findViewById(R.id.homeBtn);
		backBtn = (ImageButton) this.findViewById(R.id.backBtn);
		refreshBtn = (ImageButton) this.findViewById(R.id.refreshBtn);
		multiBtn = (ImageButton) this.findViewById(R.id.multiBtn);
		playnowBtn = (ImageButton) this.findViewById(R.id.Playlist_FilesButton);
		
		elapsed_time= (TextView) findViewById(R.id.elapsed_time);
		total_time= (TextView) findViewById(R.id.total_time);
		
		seekbarProgress = (SeekBar) findViewById(R.id.SeekBarProgress);
		hint= (ImageView) findViewById(R.id.first_hint);
		
		
		track_title= (TextView) findViewById(R.id.track_title);
		vol_seek= (SeekBar) findViewById(R.id.vol_seekbar);
		
		prevBtnEX= (ImageButton) findViewById(R.id.prevBtnEX);
		nextBtnEX= (ImageButton) findViewById(R.id.nextBtnEX);
		
		playBtn = (ImageButton) this.findViewById(R.id.playBtn);
		
		bar1= (ImageView) findViewById(R.id.bar1);
		bar2= (ImageView) findViewById(R.id.bar2);
		bar3= (ImageView) findViewById(R.id.bar3);
		
		file_process= (Button) findViewById(R.id.file_process);
		file_add= (Button) findViewById(R.id.file_add);
		file_select_all= (Button) findViewById(R.id.file_select_all);
		extra_menu_layout= (LinearLayout) findViewById(R.id.extra_menu_layout);
		
		file_ok= (Button) findViewById(R.id.file_ok);
		file_cancel= (Button) findViewById(R.id.file_cancel);
		extra_menu_select_layout= (LinearLayout) findViewById(R.id.extra_menu_select_layout);
		empty_text = (TextView)findViewById(R.id.EmptyTextView);
		
		
		addListBtn = (Button) findViewById(R.id.addListBtn);
	}

	/**
	 * Wires list rows, header buttons, player controls, the volume bar and the bottom buttons.
	 * currentMode starts at IN_NORMAL to match the single-mode adapter built next in onCreate.
	 */
	private void setlistener(){
		playlist_List.setOnItemClickListener(listViewOnItemClickListener);
		playlist_List.setOnItemLongClickListener(playlist_longclick_listener);
		homeBtn.setOnClickListener(homeBtnItemClickListener);
		backBtn.setOnClickListener(backBtnClick);
		refreshBtn.setOnClickListener(refreshBtnClick);
		
		
		multiBtn.setOnClickListener(multiBtnClickListener);
		playnowBtn.setOnClickListener(playnowBtnClick);
		currentMode = IN_NORMAL;
		homeBtn.setOnFocusChangeListener(homeBtnFocusListener);
		
		playlist_List.setOnFocusChangeListener(new View.OnFocusChangeListener() {                                                  
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if(hasFocus) {
			        // Posting at the front of the queue moves the selection to the first row as
			        // soon as the list gains focus, ahead of other queued UI work.
			        focus_alternate_handler.postAtFrontOfQueue(new Runnable() {
				        @Override
				        public void run() {
				        	playlist_List.setSelection(0);
				        }
					});
		                     
		         }
		    }
		
		});
		
		
		seekbarProgress.setOnSeekBarChangeListener(seekbarChange);
		seekbarProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_color));
		prevBtnEX.setOnClickListener(prevBtnClickListener);
		nextBtnEX.setOnClickListener(nextBtnClickListener);
		playBtn.setOnClickListener(playBtnClickListener);
		
		vol_seek.setOnSeekBarChangeListener(volSeekChangeListener);
		
		file_select_all.setOnClickListener(FileSelectAllClick);
		file_add.setOnClickListener(FileAddClick);
		file_process.setOnClickListener(FileProcessClick);
		
		addListBtn.setOnClickListener(addListBtnClick);
	}
	
	/**
	 * Sends PLAYER_RENAME_BREAK to PlayerService before a playlist is renamed.
	 */
	private void stop_download(){
		command_sender(PlayerService.PLAYER_RENAME_BREAK);
	}
	
	/**
	 * Asks for a new name, prefilled with the current one, and hands the rename to RenamePlaylist.
	 * The keyboard is hidden on both buttons because the dialog cannot be cancelled any other way.
	 */
	private void rename_playlist(final HashMap<String, Object> selectedRes){
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.context_menu_rename));
		final EditText editText= new EditText(this);
		
		//get filename
		final String name = selectedRes.get("NAME").toString();
		editText.setText(name);
		editText.setSingleLine(true);
		alert.setView(editText);
		alert.setMessage(getResources().getString(R.string.alert_dialog_rename_msg));
		alert.setCancelable(false);
		
		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String new_name= editText.getText().toString();
				Log.w(tag, "new name = "+ new_name);
           		
           		String s= "";
           		ArrayList<String> payload= new ArrayList<String>();
           		payload.add(name);
           		payload.add(new_name);
           		s= s+ selectedRes.get("PATH");
           		// Only the "name.m3u" part of the path is replaced. For example, /lists/Road.m3u
           		// renamed to Trip becomes /lists/Trip.m3u.
           		String new_path= s.replace(name+".m3u", new_name+".m3u");
           		
           		payload.add(s);
           		payload.add(new_path);
           		
           		s= "";
           		s= s+ selectedRes.get("NAME");
           		
           		// When the renamed list is the one the player knows, STOP is sent first, still
           		// carrying the old name and path, and only then are the stored values moved to the
           		// new ones.
           		if(s.equals(last_time_playlist_name)){
           			command_sender(PlayerService.PLAYER_STOP);
           			last_time_playlist_name= new_name;
           			last_time_playlist_path= new_path;
           		}
           		
           		// Payload order is fixed: old name, new name, old path, new path; doInBackground
           		// reads it by these indexes.
           		RenamePlaylist task= new RenamePlaylist();
           		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payload);
				
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
        };
        
        DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener() {
			@Override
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
	 * Every player command goes through here except seek, which needs an extra value. Sending any
	 * command clears isCompleted.
	 */
	private void command_sender(int cmd){
		if(isCompleted){
			isCompleted= false;
		}
		
		Intent intent= new Intent();
		intent.putExtra("cmd", cmd);
		intent.putExtra("playlist_name", last_time_playlist_name);
		intent.putExtra("playlist_path", last_time_playlist_path);
		intent.putExtra("song_index", current_position);
		intent.setClass(this, PlayerService.class);
		this.startService(intent);
	}
	
	/**
	 * Applies the bar value to the music stream volume when a drag ends.
	 */
	private OnSeekBarChangeListener volSeekChangeListener= new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int vol= seekBar.getProgress();
			Log.d(tag, "vol = "+vol);
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Live changes below 8 are ignored while dragging and only take effect on release
			// through onStopTrackingTouch. From 8 up, the system volume panel is shown only while
			// the stream is still below 9.
			int vol= seekBar.getProgress();
			if(vol < 8)
				return;
			
			if(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)>= 9){
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
			}else{
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, AudioManager.FLAG_SHOW_UI);
			}
		}
    };
    
    /**
     * Shared with RenamePlaylist, which opens it before the work and dismisses it afterwards.
     */
    ProgressDialog waitDialog= null;
	/**
	 * Renames a playlist file and its folder of the same name off the UI thread, then returns to
	 * normal mode and reloads the list.
	 */
	class RenamePlaylist extends AsyncTask<ArrayList<String>, String, String> {
    	@Override
    	protected void onPreExecute() {
    		
    		waitDialog= ProgressDialog.show(
    			Playlists.this,
	            "",
	            getResources().getString(R.string.msg_progress_loading),
	            true,
	            false);
    	}

		@Override
    	protected String doInBackground(ArrayList<String>... arg) {
    		// The second payload item, the new name, is read but then reused as a scratch string
    		// for the folder paths.
    		String name= arg[0].get(0);
    		String s= arg[0].get(1);
    		String old_path= arg[0].get(2);
    		String new_path= arg[0].get(3);
    		
    		// The database entry is dropped under the old name before the file moves.
    		DataBaseHelper.getInstance().RemovePlaylist(name);
    		
    		File file= new File(old_path);
    		file.renameTo(new File(new_path));
    		
    		//old download folder path
    		s= old_path.replace(".m3u", "");
    		// The folder path is the playlist path without ".m3u". For example, /lists/Road.m3u
    		// and /lists/Trip.m3u give /lists/Road being renamed to /lists/Trip. The renameTo
    		// results are not checked.
    		old_path= s;
    		
    		s= new_path.replace(".m3u", "");
    		new_path= s;
    		
    		File file1= new File(old_path);
			file1.renameTo(new File(new_path));   
    		
			return null;
    	}

    	@Override
    	protected void onPostExecute(String result) {
    		// Runs on the UI thread, so the mode and button can be reset before refresh rebuilds
    		// the single-mode list.
    		currentMode = IN_NORMAL;
    		multiBtn.setSelected(false);
			refresh();
			
    		waitDialog.dismiss();
    	}
    }
	
	
	/**
	 * Seeks only when the finger is lifted, so dragging does not flood the service. The bar
	 * position is already in ms because MyReceiver sets the max to the track length.
	 */
	private OnSeekBarChangeListener seekbarChange= new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// A seek is sent only while playing; when paused or stopped, releasing the bar sends
			// nothing.
			if(current_status== PlayerService.PLAYER_PLAY){
				int seek_time= seekbarProgress.getProgress();
				
				Intent intent= new Intent();
				intent.putExtra("cmd", PlayerService.PLAYER_SEEK);
				intent.putExtra("playlist_name", last_time_playlist_name);
				intent.putExtra("playlist_path", last_time_playlist_path);
				intent.putExtra("song_index", current_position);
				intent.putExtra("seek_time", seek_time);
				intent.setClass(Playlists.this, PlayerService.class);				
				startService(intent);
			}
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}
    };
        
    private ImageView bar1= null;
	private ImageView bar2= null;
	private ImageView bar3= null;
	
	/**
	 * Whether the bar animations are running; only MyReceiver changes it.
	 */
	boolean anime_status= false;
	/**
	 * Expects each bar's background to be an AnimationDrawable; starts it when status is true and
	 * stops it otherwise.
	 */
	private void animate(Object ob, boolean status){
		AnimationDrawable anim= (AnimationDrawable) ob;
		if(status){
			anim.start();
		}else{
			anim.stop();
		}
	}
	
	private int max_vol= 0;
	private int current_vol= 0;
	private AudioManager mAudioManager;
	/**
	 * Created afresh on each onResume; null until the first resume.
	 */
	private MyReceiver receiver= null;
	
	/**
	 * The bottom process button opens the option menu only when at least one row is checked;
	 * otherwise it shows a short toast.
	 */
	private OnClickListener FileProcessClick= new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(del_list.size() == 0){
				Toast.makeText(getApplicationContext(), R.string.file_select_nothing, Toast.LENGTH_SHORT).show();
			}else{
				showOptionMenu();
			}
		}
	};
	
	private OnClickListener FileAddClick= new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			create_playlist();
		}
	};
	
	/**
	 * Same as file_add but marks the launch so PlayNow opens the new list stopped.
	 */
	private OnClickListener addListBtnClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			isAddList = true;
			create_playlist();
		}
	};
	
	/**
	 * Toggles between checking and clearing every row and flips the button label to match.
	 */
	private OnClickListener FileSelectAllClick= new OnClickListener() {
		
		@Override
		public void onClick(View v) {			
			if(IS_SELECT_ALL){
				deselect_all();
				IS_SELECT_ALL= false;
				file_select_all.setText(getString(R.string.file_select_all_text));
			}else{
				select_all();
				IS_SELECT_ALL= true;
				file_select_all.setText(getString(R.string.file_deselect_all_text));
			}
		}
	};
		
	/**
	 * Chooses the command from the last reported status. STOP becomes RESTORE, and PAUSE or PLAY
	 * both send PAUSE, so PAUSE acts as a toggle in the service. After the end of the list,
	 * isCompleted leads to PLAY. Any other case sends -1.
	 */
	private OnClickListener playBtnClickListener= new OnClickListener() {
	
		@Override
		public void onClick(View v) {
			// The receiver was unregistered when the list ended, so progress updates resume only
			// if it is registered again before the command goes out.
			if(isCompleted){
    			IntentFilter filter = new IntentFilter();
    			filter.addAction("android.intent.action.progress-sso");
    			registerReceiver(receiver, filter);
    		}
			
			int cmd= -1;
			if(current_status== PlayerService.PLAYER_STOP){
				cmd= PlayerService.PLAYER_RESTORE;
			}else if(current_status== PlayerService.PLAYER_PAUSE){
				cmd= PlayerService.PLAYER_PAUSE;
			}else if(current_status== PlayerService.PLAYER_PLAY){
				cmd= PlayerService.PLAYER_PAUSE;
			}else if(isCompleted){
				cmd= PlayerService.PLAYER_PLAY;
			}
			command_sender(cmd);
		}
	};
		
	/**
	 * Previous and next are sent only while playing; in any other state the buttons do nothing.
	 */
	private OnClickListener prevBtnClickListener= new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(current_status== PlayerService.PLAYER_PLAY){
				command_sender(PlayerService.PLAYER_PREVIOUS);
			}
		}
	};
		
	private OnClickListener nextBtnClickListener= new OnClickListener() {
	
		@Override
		public void onClick(View v) {
			if(current_status== PlayerService.PLAYER_PLAY){
				command_sender(PlayerService.PLAYER_NEXT);
			}
		}
	};

	private TextView empty_text = null;
	/**
	 * Rebuilds the rows from disk for single mode, using three view ids with no checkbox, and
	 * shows the empty-folder text when no playlist exists.
	 */
	private void setSingleAdapter() {
		list= getPlaylists();
		FileInfoListComparator sorter = FileInfoListComparator.getComparator();
		// Sort type 0 is set on the shared comparator before each sort, so both adapters always
		// sort the same way.
		ListSortType sort = SiteEnum.toSortType(0);
		FileInfoListComparator.setSort(sort);
		Collections.sort(list, sorter);
		if(list.size() ==0){
			empty_text.setText(getString(R.string.empty_folder_playlists));
		}else{
			empty_text.setText("");
		}
		playlist_ListAdapter = new CustomListAdapter(this, list, 
				R.layout.playlist_listitem,
				Item.Playlist.ITEMSS,
				new int[] {
						R.id.PlaylistImageView, R.id.PlaylistTextView, R.id.PlaylistSongCount 
		});
		playlist_List.setAdapter(playlist_ListAdapter);
	}
	
	/**
	 * Same reload and sort as setSingleAdapter but binds a fourth view, the checkbox, for
	 * selection mode. Rows start without a CHECKBOX key, so nothing is checked.
	 */
	private void setMultiAdapter(){
		list= getPlaylists();
		FileInfoListComparator sorter = FileInfoListComparator.getComparator();
		ListSortType sort = SiteEnum.toSortType(0);
		FileInfoListComparator.setSort(sort);
		Collections.sort(list, sorter);
		for (HashMap<String, Object> selectedRes : list) {
			Log.i(tag, selectedRes.get("NAME").toString());
		}
		
		
		playlist_ListAdapter = new CustomListAdapter(this, list, 				
				R.layout.playlist_listitem,
				Item.Playlist.ITEMS,
				new int[] {
						R.id.PlaylistImageView, R.id.PlaylistTextView, R.id.PlaylistSongCount, R.id.CheckBox1
				});
		playlist_List.setAdapter(playlist_ListAdapter);
	}
	
	
	/**
	 * Counts the non-empty entry names that M3Uparser returns for the file. An exception stops the
	 * count and returns the entries found so far, so an unreadable file gives 0.
	 */
	public static int getSongsCount(String path){
		ArrayList<String> songs = new ArrayList<String>();
		try{
			M3Uparser mp = new M3Uparser();
			M3Uparser.M3UHolder mh = mp.parseFile(new File(path));
			for (int i = 0; i < mh.getSize(); i++) {
				String title = mh.getName(i);
				if(!"".equals(title)){
					int index= title.lastIndexOf("\n");
					if(index != -1){
						// Trims each title at its last newline. This does not change the count,
						// which depends only on the title being non-empty.
						title= title.substring(0, index-1);
					}
					
					Log.v(tag, "title = "+title);
					songs.add(title);
				}
			}
		} catch (Exception e) {
			Log.w(tag, "get songs amount failed : "+ e.getMessage());
		} 
		
		return songs.size();
	}
	
	/**
	 * Makes sure the playlist folder and its .nomedia file exist, then builds one row per file
	 * accepted by PlaylistFilter. Names containing "._" are skipped. A missing or empty folder
	 * gives an empty list.
	 */
	public static ArrayList<HashMap<String, Object>> getPlaylists(){
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		
		File home = new File(PLAYLIST_PATH);
		if( !home.exists() ){
			Log.v(tag, "目錄不存在, 建立一個");
			home.mkdir();
		}
		// An existing folder or .nomedia file is left as it is; failing to create the marker only
		// logs.
		File test= new File(PLAYLIST_PATH+ ".nomedia");
		if(!test.exists()){	//這是為了隱藏無用掃瞄到的內容
			try {
				Log.v(tag, "沒有 .nomedia 檔案, 建立一個");
				test.createNewFile();
			} catch (Exception e) {
				Log.w(tag, e.getMessage());
			}
		}
		
		if( home.listFiles(new PlaylistFilter()).length > 0 ) {
			for (File file : home.listFiles(new PlaylistFilter())) {
				int count = 0;
				HashMap<String, Object> selectedRes = new HashMap<String, Object>();
				// For example, Road.m3u gives NAME "Road", and a file named "._Road.m3u" gives no
				// row.
				if(file.getName().lastIndexOf("._") == -1){
					String f= file.getName().replace(".m3u", "");
					selectedRes.put("NAME", f);	
					selectedRes.put("itemText", f);
					selectedRes.put("itemType", false);
	
					try {
						// If resolving the canonical path throws, the row is still added but with
						// no PATH and a count of 0; later code that reads PATH expects it to be
						// present.
						selectedRes.put("PATH", file.getCanonicalPath());
						count = Playlists.getSongsCount(file.getCanonicalPath());	
					} catch (Exception e) {
						Log.v(tag, e.getMessage());
					}
					
					selectedRes.put("image", IconParser.file_Icon("m3u")+"");
					// The count label is a display string built around the number, for example "共
					// 12 首" for 12 songs.
					selectedRes.put("COUNT", "共 " + count + " 首");
					list.add(selectedRes);
		
					
					Log.v(tag, "name= "+selectedRes.get("NAME"));			
					Log.v(tag, "path= "+selectedRes.get("PATH"));
				}
			}
			
			return list;
		} else
			return list;
	}
		
	/**
	 * In normal mode a tap opens the playlist in PlayNow. In selection mode it toggles the row's
	 * CHECKBOX marker and its membership in del_list. Taps in IN_DELETE do nothing.
	 */
	private AdapterView.OnItemClickListener listViewOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final HashMap<String, Object> selectedRes = (HashMap<String, Object>)parent.getAdapter().getItem(position);
			String name= selectedRes.get("NAME").toString();
			String path= selectedRes.get("PATH").toString();
			
			
			switch(currentMode){					
				case IN_NORMAL:
					send_to_playnow(path, name);
					return;
					
				case IN_MULTI_SELECT:
					// A row counts as checked only when CHECKBOX is exactly "selected"; a missing
					// key or "" means unchecked.
					if("selected".equals(selectedRes.get("CHECKBOX"))){
						if(del_list.contains(selectedRes)){
							del_list.remove(selectedRes);
							Log.v(tag, "del "+ selectedRes.get("NAME"));
						}
						
						selectedRes.remove("CHECKBOX");
						selectedRes.put("CHECKBOX", "");
					}else{
						selectedRes.remove("CHECKBOX");
						selectedRes.put("CHECKBOX", "selected");
						if(!del_list.contains(selectedRes)){
							del_list.add(selectedRes);
							Log.v(tag, "add "+ selectedRes.get("NAME"));
						}
					}
					
					// Keeps the select-all label in step with manual taps. For example, with 3
					// playlists, checking the third row makes del_list size 3, so the button
					// offers deselect all.
					if(del_list.size() == list.size()){
						IS_SELECT_ALL= true;
						file_select_all.setText(getString(R.string.file_deselect_all_text));
					}else{
						IS_SELECT_ALL= false;
						file_select_all.setText(getString(R.string.file_select_all_text));
					}
					
					
					playlist_ListAdapter.notifyDataSetChanged();
					return;
			}
		}
	};
	
	/**
	 * Created on the UI thread, so the playlist file is written on a worker thread in
	 * create_playlist while PlayNow is opened from the main thread here.
	 */
	private Handler new_playlist_handler= new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle= new Bundle();
			bundle= msg.getData();
			String name= bundle.getString("name");
			String path= bundle.getString("path");
			send_to_playnow(path, name);
		}
	};
	
	/**
	 * Opens PlayNow for the given playlist and closes this page. location is the file path.
	 */
	public void send_to_playnow(String location, String name){
		
		Bundle bundle = new Bundle();
		bundle.putString("playlist_path", location);
		bundle.putString("playlist_name", name);
		

		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(Playlists.this, PlayNow.class);
		
		// Passes the parent folder location on so that back navigation from PlayNow can return to
		// it.
		if(getIntent().getStringExtra("last_location") != null){	//if has parent folder
			intent.putExtra("last_location", getIntent().getStringExtra("last_location"));
		}
		
		if(isAddList){
			intent.putExtra("current_status", PlayerService.PLAYER_STOP);
		}
	
		// Unregisters from ViewManager before finishing, so home and back checks elsewhere no
		// longer see this page.
		ViewManager.unRegister(Playlists.this);
		startActivity(intent);
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater();
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();		
		getMenuInflater();
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Delete, cancel and create options. Cancel returns to single mode and restores the multi
	 * button's icon and state.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case R.id.delete:
				delete_playlists();
				break;

			case R.id.cancel:
				currentMode = IN_NORMAL;
				multiBtn.setImageResource(R.drawable.playnow_btn_selector);
				multiBtn.setSelected(false);
				setSingleAdapter();
				break;
				
			case R.id.create_playlist:
				create_playlist();
				break;
		}
		
		return true;
	}
		
	/**
	 * The background delete and this rebuild run at the same time, so the rebuilt list may still
	 * show files not yet removed; the task refreshes again when it finishes.
	 */
	private void delete_playlists(){
		currentMode = IN_NORMAL;
		new CB_modified().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, DELETE_ALL);
		multiBtn.setSelected(false);
		setSingleAdapter();
	}
	
	/**
	 * Runs one bulk action on del_list or list, chosen by SELECT_ALL, DESELECT_ALL or DELETE_ALL.
	 */
	class CB_modified extends AsyncTask<Integer, String, String> {
		/**
		 * Set only when at least one row was processed for deletion, so an empty del_list leaves
		 * the list as it is after the task.
		 */
		boolean del_done= false;
		@Override
		protected String doInBackground(Integer... params) {
			// Deletes each selected playlist file and then its folder of the same name without
			// ".m3u", if that folder exists.
			if(params[0]== DELETE_ALL){
				Log.w(tag, "size= "+ del_list.size());
				for (HashMap<String, Object> selectedRes : del_list) {
					//playlist
					Log.v(tag, "刪除 => "+ selectedRes.get("PATH"));
					String path= selectedRes.get("PATH").toString();
					File file= new File(path);
					file.delete();
					
					//converted folder
					path= path.replace(".m3u", "");
					// For example, /lists/Road.m3u leads to the folder /lists/Road, which
					// FileUtils.deleteFolder removes with its contents.
					File file1= new File(path);
					if(file1.exists()){
						FileUtils.deleteFolder(file1);
					}
					del_done= true;
            	}
				return null;
			}
			
			// The select and deselect paths rewrite the CHECKBOX marker on every row and clear
			// del_list each time; after select, del_list holds every row.
			for(HashMap<String, Object> res: list){
				res.remove("CHECKBOX");
				
				if(params[0] == DESELECT_ALL){
					res.put("CHECKBOX", "");				
					del_list.clear();
				}else if(params[0] == SELECT_ALL){
					res.put("CHECKBOX", "selected");				
					del_list.clear();
            		del_list.addAll(list);
				}
			}			
			
			return null;
		}
        
		@Override
        protected void onPostExecute(String result) {
        	// The adapter is notified here on the UI thread because doInBackground changes the row
        	// maps off it.
        	playlist_ListAdapter.notifyDataSetChanged();
        	
        	if(del_done){
        		currentMode = IN_NORMAL;
        		multiBtn.setSelected(false);
				refresh();        	
        	}
        }
	}
	
	
	/**
	 * Asks for a name, then writes PLAYLIST_PATH + name + ".m3u" on a worker thread and opens it
	 * in PlayNow through new_playlist_handler.
	 */
	public void create_playlist(){
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.new_playlist_title));
		final EditText editText= new EditText(this);
		editText.setText("");
		editText.setSingleLine(true);
		alert.setView(editText);
		alert.setMessage(getResources().getString(R.string.new_playlist_view));
		alert.setCancelable(false);
		
		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String name= editText.getText().toString();
				// File work stays off the UI thread; the handler message is sent only if no
				// exception occurs, so a failed write logs and does not open PlayNow.
				Thread t= new Thread(new Runnable() {
					@Override
					public void run() {
						String filePath = PLAYLIST_PATH + name + ".m3u";
	                	String charset = "UTF-8";
	            		int buffer_size = 8192;
	            		
	                	try {
				            File fp = new File(filePath);
				            // A new file gets only the "#EXTM3U" header line; an existing file of
				            // the same name is opened as it is, not overwritten.
				            if(!fp.exists()){
					            FileOutputStream out = new FileOutputStream(filePath);
					            OutputStreamWriter osw = new OutputStreamWriter(out, charset);
					            BufferedWriter mWriter = new BufferedWriter(osw, buffer_size);
					            String RawData = "#EXTM3U\n";
					            out.write(RawData.getBytes());
					            out.close();
				            }
				            Message m= new Message();
				            Bundle data= new Bundle();
				            data.putString("name", name);
				            data.putString("path", PLAYLIST_PATH + name + ".m3u");
				            m.setData(data);
				            new_playlist_handler.sendMessage(m);
			            	
		            	} catch (Exception e) {
		            		Log.w(tag, "error: "+ e.getMessage());
		            	}
					}
        		});
        		t.start();
				
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				
				// Runs right after the thread starts, before the file may exist; the list is
				// rebuilt from disk only on a later refresh.
				playlist_ListAdapter.notifyDataSetChanged();
			}
        };
        
        DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				// Cancel also drops back to normal mode and reloads the list from disk.
				currentMode = IN_NORMAL;
				
				refresh();
			}
        };
        alert.setPositiveButton(getString(R.string.alert_dialog_confirm), OkClick);
        alert.setNegativeButton(getString(R.string.alert_dialog_cancel), CancelClick);
		alert.show();
	}
	
	
	/**
	 * Closes this page and, if ResourceList is registered, that page too. MPortalMain is started
	 * only when it is not already registered, which avoids a second copy.
	 */
	private OnClickListener homeBtnItemClickListener= new OnClickListener() {		
		@Override
		public void onClick(View v) {
			ViewManager.unRegister(Playlists.this);
			
			if(ViewManager.contains("ResourceList")){
				ViewManager.unRegister(ResourceList.ma);
				ResourceList.ma.finish();
			}
			
			if(!ViewManager.contains("MPortalMain"))
				startActivity(new Intent(Playlists.this, MPortalMain.class));
			
			finish();
		}
	};
	
	/**
	 * Sends a BACK to onKeyDown; onKeyDown branches on the key code argument, so this takes the
	 * same path as the hardware back key.
	 */
	private View.OnClickListener backBtnClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			KeyEvent event= new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SOFT_LEFT);
			Playlists.this.onKeyDown(KeyEvent.KEYCODE_BACK, event);
		}
	};
	
	/**
	 * Leaves selection mode and reloads playlists from disk.
	 */
	private View.OnClickListener refreshBtnClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			currentMode = IN_NORMAL;
			multiBtn.setSelected(false);
			refresh();
		}
	};
	
	/**
	 * 重新整理清單
	 */
	private void refresh() {
		// The bottom menu is updated first, then the adapter matching the mode is rebuilt.
		// IN_DELETE rebuilds neither and only notifies the current adapter.
		refresh_extra_menu();
		
		if(currentMode == IN_NORMAL){
			setSingleAdapter();
		}else if(currentMode == IN_MULTI_SELECT){
			setMultiAdapter();
		}
		playlist_ListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Toggles selection mode. Both directions clear del_list, so checks never carry over between
	 * visits.
	 */
	private OnClickListener multiBtnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(multiBtn.isSelected()){
				del_list.clear();
				multiBtn.setSelected(false);
				currentMode = IN_NORMAL;
				setSingleAdapter();
				
				refresh_extra_menu();
			}else{
				// Entering selection mode stops the player first and shows the play icon, so a
				// playlist is not deleted or renamed while playing.
				command_sender(PlayerService.PLAYER_STOP);
				playBtn.setImageResource(R.drawable.playback_play_mini_selector);
				
				del_list.clear();								
				multiBtn.setSelected(true);
				currentMode = IN_MULTI_SELECT;
				setMultiAdapter();
				
				refresh_extra_menu();
			}
		}
	};
	
	/**
	 * Reopens the last known playlist if its file still exists; otherwise the stale name and path
	 * are cleared so later taps do nothing.
	 */
	private OnClickListener playnowBtnClick= new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!"".equals(last_time_playlist_path)){
				try{
					File file= new File(last_time_playlist_path);
					if(file.exists()){
						send_to_playnow(last_time_playlist_path, last_time_playlist_name);
					}else{
						last_time_playlist_path= "";
						last_time_playlist_name= "";
					}					
				}catch(Exception e){
					Log.w(tag, "playlist_path"+ last_time_playlist_path);
					Log.w(tag, "playlist_name"+ last_time_playlist_name);
					Log.w(tag, "error: "+ e.getMessage());
				}
			}
		}
	};
	
	/**
	 * Shows the white home icon while the button has focus, for key navigation.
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
	
	private OnFocusChangeListener multiBtnFocusListener= new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
		      if (hasFocus) {
		    	  if(currentMode == IN_DELETE){
		    		  multiBtn.setImageResource(R.drawable.mutidata_white);
		    	  }else{
		    		  multiBtn.setImageResource(R.drawable.playnow_select);
		    	  }
		      } else {
		    	  if(currentMode == IN_DELETE){
		    		  multiBtn.setImageResource(R.drawable.mutidata);
		    	  }else{
		    		  multiBtn.setImageResource(R.drawable.playnow);
		    	  }
		      }
		}
	};
	
	/**
	 * Shows the bottom select/add/process bar only in selection mode; any other mode is logged and
	 * leaves the bar as it is.
	 */
	private void refresh_extra_menu(){
		//for bottom extra menus
		if(currentMode == IN_NORMAL){
			extra_menu_layout.setVisibility(View.GONE);
		}else if(currentMode == IN_MULTI_SELECT){
			extra_menu_layout.setVisibility(View.VISIBLE);
		}else{
			Log.i(tag, "cant handle, currentMode = "+currentMode);
		}
	}

	/**
	 * Action codes passed to CB_modified; they only need to be distinct.
	 */
	private static final int SELECT_ALL= 1;
	private static final int DESELECT_ALL= 0;
	private static final int DELETE_ALL= 2;
	
	/**
	 * Checks every row on the UI thread and adds any not yet in del_list, so repeated calls add no
	 * duplicates.
	 */
	private void select_all(){
		for(HashMap<String, Object> res: list){
			res.remove("CHECKBOX");
			res.put("CHECKBOX", "selected");
			if(!del_list.contains(res)){
				del_list.add(res);
			}
		}
		playlist_ListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Clears every row's mark and removes each from del_list; entries not in list stay in
	 * del_list.
	 */
	private void deselect_all(){
		for(HashMap<String, Object> res: list){
			if(del_list.contains(res)){
				del_list.remove(res);
			}
			res.remove("CHECKBOX");
			res.put("CHECKBOX", "");
		}
		playlist_ListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 顯示清單選項功能表
	 */
	private void showOptionMenu(){
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("");
		int menu= 0;
		
		// More than one checked row gets the multi menu; zero or one gets the same menu as a long
		// press.
		if(del_list.size() > 1){
			menu= R.array.playlist_extra_menu_multi;
		}else{
			menu= R.array.playlist_longclick;
		}
		
		final String[] items= getResources().getStringArray(menu);
		b.setItems(menu, new DialogInterface.OnClickListener() {
	        
	        public void onClick(DialogInterface dialog, int which) {
	        		if(items[which].equals(getString(R.string.context_menu_rename))){
	        			//do rename	        			
	        			if(del_list.size() == 1){
	        				// Rename acts only when exactly one row is checked; with several rows
	        				// it only logs.
	        				HashMap<String, Object> res= del_list.get(0);
	        				
	        				stop_download();
	        				// The database entry is removed here and again in RenamePlaylist, both
	        				// under the old name.
	        				DataBaseHelper.getInstance().RemovePlaylist(res.get("NAME").toString());
	        				
	        				rename_playlist(res);
	        			}else{
	        				Log.d(tag, "something wrong... size = "+del_list.size());
	        			}
	        		}else if(items[which].equals(getString(R.string.context_menu_delete))){
	        			delete_playlists();
	        		}else{
	        			Log.i(tag, "select "+ items[which]);
	        		}
	    		}
	    });
		
		AlertDialog dialog = b.create();
		dialog.show();
	}
	
	private void showDeleteWarning(){
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("");
		
		
		AlertDialog dialog = b.create();
		dialog.show();
	}
	
	@Override
    protected void onResume(){
		super.onResume();
		
		// Lock check. The first resume has stillInThisPage false and shows the page. After a pause
		// that did not come from the lock screen, stillInThisPage is true and checkDevicePass is
		// false, so the next resume on a locked device opens SecurityNo, and change makes the
		// following onPause clear stillInThisPage.
		if(MPortalMain.hasDeviceLock && !MPortalMain.checkDevicePass && stillInThisPage){
			change= true;
			startActivity(new Intent(this, SecurityNo.class));
		}else{
			change= false;
		}
		playlist_ListAdapter.notifyDataSetChanged();
		
		// A new receiver is registered on every resume and paired with the unregister in onPause.
		receiver= new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.progress-sso");
		registerReceiver(receiver, filter);
    }
	
	@Override
	protected void onPause(){
		super.onPause();
		if(change){
			stillInThisPage= false;
		}else{
			MPortalMain.checkDevicePass= false;
			stillInThisPage= true;
		}
		
		// The receiver may already be unregistered after the last song ended, so failures here are
		// only printed.
		try{
    		unregisterReceiver(receiver);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
	}
	
	/**
	 * Ends the Flurry session started in onStart.
	 */
	@Override
	protected void onStop(){
		super.onStop();
		FlurryAgent.onEndSession( this );
	}
	
	/**
	 * Handles HOME and BACK itself and returns true for them; other keys go to the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnV = true;
		// Home launches the system home screen and records that the key was pressed.
		if(keyCode == KeyEvent.KEYCODE_HOME)
	    {
			homeKeyPressed = true;
			Intent mHomeIntent = new Intent();
	        mHomeIntent.setAction(Intent.ACTION_MAIN);
	        mHomeIntent.addCategory(Intent.CATEGORY_HOME);
	        startActivity(mHomeIntent);
	    }else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// In IN_DELETE or IN_MULTI_SELECT, back only returns to normal mode with the single
			// adapter and hidden bottom bar; the page stays open.
			if(currentMode == IN_DELETE){
				setSingleAdapter();
				currentMode = IN_NORMAL;
				refresh_extra_menu();
				multiBtn.setSelected(false);
			}else if(currentMode == IN_MULTI_SELECT){
				setSingleAdapter();
				currentMode = IN_NORMAL;
				refresh_extra_menu();
				multiBtn.setSelected(false);
			}else{
				ViewManager.unRegister(this);
				
				// When ResourceList is not already registered, a new one is started at the parent
				// location passed in, or at an empty URI when none was given, before this page
				// finishes.
				if(!ViewManager.contains("ResourceList")){
					Intent intent = new Intent();
					String lastLocation = "";
					
					if(getIntent().getStringExtra("last_location") != null){
						lastLocation = getIntent().getStringExtra("last_location").trim();
					}
	
					Uri uri = Uri.parse(lastLocation);
					intent.setData(uri);
					intent.setClass(this, ResourceList.class);
					startActivity(intent);
				}
				finish();
			}	
		}else{
			returnV = super.onKeyDown(keyCode, event);
		}
		return returnV;
	}
}
