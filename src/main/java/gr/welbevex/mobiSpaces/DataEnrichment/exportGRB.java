package gr.welbevex.mobiSpaces.DataEnrichment;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import ucar.ma2.Array;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.time.CalendarDateUnit;

/**
 * Exports the values of selected GRIB variables as CSV.
 */
public class exportGRB {
	
	/**
	 * Writes a '#' header, then one line per value of each gridded variable whose full name
	 * contains one of the comma-separated names (the match validateWeatherVars uses): variable,
	 * time (UTC), latitude, longitude, value. The last two dimensions are latitude and longitude;
	 * the time variable of the one before them spans all leading dimensions (TwoD/time is
	 * reftime x time, Best/time is time), so it is read at the same flat index.
	 */
	public static void export(String gribFile, String names, String output) {
		if (names == null) {
			System.out.println("[!] no weather variables given, use --vars FILE");
			return;
		}
		
		HashSet<String> selected = new HashSet<String>(Arrays.asList(names.split(",")));
		long cntr = 0;
		try (NetcdfFile ncf = NetcdfFile.open(gribFile);
				BufferedWriter bw = new BufferedWriter(new FileWriter(output, false))) {
			bw.write("# variable,time,latitude,longitude,value\n");
			for (Variable v : ncf.getVariables()) {
				if (v.getRank() < 3 || !pilot4_AIS_enrichment.filterVar(v, selected))
					continue;
				
				List<Dimension> dims = v.getDimensions();
				int r = dims.size();
				Array lat = ncf.findVariable(dims.get(r - 2).getFullName()).read();
				Array lon = ncf.findVariable(dims.get(r - 1).getFullName()).read();
				Variable timeVar = ncf.findVariable(dims.get(r - 3).getFullName());
				Array time = timeVar.read();
				CalendarDateUnit unit = CalendarDateUnit.of(null, timeVar.getUnitsString());
				Array values = v.read();
				int nLat = (int) lat.getSize();
				int nLon = (int) lon.getSize();
				for (int i = 0; i < values.getSize(); i++) {
					bw.write(v.getFullName() + "," + unit.makeCalendarDate(time.getDouble(i / (nLat * nLon))) + ","
							+ lat.getDouble((i / nLon) % nLat) + "," + lon.getDouble(i % nLon) + "," + values.getDouble(i) + "\n");
					cntr++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("[i] exported " + cntr + " values to " + output);
	}
}
