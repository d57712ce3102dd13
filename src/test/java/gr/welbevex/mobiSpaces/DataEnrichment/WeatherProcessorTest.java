/*
 * Opens a copy of the test GRIB with WeatherProcessor and checks its header, its interpolated
 * values and the NaN it gives outside the file's extent.
 */
package gr.welbevex.mobiSpaces.DataEnrichment;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ucar.nc2.NetcdfFile;

/**
 * The test GRIB holds the stand-in's values for 2022-11-01 10:00 to 12:00, latitudes 55 to 56 and
 * longitudes 10.5 to 12.
 */
public class WeatherProcessorTest {
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private static final long T0 = 1667296800L; // 2022-11-01 10:00 UTC
	/**
	 * Hour of the year at T0: 304 whole days before 1 November plus 10 hours.
	 */
	private static final double H0 = 304 * 24 + 10;
	
	private WeatherProcessor open() throws Exception {
		File grib = new File(tmp.getRoot(), "weather.grib");
		Files.copy(Paths.get("src/test/resources/weather.grib"), grib.toPath());
		return new WeatherProcessor(NetcdfFile.open(grib.getPath()));
	}
	
	@Test
	public void interpolatesInSpaceAndTimeFromTheTwoDGroupOnly() throws Exception {
		WeatherProcessor wp = open();
		assertEquals("TwoD/2_metre_temperature_surface,TwoD/Surface_pressure_surface", wp.getHeader());
		// getFixedRecord takes latitude before longitude; T0 + 5400 is 11:30, 1.5 hours past H0.
		// The expected fields are linear in lon, lat and time, which bilinear-then-linear
		// interpolation reproduces up to rounding.
		String[] v = wp.getFixedRecord(55.33, 11.11, T0 + 5400, ",").split(",");
		assertEquals(MainProcess.temperature(11.11, 55.33, H0 + 1.5), Double.valueOf(v[0]), 0.001);
		assertEquals(MainProcess.pressure(11.11, 55.33, H0 + 1.5), Double.valueOf(v[1]), 0.1);
	}
	
	@Test
	public void givesNaNOutsideTheGribInSpaceOrTime() throws Exception {
		WeatherProcessor wp = open();
		// Latitude 56.5 is north of the grid, longitude 10.0 west of it and 13:00 after its last
		// time.
		assertEquals("NaN,NaN", wp.getFixedRecord(56.5, 11.0, T0, ","));
		assertEquals("NaN,NaN", wp.getFixedRecord(55.5, 10.0, T0, ","));
		assertEquals("NaN,NaN", wp.getFixedRecord(55.5, 11.0, T0 + 3 * 3600, ","));
	}
}
