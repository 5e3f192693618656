/*
 * Shows the user's favorite items as a list sorted by display name. A tap opens an item, and a
 * long press offers share or remove. A toggle button switches to a multi-file mode: taps mark rows
 * through the "itemListCheckBox" key, and the options menu then copies, moves, deletes or shares
 * the marked entries held in the static fa_Files_mdata list. Every refresh re-reads the data
 * through getMyFavorites and then either rebuilds favoriteItemListAdapter or resets it in place.
 * onStart reads the stored security setting and sends the user to SecurityHomeKey when a PIN is
 * set and the Home key was pressed before the screen came back.
 */
package com.cyvato.school.tcpa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageButton;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.cyvato.school.tcpa.command.Command;
import com.cyvato.school.tcpa.command.OpenFileCommand;
import com.cyvato.school.tcpa.domain.DomainController;
import com.cyvato.school.tcpa.environment.Item;
import com.cyvato.school.tcpa.service.ApplicationSecurity;
import com.cyvato.school.tcpa.service.FileInfoListComparator;
import com.cyvato.school.tcpa.service.MyFavoriteList;
import com.cyvato.school.tcpa.service.db.DataBaseHelper;
import com.cyvato.school.tcpa.util.AppUtils;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.util.MimeTypeParser;
import com.cyvato.school.tcpa.util.MimeTypes;
import com.cyvato.school.tcpa.view.list.CustomListAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class Favorites extends Activity{ 
	
		/**
		 * Set to the instance in onCreate, so it points at the most recently created Favorites
		 * screen.
		 */
		public static Favorites fa;
		/**
		 * Static, so the static helpers and every instance share one list view, found again in
		 * each onCreate.
		 */
		static ListView favoriteItemList = null;
		/**
		 * Replaced whenever an adapter is rebuilt (setFavoriteListAdapter,
		 * setFavoriteListAdapters, setAllCheckBox) and reused in place by the reset calls, so it
		 * always refers to the adapter currently bound to favoriteItemList.
		 */
		public static CustomListAdapter favoriteItemListAdapter = null;	
		private ImageButton homeBtn = null;

		public boolean resumeOnHomeKey = false;
		public boolean backgroundApplication = false;
		/**
		 * Set to true by onKeyDown when HOME is pressed, and read and cleared in onStart to decide
		 * whether the PIN screen must be shown.
		 */
		public boolean homeKeyPressed = false;
		/**
		 * Overwritten in onStart with the setting read from the database, so this initial value
		 * only stands until the first onStart.
		 */
		public ApplicationSecurity applicarionSecurity = new ApplicationSecurity();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// requestWindowFeature for the custom title must run before setContentView; the title
			// layout can only be installed after both.
			super.onCreate(savedInstanceState);
			
			//Custom title bar
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			
			setContentView(R.layout.favoriteslist);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);	
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.favoritelisttitle);
			// Starts as an empty list so multi-file code never sees null; the toggle button and
			// later actions replace it with freshly fetched favorites.
			fa_Files_mdata = new ArrayList<HashMap<String, Object>>();
			fa = this;

			favoriteItemList = (ListView)findViewById(R.id.FavoritesListView);
			homeBtn = (ImageButton)findViewById(R.id.HomeButton);
			
			//for multiFileProcess
			favorite_filesdownloadBtn = (ImageButton)findViewById(R.id.Favorite_FilesButton);
			
			setFavoriteListAdapter();
			// Must follow the findViewById lookups above, since it attaches listeners to
			// favoriteItemList, homeBtn and favorite_filesdownloadBtn.
			setListeners();
			// Registration lets the home and back handlers ask ViewManager which screens are open;
			// both unregister this screen before finishing.
			ViewManager.register(Favorites.this);
			homeKeyPressed = false;
			
			// Called directly so the window type set in onAttachedToWindow takes effect during
			// creation as well.
			this.onAttachedToWindow();
			homeBtn.setOnFocusChangeListener(homeBtnFocusListener);
			favorite_filesdownloadBtn.setOnFocusChangeListener(favorite_filesdownloadBtnFocusListener);
		}


	    /**
	     * Wires the tap, long-press and button handlers to the views looked up in onCreate.
	     */
	    private void setListeners(){
			favoriteItemList.setOnItemClickListener(favoriteItemClickListener);
			favoriteItemList.setOnItemLongClickListener(favoriteItemLongClickListener);
			homeBtn.setOnClickListener(homeBtnItemClickListener);
			favorite_filesdownloadBtn.setOnClickListener(favorite_filesdownloadBtnItemClickListener);
	    }
	    
	    
	    /*
	    * Sorts the favorite list items by display name
	    * 
	    *@param alist
	    */
	    public static void sortByName(ArrayList<HashMap<String, Object>> alist){
	    	// Sorts the given list in place by display name; the caller's list is reordered and
	    	// nothing is returned. An empty list is left unchanged.
	    	final Comparator<HashMap<String, Object>> SortByDisplayName = new FileInfoListComparator.SortByDisplayName();
	    	Collections.sort(alist, SortByDisplayName);
	    
	    }
	    
	    
	    /*
	    * Set listView adapter to show the myFavoriteListItem
		*/
		private void setFavoriteListAdapter() {
	    	// Every call fetches fresh data, so rebinding through this method also drops any
	    	// selection marks shown in the old adapter. It binds the ITEMS keys to five view ids,
	    	// without the CheckBox1 column.
	    	ArrayList<HashMap<String, Object>> mdata = getMyFavorites();
	        
	        sortByName(mdata);
			// The view id array lines up by index with the Item.MyFavoriteItemList.ITEMS key
			// array.
			favoriteItemListAdapter = new CustomListAdapter(this,
					mdata, 
					R.layout.favoritefile_listitem, 
					Item.MyFavoriteItemList.ITEMS,
					new int[] { R.id.FavoriteTextView, R.id.FavoriteLastModifiedTimeTextView, R.id.FavoriteFileSizeTextView, R.id.FavoriteImageView, R.id.FavoriteSyncStateImageView });			
			favoriteItemList.setAdapter(favoriteItemListAdapter);
		}

	    
		
		/*
	    * multiFileProcess button click listener
	    * 
		*/
		private OnClickListener favorite_filesdownloadBtnItemClickListener = new OnClickListener() {		
			@Override
			public void onClick(View v) {
				// With no favorites, only a toast is shown and the mode stays unchanged. Otherwise
				// the button's selected state decides whether multi-file mode is switched on or
				// off.
				if(getMyFavorites().size()==0)
					AppUtils.showToastLong(Favorites.this, R.string.favorites_no_filesprocess);
		    	else{
		    		if(favorite_filesdownloadBtn.isSelected() == false){//多檔功能
		    			// Entering the mode rebinds the list from fresh data, then warns with a
		    			// short toast for each favorite whose local file no longer exists.
		    			setFavoriteListAdapters();
		    			//check if the file exists
		    			for (int i = 0; i < getMyFavorites().size(); i++) {
							// getMyFavorites is called again on every iteration and in the loop
							// test, so n favorites cause roughly 2n+1 refreshes.
							File file= new File(getMyFavorites().get(i).get("ItemLocalPath").toString());
							if(!file.exists()){
								AppUtils.showToastShort(Favorites.this, String.format(getString(R.string.myfavorite_linkmiss),file.getName()));
							}
						}
		    			
		    			// The selected state of this button is the multi-file mode flag read by
		    			// the item click handler and by onPrepareOptionsMenu.
		    			favorite_filesdownloadBtn.setSelected(true);
		    	    	// Menu actions read selections from this list, not from the adapter, so
		    	    	// the tap handler writes marks into both.
		    	    	fa_Files_mdata = getMyFavorites();
						Log.v("debug_tag", "多檔處理開啟");
					}else{
						//再按一次就取消多檔功能
						setFavoriteListAdapter();
						favorite_filesdownloadBtn.setSelected(false);
						Log.v("debug_tag", "多檔處理關閉");
					}
	    		}
			}
	    };
	    
	    /*
	    * myFavorite file list's item click listener
	    * 
		*/
	    private OnItemClickListener favoriteItemClickListener =  new OnItemClickListener() {
	    	public void onItemClick(AdapterView<?> parent, final View view, int position, long id){
	    		// The map held by the adapter for the tapped row; changing it changes what the row
	    		// shows after notifyDataSetChanged.
	    		final HashMap<String, Object> selectedRes = (HashMap<String, Object>) parent.getAdapter().getItem(position);
	    		// Sorted by name so that index position in fa_Files_mdata lines up with the
	    		// adapter's name-sorted list, because both are indexed by the same position below.
	    		sortByName(fa_Files_mdata);
	    		if(favorite_filesdownloadBtn.isSelected()){
	    			//多檔處理選取
		    		if((selectedRes.get("itemListCheckBox")).equals("")){
		    			selectedRes.remove("itemListCheckBox");
		    			selectedRes.put("itemListCheckBox", "selected");
		    			
		    			fa_Files_mdata.get(position).remove("itemListCheckBox");
		    			fa_Files_mdata.get(position).put("itemListCheckBox", "selected");
		    		}else{
		    			//選擇取消
		    			selectedRes.remove("itemListCheckBox");
		    			selectedRes.put("itemListCheckBox", "");
		    			
		    			fa_Files_mdata.get(position).remove("itemListCheckBox");
		    			fa_Files_mdata.get(position).put("itemListCheckBox", "");		    			
		    		}
		    		//更新checkBox selected
		    		favoriteItemListAdapter.notifyDataSetChanged();
	    		}else{
	    			//normal
	    			String fileLocalPath = selectedRes.get("ItemLocalPath").toString();
	    			// Outside multi-file mode a tap opens the file; if OpenFileCommand reports
	    			// failure, the user is offered removal with the link-missing message.
	    			String item_ID = selectedRes.get("Id").toString();
	    			
	    			Command openCommand = new OpenFileCommand(Favorites.this, fileLocalPath);			    	
			    	Boolean result = openCommand.execute();
			    	if(result == false){
			    		openRemoveFavoriteDialog(item_ID, R.string.myfavorite_remove_dialog_msg_linkmiss, fileLocalPath);
			    	}
	    		}
	    	}   
	    };
	    
	    
	    /*
	     *Button on clicked listener	    
	    */
		private OnClickListener homeBtnItemClickListener =  new OnClickListener() {
	    	
			// Unregisters and finishes this screen, then starts CyvaTo only when ViewManager does
			// not already list it, so a second copy is not opened.
			public void onClick(View v) {
				ViewManager.unRegister(Favorites.this);
				finish();
				if(ViewManager.contains("CyvaTo") == false)
					startActivity(new Intent(Favorites.this, com.cyvato.school.tcpa.CyvaTo.class));
			}
	    };
	    
	    
	    
		
		/*
	    * myFavoriteFileList's item long click listener.
	    *
	    * pop up the context dialog when long clicked one of the file list items.
		*/
	    private OnItemLongClickListener favoriteItemLongClickListener =  new OnItemLongClickListener() {
	    	// Returning true consumes the long press, so the ordinary item click handler does not
	    	// also run.
	    	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
	    		final HashMap<String, Object> selectedRes = (HashMap<String, Object>) parent.getAdapter().getItem(position);
	    		
	    		showContextDialog(selectedRes);
	    		return true;
	    	}   
	    };
		
		
		/**
		 * Swaps in the white home icon while the button has focus and restores the normal icon
		 * when focus leaves.
		 */
		private OnFocusChangeListener homeBtnFocusListener = new OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus == true){
					homeBtn.setImageResource(R.drawable.ic_menu_home_white);
				} else{
					homeBtn.setImageResource(R.drawable.ic_menu_home);
				}
			}
		};
		
		
		/**
		 * Same focus-driven icon swap as the home button, for the multi-file toggle.
		 */
		private OnFocusChangeListener favorite_filesdownloadBtnFocusListener = new OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus == true){
					favorite_filesdownloadBtn.setImageResource(R.drawable.mutidata_white);
				} else{
					favorite_filesdownloadBtn.setImageResource(R.drawable.mutidata);
				}
			}
		};
		

		
		/*
	    * myFavoriteFileList's item context dialog
	    * 
	    * @param selectedRes
	    *                  selectedItem in fileList,
	    *                  containing information about the selected item such as local absolute path.
	  	
			Shows a dialog of context items; selecting one closes the dialog.
		*/
		private void showContextDialog(final HashMap<String, Object> selectedRes) {
	    	// The dialog title is the row's itemText; the options come from the
	    	// myfavoritelongclickfilecontext array.
	    	AlertDialog.Builder longClickContextDialogBuilder = new AlertDialog.Builder(Favorites.this);
	    	longClickContextDialogBuilder.setTitle(selectedRes.get("itemText").toString());
	    	longClickContextDialogBuilder.setItems(R.array.myfavoritelongclickfilecontext, new DialogInterface.OnClickListener() {
	
	    		public void onClick(DialogInterface dialog, int which) {
	    			String[] item_names =  getResources().getStringArray(R.array.myfavoritelongclickfilecontext);	    			
	    			String fileLocalPath = selectedRes.get("ItemLocalPath").toString();
	    			String item_ID = selectedRes.get("Id").toString();
	    			// The chosen entry is matched by its text against the share label; any other
	    			// entry is treated as remove.
	    			if(item_names[which].equals(getResources().getString(R.string.context_menu_share))){
	    				/*For check the link is exist or not*/
	    				Boolean result = FileUtils.getFileExists(fileLocalPath);
	    				if(result == false){
	    					openRemoveFavoriteDialog(item_ID, R.string.myfavorite_remove_dialog_msg_linkmiss, fileLocalPath);
	    				}
	    				else{
	    					// Clearing the list makes its size 0, so SD_shareFile takes the
	    					// single-file branch for this path. SD_shareFile then refills
	    					// fa_Files_mdata when it returns.
	    					fa_Files_mdata.clear();
	    					SD_shareFile(fileLocalPath, fa_Files_mdata);
	    				}
	    			}else{
	    				openRemoveFavoriteDialog(item_ID, R.string.myfavorite_remove_dialog_msg, fileLocalPath);	    			
	    			}
	    		}
	    	}).show();
		}
	    
	    
	    
	    /*
	    * Remove file from favorites and delete file
	    * 
	    * @param favoriteItemId
	    *                  id of the favorite to remove.
	    * @param messageId
	    *                  dialog message resource.
	    * @param fileLocalPath
	    *                  selectedItem locate absolute file path.
	    */
		private void openRemoveFavoriteDialog(final String favoriteItemId, int messageId, final String fileLocalPath) {
			// On confirm, the file at fileLocalPath is deleted from storage and the favorite row
			// removed from the database, then the list is reloaded. Cancel leaves everything
			// unchanged.
			new AlertDialog.Builder(this)
	    	.setTitle(getResources().getString(R.string.myfavorite_remove_dialog_title))
	    	.setMessage(messageId)
	    	.setIcon(android.R.drawable.ic_menu_help)				
			.setPositiveButton(R.string.myfavorite_remove_dialog_confirm,
				new DialogInterface.OnClickListener() {						
					public void onClick(DialogInterface dialog, int which) {								
						File file= new File(fileLocalPath);
						file.delete();
						DataBaseHelper.getInstance().deleteFavorite(favoriteItemId);
						
						//for update and refresh the favorite page
						ArrayList<HashMap<String, Object>> favoriteItems = getMyFavorites();
						sortByName(favoriteItems);
						fa_Files_mdata = getMyFavorites();
						// reset keeps the current adapter object, so the display keeps whichever
						// key mapping that adapter was built with, with or without the checkbox
						// column.
						favoriteItemListAdapter.reset(favoriteItems);
						favoriteItemListAdapter.notifyDataSetChanged();						
					}
				}
			)
			.setNegativeButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
						int whichButton) {
						/* User clicked Cancel. Do nothing. */
				}
			}).show();								
		}
		
 
		
	    /**
	     * Retrieve the refreshed list of favorite items
	     * 
	     * @return a list of maps describing each favorite item
	     */
	    public static ArrayList<HashMap<String, Object>> getMyFavorites() {
			// MyFavoriteList is refreshed before an instance is taken, so each call returns maps
			// built from current data. That is why callers invoke this method again instead of
			// reusing an older list.
			MyFavoriteList.refresh();
			MyFavoriteList myFavoriteList = MyFavoriteList.newInstance();
			
			return myFavoriteList.getMyFavoriteListByMap();
	    }


	    
	    /*
		 * Cancel default HOME button work and go to the HOME activity
	     */
		public boolean onKeyDown(int keyCode, KeyEvent event) {
		        // HOME sets homeKeyPressed and launches the launcher; BACK behaves like the home
		        // button. Both are consumed by returning true, and all other keys go to the
		        // default handling.
		        boolean result;
		        if(keyCode == KeyEvent.KEYCODE_HOME)
		        {
		        	// Read in onStart when the screen becomes visible again, to decide whether the
		        	// PIN check is required.
		        	homeKeyPressed = true;
		            Intent intent=new Intent();
		            intent.setAction(Intent.ACTION_MAIN);
		            intent.addCategory(Intent.CATEGORY_HOME);
		            startActivity(intent);
		            result = true;
		        }
		        else if(keyCode == KeyEvent.KEYCODE_BACK)
		        {
		        	ViewManager.unRegister(Favorites.this);
			        finish();
					if(ViewManager.contains("CyvaTo") == false)
						startActivity(new Intent(this, com.cyvato.school.tcpa.CyvaTo.class));
		            result = true;
		        }
		        else
		        {
		            // do default            
		            result = super.onKeyDown(keyCode, event);    
		        }
		        return result;
		}	
		
	
		// -------------------for multiFileProcess------------------------------------------------------------------ 
		private static ArrayList<HashMap<String, Object>>fa_Files_mdata;		
	    /**
	     * Holds FA_IN_NORMAL or FA_IN_SELECTALL; onPrepareOptionsMenu uses it to choose between
	     * offering select-all and deselect-all.
	     */
	    public int fa_currentMode;
	    public static int FA_IN_NORMAL = -1;	//非多檔處理模式
	    public static int FA_IN_SELECTALL = 3;		//多檔全選模式
	    public ImageButton favorite_filesdownloadBtn = null;
	    
	    /**
	     * These ids are used both when building the menu and in the switch in
	     * onOptionsItemSelected, so they must stay distinct.
	     */
	    private static final int  MENU_FILES_COPY = 1;
		private static final int  MENU_FILES_MOVE = 3;
		private static final int  MENU_FILES_DELETE = 4;
		private static final int  MENU_FILES_SHARE = 5;
		private static final int  MENU_FILES_SELECTEDALL = 6;
		private static final int  MENU_FILES_CLOSE = 7;
	    
		/*For MULTIDATA*/
		public int share_f = 0;
		
		
		

		/*
		 * Sets the list adapter including the checkbox column for multi-file mode.
		*/
		public void setFavoriteListAdapters(){
			// Variant of setFavoriteListAdapter that binds the FILES keys and adds the CheckBox1
			// id as a sixth column, so selection marks are displayed.
			ArrayList<HashMap<String, Object>> mdata = getMyFavorites();
	        
	        sortByName(mdata);
			favoriteItemListAdapter = new CustomListAdapter( this,
						mdata,
						R.layout.favoritefile_listitem,
						Item.MyFavoriteItemList.FILES,
						new int[] { R.id.FavoriteTextView, R.id.FavoriteLastModifiedTimeTextView, R.id.FavoriteFileSizeTextView, R.id.FavoriteImageView, R.id.FavoriteSyncStateImageView, R.id.CheckBox1 });
			favoriteItemList.setAdapter(favoriteItemListAdapter);
		}	
		
		
		/**
		 * Hides the list while the adapter is reset with fresh, sorted data, shows it again, and
		 * increments share_f for each refresh.
		 */
		public void refresh_share(){			
			favoriteItemList.setVisibility(View.GONE);			
			ArrayList<HashMap<String, Object>> list = getMyFavorites();
			sortByName(list);
	    	favoriteItemListAdapter.reset(list);
	    	favoriteItemListAdapter.notifyDataSetChanged();
			favoriteItemList.setVisibility(View.VISIBLE);
			share_f++;
		}
		
	
		/*
		 * 將所有項目的 "itemListCheckBox" 值做更新，
		 * 設定為"selected"之後，就能被判別為選取狀態
		 * 
		 * @param mapList
		 * 
		 * @param state
		 * true ->全選狀態，讓所有item的checkbox加註"selected"，讓系統判別為選取狀態。
		 * false ->取消狀態，讓所有item的checkbox不加註"selected"，讓系統判別為未選取狀態。
		*/
		public void selectAllItems() {
			// Marks every entry in fa_Files_mdata as selected and rebinds the list with the
			// checkbox column.
			setAllCheckBox(fa_Files_mdata, true);
		}
		
		/**
		 * Clears every mark in fa_Files_mdata and rebinds the list with the checkbox column.
		 */
		public void deselectAllItems() {
			setAllCheckBox(fa_Files_mdata, false);
		}
		
		/**
		 * Works on fa_Files_mdata directly. For example, with three entries and state true, all
		 * three get "selected". The new adapter is built over fa_Files_mdata itself, so the
		 * displayed rows and the selection list share the same maps.
		 */
		private void setAllCheckBox(ArrayList<HashMap<String, Object>> mapList,boolean state){
			//將檔案list的每個item的checkbox狀態設定為勾選選取或未選取狀態
				for(int i = 0; i < fa_Files_mdata.size(); i++){
					if (state) {
						fa_Files_mdata.get(i).remove("itemListCheckBox");
						fa_Files_mdata.get(i).put("itemListCheckBox", "selected");
					} else {
						fa_Files_mdata.get(i).remove("itemListCheckBox");
						fa_Files_mdata.get(i).put("itemListCheckBox", "");
					}
				}
				sortByName(fa_Files_mdata);
				favoriteItemListAdapter = new CustomListAdapter(this, fa_Files_mdata,
						R.layout.favoritefile_listitem,
						Item.MyFavoriteItemList.FILES,
						new int[] { R.id.FavoriteTextView, R.id.FavoriteLastModifiedTimeTextView, R.id.FavoriteFileSizeTextView, R.id.FavoriteImageView, R.id.FavoriteSyncStateImageView, R.id.CheckBox1 });
				favoriteItemList.setAdapter(favoriteItemListAdapter); 
			}
		
		/**
		 * The menu is rebuilt on every open. In multi-file mode it offers copy, move, remove and
		 * share, plus either deselect-all or select-all; outside multi-file mode it stays empty
		 * and the mode resets to FA_IN_NORMAL.
		 */
		public boolean onPrepareOptionsMenu(Menu menu){
			menu.clear();	
			if(favorite_filesdownloadBtn.isSelected()){
				if ((fa_currentMode == FA_IN_SELECTALL)){
					menu.add(1, MENU_FILES_COPY, 0, R.string.files_copy).setIcon(R.drawable.mutidata_copy);
					menu.add(1, MENU_FILES_MOVE, 2, R.string.files_move).setIcon(R.drawable.mutidata_move);
					menu.add(1, MENU_FILES_DELETE, 3, R.string.myfavorite_context_remove).setIcon(R.drawable.mutidata_delete);
					menu.add(1, MENU_FILES_SHARE, 4, R.string.context_menu_share).setIcon(R.drawable.mutidata_share);
					menu.add(1, MENU_FILES_CLOSE, 6, R.string.files_unselectedall).setIcon(R.drawable.mutidata_close);					
            	}
            else{
	            	// When every file entry is already marked by hand, deselect-all is offered
	            	// just as it is after select-all.
	            	if(Fa_Self_check_all()){
	            		menu.add(1, MENU_FILES_COPY, 0, R.string.files_copy).setIcon(R.drawable.mutidata_copy);
						menu.add(1, MENU_FILES_MOVE, 2, R.string.files_move).setIcon(R.drawable.mutidata_move);
						menu.add(1, MENU_FILES_DELETE, 3, R.string.myfavorite_context_remove).setIcon(R.drawable.mutidata_delete);
						menu.add(1, MENU_FILES_SHARE, 4, R.string.context_menu_share).setIcon(R.drawable.mutidata_share);
						menu.add(1, MENU_FILES_CLOSE, 6, R.string.files_unselectedall).setIcon(R.drawable.mutidata_close);					
	        		}
	            	else {
	            		menu.add(1, MENU_FILES_COPY, 0, R.string.files_copy).setIcon(R.drawable.mutidata_copy);
						menu.add(1, MENU_FILES_MOVE, 2, R.string.files_move).setIcon(R.drawable.mutidata_move);
						menu.add(1, MENU_FILES_DELETE, 3, R.string.myfavorite_context_remove).setIcon(R.drawable.mutidata_delete);
						menu.add(1, MENU_FILES_SHARE, 4, R.string.context_menu_share).setIcon(R.drawable.mutidata_share);
						menu.add(1, MENU_FILES_SELECTEDALL, 5, R.string.files_selectedall).setIcon(R.drawable.mutidata_choose);
	            	}
            	}
        	}
			else{
				menu.clear();			
				fa_currentMode = FA_IN_NORMAL;
        	}			
			
			return super.onPrepareOptionsMenu(menu);
		}
		
		// true when the number of selected items equals the number of file items
		private boolean Fa_Self_check_all(){
			// Counts marked entries and entries whose itemType is false, and reports whether the
			// counts match. For example, four entries with three non-folder items and three marks
			// give true. An empty list gives 0 == 0, which is true.
			int Self_check_item = 0;
			int file_type = 0;
			
			for(int i = 0; i < fa_Files_mdata.size(); i++){
				if((fa_Files_mdata.get(i).get("itemListCheckBox")).equals("selected")){
					Self_check_item++;
				}
				// itemType must be a non-null Boolean in every entry, or the cast or the unboxing
				// throws.
				if(((Boolean)fa_Files_mdata.get(i).get("itemType")) == false){
					file_type++;					
				}
			}
			
			if(Self_check_item == file_type){
				return true;
			}
				
			return false;
		}
		
		
		/**
		 * The adapter is rebound before any action, so row marks disappear from view. The
		 * selection itself is still read from fa_Files_mdata, and the method always returns true
		 * to consume the event.
		 */
		public boolean onOptionsItemSelected(MenuItem item) {			
			//for multiFileProcess
	        Intent intent = new Intent();
			setFavoriteListAdapter();
	        switch(item.getItemId()){
	        	case MENU_FILES_COPY:			
	        		//clean the flags_mode and checkBox
	       			fa_currentMode = FA_IN_NORMAL;
	       			
	       			// fa_Files_mdata is passed in here because it holds the marks set by taps and
	       			// by select-all.
	       			ArrayList<HashMap<String, Object>> favorites = MyFavoriteList.newInstance().getSelectedList(fa_Files_mdata);
	       			
	        		if(favorites.size() == 0){
	        			AppUtils.showToastLong(Favorites.this, R.string.no_files_process);
	        		}else{
	        			// The selected entries are staged in DomainController's temporary list;
	        			// Location_SendFileDialog is then opened with the operation label in the
	        			// "SD_CM" extra.
	        			multiFileProcessCopy(favorites);
	        			intent.setClass(this, Location_SendFileDialog.class);		        		
	            		intent.putExtra("SD_CM",getString(R.string.files_copy));
	    				startActivity(intent);	
	        		}
	        		
	        		//一開始狀態為多檔關閉的
	        		favorite_filesdownloadBtn.setSelected(false);
	        		//reset adapter
	        		fa_Files_mdata = getMyFavorites();
	        	break;	        	
	        	
	        	case MENU_FILES_MOVE:
	        		//clean the flags_mode and checkBox
	       			fa_currentMode = FA_IN_NORMAL;
	       			
	       			ArrayList<HashMap<String, Object>> moves = MyFavoriteList.newInstance().getSelectedList(fa_Files_mdata);
	        		if(moves.size() == 0){
	        			AppUtils.showToastLong(Favorites.this, R.string.no_files_process);
	        		}else{
	        			multiFileProcessMove(moves);
	        			intent.setClass(this, Location_SendFileDialog.class);		        		
	            		intent.putExtra("SD_CM",getString(R.string.files_move));
	    				startActivity(intent);
	        		}
	        		
	        		favorite_filesdownloadBtn.setSelected(false);
	        		// Multi-file mode ends and the selection list is replaced with freshly fetched
	        		// favorites, dropping all marks.
	        		fa_Files_mdata = getMyFavorites();
	        	break;
	        	
	        	case MENU_FILES_DELETE:
	        		//clean the flags_mode and checkBox
	       			fa_currentMode = FA_IN_NORMAL;
	       			
	       			ArrayList<HashMap<String, Object>> deletes = MyFavoriteList.newInstance().getSelectedList(fa_Files_mdata);
	       			if(deletes.size() == 0){
	        			AppUtils.showToastLong(Favorites.this, R.string.no_files_process);
	        		}else{
	        			// Deletion waits for confirmation; fa_Files_mdata is reset by the dialog's
	        			// buttons, not here.
	        			multiFileProcessDelete(deletes);
	        		}
	        		favorite_filesdownloadBtn.setSelected(false);
				break;
				
	        	case MENU_FILES_SHARE:
	        		//clean the flags_mode and checkBox
	        		fa_currentMode = FA_IN_NORMAL;
	        		
	        		ArrayList<HashMap<String, Object>> shares = MyFavoriteList.newInstance().getSelectedList(fa_Files_mdata);
	        		if(shares.size() == 0){
	        			AppUtils.showToastLong(Favorites.this, R.string.no_files_process);
	        		}else{
	        			// The first selected entry's path supplies the subject and MIME type for
	        			// the whole share.
	        			String localFilePath = shares.get(0).get("ItemLocalPath").toString();			
	        			SD_shareFile(localFilePath, shares);
	        		}
	        		
	        		//一開始狀態為多檔關閉的
					favorite_filesdownloadBtn.setSelected(false);
				break;
				
	        	case MENU_FILES_SELECTEDALL:
				// Sets the mode before marking all entries, so the next menu offers deselect-all.
				fa_currentMode = FA_IN_SELECTALL;
				selectAllItems();
				break;	
				
	        	case MENU_FILES_CLOSE:
	        	// Clears the marks, leaves multi-file mode and rebinds the adapter without the
	        	// checkbox column.
	        	fa_currentMode = FA_IN_NORMAL;
	        	deselectAllItems();
				//取消單檔與多檔能力
	        	favorite_filesdownloadBtn.setSelected(false);
				setFavoriteListAdapter();
	        	break;

	        	default:
	        }
	        return true;
		}	
		
		/**
		 * 多檔功能，複製模式
		 * 
		 * 將選取的項目存入 DomainController 的暫存 list
		 * 
		 * @param fileListData 
		*/
		public void multiFileProcessCopy(ArrayList<HashMap<String,Object>> fileListData) {
			
			// Only stages the entries; copy and move share this body, and the operation is told
			// apart by the "SD_CM" extra set by the caller.
			for (HashMap<String, Object> selectedRes : fileListData) {
	        	 DomainController.insertItemToTmpList_fa(selectedRes);	//插入tmplist進行資料存放        	
	        }
	        AppUtils.showToastLong(this, R.string.ready_files_process);
		}
		
		/**
		 * 多檔功能，移動模式
		 * 
		 * @param fileListData 
		*/		
		public void multiFileProcessMove(ArrayList<HashMap<String, Object>> fileListData) {
			// Stages entries exactly as the copy path does.
			for (HashMap<String, Object> selectedRes : fileListData) {
	        	 DomainController.insertItemToTmpList_fa(selectedRes);	//插入tmplist進行資料存放        	
	        }
	        AppUtils.showToastLong(this, R.string.ready_files_process);
		}
		
		
		/**
		 * 多檔功能，刪除檔案
		 * 
		 * @param fileListData 
		*/		
		public void multiFileProcessDelete(final ArrayList<HashMap<String, Object>> fileListData) {
			
			// Hands the list to openDeleteDialog, which expects at least one entry.
			openDeleteDialog(fileListData);			
		}
		
		
		/**
		 * More than one entry sends ACTION_SEND_MULTIPLE with a URI per entry; zero or one entry
		 * sends ACTION_SEND for localFilePath alone. The MIME table is parsed from R.xml.mimetypes
		 * on each call.
		 */
		private void SD_shareFile(String localFilePath , ArrayList<HashMap<String, Object>> fileListData){									
			File sd_file = new File(localFilePath);			
			String subject = sd_file.getName();
			
			// For example, two marked entries take the multiple branch, while the context dialog's
			// cleared list (size 0) takes the single branch.
			if(fileListData.size() > 1){
				//多檔分享
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
				MimeTypes mimeTypes = null;
				try {
				    MimeTypeParser mtp = new MimeTypeParser();
				    // Open the XML resources
				    XmlResourceParser in = getResources().getXml(R.xml.mimetypes);
				    // Parse the found XML files
				    mimeTypes = mtp.load(in);
				} catch (XmlPullParserException e) {
				    e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// Each entry's ItemLocalPath becomes a URI through FileUtils.getUri, in list
				// order.
				final ArrayList<Uri> imageUris = new ArrayList<Uri>();
				for (int i = 0; i < fileListData.size(); i++) {
					File file= new File(fileListData.get(i).get("ItemLocalPath").toString());
					imageUris.add(FileUtils.getUri(file));
				}
			   shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
			   // The type comes from the first file's name only, so all attached files are labeled
			   // with that one MIME type.
			   shareIntent.setType(mimeTypes.getMimeType(subject));
			   startActivity(Intent.createChooser(shareIntent,getString(R.string.context_menu_share)));
			}else{
				Intent shareIntent = new Intent();
			    shareIntent.setAction(Intent.ACTION_SEND);
	
			    MimeTypes mimeTypes = null;
				try {
				    MimeTypeParser mtp = new MimeTypeParser();
				    // Open the XML resources
				    XmlResourceParser in = getResources().getXml(R.xml.mimetypes);
				    // Parse the found XML files
				    mimeTypes = mtp.load(in);
				} catch (XmlPullParserException e) {
				    e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				shareIntent.setType(mimeTypes.getMimeType(subject));
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				shareIntent.putExtra( Intent.EXTRA_STREAM,FileUtils.getUri(sd_file));
			    // Wrapping the intent in a chooser lets the user pick the target app. A missing
			    // handler is caught below and shown as a toast.
			    shareIntent = Intent.createChooser(shareIntent,getString(R.string.context_menu_share));
			    
			   try {
				   startActivity(shareIntent);
				} catch (ActivityNotFoundException notFound) {
					AppUtils.showToastLong(this, R.string.activity_not_found_error);
				}
			}
			// Whichever branch ran, the selection list is replaced with fresh favorites
			// afterwards.
			fa_Files_mdata = getMyFavorites();
		}
		
		/**
		 * openDeleteDialog()
		 * 
		 * open the delete dialog when choosing the delete_files items
		 *  
		 * @param de_Files_mdata
		 * The selected items to delete.
		*/
		 
		private void openDeleteDialog(final ArrayList<HashMap<String, Object>> de_Files_mdata){
			 // The title shows the number of items and the message shows the first item's
			 // itemText, so the list must not be empty.
			 new AlertDialog.Builder(this)
				.setTitle(String.format(getString(R.string.delete_files_items), de_Files_mdata.size()))
				.setMessage(String.format(getString(R.string.delete_files_items_msg), de_Files_mdata.get(0).get("itemText")))
				.setIcon(android.R.drawable.ic_menu_help)
	                .setPositiveButton(R.string.alert_item_delete,
	                        new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int which) {                          	
		                            	for( HashMap<String, Object> selectedRes : de_Files_mdata){
		                            		
		                            		String[] item_names =  getResources().getStringArray(R.array.myfavoritelongclickfilecontext);	    			
			    	    	    			String fileLocalPath = selectedRes.get("Id").toString();
			    	    	    			// Each entry's file is located through its
			    	    	    			// ItemLocalPath, and its database row through its Id.
			    	    	    			fileLocalPath = selectedRes.get("ItemLocalPath").toString();
			    	    	    			String item_ID = selectedRes.get("Id").toString();
			    	    	    			File file= new File(fileLocalPath);
											
											file.delete();
											DataBaseHelper.getInstance().deleteFavorite(item_ID);
											
											//for update and refresh the favorite page
											ArrayList<HashMap<String, Object>> favoriteItems = getMyFavorites();
											sortByName(favoriteItems);
									    	// The adapter is reset after each deletion so the list
									    	// reflects the removal as it happens.
									    	favoriteItemListAdapter.reset(favoriteItems);
									    	favoriteItemListAdapter.notifyDataSetChanged();											
		                            	}
		                        	
		                        // After the loop the adapter is rebuilt without the checkbox
		                        // column, multi-file mode ends, and the selection list is
		                        // refetched.
		                        setFavoriteListAdapter();
	                            AppUtils.showToastLong(Favorites.this, R.string.delete_complete);
	                            favorite_filesdownloadBtn.setSelected(false);//取消多檔功能
	                            
	                            //再次建立相符檔案ArrayList
		                        fa_Files_mdata = getMyFavorites();
	                        }
	                    }
	                )
	                .setNegativeButton(R.string.alert_dialog_cancel,
	                    new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog,
	                                int whichButton) {
	                        	// Cancelling also leaves multi-file mode and discards the marks by
	                        	// refetching the list.
	                        	setFavoriteListAdapter();
	                        	favorite_filesdownloadBtn.setSelected(false);
	                        	fa_Files_mdata = getMyFavorites();
	                        }
	                    }
	                ).show();
		 }
		 
		/**
		 * Removes the favorite database row for every entry in DomainController's temporary fa
		 * list. It neither deletes files on storage nor clears that list.
		 */
		public static void Del_SDfile(){
			for (int i = 0; i < DomainController.getTmpListItem_fa().size(); i++) {
				String item_ID = DomainController.getTmpListItem_fa().get(i).get("Id").toString();
				DataBaseHelper.getInstance().deleteFavorite(item_ID);
				
			}	
		}
		
		
		
		// -------------------for multiFileProcess end------------------------------------------------------------------ 
		@Override public void onAttachedToWindow() { 
			// The window type is changed before the superclass call.
			// Only before Android 4.0; later versions refuse this window type to apps.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) this.getWindow().setType( WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		    super.onAttachedToWindow(); 
		}
		

		/**
		 * Reads the security setting through a short-lived database helper. A status of 0 means no
		 * PIN, and the flag is simply cleared. Otherwise a prior HOME press (flag true) clears the
		 * flag and opens SecurityHomeKey; the first entry after onCreate has the flag false, so no
		 * prompt appears.
		 */
		protected void onStart(){
			DataBaseHelper cyvaToDb = new DataBaseHelper(Favorites.this);
			cyvaToDb.openDataBase();
			applicarionSecurity = cyvaToDb.selectApplicationSecurity();
			cyvaToDb.close();
			
			if(applicarionSecurity.getCheckBoxStatus() == 0){	//No Pin Code was setup for this security.
				homeKeyPressed = false;				
			}else {		//PIN Code was setup, need to check if is reactivate or is first come in.
				if(homeKeyPressed == true){		//click Home key and come in again, need to reactivate.
					homeKeyPressed = false;	//initial the homeKeypressed flag.
					startActivity(new Intent(this, SecurityHomeKey.class));
				}
			}
			super.onStart();
		
			// An analytics session starts here and ends in onStop, so the two calls stay paired
			// across the screen's visible lifetime.
			FlurryAgent.onStartSession(this,"FLURRY_API_KEY");
		}
		
		/**
		 * Ends the analytics session opened in onStart.
		 */
		protected void onStop(){
			super.onStop();
			FlurryAgent.onEndSession(this);
		}

}
