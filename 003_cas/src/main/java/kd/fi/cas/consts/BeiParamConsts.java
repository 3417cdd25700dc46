package kd.fi.cas.consts;

/**
 * 银行对账引擎参数常量
 */
public class BeiParamConsts {
    /**
     * 最大日均笔数
     */
    public static final String BEI001 = "bei001";
    /**
     * 差额可调节
     */
    public static final String BEI002 = "bei002";
    /**
     * 流水顺序
     */
    public static final String BEI003 = "bei003";
    /**
     * 分录来源的提取顺序
     */
    public static final String BEI017 = "bei017";
    /**
     * 银行流水分录排序顺序
     */
    public static final String BEI018 = "bei018";
    /**
     * 银行流水匹配提取规则
     */
    public static final String BEI019 = "bei019";
    /**
     * 对方单位匹配
     */
    public static final String BEI020 = "bei020";
    /**
     * 结算号码匹配
     */
    public static final String BEI021 = "bei021";
    /**
     * 银行账号匹配
     */
    public static final String BEI022 = "bei022";
    /**
     * 分录区间内固定勾兑金额
     */
    public static final String BEI025 = "bei025";
    /**
     * 单据日期对比
     */
    public static final int TM018_BIZ = 0;
    /**
     * 银行日期对比
     */
    public static final int TM018_BANK = 1;

}
