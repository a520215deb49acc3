package so.core;

/**
 * Clase de Version de Modulo de Operaciones_
 */
public final class VersionMdO {
	/**
	 * Numero de Version del DI Modulo de Operaciones_
	 */
	private static final String _Version = "12.2.1.2";
	
	public static final String getVersion() {
		return _Version;
	}
	
	/**
	 * Prints the module banner followed by the version constant, for checking a deployed build.
	 */
	public static void main(String[] args) {
		System.out.println("----------------SEGURIDAD LOGICA ACME: Modulo de Operaciones----------------");
		System.out.println(new StringBuffer("Version de Modulo de Operaciones:").append(getVersion()).toString());
	}
}
