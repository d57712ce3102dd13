/*
 * Splits zipped comma-separated records into text files, one per value of each record's third
 * field, and offers helpers for zip listings, URL file names, folder deletion and confined file
 * writes. prepareSurveillanceFile reads every zip entry in 1024-byte chunks and keeps the
 * unfinished last line between chunks. unfoldData cuts off the complete lines and unfoldRecord
 * hands each one to writeFile, which opens, appends to and closes its file on every call.
 */
package gr.welbevex.mobiSpaces.DataEnrichment;

import gr.welbevex.mobiSpaces.Utils.Common;
import gr.welbevex.mobiSpaces.Utils.progressBar;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class FileUtils {
	
	private static String MBR = "";
	private static long[] temporalInterval = null;
	private static String ais_delim = ",";
	private static ListedKeyValue<String, BufferedWriter> writers = new ListedKeyValue<String, BufferedWriter>();
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd, HH:mm:ss");
	
	/**
	 * Returns what follows the last slash, so "a/b/c.zip" gives "c.zip"; the -1 limit keeps the
	 * trailing empty piece, so "a/b/" gives an empty string.
	 */
	public static String getFilenameFromURL(String url) {
		String[] tmp = url.split("/",-1);
		return tmp[tmp.length-1];
	}
	
	public static void prepareSurveillanceFile(String zipFile, String output) {
		long size = 0;
		try (ZipFile zip = new ZipFile(zipFile)) {
			
	        Enumeration<? extends ZipEntry> entries = zip.entries();
	
	        // For each entry within the ZIP file
	        while (entries.hasMoreElements()) {
	            try {
	        		ZipEntry entry = entries.nextElement();
	        		InputStream inputStream;
	        		inputStream = zip.getInputStream(entry);
	        		ByteArrayOutputStream result = new ByteArrayOutputStream();
	        	    byte[] buffer = new byte[1024];
	        	    int length;
	        	    size = 0;
	        	    // Count the chunks first so the progress bar knows the total
	        	    InputStream countStream = zip.getInputStream(entry);
	        		while( ( length = countStream.read(buffer) ) != -1)
	        			size += 1;
	        		countStream.close();
	        		progressBar pb = new progressBar();
	        		int cntr = 0;
	        	    // Each chunk joins the carried tail, complete lines are written out and only
	        	    // the unfinished line goes back into the buffer, so a record split across two
	        	    // chunks is written once, whole.
	        	    while ((length = inputStream.read(buffer)) != -1) {
	        	    	pb.progress(cntr++, size);
	        	        result.write(buffer, 0, length);
	        			String rest  = unfoldData(result.toString(),output);
	        			result.reset();
	        			result.write(rest.getBytes());
	        	    }
	        		// The added newline pushes out a final line that has none; an empty tail just
	        		// yields empty records, which unfoldRecord skips.
	        		unfoldData(result.toString() + "\n",output);
	        		inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
	
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (Map.Entry<String, BufferedWriter> e : writers.entrySet()) {
			try {
				e.getValue().close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	/**
	 * Writes every complete line and returns the text still waiting for a newline. E.g.
	 * "r1\nr2\nr3" writes r1 and r2 and returns "r3"; "r1\n" splits into "r1" and "", writes r1,
	 * passes the empty piece (skipped) and returns "".
	 */
	private static String unfoldData(String data, String outputFolder) {
		if (data.contains("\n")) {
			String[] parts = data.split("\n",-1);
			for (int i = 0 ; i < parts.length - 1 ; i++)
				unfoldRecord(parts[i],outputFolder);
			
			String last = parts[parts.length - 1];
			if (data.endsWith("\n")) {
				unfoldRecord(last,outputFolder);
				return "";
			} else 
				return last;
		} else {
			return data;
		}
	}
	
	private static void unfoldRecord(String record, String outputFolder) {
		if (record == null) return;
		if (record.trim().isEmpty()) return;
		if (record.startsWith("#")) return;
		
		String[] data = record.split(ais_delim,-1);
		//MMSI
		String MMSI = data[2];
		writeFile(outputFolder, MMSI, record, true);
	}
	
	public static void writeFile(String folder, String file, String data, boolean append) {
			FileWriter fr = null;
			BufferedWriter br = null;
			String path = folder.endsWith(System.getProperty("file.separator")) ? folder + file : folder + System.getProperty("file.separator") + file;
			String dataWithNewLine = data.endsWith("\n") ? data : data + "\n";
			try {
				String prefix = path.substring(0, path.length() - file.length());
				File base = new File(prefix.isEmpty() ? "." : prefix).getCanonicalFile();
				File target = new File(path).getCanonicalFile();
				// Both paths are canonicalised, so a name whose .. parts or links resolve outside
				// folder, or onto folder itself, is refused; the IOException is only printed and
				// nothing is written.
				if (!target.toPath().startsWith(base.toPath()) || target.equals(base))
					throw new IOException("File is outside of folder " + folder + ": " + file);
				fr = new FileWriter(path, append);
	            br = new BufferedWriter(fr);
	            br.flush();
	            br.write(dataWithNewLine);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (br != null) br.close();
		            if (fr != null) fr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
    }
	
	/**
	 * Returns entry names in archive order after printing each one's size and modification time,
	 * or null on any error such as a missing or unreadable file.
	 */
	public static String[] getZipContents(String fileName) {
        try {
        	try (
        		FileInputStream fis = new FileInputStream(fileName);
        		BufferedInputStream bis = new BufferedInputStream(fis);
        		ZipInputStream zis = new ZipInputStream(bis);
        		){
        		ZipEntry ze;
        		LinkedList<String> l = new LinkedList<String>();
        		while ((ze = zis.getNextEntry()) != null) {
        			System.out.println("File: " + ze.getName() + " Size: " + Common.bytes2human(ze.getSize()) + " modified: "+ sdf.format(ze.getTime()));
        			l.add(ze.getName());
    			}
        		String[] array = new String[l.size()];
        		return l.toArray(array);
        	}
        } catch (Exception e) {
        	return null;
        }
		
	}
	
	/**
	 * Children are deleted first because File.delete removes only empty directories; failed
	 * deletes pass silently since delete's result is ignored.
	 */
	public static void deleteFolder(String path) {
		File d = new File(path);
		if(d.isDirectory()){
		    if(d.listFiles().length != 0)
		        for(File x : d.listFiles())
		            deleteFolder(x.getAbsolutePath());
		    d.delete();
		}else{
		    d.delete();
		}
	}

}
