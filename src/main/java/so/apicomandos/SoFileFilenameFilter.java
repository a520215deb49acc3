/*
 * Accepts readable entries that are not directories; any exception rejects the entry.
 */
package so.apicomandos;

import java.io.File;
import java.io.FilenameFilter;

public class SoFileFilenameFilter implements FilenameFilter {
	
	public boolean accept(File dir, String name) {

		try {
			File f = new File(new StringBuffer().append(dir).append(System.getProperty("file.separator")).append(name).toString());
			// A path that does not exist is not a directory, but canRead is false for it, so it is
			// still rejected.
			if ((!f.isDirectory()) && (f.canRead()))
			{
				return true;
			}
			return false;
		} catch (Exception ex) {
			return false;
		}

	}

}
