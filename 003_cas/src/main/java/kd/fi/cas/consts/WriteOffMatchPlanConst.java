package kd.fi.cas.consts;

/**
 * 核销匹配方案常量
 */
public class WriteOffMatchPlanConst {
	/**
	 * 分录
	 */
	public static final String ENTRYENTITY = "entryentity";
	/**
	 * 交易明细字段
	 */
	public static final String TRANSDETAILFIELDS = "transdetailfields";
	/**
	 * 关系
	 */
	public static final String RELATION = "relation";
	/**
	 * 匹配数目
	 */
	public static final String NUM = "num";
	/**
	 * 模糊容差
	 */
	public static final String TOLERANCE = "tolerance";
	/**
	 * 结算字段
	 */
	public static final String BIZFIELDS = "bizfields";
	/**
	 * 字段为空时是否匹配
	 */
	public static final String ISNULLMATCH = "isnullmatch";
	/**
	 * 全部为空时是否匹配
	 */
	public static final String ISALLNULLMATCH = "isallnullmatch";
}
