/*
 * Receipt bill delete operation marked SdkDeprecated; it inherits all behaviour, and getSelector
 * returns null.
 */
package kd.fi.cas.business.opservice.impl;

import java.util.List;

import kd.fi.cas.business.opservice.AbstractOpService;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 收款单删除实现类
 *
 */
@SdkDeprecated
public class RecBillDeleteImpl extends AbstractOpService {
    @Override
    public List<String> getSelector() {
        return null;
    }
}
