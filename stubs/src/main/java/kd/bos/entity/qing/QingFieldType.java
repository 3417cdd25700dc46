// Stand-in for the host platform: QingFieldType, the type of an analysis field, with its number code.
package kd.bos.entity.qing;

public enum QingFieldType {
    String(1), Number(2), Date(3);

    private final int number;

    QingFieldType(int number) {
        this.number = number;
    }

    public int toNumber() {
        return number;
    }
}
