/*
 * Shows a new-site dialog whose layout, icon and title come from a SiteBuilder chosen by server
 * type, then attaches focus listeners to its text fields so the window can resize for the soft
 * keyboard on tall portrait screens. The Cancel button closes the keyboard through AppUtils.
 * newSiteAlertDialog is shared by show, the focus listeners and closeSoftKeyboard, so show must
 * run before either of the others can act.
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
import com.cyvato.school.tcpa.util.AppUtils;
import com.cyvato.school.tcpa.view.dialog.sitebuilder.SiteBuilder;
import com.cyvato.school.tcpa.view.dialog.sitebuilder.SiteBuilderFactory;

public class CreateSiteDialog {
	CyvaTo context = null;
	AlertDialog newSiteAlertDialog = null;
	SiteBuilder builder;
	View siteSettingView;
	LayoutInflater inflater;
	
	public CreateSiteDialog(CyvaTo c,LayoutInflater l){
		context = c;
		inflater = l;
	}
	
	/**
	 * serverType both selects the builder and serves as the type code that ViewBehaviorHelper maps
	 * to field ids, so the two numberings must agree.
	 */
	public void show(int serverType){
	
		setBuilder(SiteBuilderFactory.createSiteBuilder(serverType));
		siteSettingView = inflater.inflate(builder.getDialogSetting(),null);
		newSiteAlertDialog = new AlertDialog.Builder(context)
		.setView(siteSettingView)
		.setPositiveButton(R.string.alert_dialog_save, getSaveClickListener())
		.setNegativeButton(R.string.alert_dialog_cancel, getCancelListener())
		.create();
		// Icon and title are set on the created dialog rather than on the builder, using resource
		// ids from the site builder.
		newSiteAlertDialog.setIcon(builder.getIconRes());
		newSiteAlertDialog.setTitle(builder.getTitleRes());
		newSiteAlertDialog.show();
		
		//在預設旋轉方向且螢幕較高時，讓對話框隨鍵盤調整大小
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The lookups run after show() so that the dialog's content view is in place; a field the
		// layout for this type does not have comes back null and gets no listener.
		handleEditTextOnFocus(display,ViewBehaviorHelper.getSiteDialogEditText(newSiteAlertDialog, serverType, ViewBehaviorHelper.ET_DISPLAYNAME));
		handleEditTextOnFocus(display,ViewBehaviorHelper.getSiteDialogEditText(newSiteAlertDialog, serverType, ViewBehaviorHelper.ET_USERNAME));
		handleEditTextOnFocus(display,ViewBehaviorHelper.getSiteDialogEditText(newSiteAlertDialog, serverType, ViewBehaviorHelper.ET_PASSWORD));
		handleEditTextOnFocus(display,ViewBehaviorHelper.getSiteDialogEditText(newSiteAlertDialog, serverType, ViewBehaviorHelper.ET_URL));
		
	}
	
	private void handleEditTextOnFocus(Display display,EditText et){
		// Orientation and height are read once, when the listener is attached, so a later rotation
		// does not change the outcome; for example, a portrait display 800 pixels tall gives
		// orientation 0 and 800 > 480, which turns on resize mode.
		final Integer orientation = display.getOrientation();
		final Integer height = display.getHeight();

		if(et!=null)
			et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// The mode is set on every focus change, whether the field gains focus or
					// loses it.
					if(orientation== 0 && 
							height> 480 ){
						
						newSiteAlertDialog.getWindow().setSoftInputMode(
				      		      WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); 

					}
					
				}
				
			});
		
	}
	
	private CreateSiteDialog setBuilder(SiteBuilder b){
		builder = b;
		return this;
	}

	public DialogInterface.OnClickListener getSaveClickListener(){
		
		return new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, int which) {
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
	 * which is the constant of the clicked button, so that button of this dialog is passed to
	 * AppUtils.closeKeyboard as the view; if no dialog has been shown, nothing happens.
	 */
	private void closeSoftKeyboard(int which){

		if(newSiteAlertDialog!=null){
			View focusView = newSiteAlertDialog.getButton(which);
			AppUtils.closeKeyboard(context, focusView);
		}
	}
	
	
}
