/*
 * Stand-in for the IBM toolkit's com.ibm.dse.base.DataElement, which cannot be had here.
 * Only the members the module calls: getExternalizer().readObject(name) and getValue().
 * The externalizer reads the definition of a keyed collection from the properties resource
 * "<name>.properties" of the thread's context class loader (one element per property) and
 * throws when there is none.
 */
package com.ibm.dse.base;

import java.io.InputStream;
import java.util.Properties;

public class DataElement {
	private Object value;

	public DataElement(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public static Externalizer getExternalizer() {
		return new Externalizer();
	}

	public static class Externalizer {
		public Object readObject(String name) throws Exception {
			InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(name + ".properties");
			if (is == null)
				throw new Exception("No hay definicion externalizada de " + name);
			Properties elementos = new Properties();
			try {
				elementos.load(is);
			} finally {
				is.close();
			}
			return new KeyedCollection(elementos);
		}
	}
}
