/*
 * Indexes geometries in a regular grid of granX by granY cells named "[i,j]", where i and j are x
 * and y divided by the cell size and floored. blockEntity turns a geometry into the set of cells
 * it touches by sampling its edges with interpolate and, for polygons, filling each row between
 * its outermost cells. addInGrid then records, per cell, the IDs of the entities stored in
 * entities. By default only the box x -11..25, y 45..63 is indexed, but a point always gets its
 * own cell.
 */
package gr.welbevex.mobiSpaces.DataEnrichment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.io.WKTReader;

public class Grid {
	
	private HashMap<String, HashSet<String>> grid = new HashMap<String, HashSet<String>>();
	private HashMap<String, GeometryEntity> entities = new HashMap<String, GeometryEntity>();
	private float granX, granY;
	private boolean hasGridLimit = true;
	private long minX = -11, maxX = 25, minY = 45, maxY = 63;
	/**
	 * When true, each geometry is stored as separate pieces cut to each covered cell instead of as
	 * one entity.
	 */
	private boolean applyGeometryPartitioning = true;
	
	public Grid(float granX, float granY) {
		this.granX = granX;
		this.granY = granY;
	}
	
	public GeometryEntity getEntityByID(String id) {
		return entities.get(id);
	}
	public HashSet<String> getBlockedEntitiesInCell(String cellID) {
		return grid.get(cellID);
	}
	
	public HashSet<String> blockEntity(Geometry g) throws Exception {
		HashSet<String> result = new HashSet<String>();
		Coordinate[] coordinates = null;
		if (hasGridLimit) {
			Geometry boundaries = makeBOX(minX, maxX, minY, maxY); 
			coordinates = boundaries.intersection(g).getCoordinates();	
		} else
			coordinates = g.getCoordinates();
		// Consecutive coordinates are treated as edges; each edge adds the cells of both ends and
		// those interpolate finds between them.
		for (int s = 0 ; s < coordinates.length - 1 ; s++) {
			Coordinate c0 = coordinates[s];
			Coordinate c1 = coordinates[s+1];
			if (hasGridLimit) {
				if ((c0.x < minX && c1.x < minX) || (c0.x > maxX && c1.x > maxX) || (c0.y < minY && c1.y < minY) || (c0.y > maxY && c1.y > maxY)) continue;
			}
			result.addAll(blockPoint(c0.x, c0.y));
			result.addAll(blockPoint(c1.x, c1.y));
			result.addAll(interpolate(c0.x, c0.y, 0, c1.x, c1.y, 0));
		} 
		
		// Edges mark only a polygon's outline, so for every row of cells the cells between its
		// leftmost and rightmost marked column are added; e.g. outline cells [0,5] and [4,5] add
		// [1,5], [2,5] and [3,5].
		if (g.getGeometryType().equalsIgnoreCase("Polygon") || g.getGeometryType().equalsIgnoreCase("MultiPolygon")) {
			//Test if any full cell surrounded is missing
			HashMap<Integer, HashSet<Integer>> xMap = new HashMap<Integer, HashSet<Integer>>();
			HashMap<Integer, HashSet<Integer>> yMap = new HashMap<Integer, HashSet<Integer>>();
			for (String c : result) {
				String tmp[] = c.substring(1, c.length() - 1).split(",");
				HashSet<Integer> ys = yMap.get(Integer.valueOf(tmp[0]));
				if (ys == null) ys = new HashSet<Integer>();
				ys.add(Integer.valueOf(tmp[1]));
				yMap.put(Integer.valueOf(tmp[0]), ys);
				
				HashSet<Integer> xs = xMap.get(Integer.valueOf(tmp[1]));
				if (xs == null) xs = new HashSet<Integer>();
				xs.add(Integer.valueOf(tmp[0]));
				xMap.put(Integer.valueOf(tmp[1]), xs);
			}
			for (Map.Entry<Integer, HashSet<Integer>> e : xMap.entrySet()) {
				Integer min = min(e.getValue());
				Integer max = max(e.getValue());
				int x = e.getKey();
				for (int i = min ; i < max ; i++) {
					String n = "[" + String.valueOf(i).trim() + "," + String.valueOf(x).trim() +"]" ;
					result.add(n);
				}
			}
		} else if (g.getGeometryType().equalsIgnoreCase("Point")) {
				// The point's cell comes straight from its own coordinate, so it is returned even
				// when the point lies outside the box.
				long x0 = getID(g.getCoordinate().x, granX);
				long y0 = getID(g.getCoordinate().y, granY);
				String cell0 = "[" + String.valueOf(x0).trim() + "," + String.valueOf(y0).trim() +"]" ;
				result.add(cell0);
				return result;
		} else if (g.getGeometryType().equalsIgnoreCase("Linestring")) {
			System.out.println("!CODE IS MISSING!");
		}
		
		return result;
	}
	private HashSet<String> blockPoint(double x, double y) {
		HashSet<String> result = new HashSet<String>();
		if (x < minX) return result;
		if (x > maxX) return result;
		if (y < minY) return result;	
		if (y > maxY) return result;
		long x0 = getID(x, granX);
		long y0 = getID(y, granY);
		String cell0 = "[" + String.valueOf(x0).trim() + "," + String.valueOf(y0).trim() +"]" ;
		result.add(cell0);
		return result;
	}
	/**
	 * Floors x / gran: the cast truncates toward zero, so negative values are moved down by one.
	 * E.g. x -0.3, gran 0.5: -0.6 casts to 0, 0 > -0.3, result -1; x 1.2 gives 2.
	 */
	private static long getID(double x, double gran) {
		long cell = (long) (x / gran);
		if (cell * gran > x) return cell - 1;
		else return cell;
	}
	public String getCellID(double x, double y) {
		long x0 = getID(x, granX);
		long y0 = getID(y, granY);
		return "[" + String.valueOf(x0).trim() + "," + String.valueOf(y0).trim() +"]" ;
	}
	private Integer max(HashSet<Integer> v) {
		Integer max = Integer.MIN_VALUE;
		for (Integer i : v) if (i > max) max = i;
		return max;
	}
	private Integer min(HashSet<Integer> v) {
		Integer min = Integer.MAX_VALUE;
		for (Integer i : v) if (i < min) min = i;
		return min;
	}
	/**
	 * Bisects recursively, collecting the cells of both ends and the midpoint; it stops when both
	 * ends give the same cell set (also when both lie outside the box) or the half-step is within
	 * one cell on both axes, and z never affects cells. E.g. gran 1 from (0,0) to (3,0): ends
	 * [0,0] and [3,0], midpoint 1.5 adds [1,0], the right half's midpoint 2.25 adds [2,0].
	 */
	private HashSet<String> interpolate(double x0, double y0, double z0, double x1, double y1,double z1) {
		HashSet<String> result = new HashSet<String>();
		HashSet<String> c1 = blockPoint(x0, y0);
		HashSet<String> c2 = blockPoint(x1, y1);
		result.addAll(c1);
		if (same(c1,c2)) return result;
		double midX = ((x1 - x0) / 2) + x0;
		double midY = ((y1 - y0) / 2) + y0;
		double midZ = ((z1 - z0) / 2) + z0;
		result.addAll(c2);
		result.addAll(blockPoint(midX, midY));
		if ((Math.abs(x0 - midX) > granX) || (Math.abs(y0 - midY) > granY)) {
			result.addAll(interpolate(x0, y0, z0, midX, midY, midZ));
			result.addAll(interpolate(midX, midY, midZ, x1, y1, z1));
		}
		return result;
	}
	private boolean same(HashSet<String> c1, HashSet<String> c2) {
		if (c1.size() != c2.size()) return false;
		for (String s : c1)
			if (!c2.contains(s)) 
				return false;
		return true;
	}
	/**
	 * Returns the touched cells, or null if blocking fails; with partitioning on, only the
	 * per-cell pieces go into entities, not the whole geometry.
	 */
	public HashSet<String> addInGrid(GeometryEntity g) {
		try {
			HashSet<String> cells = blockEntity(g.getGeometry());
			if (applyGeometryPartitioning) {
				partition(g,cells);
			} else {
				for (String s : cells) {
					HashSet<String> set = grid.get(s);
					if (set == null) set = new HashSet<String>();
					set.add(g.getID());
					grid.put(s, set);
				}
				entities.put(g.getID(), g);
			}
			return cells;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	private void partition(GeometryEntity g, HashSet<String> cells) {
		GeometryFactory geometryFactory = new GeometryFactory();
		WKTReader reader = new WKTReader(geometryFactory);
		int count = 0;
		for (String s : cells) {
			count++;
			try {
				Geometry cell = reader.read(toText(s));
				Geometry geom =  g.getGeometry().intersection(cell);
				// Pieces are numbered from 1 in the set's iteration order, so which suffix belongs
				// to which cell is not fixed.
				String newID = g.getID() + "_" + String.valueOf(count).trim();
				GeometryEntity gPartition = new GeometryEntity(geom, newID);
				entities.put(newID, gPartition);
				HashSet<String> set = grid.get(s);
				if (set == null) set = new HashSet<String>();
				set.add(newID);
				grid.put(s, set);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	/**
	 * Builds the closed WKT square of a cell; e.g. "[2,-1]" with both sizes 0.5 spans x 1.0..1.5
	 * and y -0.5..0.0.
	 */
	public String toText(String cell) {
		String tmp[] = cell.substring(1, cell.length() - 1).split(",");
		
		double minX = (Double.valueOf(tmp[0]) * granX);
		double minY = (Double.valueOf(tmp[1]) * granY);
		double maxX = minX + granX;
		double maxY = minY + granY;
		return "POLYGON((" + minX + " " + minY + ", " + minX + " " + maxY + ", " + maxX+ " " + maxY + ", " + maxX+ " " + minY + ", " + minX + " " + minY +")) ";
	}
	private Geometry makeBOX(double minX, double maxX, double minY, double maxY) throws Exception {
		GeometryFactory geometryFactory = new GeometryFactory();
		WKTReader reader = new WKTReader(geometryFactory);
		return reader.read("POLYGON((" + minX + " " + minY + ", " + minX + " " + maxY + ", " + maxX+ " " + maxY + ", " + maxX+ " " + minY + ", " + minX + " " + minY +")) ");
	}
	
	/**
	 * A live view of the map keys, so it lists only cells holding at least one entity.
	 */
	public Set<String> getCellIDs() {
		return grid.keySet();
	}
	public void stats() {
		System.out.println("Loaded cells: " + grid.size());
		System.out.println("Loaded entities: " + entities.size());
	}
}
