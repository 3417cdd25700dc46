// Stand-in for the host platform: CurrencyProp (class).
package kd.bos.entity.property;

public class CurrencyProp {
}
