/*
 * Mutable holder of the source main entity type. The field stays null until setSrcEntityType is
 * called, and it is returned as stored.
 */
package kd.fi.cas.builder;

import kd.bos.entity.MainEntityType;

/**
 * 单个取值任务的上下文
 */
public class SingleTaskContext implements ISingleTaskContext {
    private MainEntityType srcEntityType;

    @Override
    public MainEntityType getSrcEntityType() {
        return srcEntityType;
    }

    @Override
    public void setSrcEntityType(MainEntityType srcEntityType) {
        this.srcEntityType = srcEntityType;
    }
}
