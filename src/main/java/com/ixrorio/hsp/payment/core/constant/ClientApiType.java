/*
 * Kinds of client API call; PaymentService tags each purchase header PURCHASE.
 */
package com.ixrorio.hsp.payment.core.constant;

public enum ClientApiType {
    PURCHASE
}
