package com.melvaren.scuolabook;

import java.io.File;

/** Starts the server stand-in of stubs/server in-process (it has no package, so by reflection) and points the app at it. */
public final class TestServer {
	private final Object server;

	private TestServer(Object server) {
		this.server = server;
	}

	public static TestServer start(int port) throws Exception {
		Class<?> type = Class.forName("StoreServer");
		TestServer started = new TestServer(type.getMethod("start", int.class, File.class).invoke(null, port, new File("stubs/server/data")));
		System.setProperty("scuolabook.server", started.baseUrl());
		return started;
	}

	public String baseUrl() throws Exception {
		return (String) server.getClass().getMethod("baseUrl").invoke(server);
	}

	public void stop() throws Exception {
		System.clearProperty("scuolabook.server");
		server.getClass().getMethod("stop").invoke(server);
	}
}
