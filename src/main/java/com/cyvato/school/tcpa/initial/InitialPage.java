package com.cyvato.school.tcpa.initial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyvato.school.tcpa.MPortalMain;

/**
 * First page after a login or sign-up has saved the site and set CyvaToEnv. The first-run
 * initialisation (history, transmission alert, domain info, song and playlist tables) is the one
 * MProtalCyvatoMain.onCreate runs, and MPortalMain creates that page as its cloud tab when it
 * starts, so this page only hands on to MPortalMain and closes.
 */
public class InitialPage extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, MPortalMain.class));
		finish();
	}
}
