package kd.fi.cas.business.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.writeback.WriteBackTaskConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;

/**
 * Writes an operation on cashier bills back to their source bills through write-back tasks, and
 * checks beforehand whether it may be written back.
 */
public interface IWriteBackService {

    <T extends WriteBackTaskConsumer> void write(DynamicObject bill, WriteBackOperateEnum op, Class<T> consumer,
            String source);

    <T extends WriteBackTaskConsumer> void batchWrite(List<DynamicObject> bills, WriteBackOperateEnum op,
            Class<T> consumer);

    /**
     * The reason the write-back would be refused, or null when it may go ahead.
     */
    <T extends WriteBackTaskConsumer> String validate(DynamicObject bill, WriteBackOperateEnum op, Class<T> consumer,
            String source);

    <T extends WriteBackTaskConsumer> String validate(DynamicObject bill, WriteBackOperateEnum op, Class<T> consumer,
            String source, boolean isNew);
}
