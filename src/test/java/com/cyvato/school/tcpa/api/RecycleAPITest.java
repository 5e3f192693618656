/*
 * Checks RecycleAPI's listing of a user's recycle bin and its ItemsModified call, which the tests
 * show restores items with mode 1 and deletes them for good with mode 2. The server keeps its
 * state for the whole run, so the restore test uses up the old-notes.txt entry present at start,
 * and the folder test makes its own folder first.
 */
package com.cyvato.school.tcpa.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.cyvato.school.tcpa.HostRunner;

@RunWith(HostRunner.class)
public class RecycleAPITest {
	private final RecycleAPI api = new RecycleAPI();

	@BeforeClass
	public static void server() throws Exception {
		StandInServer.start();
	}

	@Before
	public void alice() {
		CyvaToSiteInfo.USERNAME = "alice";
	}

	/**
	 * Matches on ORIGIN_PATH and gives null when no item has it.
	 */
	private static HashMap<String, Object> find(ArrayList<HashMap<String, Object>> items, String origin) {
		for (HashMap<String, Object> item : items) {
			if (origin.equals(item.get("ORIGIN_PATH"))) return item;
		}
		return null;
	}

	@Test
	public void recycledFileIsListedAndRestored() {
		// Empty arguments list the top level of the bin.
		HashMap<String, Object> item = find(api.getRecycleSubList("", ""), "/docs/old-notes.txt");
		assertEquals("old-notes.txt", item.get("FILE_NAME"));
		assertEquals("/docs", item.get("TITLE_PATH"));
		assertEquals("false", item.get("IS_DIR"));
		assertTrue((Long) item.get("itemPreciseTime") > 0);

		// Mode 1 puts the file back at its origin and drops it from the bin.
		assertTrue(api.ItemsModified(new ArrayList<>(Arrays.asList(item)), 1));
		assertTrue(StandInServer.data("dav/alice/docs/old-notes.txt").exists());
		assertNull(find(api.getRecycleSubList("", ""), "/docs/old-notes.txt"));
	}

	@Test
	public void recycledFolderIsOpenedAndItsContentDeletedForGood() throws Exception {
		// a folder of this test's own: the server's state is shared by the whole test run
		File own = StandInServer.data("dav/alice/RecycleAPITest");
		own.mkdirs();
		Files.copy(StandInServer.data("dav/alice/music/tone.mp3").toPath(), new File(own, "tone.mp3").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		// Deleting the folder puts it, with its content, in the bin as a single item.
		assertTrue(new DeleteAPI().deleteItems("/dav/webdav.php", "RecycleAPITest"));
		HashMap<String, Object> folder = find(api.getRecycleSubList("", ""), "/RecycleAPITest");
		assertEquals("true", folder.get("IS_DIR"));

		// The folder's SN, passed as the first argument, lists what is inside it.
		String sn = (String) folder.get("SN");
		HashMap<String, Object> tone = find(api.getRecycleSubList(sn, ""), "/RecycleAPITest/tone.mp3");
		// ASSIGN_PATH is the item's path inside the recycled folder.
		assertEquals("/tone.mp3", tone.get("ASSIGN_PATH"));
		// Mode 2 removes the item for good: the folder's listing is then empty, and no copy is
		// left on disk.
		assertTrue(api.ItemsModified(new ArrayList<>(Arrays.asList(tone)), 2));
		assertTrue(api.getRecycleSubList(sn, "").isEmpty());
		assertFalse(new File(own, "tone.mp3").exists());
	}

	@Test
	public void unknownItemOrUserChangesNothing() {
		HashMap<String, Object> bogus = new HashMap<>();
		bogus.put("SN", "999");
		bogus.put("ASSIGN_PATH", "");
		// An SN the server does not know fails.
		assertFalse(api.ItemsModified(new ArrayList<>(Arrays.asList(bogus)), 1));
		// An empty list also counts as a failure.
		assertFalse(api.ItemsModified(new ArrayList<HashMap<String, Object>>(), 1));

		CyvaToSiteInfo.USERNAME = "nobody";
		// An unknown user's bin is empty rather than an error.
		assertTrue(api.getRecycleSubList("", "").isEmpty());
	}
}
