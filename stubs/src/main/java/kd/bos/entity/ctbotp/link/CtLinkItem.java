// Stand-in for the host platform: CtLinkItem, one cross-tenant conversion link to add.
package kd.bos.entity.ctbotp.link;

public class CtLinkItem {

    private String sLkEntityKey;
    private Long sBillId;
    private Long sId;
    private Long sLkTableId;
    private String tLkEntityKey;
    private Long tBillId;
    private Long tId;
    private Long tLkTableId;

    public void setsLkEntityKey(String sLkEntityKey) {
        this.sLkEntityKey = sLkEntityKey;
    }

    public void setsBillId(Long sBillId) {
        this.sBillId = sBillId;
    }

    public void setsId(Long sId) {
        this.sId = sId;
    }

    public void setsLkTableId(Long sLkTableId) {
        this.sLkTableId = sLkTableId;
    }

    public void settLkEntityKey(String tLkEntityKey) {
        this.tLkEntityKey = tLkEntityKey;
    }

    public void settBillId(Long tBillId) {
        this.tBillId = tBillId;
    }

    public void settId(Long tId) {
        this.tId = tId;
    }

    public void settLkTableId(Long tLkTableId) {
        this.tLkTableId = tLkTableId;
    }
}
