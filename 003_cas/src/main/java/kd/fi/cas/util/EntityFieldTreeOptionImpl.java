package kd.fi.cas.util;

/**
 * 实体字段树选项的默认实现
 */
public class EntityFieldTreeOptionImpl extends EntityFieldTreeOption {
}
