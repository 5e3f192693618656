/*
 * Activity that shows a file list screen for adding items to a named playlist, under a custom
 * title bar. onCreate reads playlist_path, playlist_name and from out of the launching intent's
 * extras, binds the views, registers with ViewManager and writes the playlist name into the title.
 * The home button and the Back key both unregister from ViewManager and finish, then start another
 * screen (the home button only when needed). The Home key sets homeKeyPressed and brings up the
 * launcher. The list view sits in a static field shared by all instances and is cleared on
 * destroy.
 */
package com.cyvato.school.tcpa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvato.school.tcpa.domain.DomainController;
import com.cyvato.school.tcpa.environment.Item;
import com.cyvato.school.tcpa.view.list.CustomListAdapter;

import java.util.ArrayList;
import java.util.List;

public class FilePicker extends Activity{
	
	private DomainController domain;
	
	private TextView title;
	/**
	 * Static, so it outlives the activity that set it. onDestroy clears it only while it still
	 * belongs to that activity.
	 */
	static ListView filelist = null;
	
	private ImageButton homeBtn = null;
	private ImageButton selectAllBtn = null;
	
	public boolean resumeOnHomeKey = false;
	public boolean backgroundApplication = false;
	public boolean homeKeyPressed = false;
	public Item.ApplicationSecurity applicarionSecurity = new Item.ApplicationSecurity();
	
	public static CustomListAdapter filelist_adapter = null;
	
	private List<String> MyFilelist = new ArrayList<String>();
	private static String currentURI = "/dav/webdav/php";
	private String playlist_name = "";
	private String playlist_path = "";
	private String from = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.filepicker);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.filepicker_title); 
		// Extras are optional. Without them playlist_name stays empty and the title shows only its
		// prefix. If a key is absent, Bundle.getString returns null and that null is what gets
		// stored.
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null){
			playlist_path = bundle.getString("playlist_path");
			Log.v("debug_tag", "播放清單位置= "+playlist_path);
			playlist_name = bundle.getString("playlist_name");
			Log.v("debug_tag", "播放清單名稱= "+playlist_name);
			from = bundle.getString("from");
			Log.v("debug_tag", "來源= "+from);
		}
		
		
		filelist = (ListView)this.findViewById(R.id.FilePickerView);
		
		homeBtn = (ImageButton)this.findViewById(R.id.HomeBtn);
		selectAllBtn = (ImageButton)this.findViewById(R.id.SelectAllButton);
		
		title = (TextView)this.findViewById(R.id.FilePickerTitleLabel);
		title.setText("新增至"+playlist_name);
		ViewManager.register(this);
		homeKeyPressed = false;
		this.onAttachedToWindow();
		
		homeBtn.setOnClickListener(homeBtnItemClickListener);
		
		
		this.load_file();
	}
	
	private void load_file(){
	}
	
	private View.OnClickListener homeBtnItemClickListener = new View.OnClickListener(){
		public void onClick(View view){
			ViewManager.unRegister(FilePicker.this);
			FilePicker.this.finish();
			// CyvaTo is started only when ViewManager does not already hold it, so going home does
			// not stack a second copy.
			if (!ViewManager.contains("CyvaTo")) {
				FilePicker.this.startActivity(new Intent(FilePicker.this, CyvaTo.class));
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		boolean result = true;
		// Home is consumed here: the flag is set and the launcher is started explicitly, and
		// returning true keeps the superclass from handling the key.
		if(keyCode == KeyEvent.KEYCODE_HOME)
		{
			
			homeKeyPressed = true;
			
			Intent home = new Intent();
			home.setAction(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);
		}else if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back does not simply return to the previous activity. After finishing, it starts
			// PlayNow with a trash extra set to "trash".
			ViewManager.unRegister(FilePicker.this);
			finish();
			Bundle bundle = new Bundle();
			bundle.putString("trash", "trash");
			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(FilePicker.this, PlayNow.class);
			startActivity(intent);
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	protected void onDestroy() {
		// A newer FilePicker may already have replaced the static list view. It is cleared only
		// when it was created with this activity as its context, so a live instance's view is not
		// dropped.
		if (filelist != null && filelist.getContext() == this) {
			filelist = null;
		}
		super.onDestroy();
	}
	
}
