// Stand-in for the host platform: CheckItemDetail, a close-period check item set up for an application.
package kd.bos.ext.fi.fcm.mservice;

public class CheckItemDetail {

    private Long id;
    private String number;
    private String name;
    private String customizeIcon;
    private String onlineViewId;
    private Boolean isEffective = Boolean.TRUE;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCustomizeIcon() {
        return customizeIcon;
    }

    public void setCustomizeIcon(String customizeIcon) {
        this.customizeIcon = customizeIcon;
    }

    /** The form that shows the bills behind a failed check. */
    public String getOnlineViewId() {
        return onlineViewId;
    }

    public void setOnlineViewId(String onlineViewId) {
        this.onlineViewId = onlineViewId;
    }

    public Boolean getIsEffective() {
        return isEffective;
    }

    public void setIsEffective(Boolean isEffective) {
        this.isEffective = isEffective;
    }
}
