package com.cyvato.school.tcpa.view.list;

import android.content.Context;

import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.environment.Item;

import java.util.List;
import java.util.Map;

/**
 * Rows of a pop-up menu: each map holds a drawable id under ICON and its label under TITLE.
 */
public class MenuIconAdapter extends CustomListAdapter {

	public MenuIconAdapter(Context context, List<? extends Map<String, ?>> items) {
		super(context, items, R.layout.menu_icon_item,
				new String[] { Item.MainMenu.ICON, Item.MainMenu.TITLE },
				new int[] { R.id.menu_icon, R.id.menu_title });
	}
}
