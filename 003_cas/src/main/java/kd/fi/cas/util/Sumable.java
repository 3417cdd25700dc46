package kd.fi.cas.util;

/**
 * 可累加的对象：与另一个同类对象相加，得到合计
 */
public interface Sumable {
    <T extends Sumable> T sum(T aim);
}
