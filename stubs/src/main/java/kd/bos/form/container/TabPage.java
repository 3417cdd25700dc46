// Stand-in for the host platform: TabPage, a page of a tab control; keeps its badge.
package kd.bos.form.container;

import kd.bos.entity.BadgeInfo;

public class TabPage extends Container {

    private BadgeInfo badgeInfo;

    public BadgeInfo getBadgeInfo() {
        return badgeInfo;
    }

    public void setBadgeInfo(BadgeInfo badgeInfo) {
        this.badgeInfo = badgeInfo;
    }
}
