/*
 * Zips a collected list of files into one archive and extracts an archive into a directory,
 * rewriting entry paths with string replacements in both directions. begin() must run first: it
 * creates the file list and the replacement lists and sets zipPath, which zip(), unzip() and
 * logFileNames() all read. After it, addReplacement() registers pairs, collectFiles() walks
 * directories to fill the list, and then zip() writes the archive or unzip() reads the one at
 * zipPath. The constructor only derives directory path strings from the Context and the app data
 * directory.
 */
package com.belvemex.onthejob;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class BackupManager {
	/**
	 * Absolute paths gathered by collectFiles() in walk order; zip() writes one entry per path.
	 */
	private ArrayList<String> filesToZip;
	/**
	 * replaceFrom[i] is replaced by replaceTo[i]; addReplacement() keeps the two lists the same
	 * length.
	 */
	private ArrayList<String> replaceFrom;
	private ArrayList<String> replaceTo;
	private String zipPath;
	
	protected String backupDir = AppUtils.getAppDataDirectory() + "/backup";
	protected String backupPrefix = "OTJ_BU_";
	/**
	 * In date-format letters this yields eight digits, an underscore and six digits (kk is hour 1
	 * to 24), the shape backupPattern expects after the prefix.
	 */
	protected String dateFormat = "yyyyMMdd_kkmmss";
	protected String zipExtension = "zip";
	/**
	 * Regex for backup names: prefix, 8 digits, underscore, 6 digits, any suffix, then ".zip" with
	 * the dot escaped; for example "OTJ_BU_12345678_123456_x.zip" matches.
	 */
	protected String backupPattern = backupPrefix + "\\d{8}_\\d{6}.*\\." + zipExtension;
	protected String filesDir;
	public String dataDir;
	protected String internalName;
	protected String externalName;
	protected String tempDir;
	protected String externalTempDir;
	protected String databasesDir;
	protected String sharedPrefsDir;
	protected String tempDatabasesDir;
	protected String tempPrefsDir;
	protected String tempDbFile;
	protected String tempPrefsCopyDir;


	public BackupManager(Context context) {
		// Parent of the files directory, the app's private data root, under which the databases
		// and shared_prefs directories are derived below.
		filesDir = context.getFilesDir().getParent();
		dataDir = AppUtils.getAppDataDirectory() + "/data";
		internalName = "otj-internal";
		externalName = "otj-external";
		tempDir = filesDir + "/otj-temp";
		externalTempDir = AppUtils.getAppDataDirectory() + "/otj-temp";
		databasesDir = filesDir + "/databases";
		sharedPrefsDir = filesDir + "/shared_prefs";
		tempDatabasesDir = tempDir + "/databases";
		tempPrefsDir = tempDir + "/shared_prefs";
		tempDbFile = tempDir + "/databases/OnTheJob.db";
		tempPrefsCopyDir = tempDir + "/shared_prefs";
	}
	
	/**
	 * Resets all per-run state, so the same instance can be reused for another archive by calling
	 * this again.
	 */
	public void begin(String zipFileName) {
		filesToZip = new ArrayList<String>(100);
		replaceFrom = new ArrayList<String>(4);
		replaceTo = new ArrayList<String>(4);

		zipPath = zipFileName;
	}
	
	/**
	 * Replacements run in the order added and each sees the previous one's output, so overlapping
	 * "from" strings depend on that order.
	 */
	public void addReplacement(String from, String to) {
		replaceFrom.add(from);
		replaceTo.add(to);
	}
	
	// Recursively collects files, skipping Flurry files
	public void collectFiles(String path) {
		File fileOrDir = new File(path);
	    if (fileOrDir.isDirectory()) {
	        String[]fileList = fileOrDir.list();
	        for(int i=0; i<fileList.length; i++){
	        		// Names under six characters are always kept; longer ones are dropped if they
	        		// contain FLURRY in any case, e.g. "a.db" is kept and "flurry_log" is skipped.
	        		if (fileList[i].length() < 6 || !fileList[i].toUpperCase(Locale.US).contains("FLURRY")) {
		        		String filePath = path + "/" + fileList[i];
		        		File file = new File(filePath);
		
		        		if (file.isFile()){
		        			filesToZip.add(filePath);
		        		} else if (file.isDirectory()){
		        			collectFiles(filePath);
		        		}
	        		}
	        	}
	    }
	}
	
	/**
	 * Returns true only when every file was copied and the archive closed; any exception prints
	 * its trace and the method returns false.
	 */
	public boolean zip() {
		final int BUFFER = 8192;	
		BufferedInputStream input = null;
		boolean result = false;
	 
		try {
		 	 ZipOutputStream output = new ZipOutputStream(new BufferedOutputStream(
		         new FileOutputStream(zipPath), BUFFER));
		  
		 	 byte data[] = new byte[BUFFER];
		  
		 	 for (int i = 0; i < filesToZip.size(); i++) {
				Log.v("Compress", "Adding: " + filesToZip.get(i));
				FileInputStream fi = new FileInputStream(filesToZip.get(i));
				input = new BufferedInputStream(fi, BUFFER);
		      
				// Entry names are the full path with replacements applied, e.g. with ("/x/y",
				// "otj-internal") the path "/x/y/databases/OnTheJob.db" becomes
				// "otj-internal/databases/OnTheJob.db".
				String name = filesToZip.get(i);
				for (int r = 0; r < replaceFrom.size(); r++) {
					name = name.replace(replaceFrom.get(r), replaceTo.get(r));
				}
				ZipEntry entry = new ZipEntry(name);
				output.putNextEntry(entry);
		      
				int count;
		      
				while ((count = input.read(data, 0, BUFFER)) != -1) {
					output.write(data, 0, count);
				}
		        
				input.close();
		  	 }
				
			 output.flush();
			 output.close();
			 result = true;
		} catch (Exception e) {
		  e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Returns false on the first exception, which is logged; entries already extracted stay on
	 * disk. An empty or null destination uses the rewritten entry names as paths directly.
	 */
	public boolean unzip(String destination) {
		final int  BUFFER = 8192;
		try
		{
			BufferedOutputStream dest = null;
			BufferedInputStream is = new BufferedInputStream(
					new FileInputStream(zipPath), BUFFER);
			ZipEntry entry;
			ZipInputStream zis = new ZipInputStream(is);

			while((entry = zis.getNextEntry()) != null)
			{
				String destName = entry.getName();
				// Checked on the raw name before replacements, so ".." segments in the archive are
				// refused whatever the replacement lists hold.
				if (hasParentReference(destName)) {
					throw new IOException("Invalid zip entry name: " + destName);
				}
				for (int r = 0; r < replaceFrom.size(); r++) {
					destName = destName.replace(replaceFrom.get(r), replaceTo.get(r));
				}
				if (!TextUtils.isEmpty(destination)) {
					destName = destination + "/" + destName;
					String basePath = new File(destination).getCanonicalPath();
					String targetPath = new File(destName).getCanonicalPath();
					// Comparing against basePath plus the separator stops a sibling such as
					// "/dest2/f" passing as inside "/dest"; a target equal to basePath itself is
					// allowed.
					if (!targetPath.equals(basePath)
							&& !targetPath.startsWith(basePath + File.separator)) {
						throw new IOException("Zip entry outside destination: " + destName);
					}
				}
				Log.v("Decompress", "Unzipping " + destName);

				if (entry.isDirectory()) {
					File f = new File(destName);
					if (f != null && !f.isDirectory())
						f.mkdirs();
					continue;
				}

				File f = new File(destName);
				File parent = f.getParentFile();
				// Parent directories are created here because an archive need not list directory
				// entries before the files inside them.
				if (parent != null && !parent.isDirectory()) {
					parent.mkdirs();
				}

				OutputStream fos = new FileOutputStream(destName);
				dest = new BufferedOutputStream(fos, BUFFER);
				int count;
				byte data[] = new byte[BUFFER];
				while ((count = zis.read(data, 0, BUFFER)) != -1)
				{
					dest.write(data, 0, count);
				}
				dest.flush();
				dest.close();
				zis.closeEntry();
			}
			zis.close();
		}
		catch(Exception e)
		{
			Log.e("Decompress", "unzip", e);
			return false;
		}
		return true;
	}

	private static boolean hasParentReference(String name) {
		// Splits on both slash and backslash and matches whole segments only: "a/../b" returns
		// true, "a..b" returns false.
		for (String part : name.split("[/\\\\]")) {
			if ("..".equals(part)) {
				return true;
			}
		}
		return false;
	}

	public void logFileNames() {
		// Sorts a copy, so the order zip() uses is unchanged.
		String []fileNames = filesToZip.toArray(new String[0]); 
		Arrays.sort(fileNames);
		for(int i = 0; i < fileNames.length; i++) {
			Log.v("debugLogFileNames", fileNames[i]);
		}
	}
}
