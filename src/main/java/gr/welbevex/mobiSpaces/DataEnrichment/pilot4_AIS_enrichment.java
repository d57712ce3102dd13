/*
 * Turns a zipped AIS position archive into an enriched CSV. main gets the archive (downloaded from
 * ais_data or named by --localFile), unfolds and cleans it into a CSV, and measures that CSV's
 * padded bounding box and time span. It then writes and runs a Python cdsapi script that fetches
 * ERA5 reanalysis GRIB data for that box, and appends to each record its distance to the nearest
 * shapefile geometry plus weather values read from the GRIB file. All settings live in static
 * fields that parseArgs fills before prepare creates folders; some switches instead run a
 * standalone tool and exit. Every reader here takes column 0 as a UTC timestamp, column 3 as
 * latitude and column 4 as longitude.
 */
package gr.welbevex.mobiSpaces.DataEnrichment;

import gr.welbevex.mobiSpaces.Utils.Common;
import gr.welbevex.mobiSpaces.Utils.progressBar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.io.WKTReader;

import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * Holds only static state and static methods; no instance is created anywhere in this class.
 */
public class pilot4_AIS_enrichment {
	/**
	 * The three folders share one default; unfold adds a "tmp" subfolder under tmp_folder, and
	 * enrichData writes "<name>.enriched" into output_folder.
	 */
	private static String AIS_folder = "datasets/AIS";
	private static String tmp_folder = "datasets/AIS";
	private static String output_folder = "datasets/AIS";
	private static String GRB_folder = "datasets/GRB";
	private static boolean debug = false;
	/**
	 * Holds the --vars path until the end of parseArgs, which replaces it with the comma-joined
	 * variable names read from that file; null makes makeConfig request its two default variables.
	 */
	public static String weatherVarNames = null;
	/**
	 * When --grb sets this, main skips the coverage step and the weather download and uses this
	 * file directly.
	 */
	private static String gribFile = null;
	/**
	 * Written into the shebang of the script from makeConfig, so it picks the interpreter that
	 * runs the download.
	 */
	private static String python = "python3";
	/**
	 * --localFile sets localFile and clears this flag together, so main reads the local archive
	 * instead of downloading ais_data.
	 */
	private static boolean downloadData = true;
	private static String localFile = "";
	private static String ais_data = "http://web.ais.dk/aisdata/aisdk-2022-11-01.zip";
	
	public static void main(String[] args) {
		try {
			parseArgs(args);
			// Runs after parseArgs, so it creates the folders given by switches too.
			prepare();
			
			String file = "";
			// downloadAIS returns AIS_folder plus the URL's file name, so the empty check below
			// can only fire for an empty --localFile value.
			if (downloadData) {
				// downloading file
				file = downloadAIS(ais_data);
			} else {
				file = localFile;
			}

			if (file.isEmpty()) {
				System.out.println("NO INPUT FILE SPECIFIED");
				System.exit(0);
			}
			
			// The cleaned CSV is named after the input plus ".csv". If it already exists,
			// unfolding and cleaning are skipped, so delete it to force reprocessing.
			String output_cleaned = file + ".csv";
			File f = new File(output_cleaned);
			if (!f.exists()) {
				// unfolding file
				String processedFile = unfold(file);
				
				// data cleaning
				System.out.println("** Data cleaning launched **");
				// cleanData works on the unfolded folder, and mergeFiles then writes the single
				// output_cleaned file that every later step reads.
				DataCleaner dc = new DataCleaner();
				dc.cleanData(processedFile, debug);

				// merge data
				dc.mergeFiles(processedFile, output_cleaned);
			} else {
				System.out.println(Common.toANSI("\u001b[5m", "** Reusing existing file: " + output_cleaned + " **"));
			}
			
			// Coverage is only needed to build the weather request, so a GRIB file given by --grb
			// bypasses both the scan of the cleaned file and the download.
			if (gribFile == null) {			
				// get spatiotemporal coverage of cleaned dataset
				HashMap<String, String> coverage = getCoverage(output_cleaned, true);
				System.out.println("[i] coverage: " + coverage);
				// download weather data accordingly
				gribFile = downloadWeatherData(coverage);
			}

			// The shapefile must be loaded before enrichData, because each enriched record queries
			// se for its distance to the nearest loaded geometry.
			SpatialEnrichment se = new SpatialEnrichment(0.5f, 0.5f);
			long t1 = System.currentTimeMillis();
			int cntr = se.ReadSHP("datasets/SHP/Europe_coastline_polyWGS84.shp");
			long t2 = System.currentTimeMillis();
			System.out.println("Loaded " + cntr + " geometries in " + (t2-t1) + " msec");

			// merge with weather data
			String enrichedFile = enrichData(output_cleaned, gribFile, se);
			System.out.println("Enriched file: " + enrichedFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Times loading positions from a file and loading the shapefile, then queries the distance for
	 * every position; the distances are discarded and only load times are printed.
	 */
	private static void testGrid() {
		try {
			String AIS_test = "datasets/AIS/563511000";

			long t0 = System.currentTimeMillis();
			LinkedList<Geometry> positions = readPositions(AIS_test);		
			long t1 = System.currentTimeMillis();
			System.out.println("Loaded " + positions.size() + " positions");

			SpatialEnrichment se = new SpatialEnrichment(0.5f, 0.5f);
			int cntr = se.ReadSHP("datasets/SHP/Europe_coastline_polyWGS84.shp");
			long t2 = System.currentTimeMillis();
			System.out.println("loaded " + cntr + " geometries");

			System.out.println("Positions loaded in " + (t1-t0) + " msec");
			System.out.println("Geometries loaded in " + (t2-t1) + " msec");
			
			for(Geometry p : positions) {
				se.getDistanceInKmFromNearestGeometry(p);
			}

		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each non-empty line becomes a point. A line that fails to parse is printed and skipped, and
	 * an unreadable file yields an empty list rather than an exception.
	 */
	private static LinkedList<Geometry> readPositions(String path) {
		LinkedList<Geometry> result = new LinkedList<Geometry>();

		try {
			GeometryFactory geometryFactory = new GeometryFactory();
			WKTReader reader = new WKTReader(geometryFactory);
			Files.lines(Paths.get(path)).filter(i -> !i.isEmpty()).forEach(i -> {
				try {
					int posX = 4;
					int posY = 3;

					String[] tmp = i.split(",", -1);
					// WKT takes x before y, so longitude (column 4) comes first and latitude
					// (column 3) second.
					Geometry geom = reader.read("POINT(" + tmp[posX] + " " + tmp[posY] + ")");
					result.add(geom);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Times three probes in turn: listing the AIS archive page, one C3S download, and opening the
	 * downloaded GRIB file.
	 */
	private static void runTest() {
		System.out.println("Weather variables: \n\t" + weatherVarNames);
		long t0 = System.currentTimeMillis();
		try {
			testDMA();
		} catch (Exception e) {
			e.printStackTrace();
		}

		long t1 = System.currentTimeMillis();

		// t2 and t3 start equal to t1, so if testC3S or the open throws, the C3S and NCF durations
		// print as roughly zero instead of using stale values.
		long t2 = System.currentTimeMillis();
		long t3 = System.currentTimeMillis();
		try {
			String grb = testC3S();
			t2 = System.currentTimeMillis();

			System.out.println("reading " + grb);
			NetcdfFile ncf = NetcdfFile.open(grb);
			System.out.println(ncf);


			t3 = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println("** Summary:");
		System.out.println("* Accessing DMA: " + (t1 - t0) + " msec");
		System.out.println("* Accessing C3S: " + (t2 - t1) + " msec");
		System.out.println("* Accessing NCF: " + (t3 - t2) + " msec");
	}

	/**
	 * Writes the fixed request from getC3Scode to test.py, runs it with python3, and returns
	 * "test.grib", the name the script itself saves to. A non-zero exit code becomes an exception.
	 */
	private static String testC3S() throws Exception {
		String code = getC3Scode();
		File f = new File("test.py");
		// writeFile is called in append mode, so a leftover test.py would end up with the script
		// twice without this delete.
		if (f.exists())
			f.delete();

		writeFile("test.py", code, true);

		ProcessBuilder processBuilder = new ProcessBuilder();
		processBuilder.command("python3", "test.py");
		Process process = processBuilder.start();
		StringBuilder output = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		while ((line = reader.readLine()) != null) {
			output.append(line + "\n");
		}

		// Standard output is read to its end before waiting, and the collected text is not used
		// afterwards.
		int exitVal = process.waitFor();
		if (exitVal != 0)
			throw new Exception("Error code " + exitVal);

		return "test.grib";
	}

	private static String getC3Scode() {
		// The request asks for one hour and two variables, and the area repeats one coordinate
		// pair, so north equals south and west equals east. CDSAPI_RC points the client at
		// .cdsapirc in the working directory.
		String code = "import os\n" + "dotrc = os.environ['CDSAPI_RC']= \".cdsapirc\"\n"
				+ "import sys\n" + "sys.path.append('/home/user/.local/lib/python3.10/site-packages')\n"
				+ "sys.path.append('/usr/local/lib/python3.10/dist-packages')\n" + "import cdsapi\n"
				+ "\nc = cdsapi.Client()\n" + "\nc.retrieve(\n" + "    'reanalysis-era5-single-levels',\n"
				+ "    {\n" + "        'product_type': 'reanalysis',\n" + "        'format': 'grib',\n"
				+ "        'variable': ['2m_temperature', 'surface_pressure'],\n" + "'year': '2023',\n"
				+ "'month':'01',\n" + "'day':'01',\n" + "'time':['00:00'],\n" + "        'area': [\n" + "37.9659,23.7461642,37.9659,23.7461642\n"
				+ "],\n" + "    },\n" + "    'test.grib')";

		return code;
	}

	/**
	 * Downloads the archive's HTML index and keeps rows that start with the compressed-file row
	 * prefix. It returns "url<TAB>size" strings, taking the link from the href and the size from
	 * the cell after the second right-aligned marker.
	 */
	private static LinkedList<String> testDMA() throws Exception {
		String url = "https://web.ais.dk/aisdata/";

		HttpURLConnection conn = (HttpURLConnection) new URI(url).toURL().openConnection();
		InputStream iStream = conn.getInputStream();
		BufferedReader br = new BufferedReader(new InputStreamReader(iStream, "utf8"));
		StringBuffer sb = new StringBuffer();
		String line = "";
		while ((line = br.readLine()) != null) {
			sb.append(line + "\n");
		}
		String[] data = sb.toString().split("\n", -1);
		LinkedList<String> urls = new LinkedList<String>();
		// Rows without the exact prefix, including other file types, are ignored.
		for (String s : data) {
			if (s.startsWith(
					"<tr><td valign=\"top\"><img src=\"/icons/compressed.gif\" alt=\"[   ]\"></td><td><a href=\"")) {
				String s1 = s.substring(
						"<tr><td valign=\"top\"><img src=\"/icons/compressed.gif\" alt=\"[   ]\"></td><td><a href=\""
								.length())
						.split("\"")[0];
				// Index 2 is the text after the second occurrence of the right-aligned cell
				// marker, cut at its closing tag.
				String size = s.split("<td align=\"right\">")[2].split("</td>")[0];
				String v = url + s1 + "\t" + size.trim();
				System.out.println(v);
				urls.add(v);
			}
		}
		System.out.println("Total links found: " + urls.size());

		// Sizes are summed in megabytes: "M" values add as they are and "G" values are multiplied
		// by 1024. For example, 512M and 2G give 512 + 2048 = 2560. A size with a decimal point
		// makes Long.valueOf throw out of the method.
		long totalSize = 0;
		for (String s : urls) {
			String size = s.split("\t")[1];
			if (size.endsWith("M"))
				totalSize += Long.valueOf(size.substring(0, size.length() - 1));
			else if (size.endsWith("G")) {
				long v = Long.valueOf(size.substring(0, size.length() - 1));
				totalSize += v * 1024;
			} else {
				System.out.println("unhandled entry " + s);
			}
		}

		// Integer division, so 2560 MB prints as 2GB.
		System.out.println("Total size: " + totalSize / 1024 + "GB");
		return urls;
	}

	/**
	 * Switches are case-insensitive. A value switch consumes the next argument(s), so a switch
	 * given without its value throws ArrayIndexOutOfBoundsException. Unknown switches are reported
	 * and skipped.
	 */
	private static void parseArgs(String[] args) {
		if (args.length == 0)
			return;

		boolean analyzeNaN = false;
		String input = "";
		String output = "";
		boolean exportPositions = false;
		boolean validateWeatherVars = false;
		boolean exportGrb = false;
		boolean exportNaNForVar = false;
		int[] pos = null;
		String[] values = null;

		// The utility switches only record their arguments here; they run after the loop. input
		// and output are shared, so when several are given, the last one's values win.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("--analyzeNaN")) {
				analyzeNaN = true;

				i++;
				input = args[i];
				i++;
				output = args[i];
			} else if (args[i].equalsIgnoreCase("--exportPositions")) {
				exportPositions = true;
				i++;
				input = args[i];
				i++;
				output = args[i];
			} else if (args[i].equalsIgnoreCase("--exportNaN")) {
				exportNaNForVar = true;
				i++;
				input = args[i];
				i++;
				// --exportNaN takes four values: the input file, comma-separated column indexes,
				// comma-separated values paired with the indexes by position, and the output file.
				// For example, "--exportNaN in.csv 2,5 A,B out.csv" keeps lines whose column 2 is
				// A and column 5 is B.
				String[] indexes = args[i].split(",");
				i++;
				values = args[i].split(",");
				pos = new int[indexes.length];
				for (int j = 0; j < indexes.length; j++)
					pos[j] = Integer.valueOf(indexes[j]);

				i++;
				output = args[i];
			} else if (args[i].equalsIgnoreCase("--exportGrb")) {
				exportGrb = true;
				i++;
				input = args[i];
				i++;
				output = args[i];
			} else if (args[i].equalsIgnoreCase("--validateWeatherVars")) {
				validateWeatherVars = true;
				i++;
				input = args[i];
				i++;
				output = args[i];
			} else if (args[i].equalsIgnoreCase("--aisData")) {
				i++;
				ais_data = args[i];
			} else if (args[i].equalsIgnoreCase("--aisFolder")) {
				i++;
				AIS_folder = args[i];
			} else if (args[i].equalsIgnoreCase("--tmpFolder")) {
				i++;
				tmp_folder = args[i];
			} else if (args[i].equalsIgnoreCase("--output")) {
				i++;
				output_folder = args[i];
			} else if (args[i].equalsIgnoreCase("--grb")) {
				i++;
				gribFile = args[i];
			} else if (args[i].equalsIgnoreCase("--vars")) {
				i++;
				weatherVarNames = args[i];
			} else if (args[i].equalsIgnoreCase("--debug")) {
				debug = true;
			} else if (args[i].equalsIgnoreCase("--python")) {
				i++;
				python = args[i];
			} else if (args[i].equalsIgnoreCase("--localFile")) {
				i++;
				localFile = args[i];
				downloadData = false;
			} else {
				System.err.println("unhandled switch: " + args[i]);
			}
		}

		// Blank lines and lines starting with "#" are dropped and the rest are joined with commas.
		// For example, "2m_temperature", "# note", "surface_pressure" give
		// "2m_temperature,surface_pressure". If the file cannot be read, the field keeps the path.
		if (weatherVarNames != null) {
			try {
				List<String> lines = Files.readAllLines(Paths.get(weatherVarNames));

				String s = "";
				for (String x : lines) {
					if (x.trim().isEmpty())
						continue;

					if (x.startsWith("#"))
						continue;

					if (s.isEmpty())
						s = x;
					else
						s += "," + x;
				}

				weatherVarNames = s;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// At most one tool runs, in this fixed order, because each one ends the process. exportGrb
		// sees the already-joined variable names whatever the position of --vars.
		if (analyzeNaN) {
			analyzeNaNvalues(input, output);
			System.exit(0);
		}

		if (exportPositions) {
			exportPositions(input, output);
			System.exit(0);
		}

		if (exportNaNForVar) {
			exportNaNForVar(input, pos, values, output);
			System.exit(0);
		}

		if (validateWeatherVars) {
			validateWeatherVars(input, output);
			System.exit(0);
		}

		if (exportGrb) {
			exportGRB.export(input, weatherVarNames, output);
			System.exit(0);
		}

	}

	/**
	 * Counts lines first so the progress bar has a maximum, then streams the file again. Lines
	 * where every listed column equals its value, after trimming and ignoring case, are appended
	 * to output. An empty index list keeps every line.
	 */
	private static void exportNaNForVar(String input, int[] pos, String[] values, String output) {
		try {
			// Lambdas cannot assign local variables, so the progress counter is the static cntr,
			// reset here because other tools share it.
			cntr = 0;
			System.out.println("[i] reading total records");
			long max;
			try (Stream<String> lines = Files.lines(Paths.get(input))) {
				max = lines.count();
			}
			System.out.println("[i] processing");
			progressBar pb = new progressBar();
			String delim = ",";

			Files.lines(Paths.get(input)).forEach(i -> {
				try {
					pb.progress(cntr++, max);

					String[] tmp = i.split(delim, -1);

					boolean pass = true;

					// An index past the end of a line throws inside the lambda; the error is
					// printed and only that line is skipped.
					for (int j = 0; j < pos.length; j++)
						if (!tmp[pos[j]].trim().equalsIgnoreCase(values[j].trim())) {
							pass = false;
							break;
						}

					if (pass)
						writeFile(output, i, true);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each non-blank, non-comment name in weatherVarsFile, prints the first GRIB variable
	 * whose full name contains it as a substring, or "N/A". Nothing is written to a file.
	 */
	private static void validateWeatherVars(String gribFile, String weatherVarsFile) {
		try {
			NetcdfFile ncf = NetcdfFile.open(gribFile);
			List<Variable> vars = ncf.getVariables();

			// Substring matching means a short name can match a longer variable name first; list
			// order decides which one is reported.
			List<String> result = Files.lines(Paths.get(weatherVarsFile)).filter(i -> !i.trim().isEmpty())
					.filter(i -> !i.startsWith("#")).map(i -> {
						for (Variable v : vars)
							if (v.getFullName().contains(i))
								return i + " --> " + v.getFullName();
						return i + " --> N/A";
					}).collect(Collectors.toList());

			for (String s : result)
				System.out.println(s);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends a "lat,lon" pair per input line, each rounded to at most four decimals. Lines with
	 * non-numeric coordinates, such as a header, are printed as errors and skipped.
	 */
	private static void exportPositions(String input, String output) {
		try {
			cntr = 0;
			System.out.println("[i] reading total records");
			long max;
			try (Stream<String> lines = Files.lines(Paths.get(input))) {
				max = lines.count();
			}

			System.out.println("[i] processing");
			progressBar pb = new progressBar();

			String delim = ",";
			// For example, 37.123456 becomes "37.1235", and trailing zeros are dropped, so 10.5
			// stays "10.5".
			DecimalFormat df = new DecimalFormat("#.####");
			Files.lines(Paths.get(input)).forEach(i -> {
				try {
					pb.progress(cntr++, max);

					String[] tmp = i.split(delim, -1);

					String lat = df.format(Double.valueOf(tmp[3]));
					String lon = df.format(Double.valueOf(tmp[4]));

					writeFile(output, lat + delim + lon, true);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Columns from index 26 onward are treated as weather columns. For each record that contains
	 * "NaN", it writes "lat,lon,names", where names are the weather columns holding NaN joined by
	 * ";". It also counts how often each combination occurs.
	 */
	private static void analyzeNaNvalues(String input, String output) {
		HashMap<String, Integer> map = new HashMap<String, Integer>();

		cntr = 0;
		DecimalFormat df = new DecimalFormat("#.#####");

		try {
			String delim = ",";

			int latIndex = 3;
			int lonIndex = 4;

			// find variable indexes and load header
			String[] header = Files.lines(Paths.get(input)).limit(1).collect(Collectors.toList()).get(0).split(delim);
			// Header names may look like "group/name"; the part after the first slash is the key,
			// and a name without a slash is used whole. The map is pre-seeded with single names at
			// 0.
			for (int i = 26; i < header.length; i++) {
				String[] a = header[i].split("/");
				String k = (a.length > 1) ? a[1] : a[0];

				map.put(k, 0);
			}

			long max;
			try (Stream<String> lines = Files.lines(Paths.get(input))) {
				max = lines.count();
			}
			progressBar pb = new progressBar();

			Files.lines(Paths.get(input)).skip(1).filter(i -> i.contains("NaN")).forEach(i -> {
				// Splits only at commas followed by an even number of quote characters, that is,
				// commas outside quoted fields. For example, a,"b,c",d gives three fields.
				String[] tmp = i.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
				// cntr counts only lines that passed the NaN filter, while max counts every line
				// including the header, so the final "total" is the number of NaN-bearing records.
				pb.progress(cntr++, max);
				String t = "";

				if (tmp.length < 26) {
					System.out.println("record at " + cntr + " is incomplete");
					return;
				}

				// A record whose field count differs from the header's prints the line and ends
				// the whole process, so no later records are examined.
				if (tmp.length != header.length) {
					System.out.println("record at " + cntr + " has length " + tmp.length + " and header has length "
							+ header.length);
					System.out.println(i);
					System.exit(0);
				}

				for (int j = 26; j < tmp.length; j++)
					if (tmp[j].contains("NaN")) {
						String[] a = header[j].split("/");
						String key = (a.length > 1) ? a[1] : a[0];

						if (t.isEmpty())
							t = key;
						else
							t += ";" + key;

					}

				// Combinations are counted as whole strings, so "a;b" and "a" are separate keys. A
				// combination not present in the seeded map starts from 0.
				if (!t.isEmpty()) {
					String record = df.format(Double.valueOf(tmp[latIndex])) + delim
							+ df.format(Double.valueOf(tmp[lonIndex])) + delim + t;

					writeFile(output, record, true);

					Integer v = map.get(t);
					if (v == null)
						v = 0;

					v++;
					map.put(t, v);
				}

			});

			System.out.println("total: " + cntr + "\nNaN values: " + map);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the variables whose full name contains any selected name, groups their full names by
	 * dimension string, and prints the groups. It then prints details and coordinate values for
	 * each dimension, leaving out lon, lat and height_above_ground. It always ends the process.
	 */
	private static void test2(String tmp, String selectedVars) {
		try {
			NetcdfFile ncf = NetcdfFile.open(tmp);

			// group the selected variables by their dimensions
			HashMap<String, HashSet<String>> map = new HashMap<String, HashSet<String>>();
			HashSet<String> selected = new HashSet<String>();
			for (String s : selectedVars.split(","))
				selected.add(s);

			System.out.println("Printing variable details:");
			int cntr1 = 0;
			for (Variable v : ncf.getVariables()) {
				if (!filterVar(v, selected))
					continue;

				cntr1++;

				// A newly created set is not in the map yet, so the put below is needed in both
				// cases.
				HashSet<String> s = map.get(v.getDimensionsString());
				if (s == null)
					s = new HashSet<String>();
				s.add(v.getFullName());
				map.put(v.getDimensionsString(), s);
			}

			System.out.println("selected " + cntr1 + " variables from " + selected.size() + " entries (input:"
					+ selectedVars.split(",").length + ")");

			for (Map.Entry<String, HashSet<String>> e : map.entrySet()) {
				System.out.println(Common.toANSI("\u001b[41m\u001b[1m", e.getKey()) + " = " + e.getValue());
			}

			// print dimensions
			System.out.println("Dimensions:");

			HashSet<String> dim = new HashSet<String>();
			// Dimension strings are space-separated names, so splitting them gives the set of
			// distinct dimensions across all groups.
			for (String s : map.keySet()) {
				String[] tmp1 = s.split(" ");
				for (String t : tmp1)
					dim.add(t);
			}

			List<Variable> vars = ncf.getVariables();
			for (String s : dim) {
				Variable v = findVariableByShortName(vars, s);
				if (v != null && (v.getFullName().contains("/lon") || v.getFullName().contains("/lat")
						|| v.getFullName().contains("/height_above_ground")))
					continue;

				if (v == null)
					System.out.println("* " + s + " == null");
				else {
					String arr = "";
					// One-dimensional variables print all their values. Any other variable is cast
					// to double[][] and only its first row is printed; a different shape or
					// element type throws, is printed, and leaves the list empty.
					if (v.getDimensions().size() == 1) {
						try {
							double[] dd = asDoubleArray(v.read().copyTo1DJavaArray());
							arr = asList(dd).toString();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						LinkedList<String> ls = new LinkedList<String>();
						try {
							double[][] dd = (double[][]) v.read().copyToNDJavaArray();
							for (int i = 0; i < dd[0].length; i++) {
								ls.add(String.valueOf(dd[0][i]));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						arr = ls.toString();
					}
					System.out.println("* " + v.getFullName() + " :: " + v.getDimensionsString() + " " + v.getRanges()
							+ " :: " + v.getUnitsString() + "\n\t" + v.getDescription()
							+ ((!arr.isEmpty()) ? "\n\t" + arr : ""));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		System.exit(0);
	}

	/**
	 * Boxes each value into a new list, keeping order.
	 */
	private static List<Double> asList(double[] a) {
		LinkedList<Double> l = new LinkedList<Double>();
		for (double d : a)
			l.add(d);

		return l;
	}

	/**
	 * An empty array gives 0.0 / 0, which is NaN.
	 */
	@SuppressWarnings("unused")
	private static double avg(double[] a) {
		double sum = 0;

		for (double x : a)
			sum += x;

		return sum / a.length;
	}

	/**
	 * Returns the first variable whose short name matches exactly, or null.
	 */
	private static Variable findVariableByShortName(List<Variable> vars, String s) {
		for (Variable v : vars) {
			if (v.getShortName().equals(s))
				return v;
		}
		return null;
	}

	/**
	 * Matches by substring of the full name, so "temperature" selects every variable whose name
	 * contains it; an empty set selects nothing.
	 */
	static boolean filterVar(Variable v, HashSet<String> selected) {
		String f = v.getFullName();
		for (String s : selected) {
			if (f.contains(s))
				return true;
		}
		return false;
	}

	/**
	 * For each variable, prints each dimension's coordinate range and step, then its units,
	 * description and attributes, and always ends the process. A dimension without a matching
	 * variable prints a note and stops that variable's dimension list.
	 */
	private static void testF(String tmp) {
		try {
			long t0 = System.currentTimeMillis();
			NetcdfFile test = NetcdfFile.open(tmp);
			WeatherProcessor wp = new WeatherProcessor(test);
			System.out.println(wp.getHeader());
			System.out.println("----");
			for (Variable x : test.getVariables()) {
				System.out.println(x.getFullName() + " (" + x.getShortName() + ") " + "Dimensions:");
				for (Dimension d : x.getDimensions()) {
					if (test.findVariable(d.getFullName()) == null) {
						System.out.println("NULL DIMENSION IN " + x);
						break;
					}
					double[] f = asDoubleArray(test.findVariable(d.getFullName()).read().copyTo1DJavaArray());
					String range = "[" + f[0] + ", " + f[f.length - 1] + "]";
					// The span is divided by the number of values, so values 0, 1, 2, 3 give (3 -
					// 0) / 4 = 0.75. An empty coordinate array throws on f[0].
					double step = ((f[f.length - 1] - f[0])) / (f.length);

					System.out.println("*\t" + d.getFullName() + " " + d.getLength() + ": " + range + " step: " + step);
				}
				System.out.println("*** " + x.getDimensionsString() + " :: " + x.getUnitsString() + " ---- "
						+ x.getDescription());
				System.out.println("*** Attributes: " + x.getAttributes());
			}

			long t1 = System.currentTimeMillis();
			System.out.println("total test time: " + Common.millis2human(t1 - t0));
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.exit(0);
	}

	/**
	 * A double[] is returned as it is. A float[] is widened into a new double[]. Any other type
	 * prints a message and returns null, so a caller that indexes the result throws; a null
	 * argument throws on getClass.
	 */
	private static double[] asDoubleArray(Object o) {
		if (o instanceof double[])
			return (double[]) o;
		else if (o instanceof float[]) {
			float[] tmp = (float[]) o;
			double[] r = new double[tmp.length];
			for (int i = 0; i < tmp.length; i++)
				r[i] = tmp[i];
			return r;
		} else
			System.out.println("UNHANDLDED DATATYPE " + o.getClass());

		return null;
	}

	/**
	 * filename must name a directory; every entry gets its interval and bounding box appended to
	 * debug.txt.
	 */
	@SuppressWarnings("unused")
	private static void debug(String filename) {
		File f = new File(filename);

		HashMap<String, String> c;
		for (File x : f.listFiles()) {
			c = getCoverage(x.getAbsolutePath(), false);

			writeFile("debug.txt", x.getName() + "\t" + c.get("Temporal Interval") + "\t" + c.get("MBR"), true);
		}
	}

	/**
	 * Opens and closes the file on every call, so each record is on disk when the call returns.
	 * append=false truncates. IOExceptions are only printed, so callers cannot detect a failed
	 * write.
	 */
	private static void writeFile(String filename, String record, boolean append) {
		FileWriter fr = null;
		BufferedWriter br = null;
		try {
			fr = new FileWriter(filename, append);
			br = new BufferedWriter(fr);
			// A newline is added only when missing, so a record that already ends in "\n" is not
			// followed by an empty line.
			br.write((record.endsWith("\n") ? record : (record + "\n")));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null)
					br.close();
				if (fr != null)
					fr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Scans the CSV once to find the minimum and maximum timestamp (UTC, seconds), latitude and
	 * longitude. It returns them as strings, padded by 0.5 degrees and one day for the weather
	 * request. Blank lines, "#" lines and lines that fail to parse, such as a header, are skipped
	 * after printing the error.
	 */
	public static HashMap<String, String> getCoverage(String filename, boolean verbose) {
		// With no parsable line, these extremes stay unchanged, so every derived value below is an
		// extreme sentinel rather than a real bound.
		long t_MIN = Long.MAX_VALUE;
		long t_MAX = Long.MIN_VALUE;
		double lat_MIN = Double.MAX_VALUE;
		double lat_MAX = -Double.MAX_VALUE;
		double lon_MIN = Double.MAX_VALUE;
		double lon_MAX = -Double.MAX_VALUE;
		long t0 = System.currentTimeMillis();
		int cntr = 0;

		HashMap<String, String> result = new HashMap<String, String>();
		try {
			String delim = ",";
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

			String line;
			try (BufferedReader br = new BufferedReader(new FileReader(filename))) {
				while ((line = br.readLine()) != null) {
					if (line.trim().isEmpty())
						continue;
					if (line.startsWith("#"))
						continue;
					try {
						String[] tmp = line.split(delim, -1);
						// The parsed milliseconds are divided to seconds; every time value in the
						// returned map is in seconds.
						long t = sdf.parse(tmp[0]).getTime() / 1000l;
						double lat = Double.valueOf(tmp[3]);
						double lon = Double.valueOf(tmp[4]);

						if (t < t_MIN)
							t_MIN = t;
						if (t > t_MAX)
							t_MAX = t;
						if (lon < lon_MIN)
							lon_MIN = lon;
						if (lon > lon_MAX)
							lon_MAX = lon;
						if (lat < lat_MIN)
							lat_MIN = lat;
						if (lat > lat_MAX)
							lat_MAX = lat;

						cntr++;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		long t1 = System.currentTimeMillis();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String dateTime = sdf.format(t_MIN * 1000) + " --- " + sdf.format(t_MAX * 1000);

		result.put("Temporal Interval", "[" + t_MIN + ", " + t_MAX + "], " + dateTime);
		result.put("MBR", makeMBR(lon_MIN, lon_MAX, lat_MIN, lat_MAX));

		// Half a degree on each side. For example, longitudes 10.0 to 12.0 and latitudes 55.25 to
		// 57.75 give West 9.5, East 12.5, South 54.75 and North 58.25.
		result.put("East", String.valueOf(lon_MAX + 0.5).trim());
		result.put("West", String.valueOf(lon_MIN - 0.5).trim());
		result.put("North", String.valueOf(lat_MAX + 0.5).trim());
		result.put("South", String.valueOf(lat_MIN - 0.5).trim());

		// One day, 86400 seconds, on each side; for example, t_MIN = 90000 gives timeStart = 3600.
		// makeConfig subtracts exactly this amount back when choosing hours.
		result.put("timeStart", String.valueOf(t_MIN - 86400).trim());
		result.put("timeEnd", String.valueOf(t_MAX + 86400).trim());

		if (verbose) {
			System.out.println("[i] computing coverage total processing time: " + Common.millis2human(t1 - t0));
			System.out.println("[i] total records: " + cntr);
		}

		return result;

	}

	/**
	 * Builds a closed WKT ring with longitude as x: (min,min), (min,max), (max,max), (max,min),
	 * then the first corner repeated to close it.
	 */
	private static String makeMBR(double lonMin, double lonMax, double latMin, double latMax) {
		String content = "POLYGON((" + String.valueOf(lonMin).trim() + " " + String.valueOf(latMin).trim() + ", "
				+ String.valueOf(lonMin).trim() + " " + String.valueOf(latMax).trim() + ", "
				+ String.valueOf(lonMax).trim() + " " + String.valueOf(latMax).trim() + ", "
				+ String.valueOf(lonMax).trim() + " " + String.valueOf(latMin).trim() + ", "
				+ String.valueOf(lonMin).trim() + " " + String.valueOf(latMin).trim() + "))";

		return content;
	}

	/**
	 * Writes the request script to GRB_folder under the current Unix time in seconds, makes it
	 * executable and runs it. It returns the script path plus ".grib", the target name placed in
	 * the script.
	 */
	private static String downloadWeatherData(HashMap<String, String> coverage) {
		// prepare command
		String tmp = String.valueOf((System.currentTimeMillis() / 1000)).trim();
		// The check uses the platform separator, but "/" is what gets appended.
		String output = GRB_folder.endsWith(File.separator)? GRB_folder + tmp : GRB_folder + "/" + tmp;

		// append=false, so the script file always holds exactly one generated script.
		String config = makeConfig(coverage, output + ".grib");
		writeFile(output, config, false);

		// execute command
		System.out.println("[i] downloading grib file for " + output);
		long t0 = System.currentTimeMillis();
		// The script runs directly rather than through the interpreter, so the shebang from
		// makeConfig decides which Python runs it.
		executeCommand("chmod +x " + output);
		executeCommand(output);
		long t1 = System.currentTimeMillis();
		System.out.println("[i] downloaded grib file in " + Common.millis2human(t1 - t0));

		return output + ".grib";
	}
	
	/**
	 * Builds a Python script that asks cdsapi for ERA5 single-level reanalysis in GRIB format.
	 * Variables come from weatherVarNames, with 2m_temperature and surface_pressure as the
	 * default. Years and months come from the padded time bounds, and the hours and area come from
	 * the coverage map.
	 */
	public static String makeConfig(HashMap<String, String> coverage, String output) {
		// day, month, year
		// hrs
		// mbr
		
		String p1 = "#!/usr/bin/env " + python + "\n\n" + 
	"import os\n" + 
	"dotrc = os.environ['CDSAPI_RC']= \".cdsapirc\"\n" + 
	"import sys\n" + 
	"sys.path.append('/home/user/.local/lib/python3.10/site-packages')\n" + 
	"sys.path.append('/usr/local/lib/python3.10/dist-packages')\n" + 
	"import cdsapi\n" + 
	"\n" + 
	"c = cdsapi.Client()\n" + 
	"\n" + 
	"c.retrieve(\n" + 
	"    'reanalysis-era5-single-levels',\n" + 
	"    {\n" + 
	"        'product_type': 'reanalysis',\n" + 
	"        'format': 'grib',\n" + 
	"        'variable': [" + inQoutes((weatherVarNames == null)? "2m_temperature,surface_pressure" : weatherVarNames) + "],\n";

	
	// The padded bounds can reach into the neighbouring year, and then both years are listed.
	String year = getTimeSlots(coverage.get("timeStart"), coverage.get("timeEnd"), "yyyy", "");
	String month = getTimeSlots(coverage.get("timeStart"), coverage.get("timeEnd"), "MM", "");
	// getTimeSlots returns "" when the start value is above the end value, as for a span from
	// month 12 into month 01. Then the months from the start month to 12 (28857600 is in December
	// 1970) and from 01 (0 is in January 1970) to the end month are requested, e.g. ['12', '01'].
	if(month.isEmpty()) {
		month = "[" + (getTimeSlots(coverage.get("timeStart"), "28857600", "MM", "") + ", " + getTimeSlots("0", coverage.get("timeEnd"), "MM", "")).replace("[", "").replace("]", "") + "]";
	}
// Hours come from the padded bounds. The padding is exactly one day, so they equal the hours of
// the first and last record. For example, 03 and 05 give ['03:00', '04:00', '05:00']. Records on
// more than one day (UTC) need every hour, 00:00 (0) to 23:00 (82800).
String timeslots = getTimeSlots(coverage.get("timeStart"), coverage.get("timeEnd"), "HH", ":00");
if ((Long.valueOf(coverage.get("timeStart")) + 86400) / 86400 != (Long.valueOf(coverage.get("timeEnd")) - 86400) / 86400)
	timeslots = getTimeSlots("0", "82800", "HH", ":00");
// cdsapi reads 'area' as North, West, South, East; with the example in getCoverage this gives
// "58.25, 9.5, 54.75, 12.5".
String area = coverage.get("North") + ", " + coverage.get("West") + ", " + coverage.get("South") + ", " + coverage.get("East");	
// Every day from 01 to 31 is requested for each listed month, so the download covers whole months,
// not just the days that hold records.
String p2 = "'year': " + year + ",\n" + 
	"        'month': " + month + ",\n" + 
	"        'day': ['01','02','03','04','05','06','07','08','09','10','11','12','13','14','15','16','17','18','19','20','21','22','23','24','25','26','27','28','29','30','31'],\n"
	+ "        'time': \n" + timeslots + ",\n"
			+ "        'area': [\n" + area
	+ "        ],\n" + 
	"    },\n" + 
	"    '" + output + "')";

	
	return p1+p2;
	}

	/**
	 * Splits on commas, keeping empty pieces, and quotes each piece without trimming. For example,
	 * "a,b" gives 'a','b', "a,,b" gives 'a','','b', and "a, b" gives 'a',' b'. An empty input
	 * gives ''.
	 */
	private static String inQoutes(String v) {
		if(v.isEmpty())
			return "''";
		
		String[] tmp = v.split(",", -1);
		String r = "";
		for(String s : tmp) {
			if(r.isEmpty())
				r = "'"+s+"'";
			else
				r += ",'"+s+"'";
		}
		return r;
	}

	/**
	 * Formats both Unix-second bounds with the pattern in UTC, parses the results as integers and
	 * lists every value between them inclusively, each zero-padded below 10 and followed by suff.
	 * For example, "HH" with ":00" and hours 22 to 23 gives ['22:00', '23:00'].
	 */
	private static String getTimeSlots(String unixtimeStart, String unixtimeEnd, String format, String suff) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Values are compared as plain integers, so a start value above the end value, such as
		// month 12 to month 01, makes the loop below produce nothing.
		int t0 = Integer.valueOf(sdf.format(Long.valueOf(unixtimeStart) * 1000));
		int t1 = Integer.valueOf(sdf.format(Long.valueOf(unixtimeEnd) * 1000));

		String tmp = "";
		
		// Equal values give a single quoted item with no brackets, such as '05'.
		if(t0 == t1)
			return "'"+((t0<10)? "0"+String.valueOf(t0).trim() : String.valueOf(t0).trim()) + suff + "'";
		
		for (int t = t0; t <= t1; t++) {			
			if (tmp.isEmpty())
				tmp = "'" + ((t<10)? "0"+String.valueOf(t).trim() : String.valueOf(t).trim())  + suff + "'";
			else
				tmp += ", '" + ((t<10)? "0"+String.valueOf(t).trim() : String.valueOf(t).trim())  + suff + "'";
		}
		
		// When t0 < t1 there are at least two items, so brackets are always added; the unbracketed
		// return is reached only with the empty result.
		if(tmp.contains(","))
			return "["+tmp+"]";
		else
			return tmp;
	}

	/**
	 * Shared progress counter for the stream lambdas, reset by each method that uses it;
	 * getCoverage declares its own local cntr, which hides this one.
	 */
	private static int cntr = 0;

	/**
	 * Reads the cleaned CSV and writes the same lines with two additions: the distance to the
	 * nearest geometry in se, and the weather values that wp gives for each record's position and
	 * time. It returns the output path even when an exception stopped the work.
	 */
	public static String enrichData(String inputFile, String gribFile, SpatialEnrichment se) {
		String f0 = new File(inputFile).getName();
		// The output name is the input's file name plus ".enriched", placed in output_folder.
		String output = ((output_folder.endsWith(File.separator))? output_folder+f0 : output_folder + File.separator + f0).trim() + ".enriched";
		String delim = ",";
		
		System.out.println("[i] enriching " + inputFile + " with " + gribFile + " to generate " + output);
		
		long t0 = System.currentTimeMillis();
		
		// The stream and the GRIB file are closed by the try; the output stream is closed
		// explicitly after the loop.
		try (Stream<String> s = Files.lines(Paths.get(inputFile)); NetcdfFile ncf = NetcdfFile.open(gribFile)) {
			WeatherProcessor wp = new WeatherProcessor(ncf);
			
			// The header is built from DataCleaner.header, not from the input's first line, which
			// is skipped below.
			String header = DataCleaner.header + delim +
					"distance(Km)" + delim +
					wp.getHeader() + "\n";
			
			File f = new File(output);
			if(f.exists())
				f.delete();
			
			FileOutputStream out = new FileOutputStream(output);
			out.write(header.getBytes());
			
			
			progressBar pb = new progressBar();
			cntr = 0;
			
			// max counts the input's header line too, so the progress bar stops one short of its
			// maximum.
			long max;
			try (Stream<String> lines = Files.lines(Paths.get(inputFile))) {
				max = lines.count();
			}
			
			GeometryFactory geometryFactory = new GeometryFactory();
			WKTReader reader = new WKTReader(geometryFactory);
			
			// Files.lines gives a sequential stream, so records are written in input order.
			s.skip(1).map(i -> {
				try {														
					pb.progress(cntr++, max);
					String[] tmp = i.split(delim, -1);
					double lon = Double.valueOf(tmp[4]);
					double lat = Double.valueOf(tmp[3]);
					long time = getUnixTime(tmp[0], "dd/MM/yyyy HH:mm:ss");
					
					String str = wp.getFixedRecord(lat, lon, time, delim);
					
					// WKT expects x y, so longitude comes before latitude.
					Geometry p = reader.read("POINT(" + lon + " " + lat +")");
					
					double nearest = se.getDistanceInKmFromNearestGeometry(p);
					
					return i + delim + nearest + delim + str;
				} catch (Exception e1) {
					e1.printStackTrace();
					// A record that fails is written unchanged, with fewer columns than the
					// header.
					return i;
				}
			}).forEach(i -> {
				try {
					out.write((i + "\n").getBytes());
				}catch(Exception e1) {
					e1.printStackTrace();
				}
			});
			
			out.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		long t1 = System.currentTimeMillis();
		System.out.println("[i] enrichment completed in " + Common.millis2human(t1-t0));
		
		return output;
	}

	/**
	 * Parses in UTC and returns whole seconds. A new formatter per call avoids sharing
	 * SimpleDateFormat state.
	 */
	private static long getUnixTime(String dateTime, String format) throws Exception{
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.parse(dateTime).getTime() / 1000l;
	}
	
	/**
	 * Returns null when the archive's contents cannot be listed. Otherwise it extracts into
	 * tmp_folder/tmp, recreated on every call, and returns that folder's absolute path.
	 */
	public static String unfold(String zippedFile) {
		String[] contents = FileUtils.getZipContents(zippedFile);
		if(contents == null)
			return null;
		
		String p = tmp_folder;
		if (!p.endsWith(File.separator))
			p += File.separator;

		// mkdir adds only the last level, so tmp_folder must already exist, which prepare ensures.
		File tmp = new File(p + "tmp");
		FileUtils.deleteFolder(tmp.getAbsolutePath());
		tmp.mkdir();

		System.out.println("[i] unfolding");
		long t0 = System.currentTimeMillis();
		
		FileUtils.prepareSurveillanceFile(zippedFile, tmp.getAbsolutePath());
		
		long t1 = System.currentTimeMillis();
		System.out.println("[i] total unfolding processing time: " + Common.millis2human(t1 - t0));
		
		return tmp.getAbsolutePath();
	}

	/**
	 * Saves the archive as AIS_folder plus the file name taken from the URL, and returns once the
	 * downloader reports it has stopped.
	 */
	private static String downloadAIS(String url) throws Exception {
		String filename = FileUtils.getFilenameFromURL(url);
		String output = AIS_folder + "/" + filename;
		
		Downloader d = new Downloader(url, output);
		d.start();
		
		// Polls every millisecond; there is no timeout.
		while(!d.isStopped()) {
			try {
				Thread.sleep(1);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		return output;
	}

	/**
	 * The AIS, tmp and output folders are made with any missing parent folders.
	 */
	private static void prepare() {
		// datasets is created first so that GRB_folder, made with mkdir (one level only), has its
		// parent when it uses the default path.
		File d = new File("datasets");
		if (!d.exists())
			d.mkdir();

		File c = new File(AIS_folder);
		if (!c.exists())
			c.mkdirs();

		File t = new File(tmp_folder);
		if (!t.exists())
			t.mkdirs();

		File o = new File(output_folder);
		if (!o.exists())
			o.mkdirs();

		File b = new File(GRB_folder);
		if (!b.exists())
			b.mkdir();
	}

	/**
	 * Runs the string through bash -c, so shell syntax works in it. Returns the collected standard
	 * output on exit code 0, "failed" on any other code, and "" after an IO or interrupt error.
	 */
	private static String executeCommand(String c) {
		String result = "";

		try {
			ProcessBuilder processBuilder = new ProcessBuilder();

			// Standard error is not read here; only standard output is collected and printed.
			processBuilder.command("bash", "-c", c);

			System.out.println("command: " + c);
			Process process = processBuilder.start();

			StringBuilder output = new StringBuilder();

			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			String line;
			while ((line = reader.readLine()) != null) {
				output.append(line + "\n");
			}

			// A command that succeeds with no output also returns "", the same as the error case.
			int exitVal = process.waitFor();
			if (exitVal == 0) {
				System.out.println("Success!");
				System.out.println(output);
				return output.toString();
			} else {
				System.out.println("[!] " + output + " exitVal:" + exitVal);
				return "failed";
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * writeFile adds a newline only when missing, so the one added here is never doubled.
	 */
	@SuppressWarnings("unused")
	private static void log(String fname, String data) {
		writeFile(fname, (data.endsWith("\n") ? data : (data + "\n")), true);
	}
}
