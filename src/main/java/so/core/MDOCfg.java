/*
 * Sets the loaded flag before passing Properties to LoadConfiguration, so its static loading is
 * skipped.
 */
package so.core;

import java.util.Properties;

public class MDOCfg {
	
	private static boolean configuracionCargada=false;
	
	public static void setMopsCfg(Properties prop) {
		configuracionCargada=true;
		LoadConfiguration.setMopsCfg(prop);
	}
	
	public static boolean isConfiguracionCargada() {
		return configuracionCargada;
	}
}
