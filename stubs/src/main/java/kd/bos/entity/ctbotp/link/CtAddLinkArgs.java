// Stand-in for the host platform: CtAddLinkArgs, a request to add cross-tenant conversion links.
package kd.bos.entity.ctbotp.link;

public class CtAddLinkArgs {

    private String sAccountId;
    private String sEntityKey;
    private String sTenantCode;
    private Long sTableId;
    private String tAccountId;
    private String tEntityKey;
    private String tTenantCode;
    private Long tTableId;
    private java.util.List<CtLinkItem> ctLinkItems;

    public void setsAccountId(String sAccountId) {
        this.sAccountId = sAccountId;
    }

    public void setsEntityKey(String sEntityKey) {
        this.sEntityKey = sEntityKey;
    }

    public void setsTenantCode(String sTenantCode) {
        this.sTenantCode = sTenantCode;
    }

    public void setsTableId(Long sTableId) {
        this.sTableId = sTableId;
    }

    public void settAccountId(String tAccountId) {
        this.tAccountId = tAccountId;
    }

    public void settEntityKey(String tEntityKey) {
        this.tEntityKey = tEntityKey;
    }

    public void settTenantCode(String tTenantCode) {
        this.tTenantCode = tTenantCode;
    }

    public void settTableId(Long tTableId) {
        this.tTableId = tTableId;
    }

    public java.util.List<CtLinkItem> getCtLinkItems() {
        return ctLinkItems;
    }

    public void setCtLinkItems(java.util.List<CtLinkItem> ctLinkItems) {
        this.ctLinkItems = ctLinkItems;
    }
}
