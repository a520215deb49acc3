/*
 * Mutable holder for one operation's settings as Strings: id, clase, ambito, ldap, ldapR, lockOp
 * and subOperation. Each has a plain getter and setter, and no value is checked.
 */
package so.core;

public class OperationData {

	private String id;
	private String clase;
	private String ambito;
	private String ldap;
	private String lockOp;
	private String ldapR;
	private String subOperation;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}	
	
	/**
	 * Leaves every field null until the setters fill them.
	 */
	public OperationData() {
		
	}
	
	
	/**
	 * Sets five fields only; id and ldapR stay null until setId and setLdapR are called.
	 */
	public OperationData(String clase, String ambito, String ldap,
			String lockOp, String subOperation) {
		super();
		this.clase = clase;
		this.ambito = ambito;
		this.ldap = ldap;
		this.lockOp = lockOp;
		this.subOperation = subOperation;
	}
	public String getLdapR() {
		return ldapR;
	}
	public void setLdapR(String ldapR) {
		this.ldapR = ldapR;
	}
	public String getAmbito() {
		return ambito;
	}
	public void setAmbito(String ambito) {
		this.ambito = ambito;
	}
	public String getClase() {
		return clase;
	}
	public void setClase(String clase) {
		this.clase = clase;
	}
	public String getLdap() {
		return ldap;
	}
	public void setLdap(String ldap) {
		this.ldap = ldap;
	}
	public String getLockOp() {
		return lockOp;
	}
	public void setLockOp(String lockOp) {
		this.lockOp = lockOp;
	}
	public String getSubOperation() {
		return subOperation;
	}
	public void setSubOperation(String subOperation) {
		this.subOperation = subOperation;
	}
	
}
