/*
 * Builds the main menu screen: fourteen image buttons, each sized to a square one fifth of the
 * screen width, all sharing one click listener. That listener acts on only the favorite and
 * playlist buttons, and opens their screens only while external storage is mounted; otherwise it
 * shows a no-SD dialog. On creation it takes the shared MProtalItems from MPortalMain, loads the
 * favorites singleton and registers itself with ViewManager. A settings result writes sort and
 * animation choices to both the static site info and SettingsInfo. The back key asks for
 * confirmation before stopping CyvaToService and finishing.
 */
package com.cyvato.school.tcpa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ScrollView;

import com.cyvato.school.tcpa.environment.SiteEnum;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.service.MyFavoriteList;
import com.cyvato.school.tcpa.service.SettingsInfo;
import com.cyvato.school.tcpa.service.CyvaToService;

public class MProtalCyvatoMainFake extends Activity  {

	/**
	 * Request code that onActivityResult matches to apply the returned sort and animation
	 * settings.
	 */
	private static final int SETTINGS_MANAGER	= 0;
	
	private String tag = "MProtalCyvatoMain";

	private ScrollView scrollView;
	
	private ImageButton btnContact, btnEBook, btnGroupShared, btnHistory,
			btnMediaWizard, btnMyFavorite, btnMyPlaylist, btnRecycle,
			btnResourcelist, btnSharedLinkedManage, btnSharedManage,
			btnUChannel, btnUDrive, btnPushStation;
	
	private MProtalItems mi;
	
	public boolean animation = false;
	public boolean transmission = true;
	/**
	 * 15 * 1024 * 1024 = 15,728,640 bytes.
	 */
	public long size_limit = 15*1024*1024;
	public boolean share_notify = true;
	public boolean file_browser = true;
	public boolean video_player = true;
	public int selectedSort = 0;
	public boolean photo_upload = false;
	public boolean wifi_upload = true;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mpro_usyn_select_main);
        
        // MPortalMain.mi must already be set, because findview calls setScrollView on it straight
        // away.
        mi = MPortalMain.mi;
        
        findview();
        setListener();
        
        loadMyFavorites();
        ViewManager.register(this);
        
        onAttachedToWindow();
    }
    
    private void findview () {
    	// Hands the scroll view to the shared MProtalItems, so other screens reach it through mi
    	// rather than through this activity.
    	scrollView								= (ScrollView) findViewById(R.id.MproMain_ScrollView);
		mi.setScrollView(scrollView);
		btnContact								= (ImageButton)findViewById(R.id.btn_contact);
		btnEBook								= (ImageButton)findViewById(R.id.btn_ebook);
		btnGroupShared							= (ImageButton)findViewById(R.id.btn_groupshared);
		btnHistory								= (ImageButton)findViewById(R.id.btn_history);
		btnMediaWizard							= (ImageButton)findViewById(R.id.btn_media_wizard);
		btnMyFavorite							= (ImageButton)findViewById(R.id.btn_favorite);
		btnMyPlaylist							= (ImageButton)findViewById(R.id.btn_playlist);
		btnRecycle								= (ImageButton)findViewById(R.id.btn_recycle);
		btnResourcelist							= (ImageButton)findViewById(R.id.btn_resourcelist);
		btnSharedLinkedManage					= (ImageButton)findViewById(R.id.btn_share_link);
		btnSharedManage							= (ImageButton)findViewById(R.id.btn_share_manage);
		btnUChannel								= (ImageButton)findViewById(R.id.btn_uchannel);
		btnUDrive								= (ImageButton)findViewById(R.id.btn_cyvato_folder);
		btnPushStation							= (ImageButton) findViewById(R.id.btn_push_station);
		
		// Both sides come from the width, so buttons stay square: a 1080 px wide screen gives 216
		// x 216, and 1079 px gives 215 because of integer division.
		int imageW = CyvaToEnv.SCREEN_WIDTH/5;
		int imageH = CyvaToEnv.SCREEN_WIDTH/5;
		mainImageButtonSize(btnContact, imageW, imageH);
		mainImageButtonSize(btnEBook, imageW, imageH);
		mainImageButtonSize(btnGroupShared, imageW, imageH);
		mainImageButtonSize(btnHistory, imageW, imageH);
		mainImageButtonSize(btnMediaWizard, imageW, imageH);
		mainImageButtonSize(btnMyFavorite, imageW, imageH);
		mainImageButtonSize(btnMyPlaylist, imageW, imageH);
		mainImageButtonSize(btnRecycle, imageW, imageH);
		mainImageButtonSize(btnResourcelist, imageW, imageH);
		mainImageButtonSize(btnSharedLinkedManage, imageW, imageH);
		mainImageButtonSize(btnSharedManage, imageW, imageH);
		mainImageButtonSize(btnUChannel, imageW, imageH);
		mainImageButtonSize(btnUDrive, imageW, imageH);
		mainImageButtonSize(btnPushStation, imageW, imageH);
		
    }
    
    /**
     * Changes the button's existing layout params in place and sets them back so the new size
     * takes effect. The button must already have params from its parent layout.
     */
    private void mainImageButtonSize(ImageButton mainButton, int width, int height) {
    	ViewGroup.LayoutParams params = mainButton.getLayoutParams();
    	params.width = width;
    	params.height = height;
    	mainButton.setLayoutParams(params);
    }
    
    private void setListener () {
    	btnContact.setOnClickListener(btnClick);
		btnEBook.setOnClickListener(btnClick);
		btnGroupShared.setOnClickListener(btnClick);
		btnHistory.setOnClickListener(btnClick);
		btnMediaWizard.setOnClickListener(btnClick);
		btnMyFavorite.setOnClickListener(btnClick);
		btnMyPlaylist.setOnClickListener(btnClick);
		btnRecycle.setOnClickListener(btnClick);
		btnResourcelist.setOnClickListener(btnClick);
		btnSharedLinkedManage.setOnClickListener(btnClick);
		btnSharedManage.setOnClickListener(btnClick);
		btnUChannel.setOnClickListener(btnClick);
		btnUDrive.setOnClickListener(btnClick);
		btnPushStation.setOnClickListener(btnClick);
    }
    
    private void loadMyFavorites () {
    	// newInstance must run before refresh so that refresh has a list to fill.
    	MyFavoriteList.newInstance();					// Create singleton instance
		MyFavoriteList.refresh();
    }
	
	/**
	 * Shared by all fourteen buttons. An id other than favorite or playlist matches no case and
	 * the click does nothing.
	 */
	View.OnClickListener btnClick = new View.OnClickListener() {
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.btn_favorite:
				// FavoriteActivity opens only when isSDExist returns true; otherwise the user sees
				// the no-SD dialog.
				if(isSDExist()){
					Log.d(tag, "favorite sd 檢查通過");
					Intent favoritesActivityIntent = new Intent(MProtalCyvatoMainFake.this, FavoriteActivity.class);
					MProtalCyvatoMainFake.this.startActivity(favoritesActivityIntent);	
				}else{
					noSDDialog();
				}
				
				break;
			case R.id.btn_playlist:
				showPlaylistActivity();
				break;

			}
		}
	}; 
	
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
			
			super.onActivityResult(requestCode, resultCode, data);
			// The settings are applied unless the result is canceled and carries no data.
			if ((resultCode != RESULT_CANCELED) || (data != null)) {
				switch (requestCode) {
					case SETTINGS_MANAGER:
						// Each value is stored twice: in the static CyvaToSiteInfo fields for the
						// running app and through SettingsInfo for this site ID. If an extra is
						// missing, the sort falls back to 0 and animation to true.
						SettingsInfo settings = new SettingsInfo(CyvaToSiteInfo.ID);
						SiteEnum.ListSortType sort = SiteEnum.toSortType(data.getIntExtra("Sort", 0));
						boolean aniState = data.getBooleanExtra("Animation", true);
						CyvaToSiteInfo.ANIMATION_STATE = aniState;
						CyvaToSiteInfo.LIST_SORT = sort.toInt();
						settings.updateSortType(sort);
						settings.updateAnimationState(aniState);
						break;
						
					default:
						break;
				}
			}
	}
	
	
	private void showPlaylistActivity() {
		if(isSDExist()){
			Log.d(tag, "playlist sd 檢查通過");
			Bundle bundle = new Bundle();
			// Playlists receives this key with an empty value when it is opened from the menu.
			bundle.putString("last_time_playlist_path", "");

			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(com.cyvato.school.tcpa.MProtalCyvatoMainFake.this, Playlists.class);
			startActivity(intent);
		}else{
			noSDDialog();
		}

	}
	
	/**
	 * Returns true only when the state is exactly MEDIA_MOUNTED, so a read-only mount
	 * (MEDIA_MOUNTED_READ_ONLY) also counts as no storage.
	 */
	private boolean isSDExist() {
		boolean mExternalStorageAvailable = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // We can read and write the media
		    mExternalStorageAvailable = true;
			
		} else {
		    // The media is not mounted
		    mExternalStorageAvailable = false;			
		}
		
		return mExternalStorageAvailable;
	}	
	
	
	/**
	 * Cancelable notice whose confirm button does nothing beyond the dialog's own dismissal.
	 */
	private void noSDDialog(){

		AlertDialog.Builder localBuilder = new AlertDialog.Builder(MProtalCyvatoMainFake.this);
		localBuilder.setCancelable(true);
		localBuilder.setTitle("");
		localBuilder.setMessage(getString(R.string.nosd_deny_content));
		localBuilder.setPositiveButton(getString(R.string.nosd_confirm), new DialogInterface.OnClickListener()
	        {
	          public void onClick(DialogInterface localDialogInterface, int paramInt)
	          {
	        	// DO NOTHING
	          }
	        });
		AlertDialog localAlertDialog = localBuilder.create();
		localAlertDialog.show();
	}

	/**
	 * The back key is consumed by returning true, so the activity is not finished by default. Only
	 * the dialog's exit button ends it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog dialog;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(this.getResources().getString(R.string.exit_desc))
					
					.setNegativeButton(R.string.exit_app_title,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									// getParent() is the activity that embeds this one.
									// Unregistering and stopping the service go through it, so
									// this screen has to run inside a parent activity group.
									ViewManager.unRegister(getParent());
									getParent().getApplicationContext().stopService(new Intent(getParent(), CyvaToService.class));
									MProtalCyvatoMainFake.this.finish();
								}

							})
					.setPositiveButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
			dialog.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}



}
