// Stand-in for the host platform: AbstractFormDataModel (class).
package kd.bos.entity.datamodel;

public class AbstractFormDataModel {
}
