// Stand-in for GeoTools' shapefile plug-in (gt-shapefile), which no reachable registry serves.
// It reads only the polygon records of a .shp file (shape types 5, 15 and 25: rings, with holes)
// into an in-memory store of features whose geometry property is "the_geom", the one property
// that SpatialEnrichment.ReadSHP reads. Attributes (.dbf), projections (.prj) and writing are not
// rebuilt.
package stubs.shapefile;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.geotools.data.DataStore;
import org.geotools.data.FeatureReader;
import org.geotools.data.FeatureWriter;
import org.geotools.data.FileDataStore;
import org.geotools.data.FileDataStoreFactorySpi;
import org.geotools.data.Query;
import org.geotools.data.Transaction;
import org.geotools.data.memory.MemoryDataStore;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.util.URLs;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.Filter;

public class ShpDataStoreFactory implements FileDataStoreFactorySpi {

	public String[] getFileExtensions() {
		return new String[] {".shp"};
	}

	public boolean canProcess(URL url) {
		return url.getPath().toLowerCase().endsWith(".shp");
	}

	public FileDataStore createDataStore(URL url) throws IOException {
		return new ShpDataStore(URLs.urlToFile(url));
	}

	public String getTypeName(URL url) throws IOException {
		return URLs.urlToFile(url).getName().replaceAll("(?i)\\.shp$", "");
	}

	public DataStore createDataStore(Map<String, ?> params) throws IOException {
		return createDataStore((URL) params.get("url"));
	}

	public DataStore createNewDataStore(Map<String, ?> params) throws IOException {
		throw new IOException("writing shapefiles is not supported by this stand-in");
	}

	public String getDisplayName() {
		return "Shapefile (stand-in)";
	}

	public String getDescription() {
		return "Polygon shapefile reader (stand-in for gt-shapefile)";
	}

	public Param[] getParametersInfo() {
		return new Param[] {new Param("url", URL.class, "url to a .shp file")};
	}

	public boolean isAvailable() {
		return true;
	}

	/**
	 * A memory store holding one feature per polygon record of the file.
	 */
	static class ShpDataStore extends MemoryDataStore implements FileDataStore {

		private final String typeName;

		ShpDataStore(File shp) throws IOException {
			SimpleFeatureTypeBuilder tb = new SimpleFeatureTypeBuilder();
			tb.setName(shp.getName().replaceAll("(?i)\\.shp$", ""));
			tb.add("the_geom", MultiPolygon.class);
			SimpleFeatureType type = tb.buildFeatureType();
			typeName = type.getTypeName();
			createSchema(type);
			SimpleFeatureBuilder fb = new SimpleFeatureBuilder(type);
			for (MultiPolygon p : read(shp)) {
				fb.add(p);
				addFeature(fb.buildFeature(null));
			}
		}

		/**
		 * Main file layout: a 100-byte header, then records of a big-endian (number, length in
		 * 16-bit words) pair and a little-endian content. Polygon content: type, box, part count,
		 * point count, part starts, points; Z and M values follow for types 15 and 25 and are
		 * skipped. Clockwise rings are shells; the others are holes of the shell that holds them.
		 */
		static List<MultiPolygon> read(File shp) throws IOException {
			ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(shp.toPath()));
			GeometryFactory gf = new GeometryFactory();
			List<MultiPolygon> result = new ArrayList<MultiPolygon>();
			int pos = 100;
			while (pos + 8 <= b.limit()) {
				int length = b.order(ByteOrder.BIG_ENDIAN).getInt(pos + 4) * 2;
				int start = pos + 8;
				pos = start + length;
				b.order(ByteOrder.LITTLE_ENDIAN);
				int type = b.getInt(start);
				if (type != 5 && type != 15 && type != 25)
					continue;
				int parts = b.getInt(start + 36);
				int points = b.getInt(start + 40);
				int xy = start + 44 + 4 * parts;
				List<LinearRing> shells = new ArrayList<LinearRing>();
				List<List<LinearRing>> holes = new ArrayList<List<LinearRing>>();
				for (int p = 0; p < parts; p++) {
					int from = b.getInt(start + 44 + 4 * p);
					int to = (p + 1 < parts) ? b.getInt(start + 48 + 4 * p) : points;
					Coordinate[] c = new Coordinate[to - from];
					for (int i = from; i < to; i++)
						c[i - from] = new Coordinate(b.getDouble(xy + 16 * i), b.getDouble(xy + 16 * i + 8));
					LinearRing ring = gf.createLinearRing(c);
					if (!Orientation.isCCW(c)) {
						shells.add(ring);
						holes.add(new ArrayList<LinearRing>());
					} else {
						int s = shells.size() - 1;
						for (int i = 0; i < shells.size(); i++)
							if (gf.createPolygon(shells.get(i)).contains(ring))
								s = i;
						holes.get(s).add(ring);
					}
				}
				Polygon[] polygons = new Polygon[shells.size()];
				for (int i = 0; i < polygons.length; i++)
					polygons[i] = gf.createPolygon(shells.get(i), holes.get(i).toArray(new LinearRing[0]));
				result.add(gf.createMultiPolygon(polygons));
			}
			return result;
		}

		public SimpleFeatureType getSchema() throws IOException {
			return getSchema(typeName);
		}

		public void updateSchema(SimpleFeatureType featureType) throws IOException {
			updateSchema(typeName, featureType);
		}

		public SimpleFeatureSource getFeatureSource() throws IOException {
			return getFeatureSource(typeName);
		}

		public FeatureReader<SimpleFeatureType, SimpleFeature> getFeatureReader() throws IOException {
			return getFeatureReader(new Query(typeName), Transaction.AUTO_COMMIT);
		}

		public FeatureWriter<SimpleFeatureType, SimpleFeature> getFeatureWriter(Filter filter, Transaction transaction) throws IOException {
			return getFeatureWriter(typeName, filter, transaction);
		}

		public FeatureWriter<SimpleFeatureType, SimpleFeature> getFeatureWriter(Transaction transaction) throws IOException {
			return getFeatureWriter(typeName, transaction);
		}

		public FeatureWriter<SimpleFeatureType, SimpleFeature> getFeatureWriterAppend(Transaction transaction) throws IOException {
			return getFeatureWriterAppend(typeName, transaction);
		}
	}
}
