// Stand-in for the host platform: IBillModel (class).
package kd.bos.entity.datamodel;

public class IBillModel {
}
