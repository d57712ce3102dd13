package gr.welbevex.mobiSpaces.DataEnrichment;

import gr.welbevex.mobiSpaces.Utils.Common;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

/**
 * Cleans the per-vessel files that FileUtils.prepareSurveillanceFile writes and merges them into
 * one CSV that starts with the AIS header line.
 */
public class DataCleaner {
	
	public static final String header = "# Timestamp,Type of mobile,MMSI,Latitude,Longitude,Navigational status,ROT,SOG,COG,Heading,IMO,Callsign,Name,Ship type,Cargo type,Width,Length,Type of position fixing device,Draught,Destination,ETA,Data source type,A,B,C,D";
	private String delim = ",";
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	
	public DataCleaner() {
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		sdf.setLenient(false);
	}
	
	/**
	 * Rewrites each file of the folder with the records that have a valid time (column 0) and
	 * position (columns 3 and 4), once each, ordered by time. AIS sends latitude 91 and longitude
	 * 181 for 'not available', so those are dropped as out of range.
	 */
	public void cleanData(String folder, boolean debug) {
		long t0 = System.currentTimeMillis();
		int total = 0, dropped = 0;
		for (File f : listFiles(folder)) {
			try {
				List<String> lines = Files.readAllLines(f.toPath());
				LinkedHashSet<String> unique = new LinkedHashSet<String>(lines);
				HashMap<String, Long> times = new HashMap<String, Long>();
				LinkedList<String> kept = new LinkedList<String>();
				for (String r : unique) {
					long t = getTime(r);
					if (t != Long.MIN_VALUE) {
						times.put(r, t);
						kept.add(r);
					}
				}
				// The sort is stable, so records with the same time keep their order.
				kept.sort(Comparator.comparing(times::get));
				try (BufferedWriter bw = new BufferedWriter(new FileWriter(f, false))) {
					for (String r : kept)
						bw.write(r + "\n");
				}
				int invalid = unique.size() - kept.size();
				int repeated = lines.size() - unique.size();
				total += lines.size();
				dropped += invalid + repeated;
				if (debug && invalid + repeated > 0)
					System.out.println("[d] " + f.getName() + ": dropped " + invalid + " invalid and " + repeated + " repeated of " + lines.size() + " records");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		System.out.println("[i] cleaning dropped " + dropped + " of " + total + " records in " + Common.millis2human(System.currentTimeMillis() - t0));
	}
	
	/**
	 * Writes the AIS header line, then the records of every file of the folder, in file name
	 * order.
	 */
	public void mergeFiles(String folder, String output) {
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(output, false))) {
			bw.write(header + "\n");
			for (File f : listFiles(folder))
				for (String r : Files.readAllLines(f.toPath()))
					bw.write(r + "\n");
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("[i] merged into " + output);
	}
	
	private File[] listFiles(String folder) {
		File[] files = new File(folder).listFiles(File::isFile);
		Arrays.sort(files);
		return files;
	}
	
	/**
	 * Unix seconds of a valid record, or Long.MIN_VALUE when its time or position does not parse
	 * or is out of range.
	 */
	private long getTime(String record) {
		try {
			String[] tmp = record.split(delim, -1);
			long t = sdf.parse(tmp[0]).getTime() / 1000l;
			double lat = Double.valueOf(tmp[3]);
			double lon = Double.valueOf(tmp[4]);
			if (lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180)
				return t;
		} catch (Exception e) {
		}
		return Long.MIN_VALUE;
	}
}
