package com.cyvato.school.tcpa.view.list;

import android.content.Context;

import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.environment.Item;

import java.util.List;
import java.util.Map;

/**
 * The remote folders offered as an upload target: each row shows a folder's icon, name and time.
 */
public class BrowserUploadSelectorListAdapter extends CustomListAdapter {

	public BrowserUploadSelectorListAdapter(Context context, List<? extends Map<String, ?>> folders) {
		super(context, folders, R.layout.file_browser_listitem,
				new String[] { Item.FileList.DIR_TEXT, Item.FileList.TIME, Item.FileList.DIR_IMAGE },
				new int[] { R.id.DirTextView, R.id.LastModifiedTimeTextView, R.id.File_ResImageView });
	}
}
