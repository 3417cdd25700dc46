/*
 * Collects property keys for core bill settings: metadata keys for reading entry and reference
 * structures, bill and business type fields, flags for the settle, occupy and write-back steps,
 * request and response parameter mapping fields, a parameter tree, and invocation names. Business
 * types are limited here to the claim bill and write-off bill entity codes.
 */
package kd.fi.cas.prop;

public class CoreBillSettingProp {
    public static final String REF = "REF";
    public static final String PID = "pid";
    public static final String ID = "id";
    public static final String ML_STRING = "ml_string";
    public static final String ENTRIES = "Entries";


    public static final String BACKADDPROP = "backaddprop";

    public static final String OCCUPYADDPROP = "occupyaddprop";
    public static final String ISPRESET = "ispreset";
    public static final String BIZTYPE = "biztype";
    public static final String FORMID = "formid";
    public static final String REC = "rec";
    public static final String OCCUPY = "occupy";

    public static final String SHOWOBJECT = "showobject";

    public static final String SETTLE = "settle";
    public static final String UNSETTLE = "unsettle";
    public static final String CLAIMOCCUPY = "claimoccupy";
    public static final String WRITEBACK = "writeback";
    public static final String ISBIZWRITEOFF = "isbizwriteoff";

    public static final String BACKKDTXNUMBER = "backkdtxnumber";
    /**
     * The back, occupy and hand groups each name a cloud, app, service and method field, the same
     * four kinds of key that WriteOffInvokeConfig resolves against its data object.
     */
    public static final String BACKCLOUD = "backcloud";
    public static final String BACKAPPID = "backappid";
    public static final String BACKSERVICENAME = "backservicename";
    public static final String BACKMETHODNAME = "backmethodname";

    public static final String OCCUPYCLOUD = "occupycloud";
    public static final String OCCUPYAPPID = "occupyappid";
    public static final String OCCUPYSERVICENAME = "occupyservicename";
    public static final String OCCUPYMETHODNAME = "occupymethodname";

    public static final String HANDINPUT = "handinput";
    public static final String HANDCLOUD = "handcloud";
    public static final String HANDAPPID = "handappid";
    public static final String HANDSERVICENAME = "handservicename";
    public static final String HANDMETHODNAME = "handmethodname";

    public static final String SHOWREQENTITY = "showreqentity";

    public static final String REQPARAMTAG = "reqparamtag";
    public static final String REQSOURCE = "reqsource";
    /**
     * Values for the REQSOURCE field, telling whether a request value is taken from the bill
     * header or from an entry row.
     */
    public static final String REQSOURCE_HEAD = "head";
    public static final String REQSOURCE_ENTRY = "entry";
    public static final String REQBILLFIELDNAME = "reqbillfieldname";
    public static final String REQBILLFIELDPROP = "reqbillfieldprop";
    public static final String REQBATCHBILLFIELDPROP = "reqbatchbillfieldprop";
    public static final String SHOWREPENTRY = "showrepentry";
    public static final String REPPARAMNAME = "repparamname";
    public static final String REPQUERYFIELD = "repqueryfield";
    public static final String REPTAG = "reptag";
    public static final String REPBATCHTAG = "repbatchtag";

    public static final String TREEENTRY = "treeentry";
    public static final String PARAMTAG = "paramtag";
    public static final String OBJPROPNAME = "objpropname";
    public static final String PARAMTYPE = "paramtype";
    public static final String PARAMDES = "paramdes";
    public static final String LEVEL = "level";

    /**
     * Invocation names use camelCase values, unlike the lowercase field keys above; String.equals
     * is case-sensitive, so "campOn" and "campon" do not match.
     */
    public static final String INVOKE_VERIFY = "verify";
    public static final String INVOKE_CAMP_ON = "campOn";
    public static final String INVOKE_UN_CAMP_ON = "unCampOn";
    public static final String INVOKE_PROCESS = "process";
    public static final String INVOKE_CANCEL_VERIFY = "cancelVerify";
    public static final String INVOKE_CANCEL = "cancel";

    //认领单
    public static final String BIZ_TYPE_CLAIM = "cas_claimbill";
    //核销单
    public static final String BIZ_TYPE_WRITEOFF = "cas_writeoff";

}
