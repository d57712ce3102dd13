/*
 * Serves a fixed byte array from an in-process HttpServer and runs Downloader against it. A full
 * download must write identical bytes, a request for an unregistered path must leave no file, and
 * in both cases the thread must report stopped.
 */
package gr.welbevex.mobiSpaces.DataEnrichment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class DownloaderTest {
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;
	private byte[] data = new byte[200000];
	
	private String serve() throws Exception {
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		// Port 0 lets the system choose a free port, which getAddress reports back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /day.zip is registered, so any other path gets the server's 404 and openStream
		// throws before the output file is opened.
		server.createContext("/day.zip", e -> {
			e.sendResponseHeaders(200, data.length);
			e.getResponseBody().write(data);
			e.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}
	
	@After
	public void stop() {
		server.stop(0);
	}
	
	private Downloader download(String url, File out) throws Exception {
		Downloader d = new Downloader(url, out.getPath());
		d.start();
		// Waits at most 10 s; isStopped must already be true, as run sets it in its finally block.
		d.join(10000);
		assertTrue(d.isStopped());
		return d;
	}
	
	@Test
	public void downloadsTheWholeFileThenStops() throws Exception {
		File out = new File(tmp.getRoot(), "day.zip");
		download(serve() + "/day.zip", out);
		assertArrayEquals(data, Files.readAllBytes(out.toPath()));
	}
	
	@Test
	public void stopsWithoutAFileWhenTheServerRefuses() throws Exception {
		File out = new File(tmp.getRoot(), "missing.zip");
		download(serve() + "/missing.zip", out);
		assertFalse(out.exists());
	}
}
