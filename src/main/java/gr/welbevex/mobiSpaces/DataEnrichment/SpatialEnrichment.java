/*
 * Loads geometries from a shapefile into a Grid and measures how far a query geometry lies from
 * the nearest of them. A distance query first finds the closest ring of grid cells holding any
 * geometry, compares planar distances only among the pieces in those cells, then turns the winning
 * gap into a great-circle distance on WGS84 in kilometres and logs it to distance.txt.
 */
package gr.welbevex.mobiSpaces.DataEnrichment;

import gr.welbevex.mobiSpaces.Utils.progressBar;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.geotools.data.FileDataStore;
import org.geotools.data.FileDataStoreFinder;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.geometry.jts.JTS;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.io.WKTReader;
import org.locationtech.jts.operation.distance.DistanceOp;
import org.opengis.feature.Feature;

public class SpatialEnrichment {
	
	private Grid grid;
	private WKTReader reader;
	private float granX, granY;
	
	public SpatialEnrichment(float granX, float granY) {
		 grid = new Grid(granX, granY);
		 this.granX = granX;
		 this.granY = granY;
		 GeometryFactory geometryFactory = new GeometryFactory();
		 reader = new WKTReader(geometryFactory);
	}
	/**
	 * Parses each feature's the_geom value as WKT and adds it as id_<n>; a feature that fails to
	 * parse is skipped without using up a number, and the count of features handed to the grid is
	 * returned.
	 */
	public int ReadSHP(String GeometriesFile) {
		Geometry geom  = null; 
		String id;
		int cntr = 0;
		System.out.println("Geometries: " + GeometriesFile);
		FileDataStore store = null;
		try {
			store = FileDataStoreFinder.getDataStore(new File(GeometriesFile));
	        SimpleFeatureSource fs = store.getFeatureSource();
	        SimpleFeatureCollection fc = fs.getFeatures();
	        SimpleFeatureIterator it = fc.features();
	        long max = fc.size();
	        System.out.println("Reading");
	        progressBar pb = new progressBar();
	        while (it.hasNext()) {
	            try {
	        	Feature feature = it.next();
	        	pb.progress(cntr,max);
	            geom = reader.read(feature.getProperties("the_geom").iterator().next().getValue().toString());
	            id = "id_" + String.valueOf(cntr).trim();
	            GeometryEntity g = new GeometryEntity(geom,id);
	            grid.addInGrid(g);
	            ++cntr;
	            } catch (Exception e) {
	            	e.printStackTrace();
	            }
	        }
	        it.close();
		} catch (Throwable e) {
			e.printStackTrace();
			System.out.println(geom);
			grid.stats();
		} finally {
			if (store != null)
				store.dispose();
		}
		return cntr;
	}
	/**
	 * Returns one cell touched by g (for a point, its only cell), or null when blocking fails or
	 * yields no cell.
	 */
	public String blockPosition(Geometry g) {
		try {
			return grid.blockEntity(g).iterator().next();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public String toText(String cell) {
		return grid.toText(cell);
	}
	
	public Set<String> getCells() {
		return grid.getCellIDs();
	}
	/**
	 * cell must be one returned by getCells; a cell with no entities has no ID set to iterate.
	 */
	public HashSet<Geometry> getEntitiesOfCell(String cell) {
		HashSet<Geometry> set = new HashSet<Geometry>();
		HashSet<String> entitiesID = grid.getBlockedEntitiesInCell(cell);
		for (String id : entitiesID) set.add(grid.getEntityByID(id).getGeometry());
		return set;
	}
	/**
	 * Returns the non-empty cells at the first radius that has any; the loop ends only once such a
	 * cell is reached.
	 */
	public HashSet<String> getNearestNonEmtpyCell(Geometry pos) {
		HashSet<String> result = new HashSet<String>();
		Set<String> cells = grid.getCellIDs();
		try {
			HashSet<String> c = grid.blockEntity(pos);
			boolean found = false;
			int iter = 0;
			Coordinate coord =  pos.getCentroid().getCoordinate();
			// Widen the ring of cells around the position until one holds geometries
			while (!found) {
				HashSet<String> e = getNonEmpty(cells, c);
				if (e.isEmpty()) {
					iter++;
					// Radius in cells; the first ring searched is 1, the cells next to the position's.
					c = getCellsAround(coord, granX, granY, iter);
				} else {
					result.addAll(e);
					found = true;
				}
						
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Samples 360 points on an ellipse len cells wide around c, at integer angles 0..359 taken as
	 * radians, and returns their distinct cell IDs.
	 */
	private HashSet<String> getCellsAround(Coordinate c, float Xstep, float Ystep, float len){
		HashSet<String> result = new HashSet<String>();
		for (int i = 0 ; i < 360 ; i++) {
			double x = c.x + Math.cos(i) * (Xstep * len);
			double y = c.y + Math.sin(i) * (Ystep * len);
			result.add(grid.getCellID(x, y));
		}
		return result;
	}
	public double getDistanceInKmFromNearestGeometry(Geometry pos) {
		
		HashSet<String> cells = getNearestNonEmtpyCell(pos);
		HashSet<Geometry> geoms = getGeometries(cells);
		double dist = Double.MAX_VALUE;
		Coordinate m = null;
		// Distance is measured from pos's first coordinate, while the logged segment starts at its
		// centroid; for a point both are the same place.
		Coordinate c = pos.getCoordinate();
		Geometry debug = null;
		for (Geometry g : geoms) {
			double d = pos.distance(g);
			if (d < dist) {
				dist = d;
				// nearest[0] is the point on g, because g is passed first.
				Coordinate[] nearest = DistanceOp.nearestPoints(g, pos);
				m = nearest[0];
				// A grid piece can be a mixed GeometryCollection, which has no boundary.
				debug = g.getGeometryType().equals(Geometry.TYPENAME_GEOMETRYCOLLECTION) ? g : g.getBoundary();
			}
		}
		
		double dist1 = -1;
		try {
			// Great-circle distance in metres on the WGS84 ellipsoid; if it fails dist1 stays -1
			// and the method returns -0.001.
			dist1 = JTS.orthodromicDistance(m, c, DefaultGeographicCRS.WGS84);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String segment = "LINESTRING(" + pos.getCentroid().getX() + " " + pos.getCentroid().getY() + ", " + m.getX() + " " + m.getY() + ")";
		// Appends one tab-separated line per query: position, nearest point, the matched piece or
		// its boundary, the connecting segment and the distance in metres.
		FileUtils.writeFile(".", "distance.txt", pos + "\t" + m + "\t" + debug + "\t" + segment + "\t" + dist1, true);
		return dist1 / 1000D;
	}
	private HashSet<Geometry> getGeometries(HashSet<String> cells) {
		HashSet<String> ids = new HashSet<String>();
		for (String c : cells) {
			ids.addAll(grid.getBlockedEntitiesInCell(c));
		}
		HashSet<Geometry> result = new HashSet<Geometry>();
		for (String id : ids) result.add(grid.getEntityByID(id).getGeometry());
		return result;
	}
	/**
	 * Keeps only candidates that the grid knows, i.e. cells holding at least one entity.
	 */
	private HashSet<String> getNonEmpty(Set<String> m, HashSet<String> n) {
		HashSet<String> result = new HashSet<String>();
		for (String s : n) if (m.contains(s)) result.add(s);
		return result;
	}
}
