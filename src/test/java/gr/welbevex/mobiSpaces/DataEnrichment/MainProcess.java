package gr.welbevex.mobiSpaces.DataEnrichment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the program's main as its own process, as a user does; the modes end in System.exit.
 */
public class MainProcess {
	
	public static String run(File dir, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), pilot4_AIS_enrichment.class.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}
	
	/** Hours of the year plus a linear field in lon/lat: the stand-in CDS server's values. */
	public static double temperature(double lon, double lat, double hourOfYear) {
		return 270 + 0.2 * lon + 0.1 * lat + 0.001 * hourOfYear;
	}
	
	public static double pressure(double lon, double lat, double hourOfYear) {
		return 100000 + 10 * lon - 20 * lat + 0.5 * hourOfYear;
	}
}
