/*
 * Hosts the OTT video screens as embedded child activities of an ActivityGroup. The shared
 * MProtalItems level decides the current screen: 0 is the root MPortalOTT, 1 is the list selector
 * and 2 is the detail. Back hands off to that level's screen, and at the root it shows an exit
 * dialog. backToRoot destroys the child activities, resets the title bar and puts the root's decor
 * view back. The static group field gives the children access to this host.
 */
package com.cyvato.school.tcpa;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.cyvato.school.tcpa.command.transfer.TransferController;
import com.cyvato.school.tcpa.service.MyFavoriteList;
import com.cyvato.school.tcpa.service.CyvaToService;

public class MportalOttVideoGroupTab extends ActivityGroup {
	/**
	 * Set in onCreate, so it always points at the most recently created host.
	 */
	public static MportalOttVideoGroupTab group;
	MProtalItems mi;

	public void back() {

		// Level 2 is the detail and level 1 is the selector; each handles back through its own
		// btnBackDoSomething. Any other level is treated as the root.
		if (mi.getOttLevel() == 2) {
			Log.i("hey", "MportalOttVideoGroupTab back 1");
			mi.getOttDetail().btnBackDoSomething();
		} else if (mi.getOttLevel() == 1) {
			Log.i("hey", "MportalOttVideoGroupTab back 2");
			mi.getOttSelector().btnBackDoSomething();
		} else {
			Log.i("hey", "MportalOttVideoGroupTab back 3");

			// The dialog message is the string returned by the root screen's showExitDialog.
			exitDialog(mi.getmOtt().showExitDialog());
			exitdialog.show();

		}
	}

	public void backToRoot() {
		if (mi.getOttLevel() == 2) {
			ViewManager.unRegister(mi.getOttDetail());
			Intent mIntent = new Intent(this, MPortalOTT.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The ids passed to destroyActivity must match the ids the children were started
			// under, or nothing is destroyed.
			group.getLocalActivityManager().destroyActivity("OttVideoDetail",
					isFinishing());
			// The selector is destroyed only if ViewManager still holds it.
			if (ViewManager.contains("OttVideoListViewSelector")) {
				ViewManager.unRegister(mi.getOttSelector());
				group.getLocalActivityManager().destroyActivity(
						"OttVideoListViewSelector", isFinishing());
			}
			Log.i("hey", "MportalOttVideoGroupTab backToRoot 1");
			// Sets the level to 0 before restoring the root, so a later back or onResume treats
			// the root as current.
			mi.setOttLevel(0);
			mi.getBtnMain().setImageDrawable(
					getResources().getDrawable(
							R.drawable.ic_menu_home_invisible));
			mi.getBtnRight().setImageDrawable(
					getResources().getDrawable(
							R.drawable.ic_title_refresh_selector));
			mi.getTvMain().setText(getResources().getString(R.string.home));
			mi.getmOtt().setOnResume();
			// The root activity stays alive, and its window's decor view becomes this group's
			// content again.
			setContentView(mi.getmOtt().getWindow().getDecorView());
		} else if (mi.getOttLevel() == 1) {
			ViewManager.unRegister(mi.getOttSelector());
			Log.i("hey", "MportalOttVideoGroupTab backToRoot 2");
			Intent mIntent = new Intent(this, MPortalOTT.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mi.setOttLevel(0);
			mi.getBtnMain().setImageDrawable(
					getResources().getDrawable(
							R.drawable.ic_menu_home_invisible));
			mi.getBtnRight().setImageDrawable(
					getResources().getDrawable(
							R.drawable.ic_title_refresh_selector));
			mi.getTvMain().setText(getResources().getString(R.string.home));
			group.getLocalActivityManager().destroyActivity(
					"OttVideoListViewSelector", isFinishing());
			mi.getmOtt().setOnResume();
			setContentView(mi.getmOtt().getWindow().getDecorView());
		}

	}

	/**
	 * Rebuilt on each exitDialog call, so it always holds the latest message.
	 */
	AlertDialog exitdialog;

	/**
	 * Confirming releases the transfer controller and favorites, stops CyvaToService and finishes.
	 * It then kills the process, so all static state such as group and mi is gone.
	 */
	public void exitDialog(String exitMessage) {
		// The positive button is labelled cancel and only logs; the negative button confirms the
		// exit.
		exitdialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_menu_help)
				.setTitle(R.string.exit_app_title)
				.setMessage(exitMessage)
				.setPositiveButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								Log.i("hey", "按下取消不做事");
							}

						})
				.setNegativeButton(R.string.alert_dialog_confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Log.i("hey", "結束口袋睾");
								TransferController.release();
								MyFavoriteList.releaseInstance();
								ViewManager
										.unRegister(MportalOttVideoGroupTab.this);
								MportalOttVideoGroupTab.this
										.getApplicationContext()
										.stopService(
												new Intent(
														MportalOttVideoGroupTab.this,
														CyvaToService.class));
								MportalOttVideoGroupTab.this.finish();

								// Ends the current process immediately, so nothing after this call
								// runs.
								android.os.Process
										.killProcess(android.os.Process.myPid());									

							}
						}).create();
		exitdialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		group = this;
		mi = MPortalMain.mi;
		Intent intent = new Intent(this, MPortalOTT.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Starts MPortalOTT under the id "MPortalOTT" and shows its decor view as this group's
		// content.
		Window window = group.getLocalActivityManager().startActivity(
				"MPortalOTT", intent);
		View view = window.getDecorView();
		group.setContentView(view);
	}

	@Override
	public void onBackPressed() {
		back();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Platforms up to API level 4 have no onBackPressed callback, so the back key is routed
		// here by hand. A repeat count of 0 stops a held key from firing it again.
		if (Build.VERSION.SDK_INT <= 4 && keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
    protected void onResume() {
		super.onResume();
		Log.i("hey", "group onResume");
		// The root view is re-attached only when no child screen is open and tab 0 is the current
		// tab.
		if (mi.getOttLevel() == 0 && mi.getCurrentTab() == 0) {
			group.setContentView(mi.getmOtt().getWindow().getDecorView());
			mi.getmOtt().setOnResume();
		}

	}

	@Override
    protected void onDestroy() {
			super.onDestroy();
	}
}
