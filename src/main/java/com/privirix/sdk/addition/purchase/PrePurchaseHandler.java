package com.privirix.sdk.addition.purchase;

/**
 * Answer of PurchaseUtil.PrePurchase, on its worker thread. code is a QCErrorCode ordinal.
 */
public interface PrePurchaseHandler {
    void handle(int code, PurchaseTransaction trans);
}
