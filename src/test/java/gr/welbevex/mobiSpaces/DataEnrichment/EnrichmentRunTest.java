/*
 * Runs the whole program as its own process in a temporary working directory, with helper servers
 * started as Python processes on local ports. The first test downloads the sample AIS day over
 * HTTP, fetches weather from a local CDS-style server named in .cdsapirc, and checks each enriched
 * record against the MainProcess formulas; the second reads a local zip and GRIB and writes into
 * nested folders. Server processes are kept in a list and destroyed after each test.
 */
package gr.welbevex.mobiSpaces.DataEnrichment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The whole enrichment run from main, against the stand-in CDS server and a static HTTP server
 * serving the sample AIS day file, both on 127.0.0.1.
 */
public class EnrichmentRunTest {
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private List<Process> servers = new ArrayList<Process>();
	
	/**
	 * Gets a free port by binding and closing a ServerSocket, appends it as the command's last
	 * argument, then tries to connect every 100 ms, up to 100 times (about 10 s), before giving
	 * up.
	 */
	private int start(String... cmd) throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		List<String> c = new ArrayList<String>(List.of(cmd));
		c.add(String.valueOf(port));
		servers.add(new ProcessBuilder(c).inheritIO().start());
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return port;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new Exception("server did not start: " + c);
	}
	
	@After
	public void stop() {
		for (Process p : servers)
			p.destroy();
	}
	
	/**
	 * Copies every part of the coastline shapefile into datasets/SHP under the directory the
	 * program will run in.
	 */
	private File coastline() throws Exception {
		File dir = tmp.getRoot();
		File shp = new File(dir, "datasets/SHP");
		shp.mkdirs();
		for (File f : new File("stubs/coastline").listFiles())
			Files.copy(f.toPath(), new File(shp, f.getName()).toPath());
		return dir;
	}
	
	@Test
	public void enrichesEachCleanedRecordWithCoastDistanceAndWeather() throws Exception {
		File dir = coastline();
		int cds = start("/usr/bin/python3", new File("stubs/cds/cds_server.py").getAbsolutePath());
		int ais = start("/usr/bin/python3", "-m", "http.server", "--bind", "127.0.0.1", "--directory", new File("stubs/ais").getAbsolutePath());
		// The server URL and key go into the run's working directory before main starts.
		Files.writeString(new File(dir, ".cdsapirc").toPath(), "url: http://127.0.0.1:" + cds + "/api/v2\nkey: 1:test\n");
		
		String out = MainProcess.run(dir, "--aisData", "http://127.0.0.1:" + ais + "/aisdk-2022-11-01.zip", "--vars",
				new File("weather_vars.txt").getAbsolutePath(), "--python", "/usr/bin/python3");
		
		List<String> lines = Files.readAllLines(Paths.get(dir.getPath(), "datasets/AIS/aisdk-2022-11-01.zip.csv.enriched"));
		// The program's output is the failure message, so its log shows when the check fails; the
		// header gains distance and the two weather columns.
		assertEquals(out, DataCleaner.header + ",distance(Km),TwoD/2_metre_temperature_surface,TwoD/Surface_pressure_surface", lines.get(0));
		// 11 records in the sample, less a repeated one, one with no position and one with a bad time
		assertEquals(out, 9, lines.size());
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		long yearStart = sdf.parse("01/01/2022 00:00:00").getTime();
		for (String l : lines.subList(1, lines.size())) {
			String[] r = l.split(",", -1);
			// 26 AIS fields plus distance (26), temperature (27) and pressure (28).
			assertEquals(l, 29, r.length);
			double lat = Double.valueOf(r[3]), lon = Double.valueOf(r[4]);
			// Hours since 1 January UTC, the unit the MainProcess formulas take.
			double h = (sdf.parse(r[0]).getTime() - yearStart) / 3600000.0;
			assertEquals(l, MainProcess.temperature(lon, lat, h), Double.valueOf(r[27]), 0.01);
			assertEquals(l, MainProcess.pressure(lon, lat, h), Double.valueOf(r[28]), 0.5);
			// A record at longitude 11.2 is expected on land, so its distance is 0; every other
			// one is expected more than 10 km off.
			if (lon == 11.2)
				assertEquals(l, 0.0, Double.valueOf(r[26]), 0);
			else
				assertTrue(l, Double.valueOf(r[26]) > 10);
		}
	}
	
	@Test
	public void aLocalFileAndGribRunCreatesTheFoldersItIsGiven() throws Exception {
		File dir = coastline();
		Files.copy(new File("stubs/ais/aisdk-2022-11-01.zip").toPath(), new File(dir, "day.zip").toPath());
		Files.copy(new File("src/test/resources/weather.grib").toPath(), new File(dir, "weather.grib").toPath());
		// tmpFolder and output are nested paths that do not exist yet, so the run passes only if
		// it creates them.
		String out = MainProcess.run(dir, "--localFile", "day.zip", "--grb", "weather.grib",
				"--tmpFolder", "work/split", "--output", "out/enriched");
		List<String> lines = Files.readAllLines(Paths.get(dir.getPath(), "out/enriched/day.zip.csv.enriched"));
		// The same sample gives the same 8 records plus the header.
		assertEquals(out, 9, lines.size());
	}
}
