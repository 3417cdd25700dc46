// Stand-in for the host platform: AbstractFormDataModel, the base of the form data models (host.FormModel is the plain one).
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
}
