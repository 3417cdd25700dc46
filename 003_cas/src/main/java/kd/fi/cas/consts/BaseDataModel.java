package kd.fi.cas.consts;

/**
 * 基础资料模型常量的基类
 */
public class BaseDataModel {
}
