/*
 * Repairs an existing directory user over JNDI, given an alias, a login password, an operation
 * password, a bank base DN and a group. It rewrites the user entry, then replaces or creates the
 * entries beneath it for the security-authority record, the policy data, an optional password
 * policy and the operation password. It also writes a UUID map entry and adds the user to the
 * group. ldapLogic runs every step in a fixed order and probes each target DN with an object-scope
 * search, choosing modifyAttributes when the entry exists and createSubcontext when it does not.
 * It reports progress through the RESULT key of the same ValueObject that carried the input, and
 * validateInput holds the rules that input must meet.
 */
package so.core.transaction;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Rdn;

import so.core.Constants;
import so.core.ValueObject;
import so.core.logs.LogMan;
import so.exception.BadInputParameterOperPwdException;
import so.exception.BadInputParameterPwdException;
import so.exception.BadInputParametersException;
import so.exception.LDAPLogicException;
import so.exception.MaxOperationsLimit;
import so.exception.SecurityAppIDNotFoundException;
import so.exception.SecurityForbidenOpException;
import so.exception.SecurityGenericException;
import so.exception.SecurityInitialitationException;
import so.exception.SecurityUnknownApplicationException;

public class FixUser extends SOTransaction{

  public FixUser() throws SecurityForbidenOpException,
                          SecurityUnknownApplicationException,
                          SecurityInitialitationException,
                          SecurityGenericException,
                          SecurityAppIDNotFoundException,
                          MaxOperationsLimit{
  // This is the constructor's only statement, so every checked exception declared above can only
  // come from this superclass constructor; the identifier string is passed as it stands.
  super("op36");
}

  /**
   * Returns the same VObj_input it receives, with RESULT set to -8 when a NamingException escapes
   * the main block. That happens when the user entry is missing, or when an unguarded create step
   * fails. Otherwise RESULT ends as 0 if every replace step succeeded, or -10 once any replace
   * step failed. Any other exception is rethrown as LDAPLogicException carrying the stack trace
   * text.
   */
  protected ValueObject ldapLogic(ValueObject VObj_input)
    throws  LDAPLogicException {
    try{

      String alias = VObj_input.getString("alias");
      // Escaping the alias as an RDN value keeps characters such as commas or plus signs from
      // splitting the DN; the raw alias is still what goes into the cn, sn, uid and principalname
      // values.
      String aliasRdn = Rdn.escapeValue(alias);
      String pwd      = VObj_input.getString("password");
      String pwdoper  = VObj_input.getString("passwordoper");
      String bank_completo = VObj_input.getString("bank");
      String pdgroup = VObj_input.getString("pdgroup");
      String pdgroupRdn = Rdn.escapeValue(pdgroup);
      // The tokenizer starts on default whitespace delimiters, but nextToken(",") switches them to
      // comma, so "ou=abc,o=root" gives "ou=abc". A value made only of commas has no token, and
      // the NoSuchElementException is turned into LDAPLogicException by the outermost handler.
      StringTokenizer sT = new StringTokenizer(bank_completo);
      String bank = sT.nextToken (",");
      String secuuid = null;

      // Each flag records one existence probe and decides replace versus create: PD1 for
      // secAuthority, PD2 for PolicyData, PD3 for Policy, PD0 for the secuuid map entry, plus the
      // operation password and group membership flags.
      boolean bolExistePwdOperacion = false;
      boolean bolExisteInfoPD0 = false;
      boolean bolExisteInfoPD1 = false;
      boolean bolExisteInfoPD2 = false;
      boolean bolExisteInfoPD3 = false;
      boolean bolExisteGrupo   = false;

      // Each array is sized to exactly the attributes its step replaces; modificacion carries the
      // single ADD for group membership, and the secAuthority array is sized later once the schema
      // is known.
      ModificationItem[] modificacion=new ModificationItem[1];
      ModificationItem[] modificacionUsr=new ModificationItem[5];
      ModificationItem[] modificacionOper=new ModificationItem[5];
      ModificationItem[] modificacionPolicyData=new ModificationItem[3];
      ModificationItem[] modificacionPolicy=new ModificationItem[3];
      ModificationItem[] modificacionsecuuid=new ModificationItem[3];
      ModificationItem[] modificacionsecAuthority=null;

      SearchControls sc  = new SearchControls();
      sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

      SearchControls sc2 = new SearchControls();
      // Object scope limits every probe to the named entry itself, so a missing entry shows up as
      // a thrown NamingException rather than an empty result.
      sc2.setSearchScope(SearchControls.OBJECT_SCOPE);

      resetContext();

      try{
        // Existence check for the user entry: if it is missing, the NamingException jumps to the
        // handler at the bottom, which sets RESULT to -8 and skips every later step.
        getMyContext().search(new StringBuffer("cn=").append(aliasRdn).append(",").append(bank_completo).toString() ,
                              "objectclass=*", sc2);
         log(71,"- Comprobando existencia de alias: True  - Se reemplazaran los datos del directorio.", Constants.LOGP_LOW);

        // Reemplazamos los datos del nodo del usuario en el directorio LDAP
         Attributes attrs = new BasicAttributes( true );

         Attribute objectclassattr = new BasicAttribute( "objectclass" );
         objectclassattr.add( "inetOrgPerson" );
         objectclassattr.add( "ePerson" );
         objectclassattr.add( "organizationalPerson" );
         objectclassattr.add( "person" );
         objectclassattr.add( "top" );

         Attribute cnattr = new BasicAttribute( "cn" );
         cnattr.add( alias );

         Attribute snattr = new BasicAttribute( "sn" );
         snattr.add( alias );

         Attribute userpasswordattr = new BasicAttribute( "userpassword" );
         userpasswordattr.add( pwd );

         Attribute uidattr = new BasicAttribute( "uid" );
         uidattr.add( alias );

         attrs.put( objectclassattr );
         attrs.put( cnattr );
         attrs.put( snattr );
         attrs.put( userpasswordattr );
         attrs.put( uidattr );

         // REPLACE_ATTRIBUTE sets each listed attribute to exactly these values, dropping any
         // other objectclass or password values already stored; attributes not listed are left
         // alone.
         modificacionUsr[0]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, objectclassattr );
         modificacionUsr[1]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, cnattr );
         modificacionUsr[2]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, snattr );
         modificacionUsr[3]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, userpasswordattr );
         modificacionUsr[4]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, uidattr );


         try{
           resetContext();
           // The entry is searched again right after resetContext, so a failure of either that
           // search or the modify lands in the catch below and yields -10.
           getMyContext().search(new StringBuffer("cn=").append(aliasRdn).append(",").append(bank_completo).toString() ,
                                 "objectclass=*", sc2);
           getMyContext().modifyAttributes(new StringBuffer("cn=").append(aliasRdn).append(",").append(bank_completo).toString(),
                                           modificacionUsr);
          if (!"-10".equals(VObj_input.getString("RESULT"))) // un paso fallido no se tapa
            VObj_input.putString("RESULT", "0");

         }catch(NamingException e){
           LogMan.log(this.getClass().getName(),new StringBuffer("Error:")
                                                         .append(e.getMessage()).toString(), Constants.LOGP_HIGH,
                                                                 "CommonLog",0);
          // The error is logged and recorded but not rethrown, so the remaining steps still run.
          VObj_input.putString("RESULT", "-10");
         }

         //Fecha actual con formato AAAAMMDDhhmmssZ
         GregorianCalendar calendario = new GregorianCalendar();
         // Each field is prefixed with "00" and cut to its last N characters to left-pad it. For
         // example, month value 2 plus one becomes "003" then "03", minute 45 becomes "0045" then
         // "45", and a year of 987 would become "00987" then "0987". MONTH is zero-based, hence
         // the +1.
         String anyo = ("00").concat(String.valueOf(calendario.get(calendario.YEAR)));
             anyo = (anyo).substring((anyo).length()-4);

         String mes  = ("00").concat(String.valueOf(calendario.get(calendario.MONTH)+1));
             mes = (mes).substring((mes).length()-2);

         String dia  = ("00").concat(String.valueOf(calendario.get(calendario.DATE)));
             dia = (dia).substring((dia).length()-2);

         String hora = ("00").concat(String.valueOf(calendario.get(calendario.HOUR_OF_DAY)));
             hora = (hora).substring((hora).length()-2);

         String minuto = ("00").concat(String.valueOf(calendario.get(calendario.MINUTE)));
             minuto= (minuto).substring((minuto).length()-2);

         String segundo = ("00").concat(String.valueOf(calendario.get(calendario.SECOND)));
             segundo= (segundo).substring((segundo).length()-2);

         // Fourteen digits followed by Z; the same string goes into secpwdlastchanged on both the
         // secAuthority and the PolicyData entries.
         String fecha = anyo+mes+dia+hora+minuto+segundo+"Z";


         //Creamos la estructura de secAuthority para el usuario
         attrs= new BasicAttributes( true );

         // attrs is rebuilt for each entry because the whole set is handed to createSubcontext
         // when that entry is missing, while the ModificationItem array built from the same
         // Attribute objects is used when it exists.
         objectclassattr = new BasicAttribute( "objectclass" );
         objectclassattr.add( "secUser" );
         objectclassattr.add( "eUser" );
         objectclassattr.add( "cimManagedElement" );
         objectclassattr.add( "top" );

         Attribute secauthorityattr = new BasicAttribute( "secauthority" );
         secauthorityattr.add( "Default" );

         Attribute seclogintypeattr = new BasicAttribute( "seclogintype" );
         seclogintypeattr.add( "Default:LDAP" );

         Attribute principalnameattr = new BasicAttribute( "principalname" );
         principalnameattr.add( alias );

         Attribute secpwdvalidattr = new BasicAttribute( "secpwdvalid" );
         secpwdvalidattr.add( "true" );

         Attribute secacctvalidattr = new BasicAttribute( "secacctvalid" );
         secacctvalidattr.add( "true" );

         // getUUID is called once per run; its result fills secuuid here, names the map entry
         // under cn=Users, and is stored there again, so all three agree.
         secuuid = getUUID();
         Attribute secuuidattr = new BasicAttribute( "secuuid" );
         secuuidattr.add( secuuid );

         Attribute sechaspolicyattr = new BasicAttribute( "sechaspolicy" );
         sechaspolicyattr.add( "false" );

         Attribute secpwdlastchangedattr = new BasicAttribute( "secpwdlastchanged" );
         secpwdlastchangedattr.add( fecha );

         attrs.put( objectclassattr );
         attrs.put( secauthorityattr );
         attrs.put( seclogintypeattr );
         attrs.put( principalnameattr );
         attrs.put( secpwdvalidattr );
         attrs.put( secacctvalidattr );
         attrs.put( secuuidattr );
         attrs.put( sechaspolicyattr );
         attrs.put( secpwdlastchangedattr );


          // A case-insensitive exact match on the schema string "5.1" adds secDomainId, whose
          // value is "Default%" followed by the raw alias (alias abc gives "Default%abc"). This
          // branch needs a tenth ModificationItem; any other schema value gets only the nine
          // common items.
          if ((getLdapSchema()).compareToIgnoreCase("5.1")==0){
             Attribute secDomainIdAttr=new BasicAttribute("secDomainId");
             secDomainIdAttr.add("Default%"+alias);

             attrs.put(secDomainIdAttr);

             modificacionsecAuthority=new ModificationItem[10];

             modificacionsecAuthority[0]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, objectclassattr );
             modificacionsecAuthority[1]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, secauthorityattr );
             modificacionsecAuthority[2]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, seclogintypeattr );
             modificacionsecAuthority[3]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, principalnameattr );
             modificacionsecAuthority[4]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, secpwdvalidattr );
             modificacionsecAuthority[5]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, secacctvalidattr );
             modificacionsecAuthority[6]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, secuuidattr );
             modificacionsecAuthority[7]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, sechaspolicyattr );
             modificacionsecAuthority[8]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, secpwdlastchangedattr );
             modificacionsecAuthority[9]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, secDomainIdAttr );
          } else{

            modificacionsecAuthority=new ModificationItem[9];

            modificacionsecAuthority[0]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, objectclassattr );
            modificacionsecAuthority[1]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, secauthorityattr );
            modificacionsecAuthority[2]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, seclogintypeattr );
            modificacionsecAuthority[3]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, principalnameattr );
            modificacionsecAuthority[4]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, secpwdvalidattr );
            modificacionsecAuthority[5]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, secacctvalidattr );
            modificacionsecAuthority[6]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, secuuidattr );
            modificacionsecAuthority[7]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, sechaspolicyattr );
            modificacionsecAuthority[8]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, secpwdlastchangedattr );
          }

         try{
           // Only the flag changes here; the search result itself is not read.
           getMyContext().search(new StringBuffer("secAuthority=Default,cn=").append(aliasRdn).append(",")
                                .append(bank_completo).toString(),"objectclass=*", sc2);
           bolExisteInfoPD1 = true;
           log(71,"- Comprobando existencia de secAuthority=Default: True  - Se reemplazaran los datos del directorio.", Constants.LOGP_LOW);

         }catch (NamingException ex){
           log(71,"- Comprobando existencia de secAuthority=Default: False - Se generara el nuevo secAuthority.", Constants.LOGP_LOW);
         }

         // An existing entry is replaced inside its own try, so a failure there gives -10. A
         // missing entry is created outside any local try, so a NamingException from
         // createSubcontext reaches the outer handler, which sets -8 and skips the rest. The same
         // split repeats for PolicyData, Policy, operation1 and the map entry.
         if (bolExisteInfoPD1){
           try{
             resetContext();
             getMyContext().search(new StringBuffer("secAuthority=Default,cn=").append(aliasRdn).append(",")
                                   .append(bank_completo).toString(),"objectclass=*", sc2);

             getMyContext().modifyAttributes(new StringBuffer("secAuthority=Default,cn=").append(aliasRdn).append(",")
                                             .append(bank_completo).toString(),modificacionsecAuthority);

             if (!"-10".equals(VObj_input.getString("RESULT"))) // un paso fallido no se tapa
               VObj_input.putString("RESULT", "0");
           }catch(Exception ex){
             LogMan.log(this.getClass().getName(),new StringBuffer("Error:").append(ex.getMessage()).toString(), Constants.LOGP_HIGH,
                        "CommonLog",0);
             VObj_input.putString("RESULT", "-10");
           }
         } else {
           //Creo la estructura con secAuthority
           getMyContext().createSubcontext(new StringBuffer("secAuthority=Default,cn=").append(aliasRdn).append(",")
                              .append(bank_completo).toString(), attrs);
         }

         //Comprobamos si existe el DN de secUsers ligado al UUID
         try{
           // The map entry is looked up through getContextSecAuth rather than getMyContext, under
           // the UUID generated above; the flag is used only later, when the map entry is written.
           getContextSecAuth().search(new StringBuffer("secuuid=").append(secuuid).append(",cn=Users").toString(),"objectclass=*",sc2);
           bolExisteInfoPD0 = true;
           log(71,"- Comprobando existencia en el secAuthority:secuuid True  - Se reemplazaran los datos del directorio.",Constants.LOGP_LOW);
         } catch(NamingException ex){
           log(71,"- Comprobando existencia en secAuthority_secuuid  False - Se generara el nuevo PolicyData.", Constants.LOGP_LOW);
         }

         // The PolicyData child of secAuthority carries only the fixed cn and the timestamp
         // computed above.
         attrs= new BasicAttributes( true );
         objectclassattr = new BasicAttribute( "objectclass" );
         objectclassattr.add( "secPolicyData" );
         objectclassattr.add( "top" );

         cnattr = new BasicAttribute( "cn" );
         cnattr.add( "PolicyData" );

         secpwdlastchangedattr = new BasicAttribute( "secpwdlastchanged" );
         secpwdlastchangedattr.add( fecha );

         attrs.put( objectclassattr );
         attrs.put( cnattr );
         attrs.put( secpwdlastchangedattr );

         modificacionPolicyData[0]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, objectclassattr );
         modificacionPolicyData[1]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, cnattr );
         modificacionPolicyData[2]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, secpwdlastchangedattr );

         try{
           getMyContext().search(new StringBuffer("cn=PolicyData,secAuthority=Default,cn=").append(aliasRdn).append(",").append(bank_completo).toString() ,
                               "objectclass=*", sc2);
           bolExisteInfoPD2 = true;
           log(71,"- Comprobando existencia de PolicyData: True  - Se reemplazaran los datos del directorio.",Constants.LOGP_LOW);
         }catch (NamingException ex){
           log(71,"- Comprobando existencia de PolicyData: False - Se generara el nuevo PolicyData.", Constants.LOGP_LOW);
         }

         if (bolExisteInfoPD2){
           try{
             resetContext();
             getMyContext().search(new StringBuffer("cn=PolicyData,secAuthority=Default,cn=").append(aliasRdn).append(",")
                                   .append(bank_completo).toString(),"objectclass=*", sc2);
             getMyContext().modifyAttributes(new StringBuffer("cn=PolicyData,secAuthority=Default,cn=").append(aliasRdn)
                                             .append(",").append(bank_completo).toString(), modificacionPolicyData);
             if (!"-10".equals(VObj_input.getString("RESULT"))) // un paso fallido no se tapa
               VObj_input.putString("RESULT", "0");
           }catch(Exception ex){
             VObj_input.putString("RESULT", "-10");
           }
         } else{
           getMyContext().createSubcontext(new StringBuffer("cn=PolicyData,secAuthority=Default,cn=").append(aliasRdn).append(",").
                                           append(bank_completo).toString(), attrs);
         }


            // graspCaducidadPwd(pdgroup) returns the value this step writes. When it is 0 the
            // Policy entry is skipped entirely, so an existing one is neither replaced nor
            // removed. Otherwise the number is stored as its decimal string, so 90 becomes "90".
            int passwordmaxage=graspCaducidadPwd(pdgroup);

            if (passwordmaxage!=0){
              attrs= new BasicAttributes( true );
              objectclassattr = new BasicAttribute( "objectclass" );
              objectclassattr.add( "secPolicy" );
              objectclassattr.add( "ePasswordPolicy" );
              objectclassattr.add( "top" );

              cnattr = new BasicAttribute( "cn" );
              cnattr.add( "Policy" );

              Attribute passwordmaxageattr = new BasicAttribute( "passwordmaxage" );
              passwordmaxageattr.add( Integer.toString(passwordmaxage));

              attrs.put( objectclassattr );
              attrs.put( cnattr );
              attrs.put( passwordmaxageattr );

              modificacionPolicy[0]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, objectclassattr );
              modificacionPolicy[1]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, cnattr );
              modificacionPolicy[2]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, passwordmaxageattr );

              // The Policy probe runs only inside this branch, so bolExisteInfoPD3 stays false
              // whenever the age is 0.
              try{
                getMyContext().search(new StringBuffer("cn=Policy,secAuthority=Default,cn=").append(aliasRdn).append(",").append(bank_completo).toString() ,
                                      "objectclass=*", sc2);
                bolExisteInfoPD3 = true;
                log(71,"- Comprobando existencia de Policy: True  - Se reemplazaran los datos del directorio.",Constants.LOGP_LOW);
              }catch (NamingException ex){
                log(71,"- Comprobando existencia de Policy: False - Se generara el nuevo Policy.", Constants.LOGP_LOW);
              }

              if (bolExisteInfoPD3){
                try{
                  resetContext();
                  getMyContext().search(new StringBuffer("cn=Policy,secAuthority=Default,cn=").append(aliasRdn).append(",").append(bank_completo).toString() ,
                                        "objectclass=*", sc2);
                  getMyContext().modifyAttributes(new StringBuffer("cn=Policy,secAuthority=Default,cn=").append(aliasRdn).append(",").append(bank_completo).toString()
                                              , modificacionPolicy);
                 if (!"-10".equals(VObj_input.getString("RESULT"))) // un paso fallido no se tapa
                   VObj_input.putString("RESULT", "0");
                } catch(Exception ex){
                  VObj_input.putString("RESULT", "-10");
                }
              } else{
                getMyContext().createSubcontext(new StringBuffer("cn=Policy,secAuthority=Default,cn=").append(aliasRdn).append(",")
                                                .append(bank_completo).toString(), attrs);
              }
         }

         //Creamos el nodo de Operation en el directorio LDAP
         attrs= new BasicAttributes( true );
         // operation1 is a child entry of the user that holds the operation password in
         // userpassword; personaltitle is written as the literal "0" on both the replace and the
         // create paths.
         objectclassattr = new BasicAttribute( "objectclass" );
         objectclassattr.add( "inetOrgPerson" );
         objectclassattr.add( "ePerson" );
         objectclassattr.add( "organizationalPerson" );
         objectclassattr.add( "person" );
         objectclassattr.add( "top" );

         cnattr = new BasicAttribute( "cn" );
         cnattr.add( "operation1" );

         snattr = new BasicAttribute( "sn" );
         snattr.add( "operation1" );

         userpasswordattr = new BasicAttribute( "userpassword" );
         userpasswordattr.add( pwdoper );

         Attribute personaltitleattr = new BasicAttribute( "personaltitle" );
         personaltitleattr.add( "0" );

         attrs.put( objectclassattr );
         attrs.put( cnattr );
         attrs.put( snattr );
         attrs.put( userpasswordattr );
         attrs.put( personaltitleattr );

         modificacionOper[0]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, objectclassattr );
         modificacionOper[1]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, cnattr );
         modificacionOper[2]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, snattr );
         modificacionOper[3]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, userpasswordattr );
         modificacionOper[4]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, personaltitleattr );

         try{
           // The probe, replace and create for operation1 follow the same pattern as secAuthority,
           // so a failed create here also ends the run with -8.
           getMyContext().search(new StringBuffer("cn=operation1,cn=").append(aliasRdn).append(",")
                                 .append(bank_completo).toString() ,"objectclass=*", sc2);
           bolExistePwdOperacion = true;
           log(71,"- Comprobando existencia de Password Op: True  - Se reemplazaran los datos del directorio.",Constants.LOGP_LOW);
         }catch (NamingException ex){
           log(71,"- Comprobando existencia de Password Op: False - Se generara el nuevo Password.", Constants.LOGP_LOW);
         }

         if (bolExistePwdOperacion){
           try{
             resetContext();
             getMyContext().search(new StringBuffer("cn=operation1,cn=").append(aliasRdn).append(",")
                                   .append(bank_completo).toString() ,"objectclass=*", sc2);
             getMyContext().modifyAttributes(new StringBuffer("cn=operation1,cn=").append(aliasRdn).append(",")
                                             .append(bank_completo).toString(), modificacionOper);
             if (!"-10".equals(VObj_input.getString("RESULT"))) // un paso fallido no se tapa
               VObj_input.putString("RESULT", "0");
           } catch(Exception ex){
             VObj_input.putString("RESULT", "-10");
           }
         } else{
           getMyContext().createSubcontext(new StringBuffer("cn=operation1,cn=").append(aliasRdn).append(",")
                                           .append(bank_completo).toString(), attrs);
         }


         //Mapeo del secuuid al DN del usuario en cn=Users
         attrs= new BasicAttributes( true );
         objectclassattr = new BasicAttribute( "objectclass" );
         objectclassattr.add( "secMap" );
         objectclassattr.add( "top" );

         Attribute secdnattr = new BasicAttribute( "secdn" );
         // secdn holds the user DN built with the escaped alias, the same string the group step
         // below uses as the member value.
         secdnattr.add( new StringBuffer("cn=").append(aliasRdn).append(",").append(bank_completo).toString() );

         secuuidattr = new BasicAttribute( "secuuid" );
         secuuidattr.add( secuuid );

         attrs.put( objectclassattr );
         attrs.put( secdnattr );
         attrs.put( secuuidattr );

         modificacionsecuuid[0]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, objectclassattr );
         modificacionsecuuid[1]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, secdnattr );
         modificacionsecuuid[2]= new ModificationItem( DirContext.REPLACE_ATTRIBUTE, secuuidattr );

         // The map entry is replaced or created through the security-authority context, relative
         // to cn=Users, not under the bank DN.
         if (bolExisteInfoPD0){
           try{
             resetContext();
             getContextSecAuth().search(new StringBuffer("secuuid=").append(secuuid).append(",cn=Users").toString(),"objectclass=*",sc2);
             getContextSecAuth().modifyAttributes(new StringBuffer("secuuid=").append(secuuid).append(",cn=Users").
                                                  toString(), modificacionsecuuid);
             if (!"-10".equals(VObj_input.getString("RESULT"))) // un paso fallido no se tapa
               VObj_input.putString("RESULT", "0");
           }catch(Exception ex){
             VObj_input.putString("RESULT", "-10");
           }
         } else {
           getContextSecAuth().createSubcontext(new StringBuffer("secuuid=").append(secuuid).append(",cn=Users").
                                                toString(), attrs);
         }

         //Añadir el user al grupo PD asignado.
         try{
           // Object-scope search on the group entry with filter member={0}. JNDI escapes the DN
           // passed as the filter argument, so the filter matches only if the group already lists
           // this exact value, and hasMoreElements is then true. If the group entry is missing the
           // search throws, the flag stays false, and the add below is tried.
           bolExisteGrupo = this.getMyContext().search(new StringBuffer("cn=").append(pdgroupRdn).append(",").append(bank_completo).toString() ,
                                      "member={0}",
                                      new Object[]{new StringBuffer("cn=").append(aliasRdn).append(",").append(bank_completo).toString()},sc2).hasMoreElements();
           log(71,"- Comprobando existencia en el Grupo-" +pdgroup +" True " +
               " - Se reemplazaran los datos del directorio.",Constants.LOGP_LOW);
         }catch (NamingException ex){
           log(71,"- Comprobando existencia en el Grupo-" +pdgroup +" False - Se generara el nuevo PolicyData.", Constants.LOGP_LOW);
         }

         if (!bolExisteGrupo){
           // ADD_ATTRIBUTE appends one member value and keeps the existing members; the step is
           // skipped when the probe already found the user, so the value is not added twice.
           modificacion[0]= new ModificationItem( DirContext.ADD_ATTRIBUTE,
                            new BasicAttribute("member",new StringBuffer("cn=").append(aliasRdn).append(",").append(bank_completo).toString() ) );

           try{
             // Unlike the replace steps, no re-search precedes this modify, so only the modify
             // itself can produce -10 here.
             resetContext();
             getMyContext().modifyAttributes(new StringBuffer("cn=").append(pdgroupRdn).append(",").append(bank_completo).toString() ,
                                             modificacion);
            if (!"-10".equals(VObj_input.getString("RESULT"))) // un paso fallido no se tapa
              VObj_input.putString("RESULT", "0");
             }catch (Exception ex){
             VObj_input.putString("RESULT", "-10");
           }
         }

      } catch(NamingException ne){
         // Reached from the first existence check or from any unguarded createSubcontext; the -8
         // overwrites whatever RESULT earlier steps set.
         log(71,"- Comprobando existencia de alias: False, no se puede regenerar el user." + ne.toString(),Constants.LOGP_HIGH);
         VObj_input.putString("RESULT", "-8");
      }

    // The input object doubles as the output; callers read RESULT from it.
    return VObj_input;
  }catch (Exception e){
       // Reached by non-naming failures anywhere in the method, such as the tokenizer error or a
       // runtime exception from a helper.
       log(72,"- Error no controlado: " + e.toString() + " " + e.getMessage(),Constants.LOGP_HIGH);
       ByteArrayOutputStream byteAos = new ByteArrayOutputStream();
       // Closing the PrintWriter flushes the trace into the byte buffer before it is read; the
       // bytes are decoded with the platform default charset.
       PrintWriter pw = new PrintWriter(byteAos);
       e.printStackTrace(pw);
       pw.close();
       String ExecStack = new String(byteAos.toByteArray());
       // The full stack trace text, not the original exception, is what travels in the
       // LDAPLogicException.
       throw new LDAPLogicException(ExecStack); 
     }
  }

  /**
   * Checks run in a fixed order, so a null field is always reported as BadInputParametersException
   * even if the alias also equals a password.
   */
  protected void validateInput(ValueObject InputObject) throws
      BadInputParametersException{

      String alias = InputObject.getString("alias");
      String pwd = InputObject.getString("password");
      String pwdoper=InputObject.getString("passwordoper");
      String bank=InputObject.getString("bank");
      String pdgroup=InputObject.getString("pdgroup");

      // Any of the five fields missing fails first; the blank check below trims, so "   " counts
      // as empty.
      if ((alias==null)||(pwd==null)||(pwdoper==null)||(bank==null)||(pdgroup==null)) {
        throw new BadInputParametersException();
      } else if (alias.trim().equals("")||pwd.trim().equals("")||pwdoper.trim().equals("")||bank.trim().equals("")||pdgroup.trim().equals("")){
        throw new BadInputParametersException();
      } else if (alias.trim().equalsIgnoreCase(pwd.trim())){
        throw new BadInputParameterPwdException();
      } else if (alias.trim().equalsIgnoreCase(pwdoper.trim())){
        throw new BadInputParameterOperPwdException();
      }
  }

}
