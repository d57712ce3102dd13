/*
 * Pairs a JTS geometry with a string ID, which the grid stores it under and looks it up by.
 */
package gr.welbevex.mobiSpaces.DataEnrichment;

import org.locationtech.jts.geom.Geometry;

public class GeometryEntity {

	public GeometryEntity(Geometry g, String id) {
		ID = id;
		geom = g;
	}
	
	private Geometry geom;
	private String ID;
	
	public String getID() {
		return ID;
	}

	public Geometry getGeometry() {
		return geom;
	}
}
