/*
 * Shows an edit dialog filled in from a site-settings map. The map's "SiteType" entry selects a
 * SiteBuilder, which supplies the layout, icon and title and fills the view, and the "Id" entry is
 * kept so it can be set on the site that is read back on Save. Both buttons close the keyboard
 * through AppUtils, and the text fields get focus listeners that switch the window to resize mode
 * on tall portrait screens. editSiteDialog, siteSettingView and siteID are set by show and read by
 * the click listeners.
 */
package com.cyvato.school.tcpa.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.CyvaTo;
import com.cyvato.school.tcpa.environment.SiteEnum;
import com.cyvato.school.tcpa.service.WebDAVSite;
import com.cyvato.school.tcpa.util.AppUtils;
import com.cyvato.school.tcpa.view.dialog.sitebuilder.SiteBuilder;
import com.cyvato.school.tcpa.view.dialog.sitebuilder.SiteBuilderFactory;

import java.util.Map;

public class EditSiteDialog {
	CyvaTo context = null;
	AlertDialog editSiteDialog = null;
	SiteBuilder builder;
	int selectedIndex;
	View siteSettingView;
	LayoutInflater inflater;
	String siteID;
	
	public EditSiteDialog(CyvaTo c,LayoutInflater l,int index){
		context = c;
		inflater = l;
		selectedIndex =index;
	}
	
	public void show(Map<String,Object> siteSetting){
		// The map must hold a SiteEnum.ServerType under "SiteType" and a non-null "Id"; a missing
		// Id throws when toString is called on it.
		SiteEnum.ServerType type = (SiteEnum.ServerType) siteSetting.get("SiteType");
		setBuilder(SiteBuilderFactory.createSiteBuilder(type));
		siteSettingView = inflater.inflate(builder.getDialogSetting(),null);
		siteID = siteSetting.get("Id").toString();
		// The view is filled before the dialog is built, so it already holds the values when it
		// becomes the dialog's content.
		builder.setSiteDatatoView(siteSettingView, siteSetting);
		editSiteDialog = new AlertDialog.Builder(context)
		.setPositiveButton(R.string.alert_dialog_save, getSaveClickListener())
		.setNegativeButton(R.string.alert_dialog_cancel, getCancelListener())
		.setView(siteSettingView)
			.create();
		editSiteDialog.setIcon(builder.getIconRes());
		editSiteDialog.setTitle(builder.getTitleRes());
		editSiteDialog.show();
		
		//在預設旋轉方向且螢幕較高時，讓對話框隨鍵盤調整大小
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The ordinal gives ViewBehaviorHelper its numeric type code, so the enum's declaration
		// order must match the codes 0 and 1 used there.
		int type_int = type.ordinal();
		handleEditTextOnFocus(display,ViewBehaviorHelper.getSiteDialogEditText(editSiteDialog, type_int, ViewBehaviorHelper.ET_DISPLAYNAME));
		handleEditTextOnFocus(display,ViewBehaviorHelper.getSiteDialogEditText(editSiteDialog, type_int, ViewBehaviorHelper.ET_USERNAME));
		handleEditTextOnFocus(display,ViewBehaviorHelper.getSiteDialogEditText(editSiteDialog, type_int, ViewBehaviorHelper.ET_PASSWORD));
		handleEditTextOnFocus(display,ViewBehaviorHelper.getSiteDialogEditText(editSiteDialog, type_int, ViewBehaviorHelper.ET_URL));
	}
	
	private void handleEditTextOnFocus(Display display,EditText et){
		// As in site creation, both values are captured when the listener is attached; for
		// example, a portrait screen 1280 pixels tall turns on resize mode, while orientation 1
		// never does.
		final Integer orientation = display.getOrientation();
		final Integer height = display.getHeight();
		if(et!=null)
			et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(orientation== 0 && 
							height> 480 ){
						
						editSiteDialog.getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); 

					}
					
				}
				
			});
		
	}
	
	private void setBuilder(SiteBuilder b){
		builder = b;
	}

	public DialogInterface.OnClickListener getSaveClickListener(){
		
		return new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				closeSoftKeyboard(which);
				// Rebuilds a WebDAVSite from the current field values and gives it back the id
				// saved in show.
				WebDAVSite res = builder.readSiteDataFromView(siteSettingView);
				res.setId(siteID);
			}
		};
	}
	
	public DialogInterface.OnClickListener getCancelListener(){
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				closeSoftKeyboard(which);
			}
		};
		
	}

	/**
	 * which is the clicked button's constant, so that button of this dialog is passed to
	 * AppUtils.closeKeyboard as the view; if show was never called, nothing happens.
	 */
	private void closeSoftKeyboard(int which){

		if(editSiteDialog!=null){
			View focusView = editSiteDialog.getButton(which);
			AppUtils.closeKeyboard(context, focusView);
		}
	}
}
