/*
 * Models one node of a claim progress bar as an image index plus a claim status, and maps an index
 * to an icon path; initProgressBar builds the starting four-node bar with negative indexes, which
 * resolve to inactive icons.
 */
package kd.fi.cas.entity.claim;

import java.util.ArrayList;
import java.util.List;

import kd.fi.cas.enums.ClaimStatusEnum;

public class NoticeClaimProgressBarNode {

    private Integer imgIndex;

    private String claimStatus;

    public NoticeClaimProgressBarNode() {
    }

    public NoticeClaimProgressBarNode(Integer imgIndex, String claimStatus) {
        this.imgIndex = imgIndex;
        this.claimStatus = claimStatus;
    }

    public NoticeClaimProgressBarNode(String claimStatus) {
        // Index 0 resolves to the "0_active.png" icon.
        this.imgIndex = 0;
        this.claimStatus = claimStatus;
    }

    public Integer getImgIndex() {
        return imgIndex;
    }

    public void setImgIndex(Integer imgIndex) {
        this.imgIndex = imgIndex;
    }

    public String getClaimStatus() {
        return claimStatus;
    }

    public void setClaimStatus(String claimStatus) {
        this.claimStatus = claimStatus;
    }


    /**
     * 100 and 101 are tested first, so they never reach the active branch; for example -3 gives
     * ".../3_normal.png" and 2 gives ".../2_active.png". A null index throws NullPointerException
     * on unboxing.
     */
    public static String getClaimBarImgByIndex(Integer index) {
        if (index == 100) {
            return "/kingdee/fi/images/pc/icon/lable/right.png";
        } else if (index == 101) {
            return "/kingdee/fi/images/pc/icon/lable/warning.png";
        } else  if (index < 0){
            // 负数索引对应同序号的未激活图标
            return "/kingdee/fi/images/pc/icon/lable/" + Math.abs(index) + "_normal.png";
        } else {
            return "/kingdee/fi/images/pc/icon/lable/" + index.toString() + "_active.png";
        }

    }

    public static List<NoticeClaimProgressBarNode> initProgressBar() {
        List<NoticeClaimProgressBarNode> nodeList = new ArrayList<>(10);
        // Node order is bar order: -1 to -4 pair with WAIT, PART, CLAIMED and SURE.
        nodeList.add(new NoticeClaimProgressBarNode(-1,  ClaimStatusEnum.WAIT.getValue()));
        nodeList.add(new NoticeClaimProgressBarNode(-2,  ClaimStatusEnum.PART.getValue()));
        nodeList.add(new NoticeClaimProgressBarNode(-3,  ClaimStatusEnum.CLAIMED.getValue()));
        nodeList.add(new NoticeClaimProgressBarNode(-4,  ClaimStatusEnum.SURE.getValue()));

        return nodeList;
    }
}
