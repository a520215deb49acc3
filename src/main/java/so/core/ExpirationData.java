/*
 * Carries the expiration settings for the password, the operating key and the formula, plus a
 * group name. All fields are strings with plain getters and setters.
 */
package so.core;

public class ExpirationData {
	private String grupoPD;
	private String caducidadPwd;	
	private String caducidadCop;
	private String caducidadForm;

	/**
	 * All four fields start as null.
	 */
	public ExpirationData() {
	}
	
	/**
	 * Leaves grupoPD null; set it separately with setGrupoPD.
	 */
	public ExpirationData(String caducidadPwd, String caducidadCop, String caducidadForm) { 
		this.caducidadPwd = caducidadPwd;
		this.caducidadCop = caducidadCop;
		this.caducidadForm = caducidadForm;
	}
	
	public String getCaducidadForm() {
		return caducidadForm;
	}

	public void setCaducidadForm(String caducidadForm) {
		this.caducidadForm = caducidadForm;
	}

	public String getCaducidadCop() {
		return caducidadCop;
	}

	public void setCaducidadCop(String caducidadCop) {
		this.caducidadCop = caducidadCop;
	}

	public String getCaducidadPwd() {
		return caducidadPwd;
	}

	public void setCaducidadPwd(String caducidadPwd) {
		this.caducidadPwd = caducidadPwd;
	}

	public String getGrupoPD() {
		return grupoPD;
	}

	public void setGrupoPD(String grupoPD) {
		this.grupoPD = grupoPD;
	}

}
