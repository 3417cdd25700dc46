/*
 * Names the fields and controls of the bank password forms: the user, old, new and repeated
 * passwords, the password history and effective date, the create and modify stamps, and the form
 * keys cas_banketppwd and cas_bankresetpwd.
 */
package kd.fi.cas.consts;

public class BankPasswordModel {

    public static final String USER = "user";
    public static final String BTNOK = "btnok";
    public static final String BTNCANCEL = "btncancel";
    public static final String FORGETPWD = "forgetpwd";
    public static final String NEWPSW = "newpsw";
    public static final String NEWPSWREPEAD = "newpswrepead";

    public static final String PASSWORD = "password";
    public static final String CREATETIME = "createtime";
    public static final String CREATORID = "creatorid";

    public static final String MODIFYTIME = "modifytime";
    public static final String MODIFIERID = "modifierid";

    public static final String PSWHISSTR = "pswhisstr";
    public static final String PSWEFFECTIVEDATE = "psweffectivedate";

    public static final String CAS_BANKETPPWD = "cas_banketppwd";

    /**
     * passwd and loginpasswd are two separate keys, and both differ from password above.
     */
    public static final String PASSWD = "passwd";
    public static final String LOGINPASSWD = "loginpasswd";

    public static final String OLDPASSWD = "oldpasswd";

    public static final String CAS_BANKRESETPWD = "cas_bankresetpwd";
    public static final String ID = "id";
}
