/*
 * Stand-in for the maker's client of the security operations (ClienteOperaciones), which cannot be
 * had here. It does the real work by running this module's own transactions: each method builds
 * the ValueObject that transaction reads, hands it the configured DefaultLdapID (a transaction run
 * inside another one gets no LDAP id of its own), runs it and returns its RESULT.
 */
package com.grupobbva.ii.sf.seguridad;

import so.core.LoadConfiguration;
import so.core.ValueObject;
import so.core.transaction.AddUserGroup;
import so.core.transaction.BlockUser;
import so.core.transaction.DelUser;
import so.core.transaction.NewUser;
import so.core.transaction.NewUserSimple;
import so.core.transaction.SOTransaction;
import so.core.transaction.SearchUser;

public class ClienteOperaciones {

	public ClienteOperaciones() {
	}

	public int searchUserAPI(String alias) throws Exception {
		ValueObject vo = entrada(alias, alias);
		return ejecuta(new SearchUser(), vo);
	}

	public int newUserAPI(String alias, String password, String passwordOper, String x, String bank, String pdgroup) throws Exception {
		ValueObject vo = entrada(alias, pdgroup);
		vo.putString("password", password);
		vo.putString("passwordoper", passwordOper);
		vo.putString("bank", bank);
		vo.putString("pdgroup", pdgroup);
		return ejecuta(new NewUser(), vo);
	}

	public int newUserSimpleAPI(String alias, String password, String x, String bank, String pdgroup) throws Exception {
		ValueObject vo = entrada(alias, pdgroup);
		vo.putString("password", password);
		vo.putString("bank", bank);
		vo.putString("pdgroup", pdgroup);
		return ejecuta(new NewUserSimple(), vo);
	}

	public int delUserAPI(String alias, String x, String bank, String y) throws Exception {
		ValueObject vo = entrada(alias, alias);
		vo.putString("bank", bank);
		return ejecuta(new DelUser(), vo);
	}

	public int addUserGroupAPI(String alias, String group) throws Exception {
		ValueObject vo = entrada(alias, group);
		vo.putString("pdgroup", group);
		return ejecuta(new AddUserGroup(), vo);
	}

	public int blockUserAPI(String alias, String x, String bank) throws Exception {
		ValueObject vo = entrada(alias, alias);
		vo.putString("bank", bank);
		return ejecuta(new BlockUser(), vo);
	}

	private ValueObject entrada(String alias, String subjectAmbito) {
		ValueObject vo = new ValueObject();
		vo.putString("alias", alias);
		vo.putString("SUBJECTAMBITO", subjectAmbito);
		return vo;
	}

	private int ejecuta(SOTransaction operacion, ValueObject vo) {
		String ldap = LoadConfiguration.getCfgProperty("DefaultLdapID");
		operacion.setLdapToAttack(ldap == null ? null : ldap.trim());
		return Integer.parseInt(operacion.execute(vo).getString("RESULT"));
	}
}
