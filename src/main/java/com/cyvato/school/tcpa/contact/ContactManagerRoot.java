package com.cyvato.school.tcpa.contact;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.cyvato.school.tcpa.util.CM4allAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The contacts home of the main portal. ContactManager supplies the contact list, the group
 * drop-down and every contact and group operation. Choosing a school group in the drop-down opens
 * that group's own page, ContactGroup, which comes back here; a user group is shown in place, with
 * ContactManager's menu to rename or delete it.
 */
public class ContactManagerRoot extends ContactManager {
	/** The open contacts home, for ContactGroup. */
	public static ContactManagerRoot cmr = null;
	/** Set by ContactGroup when it has added a contact; the next resume reloads accountList. */
	public boolean hasAdd = false;
	/** Accounts of the user's contacts, so ContactGroup offers "add" only for other accounts. */
	public List<String> accountList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// ContactManager hands this listener to its drop-down, so it is replaced before that
		// happens; "all contacts" and the user groups are still listed in place.
		final ActionBar.OnNavigationListener inPlace = mOnNavigationListener;
		mOnNavigationListener = new ActionBar.OnNavigationListener() {
			@Override
			public boolean onNavigationItemSelected(int position, long itemId) {
				if (position == 0 || position > system_group_list.size()) {
					return inPlace.onNavigationItemSelected(position, itemId);
				}
				getSupportActionBar().setSelectedNavigationItem(0);
				new OpenGroup().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
				return true;
			}
		};
		super.onCreate(savedInstanceState);
		cmr = this;
		new LoadAccounts().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (hasAdd) {
			hasAdd = false;
			new LoadAccounts().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	class LoadAccounts extends AsyncTask<Void, Void, List<String>> {
		@Override
		protected List<String> doInBackground(Void... arg) {
			List<String> accounts = new ArrayList<String>();
			for (HashMap<String, Object> contact : CM4allAPI.getInstance().getContacts()) {
				accounts.add(("" + contact.get("ACCOUNT")).trim());
			}
			return accounts;
		}

		@Override
		protected void onPostExecute(List<String> accounts) {
			accountList = accounts;
		}
	}

	/**
	 * The drop-down lists all contacts, then the system groups, while ContactGroup counts the user
	 * groups first. With 3 user groups, drop-down entry 1 is ContactGroup position 3.
	 */
	class OpenGroup extends AsyncTask<Integer, Void, Integer> {
		@Override
		protected Integer doInBackground(Integer... arg) {
			return CM4allAPI.getInstance().getGroups().size() + arg[0] - 1;
		}

		@Override
		protected void onPostExecute(Integer position) {
			Intent intent = new Intent(ContactManagerRoot.this, ContactGroup.class);
			intent.putExtra("position", position);
			startActivity(intent);
		}
	}
}
