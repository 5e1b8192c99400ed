/*
 * Serves files from a root folder over HTTP on a random local port. It answers 404 for a missing
 * file and 206 with the remainder for an open-ended byte range.
 */
package com.talnora.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;

/**
 * Stand-in for the download host that MainActivity names (download.example), which can't be had
 * here: a small HTTP server on 127.0.0.1 that serves the files of a folder by the URL's path,
 * answers 404 for a missing file, and 206 with the rest of the file for "Range: bytes=N-".
 * The app reaches it through the JVM settings http.proxyHost and http.proxyPort.
 */
public class DownloadServer {
	private final HttpServer server;

	public DownloadServer(final File root) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {

			@Override
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(root, exchange.getRequestURI().getPath());
				if (!file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				long length = file.length();
				long start = 0;
				String range = exchange.getRequestHeaders().getFirst("Range");
				if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
					start = Long.parseLong(range.substring(6, range.length() - 1));
					exchange.getResponseHeaders().set("Content-Range",
							"bytes " + start + "-" + (length - 1) + "/" + length);
				}
				exchange.sendResponseHeaders(start > 0 ? 206 : 200, length - start);
				try (RandomAccessFile in = new RandomAccessFile(file, "r");
						OutputStream out = exchange.getResponseBody()) {
					in.seek(start);
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				}
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}
}
