package so.core;

import java.util.ArrayList;

/**
 * Plain holder for one application's settings. The list and array are stored and returned as
 * given, so they are shared with the caller.
 */
public class ApplicationData {
  	private String id;                              //ID de aplicacion
  	private String description; 					//Descripcion de la aplicacion
  	private String ambito;                          //Ambito de la aplicacion
  	private String lockap;                          //Indica si se bloquean todas las operaciones de la aplicacion
  	private ArrayList ldaps;             		    //Ldaps con los datos de acceso
  	private String[] grupos;                       	//Grupos de personalizacion de la aplicacion
  	private String aliasFormula;             		//Alias computacional de la formula raiz de la aplicacion
  	private String caducidadCop;             		//Caducidad de la clave operativa
  	private String caducidadForm;             		//Caducidad de la formula
  	
  	public ApplicationData() {
    }
  
  	/**
  	 * aliasFormula is not a constructor argument. It stays null until setAliasFormula is called.
  	 */
  	public ApplicationData(String id, String description, String ambito, String lockap, ArrayList ldaps, String[] grupos, String caducidadCop) {
		this.id = id;
		this.description = description;
		this.ambito = ambito;
		this.lockap = lockap;
		this.ldaps = ldaps;
		this.grupos = grupos;
		this.caducidadCop = caducidadCop;
    }
    
  	public String getAmbito() {
		return ambito;
	}
    
  	public void setAmbito(String ambito) {
		this.ambito = ambito;
	}
    
  	public String getId() {
    	return id;
    }
  
  	public void setId(String id) {
  		this.id = id;
  	}
  
  	public String getDescription() {
  		return description;
  	}
  
  	public void setDescription(String description) {
  		this.description = description;
  	}
  	
    public String[] getGrupos() {
    	return grupos;
    }
    
    public void setGrupos(String[] grupos) {
    	this.grupos=grupos;
    }
    
    public ArrayList getLdaps() {
    	return ldaps;
    }

    public void setLdaps(ArrayList ldaps) {
    	this.ldaps = ldaps;
    }
    
    public String getLockap() {
    	return lockap;
    }
    
    public void setLockap(String lockap) {
    	this.lockap=lockap;
    }
        
    public String getAliasFormula() {
    	return aliasFormula;
    }
    
    public void setAliasFormula(String aliasFormula) {
    	this.aliasFormula = aliasFormula;
    }
    
    public String getCaducidadCop() {
    	return caducidadCop;
    }
    
    public void setCaducidadCop(String caducidadCop) {
    	this.caducidadCop = caducidadCop;
    }
    
    public String getCaducidadForm() {
    	return caducidadForm;
    }
    
    public void setCaducidadForm(String caducidadForm) {
    	this.caducidadForm = caducidadForm;
    }
}
