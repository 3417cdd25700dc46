// Stand-in for the host platform: IRefrencedataProvider (class).
package kd.bos.entity.datamodel;

public class IRefrencedataProvider {
}
