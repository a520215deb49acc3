/*
 * Keeps typed values in one Hashtable under a type prefix (S__, INT__, OB__) plus the caller's
 * tag, so one tag can hold a string, an int and an object at once. The put methods store a
 * "NULLPOINTER" marker for null, which Hashtable cannot hold, and the get methods turn it back
 * into null.
 */
package so.core;

import java.util.Enumeration;
import java.util.Hashtable;

public class ValueObject {
  // valores guardados con el tipo como prefijo de la clave (S__, INT__, OB__)
  private java.util.Hashtable tabla = null;
  
  public ValueObject() {
    super();
    tabla = new Hashtable();
  }
  
  private void checkTag(String tag) {
  }
  
  public Object getByKey(String key) {
    return tabla.get(key);
  }

  public java.util.Hashtable getHashtableForDiario() {
    java.util.Hashtable voHash = new Hashtable();
    
    Enumeration keys = this.getKeys();
    String key;
    
    while(keys.hasMoreElements()) {
      key = (String)keys.nextElement();

      // Keys containing SUBJECTAMBITO are left out. Each other key loses everything up to the
      // first "__", so "S__userpassword" becomes "userpassword", and because it contains
      // "password" its value becomes "****". Entries that differ only by prefix collapse to one
      // key, and the last one enumerated wins.
      if (key.indexOf("SUBJECTAMBITO") == -1) {
        // existe la TAG ahora le quitamos el tipo
        if (key.indexOf("password") == -1)
          voHash.put(key.substring(key.indexOf("__")+2), this.getByKey(key));
        else
          voHash.put(key.substring(key.indexOf("__")+2), "****");
      }
    }

    return voHash;
  }
  
  
  public int getInt(String tag, int value) {
    return ((Integer) tabla.get(new StringBuffer("INT__").append(tag).toString())).intValue();
  }
  
  public Enumeration getKeys() {
    return tabla.keys();
  }
  
  public Object getObject(String tag) {
    Object res = null;
    
    res = tabla.get(new StringBuffer("OB__").append(tag).toString());
    
    if ("NULLPOINTER".equals(res))
      res = null;
    
    return res;
  }
  
  public String getString(String tag) {
    String res = null;
    
    res = (String) tabla.get(new StringBuffer("S__").append(tag).toString());
    // An absent key and a stored null both return null here.
    if (res == null)
      return null;
    
    if (res.equals("NULLPOINTER"))
      res = null;
    
    return res;
  }
  
  /**
   * This is also true when the stored value was null, because the marker still occupies the key.
   */
  public boolean hasString(String object_tag) {
    if (tabla.containsKey(new StringBuffer("S__").append(object_tag).toString()))
      return true;
    else
      return false; 
  }
  
  public void putInt(String tag, int value) {
    checkTag(tag);
    tabla.put(new StringBuffer("INT__").append(tag).toString(), new Integer(value));
  }
  
  public void putObject(String tag, Object obj) {
    checkTag(tag);
    
    if (obj != null) {
      tabla.put(new StringBuffer("OB__").append(tag).toString(), obj);
    } else {
      tabla.put(new StringBuffer("OB__").append(tag).toString(), "NULLPOINTER");
    }
  }
  
  public void putString(String tag, String value) {
    checkTag(tag);
    
    if (value != null) {
      tabla.put(new StringBuffer("S__").append(tag).toString(), value);
    } else {
      tabla.put(new StringBuffer("S__").append(tag).toString(), "NULLPOINTER");
    }
  }
}
