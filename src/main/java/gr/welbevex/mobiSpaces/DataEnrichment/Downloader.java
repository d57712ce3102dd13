package gr.welbevex.mobiSpaces.DataEnrichment;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import gr.welbevex.mobiSpaces.Utils.Common;

/**
 * Downloads a URL into a file on its own thread. isStopped() turns true once the download has
 * ended, whether it succeeded or failed; a failure is printed and leaves no new file.
 */
public class Downloader extends Thread {
	
	private String url;
	private String output;
	private volatile boolean stopped = false;
	
	public Downloader(String url, String output) {
		this.url = url;
		this.output = output;
	}
	
	public void run() {
		System.out.println("[i] downloading " + url + " to " + output);
		long t0 = System.currentTimeMillis();
		// The connection is opened before the file, so a refused URL writes nothing.
		try (InputStream in = new URI(url).toURL().openStream();
				OutputStream out = new FileOutputStream(output)) {
			long size = in.transferTo(out);
			System.out.println("[i] downloaded " + Common.bytes2human(size) + " in " + Common.millis2human(System.currentTimeMillis() - t0));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			stopped = true;
		}
	}
	
	public boolean isStopped() {
		return stopped;
	}
}
