/*
 * Checks DataBaseHelper's local SQLite tables: the single domain-info row, the PIN lock setting,
 * favorites, and the History and MyFavorite column order that other code reads by index. setUp
 * builds a new helper and calls createDataBase before each test, so the tables exist.
 */
package com.cyvato.school.tcpa.service.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.service.ApplicationSecurity;
import com.cyvato.school.tcpa.service.MyFavorite;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.cyvato.school.tcpa.HostRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class DataBaseHelperTest {

	private DataBaseHelper db;

	@Before
	public void setUp() throws Exception {
		db = new DataBaseHelper(RuntimeEnvironment.getApplication());
		db.createDataBase();
	}

	@Test
	public void domainInfoIsOneRowAndHandsOutThe6GFreeKey() {
		db.resetDomainInfo();
		// After a reset, CheckDomainInfo fills the row with the built-in defaults, including
		// CyvaToEnv.PORTAL_URI_6GFREE.
		db.CheckDomainInfo();
		assertEquals(CyvaToEnv.PORTAL_URI_6GFREE, db.GetDomainInfo().get("PORTAL_URI_6GFREE"));

		// The fourth, fifth and sixth values come back as PORTAL_URI, PORTAL_URI_6GFREE and
		// THUMB_DAV.
		db.StoreDomainInfo("https://h/dav/webdav.php", "https://h:8443/AudioGateTest/", "h",
				"https://h", "https://free.h", "https://h/dav/thumbdav.php");
		// Checking again keeps the stored values instead of going back to the defaults.
		db.CheckDomainInfo();
		HashMap<String, Object> info = db.GetDomainInfo();
		assertEquals("https://free.h", info.get("PORTAL_URI_6GFREE"));
		assertEquals("https://h", info.get("PORTAL_URI"));
		assertEquals("https://h/dav/thumbdav.php", info.get("THUMB_DAV"));
		// One key per stored value.
		assertEquals(6, info.size());

		db.resetDomainInfo();
		// Without CheckDomainInfo after the reset, the map is empty.
		assertEquals(0, db.GetDomainInfo().size());
	}

	@Test
	public void pinLockIsOffUntilSetAndOffAfterReset() {
		assertEquals(0, db.selectApplicationSecurity().getCheckBoxStatus());

		db.updateApplicationPassword(true, "1234");
		// The second update replaces the first, as the status and the PIN read back below show.
		db.updateApplicationPassword(true, "5678");
		ApplicationSecurity security = db.selectApplicationSecurity();
		assertEquals(1, security.getCheckBoxStatus());
		assertEquals("5678", security.getPassword());

		db.resetApplicarionSecurity();
		security = db.selectApplicationSecurity();
		assertEquals(0, security.getCheckBoxStatus());
		// A reset clears the PIN to the empty string, not to null.
		assertEquals("", security.getPassword());
	}

	@Test
	public void favoriteIsReadBackByIdAndDeleted() {
		// newFavorite returns the new row's id as a string.
		String id = db.newFavorite("/sd/tcpa/a.pdf", "a.pdf", "2014/01/02 03:04", 42L, "1 KB", 7);
		db.newFavorite("/sd/tcpa/b.pdf", "b.pdf", "", 0L, "", 0);

		MyFavorite favorite = db.getFavorite(id);
		assertEquals(id, favorite.getId());
		assertEquals("/sd/tcpa/a.pdf", favorite.getItemLocalPath());
		assertEquals("a.pdf", favorite.getItemName());
		assertEquals(42L, favorite.getPreciseTime());
		assertEquals(7, favorite.getImage());
		// The count assumes the table was empty when this test began.
		assertEquals(2, db.getFavorites().size());

		db.deleteFavorite(id);
		// A deleted id reads back as null.
		assertNull(db.getFavorite(id));
		assertEquals(1, db.getFavorites().size());
	}

	/** Historylistfile reads both tables with "SELECT *" by column index. */
	@Test
	public void historyAndFavoriteColumnsSitWhereTheHistoryListReadsThem() {
		// The last argument, 9, is read back from column 7 as text; getString converts it whatever
		// type SQLite stored.
		db.newHistory("/sd/tcpa", "/sd/tcpa/doc/a.pdf", "2014/01/02 03:04", 1L, "1 KB", 1024L, 9);
		db.newFavorite("/sd/tcpa/doc/a.pdf", "a.pdf", "", 0L, "", 0);

		Cursor history = db.getReadableDatabase().rawQuery("SELECT * FROM History;", null);
		history.moveToFirst();
		assertEquals("/sd/tcpa/doc/a.pdf", history.getString(2));
		assertEquals("2014/01/02 03:04", history.getString(3));
		assertEquals("1 KB", history.getString(5));
		assertEquals("9", history.getString(7));
		Cursor favorites = db.getReadableDatabase().rawQuery("SELECT * FROM MyFavorite;", null);
		favorites.moveToFirst();
		// Column 0 of MyFavorite and column 2 of History both hold the local path.
		assertEquals(history.getString(2), favorites.getString(0));
		// Both cursors are closed after the last read.
		history.close();
		favorites.close();
	}
}
