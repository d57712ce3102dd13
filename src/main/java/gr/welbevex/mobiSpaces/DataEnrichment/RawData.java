package gr.welbevex.mobiSpaces.DataEnrichment;

import java.util.Arrays;

/**
 * The grid cell around a position at the two enclosing times: corner coordinates lat, lon and t
 * (epoch seconds), and the values at the corners, named v<lon index><lat index>.
 */
public class RawData {
	
	public double[] lat;
	public double[] lon;
	public long[] t;
	private double[] valuesT0;
	private double[] valuesT1;
	
	public void setValuesT0(double v00, double v01, double v11, double v10) {
		valuesT0 = new double[] {v00, v01, v11, v10};
	}
	
	public void setValuesT1(double v00, double v01, double v11, double v10) {
		valuesT1 = new double[] {v00, v01, v11, v10};
	}
	
	/**
	 * Bilinear in lon/lat at both times, then linear in time. The weights are plain
	 * (x - x0) / (x1 - x0), so a degenerate pair (x0 == x1, from an out-of-range value) gives NaN.
	 */
	public double interpolate(double lon, double lat, long time) {
		double wLon = (lon - this.lon[0]) / (this.lon[1] - this.lon[0]);
		double wLat = (lat - this.lat[0]) / (this.lat[1] - this.lat[0]);
		double wT = (double) (time - t[0]) / (t[1] - t[0]);
		double a = bilinear(valuesT0, wLon, wLat);
		double b = bilinear(valuesT1, wLon, wLat);
		return a + (b - a) * wT;
	}
	
	private double bilinear(double[] v, double wLon, double wLat) {
		double lat0 = v[0] + (v[3] - v[0]) * wLon;
		double lat1 = v[1] + (v[2] - v[1]) * wLon;
		return lat0 + (lat1 - lat0) * wLat;
	}
	
	public String toString() {
		return "lat: " + Arrays.toString(lat) + " lon: " + Arrays.toString(lon) + " t: " + Arrays.toString(t)
				+ " T0 [v00, v01, v11, v10]: " + Arrays.toString(valuesT0) + " T1: " + Arrays.toString(valuesT1);
	}
}
