/*
 * Holds the source entity type for one value-fetching task.
 */
package kd.fi.cas.builder;

import kd.bos.entity.MainEntityType;

/**
 * 单个取值任务的上下文：源单实体
 */
public interface ISingleTaskContext {

    MainEntityType getSrcEntityType();

    void setSrcEntityType(MainEntityType srcEntityType);
}
