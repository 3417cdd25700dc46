// Stand-in for the host platform: BalanceValue (class).
package kd.bos.ext.tmc.balancemodel;

public class BalanceValue {
}
