// Stand-in for the host platform: IFieldHandle (a property that is a field shown on a form).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public interface IFieldHandle {

    LocaleString getDisplayName();
}
