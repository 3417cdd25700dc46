/*
 * Validator with an empty validate, so it never adds any message.
 */
package kd.fi.cas.validator;

import kd.bos.entity.validate.AbstractValidator;

public class BillAutoAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
    }

}
