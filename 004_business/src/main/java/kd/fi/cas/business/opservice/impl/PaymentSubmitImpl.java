/*
 * Payment bill submit operation; all behaviour is inherited, and getSelector returns null.
 */
package kd.fi.cas.business.opservice.impl;

import java.util.List;

import kd.fi.cas.business.opservice.AbstractOpService;

/**
 * 付款单提交实现类
 *
 */
public class PaymentSubmitImpl extends AbstractOpService {
    @Override
    public List<String> getSelector() {
        return null;
    }
}
