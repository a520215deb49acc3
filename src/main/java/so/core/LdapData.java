/*
 * Mutable holder for one LDAP entry's settings, all kept as Strings: LdapID, URIM and URIR with
 * their modeM and modeR, user and password, type, groups, and a primary and secondary suffix. Each
 * field has a plain getter and setter. Nothing is validated, so any field may be null or empty.
 */
package so.core;

public class LdapData {

	/**
	 * Named with a capital letter, so setLdapID and the constructor assign it without this.
	 */
	private String LdapID;
	private String URIM;
	private String URIR;
	private String user;
	private String password;
	private String type;
	private String groups;
	
	private String primarySufix;
	private String secondarySufix;
	
	private String modeM;
	private String modeR;
	
	
	public String getModeM() {
		return modeM;
	}
	public void setModeM(String modeM) {
		this.modeM = modeM;
	}
	public String getModeR() {
		return modeR;
	}
	public void setModeR(String modeR) {
		this.modeR = modeR;
	}
	public String getGroups() {
		return groups;
	}
	public String getLdapID() {
		return LdapID;
	}
	public String getPassword() {
		return password;
	}
	public String getType() {
		return type;
	}
	public String getURIM() {
		return URIM;
	}
	public String getURIR() {
		return URIR;
	}
	public String getUser() {
		return user;
	}
	public void setGroups(String groups) {
		this.groups = groups;
	}
	public void setLdapID(String ldapID) {
		LdapID = ldapID;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setURIM(String urim) {
		URIM = urim;
	}
	public void setURIR(String urir) {
		URIR = urir;
	}
	public void setUser(String user) {
		this.user = user;
	}
	/**
	 * Leaves every field null; callers fill it through the setters.
	 */
	public LdapData() {
	}
	
	/**
	 * Argument order matters: pwd is fifth and is stored as password, the two suffixes come before
	 * modeM and modeR, and no argument is checked.
	 */
	public LdapData(String ldapID, String urim, String urir,String user, String pwd, String type,String groups,
					String primarySufix,String secondarySufix,String modeM, String modeR) {
		super();
		LdapID = ldapID;
		URIM = urim;
		URIR = urir;
		this.user = user;
		this.password = pwd;
		this.type = type;
		this.groups=groups;
		this.primarySufix=primarySufix;
		this.secondarySufix=secondarySufix;
		
		this.modeM=modeM;
		this.modeR=modeR;
	}
	public String getPrimarySufix() {
		return primarySufix;
	}
	public void setPrimarySufix(String primarySufix) {
		this.primarySufix = primarySufix;
	}
	public String getSecondarySufix() {
		return secondarySufix;
	}
	public void setSecondarySufix(String secondarySufix) {
		this.secondarySufix = secondarySufix;
	}
}
