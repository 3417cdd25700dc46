package kd.fi.cas.consts;

/**
 * 单据模型常量的基类
 */
public class BillDataModel {
}
