/*
 * Runs under HostRunner and checks FileUtils against real files on disk. The tests cover reading
 * an extension from a path string, copying and moving a folder with its subfolders, copying and
 * moving a single file, and deleting a whole tree. Each test builds its own small tree with write
 * and checks the contents with read, so no test relies on files made by another.
 */
package com.cyvato.school.tcpa.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import com.cyvato.school.tcpa.HostRunner;

@RunWith(HostRunner.class)
public class FileUtilsTest {

	/**
	 * JUnit makes a fresh folder before each test and deletes it afterwards, so files written in
	 * one test never reach the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(File file, String text) throws IOException {
		// mkdirs lets a caller pass a nested path such as sub/b.txt without making the folders
		// first. Its result is ignored because the folder may already exist.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// Text is written as UTF-8 here and decoded as UTF-8 in read, so the string comparisons in
		// the tests match byte for byte.
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	private String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void extensionIsTakenFromTheFileNameOnly() {
		// Only the text after the last dot counts ("gz" from a.tar.gz), and its case is kept. A
		// dot in a folder name such as folder.d must give "" when the file name itself has no dot.
		assertEquals("gz", FileUtils.getExtension("/sd/a.tar.gz"));
		assertEquals("JPG", FileUtils.getExtension("Photo.JPG"));
		assertEquals("", FileUtils.getExtension("/sd/folder.d/readme"));
		assertEquals("", FileUtils.getExtension("readme"));
	}

	@Test
	public void foldersAreCopiedAndMovedWithTheirTree() throws IOException {
		File src = tmp.newFolder("src");
		write(new File(src, "a.txt"), "A");
		write(new File(src, "sub/b.txt"), "B");

		File copy = new File(tmp.getRoot(), "copy");
		// The source path ends in a slash and the target does not, so the test also covers mixed
		// forms. The check below requires the copy to leave the source in place.
		assertTrue(FileUtils.copyFolder(src.getPath() + "/", copy.getPath()));
		assertEquals("A", read(new File(copy, "a.txt")));
		assertEquals("B", read(new File(copy, "sub/b.txt")));
		assertTrue(new File(src, "sub/b.txt").exists());

		File moved = new File(tmp.getRoot(), "moved");
		FileUtils.moveFolder(src.getPath() + "/", moved.getPath());
		assertEquals("B", read(new File(moved, "sub/b.txt")));
		// Unlike copyFolder, moveFolder must leave no source folder behind.
		assertFalse(src.exists());
	}

	@Test
	public void fileCopyReplacesTargetAndMoveRemovesSource() throws IOException {
		File from = write(new File(tmp.getRoot(), "from.txt"), "new");
		File to = write(new File(tmp.getRoot(), "to.txt"), "old text");

		assertTrue(FileUtils.copyFile(from.getPath(), to.getPath()));
		// The target held the longer "old text", so getting exactly "new" shows the copy replaces
		// the whole file rather than writing over its start.
		assertEquals("new", read(to));
		// A source that does not exist must give false rather than throw.
		assertFalse(FileUtils.copyFile(new File(tmp.getRoot(), "missing").getPath(), to.getPath()));

		File dest = new File(tmp.newFolder("dest"), "moved.txt");
		assertTrue(FileUtils.move(from, dest));
		assertFalse(from.exists());
		assertEquals("new", read(dest));
	}

	@Test
	public void deleteRemovesTheWholeTree() throws IOException {
		File root = tmp.newFolder("root");
		write(new File(root, "x/y/z.txt"), "z");
		write(new File(root, "top.txt"), "t");

		// deleteFolder must report success as true, while deleteTree is checked only by its effect
		// on disk.
		assertTrue(FileUtils.deleteFolder(root));
		assertFalse(root.exists());

		File other = tmp.newFolder("other");
		write(new File(other, "x/y.txt"), "y");
		FileUtils.deleteTree(other);
		assertFalse(other.exists());
	}
}
