package so.core;

/**
 * Plain data holder with no checks. setGRUPOS stores the given array and getGRUPOS returns that
 * same array, so a change made through one reference is seen through the other.
 */
public class LdapAppData {

	private String id;
	
	private String BANCO;
	
	private String [] GRUPOS;
	
	private String prefijo;

	/**
	 * @return Returns the id.
	 */
	public String getId() {
		return id;
	}
	/**
	 * @param id The id to set.
	 */
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * @return Returns the BANCO.
	 */
	public String getBANCO() {
		return BANCO;
	}
	/**
	 * @param banco The BANCO to set.
	 */
	public void setBANCO(String banco) {
		BANCO = banco;
	}
	/**
	 * @return Returns the GRUPOS.
	 */
	public String[] getGRUPOS() {
		return GRUPOS;
	}
	/**
	 * @param grupos The GRUPOS to set.
	 */
	public void setGRUPOS(String[] grupos) {
		GRUPOS = grupos;
	}
	/**
	 * @return Returns the prefijo.
	 */
	public String getPrefijo() {
		return prefijo;
	}
	/**
	 * @param prefijo The prefijo to set.
	 */
	public void setPrefijo(String prefijo) {
		this.prefijo = prefijo;
	}
	
}
