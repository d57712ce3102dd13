package gr.welbevex.mobiSpaces.DataEnrichment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;

/**
 * The stand-in coastline: a peninsula (lon 8 to 10), an island with a lake (lon 11 to 12.5, lat
 * 55 to 56, lake lon 11.5 to 12, lat 55.3 to 55.7) and a small island (lon 14.7 to 15.2, lat 55 to
 * 55.3).
 */
public class SpatialEnrichmentTest {
	
	private static SpatialEnrichment se;
	private static WKTReader reader = new WKTReader();
	
	@BeforeClass
	public static void load() {
		se = new SpatialEnrichment(0.5f, 0.5f);
		assertEquals(3, se.ReadSHP("stubs/coastline/Europe_coastline_polyWGS84.shp"));
	}
	
	private static Geometry point(double lon, double lat) throws Exception {
		return reader.read("POINT(" + lon + " " + lat + ")");
	}
	
	/** Great-circle distance on the mean earth sphere, in km. */
	private static double km(double lon0, double lat0, double lon1, double lat1) {
		double p0 = Math.toRadians(lat0), p1 = Math.toRadians(lat1), dl = Math.toRadians(lon1 - lon0);
		double a = Math.pow(Math.sin((p1 - p0) / 2), 2) + Math.cos(p0) * Math.cos(p1) * Math.pow(Math.sin(dl / 2), 2);
		return 2 * 6371.0088 * Math.asin(Math.sqrt(a));
	}
	
	@Test
	public void distanceIsToTheNearestEdgeAndZeroInside() throws Exception {
		assertEquals(0.0, se.getDistanceInKmFromNearestGeometry(point(11.2, 55.45)), 0);
		// a point on the lake is outside the island
		double lake = km(11.75, 55.5, 11.75, 55.3);
		assertEquals(lake, se.getDistanceInKmFromNearestGeometry(point(11.75, 55.5)), lake * 0.01);
		double near = km(15.4, 55.15, 15.2, 55.15);
		assertEquals(near, se.getDistanceInKmFromNearestGeometry(point(15.4, 55.15)), near * 0.01);
		// its own cell is empty; the next cell east holds the small island's western end
		double west = km(14.3, 55.1, 14.7, 55.1);
		assertEquals(west, se.getDistanceInKmFromNearestGeometry(point(14.3, 55.1)), west * 0.01);
		double far = km(20, 60, 15.2, 55.3);
		assertEquals(far, se.getDistanceInKmFromNearestGeometry(point(20, 60)), far * 0.01);
	}
	
	@Test
	public void nearestNonEmptyCellWidensTheRingUntilItFindsLoadedCells() throws Exception {
		Geometry p = point(13.6, 55.15);
		assertFalse(se.getCells().contains(se.blockPosition(p)));
		HashSet<String> cells = se.getNearestNonEmtpyCell(p);
		assertFalse(cells.isEmpty());
		assertTrue(se.getCells().containsAll(cells));
	}
	
	@Test
	public void gridCellsFloorNegativeCoordinatesClipToTheBoxAndFillPolygons() throws Exception {
		Grid grid = new Grid(0.5f, 0.5f);
		assertEquals("[-1,-1]", grid.getCellID(-0.5, -0.25));
		assertEquals("[-3,101]", grid.getCellID(-1.01, 50.9));
		assertEquals("[1,2]", grid.getCellID(0.75, 1.0));
		
		HashSet<String> clipped = grid.blockEntity(reader.read("POLYGON((-20 50, -20 51, -10 51, -10 50, -20 50))"));
		for (String c : clipped)
			assertTrue(c, Integer.valueOf(c.substring(1, c.indexOf(','))) >= -22);
		assertTrue(clipped.contains("[-22,100]"));
		
		HashSet<String> filled = grid.blockEntity(reader.read("POLYGON((0 50, 0 55, 5 55, 5 50, 0 50))"));
		assertTrue(filled.contains("[4,104]"));
		assertEquals(11 * 11, filled.size());
	}
}
