/*
 * Stand-in for the production directory server (an IBM/Sun LDAP directory), which cannot be had
 * here: the in-memory directory server of the UnboundID LDAP SDK, listening on 127.0.0.1.
 * Base DNs o=igrupobbva, secAuthority=Default and cn=config; no schema checking and no generated
 * operational attributes; userPassword values written in clear are stored as {SSHA} (SHA-1 with
 * an 8-byte salt after the password and after the digest), {SHA} values are understood too, and
 * binds check them. Referential integrity, as the production directory keeps it: deleting (or
 * renaming) an entry removes (or renames) its DN in the member and uniquemember values of groups.
 * The bind DN cn=Directory Manager takes the password kept for ldap1 in the module's keystore
 * (conf/keyStoreMO.keystore, opened with the password of conf/KStore.key).
 *
 * Use: java stubs.ServidorLdap [port] [ldif ...]   (port 1389 by default)
 */
package stubs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Enumeration;

import com.unboundid.ldap.listener.Base64PasswordEncoderOutputFormatter;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.SaltedMessageDigestInMemoryPasswordEncoder;
import com.unboundid.ldap.listener.UnsaltedMessageDigestInMemoryPasswordEncoder;

public class ServidorLdap {
	public static final String BIND_DN = "cn=Directory Manager";
	private static final String KEYSTORE = "conf/keyStoreMO.keystore";
	private static final String FICHERO_CLAVE = "conf/KStore.key";
	private static final String MASCARA = "123456789ABCDEF0";

	public static InMemoryDirectoryServer arranca(int puerto, String... ldifs) throws Exception {
		return arranca(configuracion(puerto), ldifs);
	}

	/** The configuration described above, before the server is built from it. */
	public static InMemoryDirectoryServerConfig configuracion(int puerto) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=igrupobbva", "secAuthority=Default", "cn=config");
		config.setSchema(null);
		config.setGenerateOperationalAttributes(false);
		config.setReferentialIntegrityAttributes("member", "uniquemember");
		config.addAdditionalBindCredentials(BIND_DN, claveDirectorio());
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), puerto, null));
		config.setPasswordEncoders(
				new SaltedMessageDigestInMemoryPasswordEncoder("{SSHA}", Base64PasswordEncoderOutputFormatter.getInstance(), MessageDigest.getInstance("SHA-1"), 8, true, true),
				new UnsaltedMessageDigestInMemoryPasswordEncoder("{SHA}", Base64PasswordEncoderOutputFormatter.getInstance(), MessageDigest.getInstance("SHA-1")));
		return config;
	}

	public static InMemoryDirectoryServer arranca(InMemoryDirectoryServerConfig config, String... ldifs) throws Exception {
		InMemoryDirectoryServer servidor = new InMemoryDirectoryServer(config);
		for (String ldif : ldifs)
			servidor.importFromLDIF(false, ldif);
		servidor.startListening();
		return servidor;
	}

	/**
	 * The bind password of the keystore entry "ldap1|...".
	 */
	static String claveDirectorio() throws Exception {
		byte[] oculta = hex(new String(Files.readAllBytes(Paths.get(FICHERO_CLAVE)), "US-ASCII").substring(0, 16));
		byte[] mascara = hex(MASCARA);
		char[] clave = new char[oculta.length];
		for (int i = 0; i < clave.length; i++)
			clave[i] = (char) ((oculta[i] ^ mascara[i]) & 0xff);
		KeyStore ks = KeyStore.getInstance("JCEKS");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			ks.load(in, clave);
		}
		for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
			String alias = e.nextElement();
			if (alias.startsWith("ldap1|"))
				return new String(ks.getKey(alias, clave).getEncoded(), "US-ASCII");
		}
		throw new IllegalStateException("El keystore no tiene la entrada ldap1");
	}

	private static byte[] hex(String texto) {
		byte[] bytes = new byte[texto.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(texto.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	public static void main(String[] args) throws Exception {
		int puerto = (args.length > 0) ? Integer.parseInt(args[0]) : 1389;
		String[] ldifs = new String[Math.max(0, args.length - 1)];
		System.arraycopy(args, Math.min(1, args.length), ldifs, 0, ldifs.length);
		arranca(puerto, ldifs);
		System.out.println("Directorio escuchando en 127.0.0.1:" + puerto);
	}
}
