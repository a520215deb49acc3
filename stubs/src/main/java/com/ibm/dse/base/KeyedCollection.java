/*
 * Stand-in for the IBM toolkit's com.ibm.dse.base.KeyedCollection, which cannot be had here:
 * a named collection of elements, as DataElement's externalizer reads it.
 */
package com.ibm.dse.base;

import java.util.Properties;

public class KeyedCollection extends DataElement {
	private Properties elementos;

	public KeyedCollection(Properties elementos) {
		super(elementos);
		this.elementos = elementos;
	}

	/**
	 * @return the element of that name, or null when the collection has none
	 */
	public DataElement getElementAt(String name) {
		String valor = elementos.getProperty(name);
		return (valor == null) ? null : new DataElement(valor);
	}
}
