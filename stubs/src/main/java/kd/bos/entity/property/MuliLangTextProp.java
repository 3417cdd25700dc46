// Stand-in for the host platform: MuliLangTextProp (class).
package kd.bos.entity.property;

public class MuliLangTextProp {
}
