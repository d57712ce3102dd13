/*
 * Checks that getCoverage turns a cleaned file into a padded box and time span, and that
 * makeConfig writes a cdsapi Python script from that coverage and the static weatherVarNames. The
 * field is static and shared between tests, so each test sets it before calling makeConfig.
 */
package gr.welbevex.mobiSpaces.DataEnrichment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The coverage of a cleaned file and the cdsapi script that makeConfig writes from it.
 */
public class CoverageTest {
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	@Test
	public void coveragePadsTheBoxAndTimesAndTheScriptRequestsThem() throws Exception {
		File f = tmp.newFile("day.zip.csv");
		Files.write(f.toPath(), List.of(DataCleaner.header,
				"01/11/2022 10:00:00,Class A,219000001,55.0,10.0,x",
				"not a record",
				"01/11/2022 12:30:00,Class A,265000002,56.25,-1.5,x"));
		// The two valid records span latitude 55.0 to 56.25 and longitude -1.5 to 10.0, and each
		// expected edge lies 0.5 degrees further out; the header and the unparsable line leave the
		// box unchanged.
		HashMap<String, String> c = pilot4_AIS_enrichment.getCoverage(f.getPath(), false);
		assertEquals("56.75", c.get("North"));
		assertEquals("54.5", c.get("South"));
		assertEquals("-2.0", c.get("West"));
		assertEquals("10.5", c.get("East"));
		// 01/11/2022 10:00 UTC is 1667296800 and 12:30 is 9000 s later; each end moves out by one
		// day.
		assertEquals(String.valueOf(1667296800L - 86400), c.get("timeStart"));
		assertEquals(String.valueOf(1667305800L + 86400), c.get("timeEnd"));
		
		pilot4_AIS_enrichment.weatherVarNames = "2m_temperature,surface_pressure";
		String script = pilot4_AIS_enrichment.makeConfig(c, "datasets/GRB/1.grib");
		assertTrue(script, script.startsWith("#!/usr/bin/env python3\n"));
		assertTrue(script, script.contains("'variable': ['2m_temperature','surface_pressure'],"));
		assertTrue(script, script.contains("'year': '2022',"));
		// The padded start falls on 31 October, so October is expected as well as November; the
		// hours run from the start's 10:00 to the end's 12:30, cut to 12:00.
		assertTrue(script, script.contains("'month': ['10', '11'],"));
		assertTrue(script, script.contains("['10:00', '11:00', '12:00'],"));
		// The area is expected in the order North, West, South, East.
		assertTrue(script, script.contains("56.75, -2.0, 54.5, 10.5"));
		assertTrue(script, script.endsWith("'datasets/GRB/1.grib')"));
	}
	
	@Test
	public void aSpanOverTheYearEndRequestsBothMonthsAndEveryHourAndDefaultVariables() throws Exception {
		File f = tmp.newFile("day.zip.csv");
		Files.write(f.toPath(), List.of("31/12/2022 22:00:00,Class A,219000001,55.0,10.0,x",
				"01/01/2023 03:00:00,Class A,219000001,55.1,10.1,x"));
		// With no names set, the script is expected to request the same two variables.
		pilot4_AIS_enrichment.weatherVarNames = null;
		String script = pilot4_AIS_enrichment.makeConfig(pilot4_AIS_enrichment.getCoverage(f.getPath(), false), "1.grib");
		assertTrue(script, script.contains("'variable': ['2m_temperature','surface_pressure'],"));
		// Padding gives 30/12/2022 22:00 to 02/01/2023 03:00, so both years and months are
		// expected, and since hour 22 comes after hour 3, all 24 hours are.
		assertTrue(script, script.contains("'year': ['2022', '2023'],"));
		assertTrue(script, script.contains("'month': ['12', '01'],"));
		assertTrue(script, script.contains("['00:00', '01:00', '02:00', '03:00', '04:00', '05:00', '06:00', '07:00', '08:00', '09:00', '10:00', '11:00', "
				+ "'12:00', '13:00', '14:00', '15:00', '16:00', '17:00', '18:00', '19:00', '20:00', '21:00', '22:00', '23:00'],"));
	}
}
