/*
 * Narrows the readable-file filter by matching the entry name against fixed text: as a prefix
 * ("front", the default), a suffix ("back") or a substring ("middle"). The parent check runs
 * first, so directories and unreadable entries never match.
 */
package so.apicomandos;

import java.io.File;

public class SoFileFilenameFilterBaseName extends SoFileFilenameFilter {
	
	private String basename="";
	
	private String sentido="front";
	
	public SoFileFilenameFilterBaseName(String baseName) {
		
		super();
		
		setBasename(baseName);
		
	}	

	public SoFileFilenameFilterBaseName(String baseName,String sentido) {
		
		super();
		
		setBasename(baseName);
		setSentido(sentido);
		
	}

	public boolean accept(File dir, String name) {

		try {
			boolean retorno = super.accept(dir,name);
			
			// Stops at the parent's rejection so no name test is done for directories or
			// unreadable files.
			if (!retorno) return retorno;
			
			File f = new File(new StringBuffer().append(dir).append(System.getProperty("file.separator")).append(name).toString());
			
			if (getSentido().equals("front"))
			{
				if (f.getName().startsWith(getBasename()))
					return true;
				else
					return false;
			} else if (getSentido().equals("back"))
			{
				if (f.getName().endsWith(getBasename()))
					return true;
				else
					return false;				
			} else if (getSentido().equals("middle"))
			{
				// Example: basename "log" matches "app.log.1" in middle mode but in neither front
				// nor back mode.
				if (f.getName().indexOf(getBasename())==-1) return false;
				
				return true;
			}


			return false;
		} catch (Exception ex) {
			// A null basename makes startsWith, endsWith or indexOf throw, and that ends here as a
			// rejection.
			return false;
		}

	}


	private String getBasename() {
		return basename;
	}
	
	private String getSentido() {
		return sentido;
	}


	private void setBasename(String newBasename) {
		basename=newBasename;
	}
	
	private void setSentido(String newSentido) {
		
		// Any other mode string becomes "front"; a null mode throws NullPointerException out of
		// the constructor.
		if ((!newSentido.equals("front")) && (!newSentido.equals("back")) && (!newSentido.equals("middle")))
			newSentido="front";

		sentido=newSentido;		
	}

}
