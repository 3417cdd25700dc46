/*
 * Holds the field keys of one entity as string constants, so form and query code can name fields
 * such as org, payeracctbank or paytemplate without literals. EntityConst carries the same plan
 * label on ENTITY_CAS_INTERPAYPLAN, whose key is cas_interpayplan.
 */
package kd.fi.cas.consts;

/**
 * 日间内部账户调拨计划常量
 */
public class InterPayPlanModel {

    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String ORG = "org";
    public static final String ENABLE = "enable";
    public static final String NAME = "name";
    public static final String PAYERACCTBANK = "payeracctbank";
    public static final String SETTLETYPE = "settletype";
    public static final String PAYMENTCHANNEL = "paymentchannel";
    public static final String USAGE = "usage";
    public static final String E_EXPENSEITEM = "e_expenseitem";
    public static final String FILTERCON = "filtercon";
    public static final String INTERPLAN = "interplan";
    public static final String PAYTEMPLATE = "paytemplate";
    public static final String TBMAIN = "tbmain"; // 主表体单据体


}
