package kd.fi.cas.business.ebservice;

/**
 * 资金单据字段名常量的基类，各单据的字段常量类继承它
 */
public class TmcBillDataProp {
}
