package com.cyvato.school.tcpa;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the program as its host does and tells which screen shows,
 * with its texts, saving a picture of it to target/screen.png.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Host host = Host.start();
		File png = new File("target/screen.png");
		host.screenshot(png);
		System.out.println("Screen: " + host.top().getClass().getSimpleName());
		System.out.println("Texts: " + host.texts());
		System.out.println("Picture: " + png.getAbsolutePath());
	}
}
