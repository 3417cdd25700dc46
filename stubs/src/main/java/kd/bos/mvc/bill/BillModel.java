// Stand-in for the host platform: BillModel, the data model of a bill form (host.FormModel is the plain one).
package kd.bos.mvc.bill;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;

public abstract class BillModel extends AbstractFormDataModel implements IBillModel {
}
