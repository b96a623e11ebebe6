/*
 * Command-line tool that extracts each file entry of one zip archive into a newversion folder
 * beside the archive, creating parent folders as needed. Directory entries are only logged,
 * entries resolving outside that folder are skipped, and any error is logged and ends the process
 * with status 1.
 */
package kano.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzip {

	public static void main(String args[]) {

		try {

			if (args.length != 1) {
				throw new Exception("Usage: unzip <file_name>");
			}
			
			String filename = args[0];
			File file = new File(filename);
			
			if (!file.exists()) {
				throw new Exception("File " + filename + " not found");
			}
			
			FileInputStream fis = new FileInputStream(file);
			ZipInputStream zis = new ZipInputStream(fis);
			ZipEntry entry = null;

			// Made absolute first, so a bare file name still has a parent folder.
			String basepath = file.getAbsoluteFile().getParent();
			
			while ((entry = zis.getNextEntry()) != null) {

				Logger.getLogger(Unzip.class.getName()).info("Unzipping " + entry.getName());

				if (entry.isDirectory()) {

					Logger.getLogger(Unzip.class.getName()).info(entry.getName() + " is a directory");
					continue;

				} else {

					Logger.getLogger(Unzip.class.getName()).info("Unzipping file " + entry.getName());
					String upDir = basepath + File.separator + "newversion" + File.separator +  entry.getName();

					// entries must not escape the target folder
					String targetRoot = new File(basepath, "newversion").getCanonicalPath() + File.separator;
					// Canonical paths resolve .. segments; the trailing separator keeps a sibling
					// such as newversion2 from matching.
					if (!new File(upDir).getCanonicalPath().startsWith(targetRoot)) {
						Logger.getLogger(Unzip.class.getName()).warning("Skipping entry outside target folder: " + entry.getName());
						zis.closeEntry();
						continue;
					}

					File upGenDir = new File(upDir);
					upGenDir=upGenDir.getParentFile();
					// Creates any missing folders for nested entries.
					upGenDir.mkdirs();
					
					FileOutputStream fos = new FileOutputStream(upDir);

					int b;
					// Copies byte by byte until read gives -1 at the end of this entry.
					while ((b = zis.read()) != -1)
						fos.write(b);

					zis.closeEntry();
					fos.close();

				}

			}
			
			zis.close();

		} catch (Exception e) {
			Logger.getLogger(Unzip.class.getName()).log(Level.SEVERE, "Error unzipping",e);
			System.exit(1);
		}

	}

}
