// Stand-in for the host platform: Tuple, a pair of values.
package kd.bos.dataentity;

public class Tuple<T, U> {

    public final T item1;
    public final U item2;

    public Tuple(T item1, U item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    public T getItem1() {
        return item1;
    }

    public U getItem2() {
        return item2;
    }
}
