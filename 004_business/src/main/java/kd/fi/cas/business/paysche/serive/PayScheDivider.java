package kd.fi.cas.business.paysche.serive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.cas.business.paysche.bean.PaySchePayInfo;

/**
 * Divides schedule entries into groups that are worked on together. The entries of one payment
 * batch always stay together (a divide item). Items that share a source bill fall into one group;
 * dividing by ALL also joins items that share a waiting payment bill, since both lock the same
 * bills. Each group holds the entries of one source bill type.
 */
public class PayScheDivider {

    /**
     * What joins divide items into one group: the source bill alone (SRC), or the source bill and
     * the waiting payment bills (ALL).
     */
    public enum DivideMode {
        ALL, SRC
    }

    private final List<PaySchePayInfo> payInfoList;

    public PayScheDivider(List<PaySchePayInfo> payInfoList) {
        this.payInfoList = payInfoList;
    }

    public List<PayGroup> divide(DivideMode mode) {
        // the entries of one batch, in input order
        Map<String, DivideItem> items = new LinkedHashMap<>(payInfoList.size());
        for (PaySchePayInfo payInfo : payInfoList) {
            // Entries with no batch id are grouped by schedule, under "sche_" plus the schedule
            // id.
            String batch = payInfo.getBatchPayId() != null ? payInfo.getBatchPayId() : "sche_" + payInfo.getScheId();
            items.computeIfAbsent(batch, k -> new DivideItem()).getPayInfoBatch().add(payInfo);
        }
        // Union-find over the divide items: parent[i] == i marks a group root.
        List<DivideItem> itemList = new ArrayList<>(items.values());
        int[] parent = new int[itemList.size()];
        for (int i = 0; i < parent.length; i++) {
            parent[i] = i;
        }
        // the first item holding each key; later items holding it join that item's group
        Map<String, Integer> firstByKey = new HashMap<>(itemList.size() * 2);
        // Example: item A has source bill 1; B has source bill 2 and payment bill 10; C has source
        // bill 1; D has source bill 3 and payment bill 10. SRC gives {A, C}, {B}, {D}. ALL gives
        // {A, C}, {B, D}.
        for (int i = 0; i < itemList.size(); i++) {
            for (PaySchePayInfo payInfo : itemList.get(i).getPayInfoBatch()) {
                List<String> keys = new ArrayList<>(4);
                keys.add("src_" + payInfo.getSourceBillType() + "_" + payInfo.getSourceBillId());
                // A null payment id list adds no keys.
                if (mode == DivideMode.ALL && payInfo.getPayIdList() != null) {
                    for (Long payId : payInfo.getPayIdList()) {
                        keys.add("pay_" + payId);
                    }
                }
                for (String key : keys) {
                    // putIfAbsent returns the earlier holder of the key. When the same item holds
                    // a key twice, it is joined with itself, which changes nothing.
                    Integer first = firstByKey.putIfAbsent(key, i);
                    if (first != null) {
                        union(parent, first, i);
                    }
                }
            }
        }
        // A group's root is its lowest index. Groups therefore come out in the order of their
        // first item, and items keep input order within a group.
        Map<Integer, PayGroup> groups = new LinkedHashMap<>(itemList.size());
        for (int i = 0; i < itemList.size(); i++) {
            DivideItem item = itemList.get(i);
            PayGroup group = groups.computeIfAbsent(find(parent, i), k -> {
                PayGroup newGroup = new PayGroup();
                // The type is read from the first entry of the group's first item.
                newGroup.setSrcType(item.getPayInfoBatch().get(0).getSourceBillType());
                newGroup.setDivideSet(new LinkedHashSet<>(4));
                return newGroup;
            });
            group.getDivideSet().add(item);
        }
        return new ArrayList<>(groups.values());
    }

    private static int find(int[] parent, int i) {
        // Path halving: each step points a node at its grandparent, which shortens later searches.
        while (parent[i] != i) {
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }

    private static void union(int[] parent, int a, int b) {
        int rootA = find(parent, a);
        int rootB = find(parent, b);
        if (rootA != rootB) {
            // The smaller root wins, so a root is always the lowest index in its group.
            parent[Math.max(rootA, rootB)] = Math.min(rootA, rootB);
        }
    }

    /**
     * The schedule entries of one payment batch.
     */
    public static class DivideItem {
        private final List<PaySchePayInfo> payInfoBatch = new ArrayList<>(4);

        public List<PaySchePayInfo> getPayInfoBatch() {
            return payInfoBatch;
        }
    }

    /**
     * Divide items worked on together, all of one source bill type.
     */
    public static class PayGroup {
        private String srcType;
        private Set<DivideItem> divideSet;

        public String getSrcType() {
            return srcType;
        }

        public void setSrcType(String srcType) {
            this.srcType = srcType;
        }

        public Set<DivideItem> getDivideSet() {
            return divideSet;
        }

        public void setDivideSet(Set<DivideItem> divideSet) {
            this.divideSet = divideSet;
        }

        /**
         * Builds a new list on each call, batch by batch in divide order.
         */
        public List<PaySchePayInfo> getPaySchePayInfoList() {
            return divideSet.stream().map(DivideItem::getPayInfoBatch).flatMap(Collection::stream)
                    .collect(Collectors.toList());
        }

        /**
         * Whether every entry's source bill is among the ids (for example, the ones locked).
         */
        public boolean allSrcIdContains(Set<Long> srcIds) {
            // True for a group with no entries.
            return getPaySchePayInfoList().stream().allMatch(o -> srcIds.contains(o.getSourceBillId()));
        }

        /**
         * Whether every waiting payment bill of the entries is among the ids.
         */
        public boolean allPayIdContains(Set<Long> payIds) {
            // Entries with a null payment id list count as contained.
            return getPaySchePayInfoList().stream().map(PaySchePayInfo::getPayIdList)
                    .allMatch(ids -> ids == null || payIds.containsAll(ids));
        }
    }
}
