/*
 * Runs DataCleaner on files in a temporary folder: cleanData must drop invalid and repeated
 * records and sort the rest by time, and mergeFiles must join the files under the header in file
 * name order.
 */
package gr.welbevex.mobiSpaces.DataEnrichment;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataCleanerTest {
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	/**
	 * Builds a 26-field record that matches the header, varying only time, latitude and longitude.
	 */
	private static String record(String time, String lat, String lon) {
		return time + ",Class A,219000001," + lat + "," + lon + ",Under way,0,1,2,3,Unknown,OX,NAME,Cargo,,12,80,GPS,5.0,AARHUS,,AIS,1,2,3,4";
	}
	
	@Test
	public void cleaningDropsInvalidAndRepeatedRecordsAndOrdersByTime() throws Exception {
		File vessel = tmp.newFile("219000001");
		String a = record("01/11/2022 10:00:00", "55.1", "10.1");
		String b = record("01/11/2022 10:00:00", "55.2", "10.2");
		String c = record("01/11/2022 09:00:00", "-90", "-180");
		// Of these 9 lines the second a repeats and five are invalid: 91/181, the ISO-style time,
		// 31 November, which the strict parser rejects, the empty longitude and 180.5; c sits
		// exactly on the -90/-180 limits and is kept.
		Files.write(vessel.toPath(), List.of(a, record("01/11/2022 11:00:00", "91", "181"), b,
				record("2022-11-01 08:00", "55", "10"), record("31/11/2022 08:00:00", "55", "10"),
				record("01/11/2022 08:00:00", "55", ""), record("01/11/2022 08:00:00", "55", "180.5"), a, c));
		new DataCleaner().cleanData(tmp.getRoot().getPath(), true);
		// c comes first; a and b share 10:00 and keep their written order because the sort is
		// stable.
		assertEquals(List.of(c, a, b), Files.readAllLines(vessel.toPath()));
	}
	
	@Test
	public void mergeWritesTheHeaderThenEveryFileInNameOrder() throws Exception {
		File folder = tmp.newFolder("tmp");
		String a = record("01/11/2022 10:00:00", "55.1", "10.1");
		String b = record("01/11/2022 09:00:00", "55.2", "10.2");
		Files.write(new File(folder, "265000002").toPath(), List.of(b));
		// The repeated a stays and b at 09:00 follows it, since merging neither removes repeats
		// nor sorts by time; the output lies outside the folder, so it is not read back in.
		Files.write(new File(folder, "219000001").toPath(), List.of(a, a));
		File out = new File(tmp.getRoot(), "merged.csv");
		new DataCleaner().mergeFiles(folder.getPath(), out.getPath());
		assertEquals(List.of(DataCleaner.header, a, a, b), Files.readAllLines(out.toPath()));
	}
}
