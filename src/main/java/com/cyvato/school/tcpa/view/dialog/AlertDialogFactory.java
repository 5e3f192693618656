/*
 * Builds OK/Cancel alert dialogs whose title and message depend on a DialogType; the caller's two
 * listeners are attached to the buttons before the type adds any further content.
 */
package com.cyvato.school.tcpa.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.cyvato.school.tcpa.R;

public class AlertDialogFactory {
	public enum DialogType{
		OVERWRITE_ALERT
	}

	public static AlertDialog createDialog(Context context,DialogType dialogType,android.content.DialogInterface.OnClickListener okListener,android.content.DialogInterface.OnClickListener cancelListener){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setPositiveButton(context.getText(R.string.alert_dialog_ok), okListener)
			.setNegativeButton(context.getText(R.string.alert_dialog_cancel), cancelListener);
		// A type without its own case gets a dialog with only the two buttons, with no title or
		// message.
		switch (dialogType) {
		case OVERWRITE_ALERT:
			return overwriteAlert(context,builder);
		default:
			return builder.create();
		}
		
	}
	
	/**
	 * Receives the builder with its buttons already set and adds only the overwrite title and
	 * message.
	 */
	private static AlertDialog overwriteAlert(Context context , AlertDialog.Builder builder){

		return builder.setTitle(context.getText(R.string.alert_dialog_overwrite_title)).setMessage(context.getText(R.string.alert_dialog_overwrite_context)).create();
		
	}
	
}
