/*
 * Prepares the save of a cas_writeoff_rule. onPreparePropertys adds the rule's header fields, its
 * org_entry collection and every property of that collection to the loaded field keys, so the data
 * is available when the operation runs. onAddValidators registers SmartWriteOffSaveValidator with
 * its entity key set to cas_writeoff_rule.
 */
package kd.fi.cas.opplugin.smartwriteoff;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.validator.smartwriteoff.SmartWriteOffSaveValidator;

public class SmartWriteOffSaveOp extends AbstractOperationServicePlugIn  {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("direction");
        fieldKeys.add("writeoffbill");
        fieldKeys.add("bizcondition");
        fieldKeys.add("bizdateprop");
        fieldKeys.add("bizamountprop");
        fieldKeys.add("bizcurrencyprop");
        fieldKeys.add("bizaccountprop");
        fieldKeys.add("enabledate");
        fieldKeys.add("bizwriteoffamtprop");
        fieldKeys.add("enable");
        fieldKeys.add("org_entry");
        // Adds all properties of the org_entry entry of cas_writeoff_rule, not only the collection
        // key added just above.
        fieldKeys.addAll(EntityPropertyHelper.getEntryPropertys("cas_writeoff_rule","org_entry"));
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        SmartWriteOffSaveValidator validator = new SmartWriteOffSaveValidator();
        // The validator is told which entity it checks before it is registered.
        validator.setEntityKey("cas_writeoff_rule");
        e.addValidator(validator);
    }
}
