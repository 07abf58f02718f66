package ge.com.ttc.transit.compression;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts every entry of a zip archive into zipFileLocation, which is used as a plain string
 * prefix for each entry name.
 */
public class MyMultipleFileZip {

	private String zipFileLocation;

	public MyMultipleFileZip(String zipFileLocation) {
		this.zipFileLocation = zipFileLocation;

	}

	/**
	 * This method accepts the name of the Zip File to be extracted as the input
	 * parameter
	 * 
	 * @param file
	 * @throws Exception
	 */
	public void unzipFile(String file) throws Exception {
		try { // Open the input zip file
			FileInputStream fis = new FileInputStream(file);
			ZipInputStream zipIs = new ZipInputStream(
					new BufferedInputStream(fis));
			ZipEntry zEntry = null;
			while ((zEntry = zipIs.getNextEntry()) != null) {
				try {
					// Create a buffer for writing the file
					byte[] tmp = new byte[4 * 1024];

					// Open the output file
					String opFilePath = zipFileLocation + zEntry.getName();
					// Refuses entry names that resolve outside the target location, such as ones
					// containing "..", before any output file is created.
					if (!isInsideLocation(opFilePath)) {
						throw new IOException("Zip entry is outside of the target location: "
								+ zEntry.getName());
					}
					System.out.println("Extracting file to " + opFilePath);
					FileOutputStream fos = new FileOutputStream(opFilePath);

					// Read the file and write to the destination
					int size = 0;
					while ((size = zipIs.read(tmp)) != -1) {
						fos.write(tmp, 0, size);
					}

					// Flush out and close the file and stream
					fos.flush();
					fos.close();
				} catch (Exception ex) {
					ex.printStackTrace();
					// A rejected or unreadable entry ends extraction and leaves zipIs open; the outer
					// handlers pass it on to the caller.
					throw ex;
				}
			}
			zipIs.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

	}

	private boolean isInsideLocation(String opFilePath) throws IOException {
		File base = new File(zipFileLocation);
		// Without a trailing separator the location acts as a file-name prefix, so the check uses
		// its parent directory as the base.
		if (zipFileLocation.length() > 0 && !zipFileLocation.endsWith("/")
				&& !zipFileLocation.endsWith(File.separator)) {
			base = base.getAbsoluteFile().getParentFile();
		}
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			// The trailing separator stops a sibling such as "/data2" from matching the base
			// "/data".
			basePath = basePath + File.separator;
		}
		String targetPath = new File(opFilePath).getCanonicalPath();
		return targetPath.startsWith(basePath);
	}

}
