/*
 * Runs each single-purpose mode of main on small files in a temporary working directory and checks
 * the files it writes and its console text. Each test gets a fresh copy of the test GRIB; AIS is a
 * 26-field record template with latitude and longitude left as format slots.
 */
package gr.welbevex.mobiSpaces.DataEnrichment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The single analysis modes, each run from main as a user runs it.
 */
public class ModesTest {
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File dir;
	private String grib;
	private static final String AIS = "01/11/2022 10:00:00,Class A,265000002,%s,%s,Under way,0,1,2,3,Unknown,OX,NAME,Cargo,,12,80,GPS,5.0,AARHUS,,AIS,1,2,3,4";
	
	@Before
	public void setUp() throws Exception {
		dir = tmp.getRoot();
		grib = new File(dir, "weather.grib").getPath();
		Files.copy(Paths.get("src/test/resources/weather.grib"), Paths.get(grib), StandardCopyOption.REPLACE_EXISTING);
	}
	
	/**
	 * Writes the lines into the working directory and returns the full path, since the modes take
	 * paths.
	 */
	private String write(String name, String... lines) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), List.of(lines));
		return f.getPath();
	}
	
	private List<String> read(String name) throws Exception {
		return Files.readAllLines(new File(dir, name).toPath());
	}
	
	@Test
	public void analyzeNaNListsTheNaNColumnsOfEachRecordAndCountsThem() throws Exception {
		String in = write("in.enriched", DataCleaner.header + ",distance(Km),TwoD/2_metre_temperature_surface,TwoD/Surface_pressure_surface",
				String.format(AIS, "55.123456", "10.5") + ",1.5,NaN,NaN",
				String.format(AIS, "55.2", "10.6") + ",1.5,NaN,101000.0",
				String.format(AIS, "55.3", "10.7") + ",1.5,280.0,101000.0");
		// Only records holding NaN are listed, as latitude, longitude and the NaN column names
		// without their group prefix, joined by ';'; 55.123456 is expected rounded to 55.12346,
		// and each combination's count is printed.
		String out = MainProcess.run(dir, "--analyzeNaN", in, "nan.txt");
		assertEquals(List.of("55.12346,10.5,2_metre_temperature_surface;Surface_pressure_surface", "55.2,10.6,2_metre_temperature_surface"), read("nan.txt"));
		assertTrue(out, out.contains("2_metre_temperature_surface;Surface_pressure_surface=1"));
		assertTrue(out, out.contains("2_metre_temperature_surface=1"));
	}
	
	@Test
	public void exportPositionsWritesLatLonOfEachRecord() throws Exception {
		String in = write("in.csv", String.format(AIS, "55.123456", "-10.5"), String.format(AIS, "56", "11"));
		MainProcess.run(dir, "--exportPositions", in, "pos.txt");
		// The expected values show at most four decimals and no trailing zeros: 55.123456 becomes
		// 55.1235 and 56 stays 56.
		assertEquals(List.of("55.1235,-10.5", "56,11"), read("pos.txt"));
	}
	
	@Test
	public void exportNaNKeepsTheRecordsWhoseColumnsEqualTheValues() throws Exception {
		String nan = String.format(AIS, "55.1", "10.5") + ",1.5,NaN,101000.0";
		String in = write("in.csv", nan, String.format(AIS, "55.2", "10.6") + ",1.5,280.0,NaN", nan.replace("265000002", "219000001"));
		// Keeps records whose column 2 equals 265000002 and column 27 equals NaN; " nan " is
		// expected to match despite its spaces and case. Record two fails on column 27, record
		// three on column 2.
		MainProcess.run(dir, "--exportNaN", in, "2,27", "265000002, nan ", "out.csv");
		assertEquals(List.of(nan), read("out.csv"));
	}
	
	@Test
	public void validateWeatherVarsMapsEachNameToAGribVariable() throws Exception {
		String vars = write("vars.txt", "# names", "temperature", "", "wind");
		// The '#' line is a comment, not a name, and a name with no matching GRIB variable is
		// reported as N/A.
		String out = MainProcess.run(dir, "--validateWeatherVars", grib, vars);
		assertTrue(out, out.contains("temperature --> TwoD/2_metre_temperature_surface"));
		assertTrue(out, out.contains("wind --> N/A"));
		assertFalse(out, out.contains("names -->"));
	}
	
	@Test
	public void exportGrbWritesEveryValueOfTheSelectedVariables() throws Exception {
		String vars = write("vars.txt", "temperature");
		MainProcess.run(dir, "--exportGrb", grib, "grb.csv", "--vars", vars);
		List<String> lines = read("grb.csv");
		// TwoD/ and Best/ groups, 3 times, 5 latitudes and 7 longitudes
		assertEquals(1 + 2 * 3 * 5 * 7, lines.size());
		assertTrue(lines.get(0).startsWith("#"));
		String[] first = lines.get(1).split(",");
		assertEquals("TwoD/2_metre_temperature_surface", first[0]);
		// 1 November 10:00 is hour 304 * 24 + 10 of 2022, since 304 whole days come before it.
		assertEquals("2022-11-01T10:00:00Z", first[1]);
		double lat = Double.valueOf(first[2]), lon = Double.valueOf(first[3]);
		assertEquals(MainProcess.temperature(lon, lat, 304 * 24 + 10), Double.valueOf(first[4]), 0.01);
		// Only variables whose full name contains "temperature" are exported.
		for (String l : lines.subList(1, lines.size()))
			assertTrue(l, l.contains("2_metre_temperature_surface"));
	}
	
	@Test
	public void exportGrbWithoutVarsSaysSoAndWritesNothing() throws Exception {
		String out = MainProcess.run(dir, "--exportGrb", grib, "grb.csv");
		// Without --vars the export returns before opening its output, so no file exists.
		assertTrue(out, out.contains("--vars"));
		assertFalse(new File(dir, "grb.csv").exists());
	}
}
