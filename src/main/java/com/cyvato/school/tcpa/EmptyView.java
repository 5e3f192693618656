/*
 * Activity that only shows the empty_view layout and has no behaviour of its own.
 */
package com.cyvato.school.tcpa;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

public class EmptyView extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty_view);
	}
	
}
