// Stand-in for the host platform: IEntityOperate, an operation of an entity as its events see it.
package kd.bos.entity.operate;

public interface IEntityOperate {
    void setCancelRefresh(boolean cancelRefresh);
}
