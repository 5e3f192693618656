package com.cyvato.school.tcpa.api;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.StandIn;

/** Starts the stand-in server (stubs/server) once per test run, on a fresh copy of its seed. */
public final class StandInServer {
	private StandInServer() {
	}

	public static void start() throws Exception {
		if (System.getProperty("standin.running") == null) {
			StandIn.start(Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "standin").toFile());
		}
	}

	/** The server's data folder, to look at what a call left behind. */
	public static File data(String path) {
		return new File(System.getProperty("standin.running"), path);
	}
}
