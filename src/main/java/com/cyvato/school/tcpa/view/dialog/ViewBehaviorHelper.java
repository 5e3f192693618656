/*
 * Maps a site type code and a field constant to the matching EditText in a site dialog, returning
 * null where that type has no such field.
 */
package com.cyvato.school.tcpa.view.dialog;

import android.app.Dialog;
import android.widget.EditText;

import com.cyvato.school.tcpa.R;

public class ViewBehaviorHelper {
	public final static int ET_DISPLAYNAME = 0;
	public final static int ET_USERNAME = 1;
	public final static int ET_PASSWORD = 2;
	public final static int ET_URL = 3;
	
	/**
	 * Type 0 has display-name and password fields but no username field, and type 1 has all three;
	 * the URL field is looked up for every type and is null when the layout lacks it.
	 */
	public static EditText getSiteDialogEditText(Dialog dialog,int type , int etType){
		EditText res = null;
		switch (etType) {
		case ET_DISPLAYNAME:
			if(type == 0)
				res = (EditText)dialog.findViewById(R.id.phone_num);
			else if(type == 1)
				res = (EditText)dialog.findViewById(R.id.display_name_anywebdav);
			break;
		case ET_USERNAME:
			if(type == 1)
				res = (EditText)dialog.findViewById(R.id.user_id_anywebdav);
			
			break;
		case ET_PASSWORD:
			if(type == 0)
				res = (EditText)dialog.findViewById(R.id.password);
			else if(type == 1)
				res = (EditText)dialog.findViewById(R.id.password_anywebdav);
			
			break;
		case ET_URL:
			res = (EditText)dialog.findViewById(R.id.url_anywebdav);
			break;
		default:
			break;
		}
		
		return res ;
	}
	
	
}
