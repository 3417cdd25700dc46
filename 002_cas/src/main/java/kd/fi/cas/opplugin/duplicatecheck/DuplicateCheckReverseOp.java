package kd.fi.cas.opplugin.duplicatecheck;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * 单据查重的反向操作插件。It adds no fields or validators of its own to the checks it is
 * listed in.
 */
public class DuplicateCheckReverseOp extends AbstractOperationServicePlugIn {
}
