/*
 * Holds a mutable, serializable pair of values in public fields and can fold another pair into
 * itself.
 */
package kd.fi.cas.consts.closeperiod;

import java.io.Serializable;
import java.util.function.BinaryOperator;

public class Tuple<S1, S2> implements Serializable {

    private static final long serialVersionUID = -5809782578365943987l;
    public S1 item1;

    public S2 item2;

    public static <S1, S2> Tuple<S1, S2> create(S1 s1, S2 s2) {
        return new Tuple<S1, S2>(s1, s2);
    }

    public Tuple() {}

    public Tuple(S1 s1, S2 s2) {
        this.item1 = s1;
        this.item2 = s2;
    }

    /**
     * Each merger receives the current value first and the new value second; with Integer::sum,
     * (1, 2) merged with (3, 4) becomes (4, 6).
     */
    public void merge(Tuple<S1, S2> newTuple, BinaryOperator<S1> s1Merger, BinaryOperator<S2> s2Merger) {
        this.item1 = s1Merger.apply(this.item1, newTuple.item1);
        this.item2 = s2Merger.apply(this.item2, newTuple.item2);
    }

    @Override
    public String toString() {
        return "Tuple{" + "item1=" + item1 + ", item2=" + item2 + '}';
    }
}
