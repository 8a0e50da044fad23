/*
 * Holds one purchase's fixed fields plus a string map of named data. The map is read and written
 * under the object's lock because PurchaseUtil adds "extra" on its own worker thread while other
 * threads may read it.
 */
package com.privirix.sdk.addition.purchase;

import java.util.HashMap;
import java.util.Map;

/**
 * One purchase: its amounts, currency and id, plus named data ("sku", and "extra" = the
 * pre-order answer).
 */
public class PurchaseTransaction {
    private final String mCost;
    private final String mPrice;
    private final String mCurrency;
    private final String mTransactionId;
    /**
     * The constructor fills this with a copy of the caller's map, so later changes to that map do
     * not reach the transaction; a null map leaves it empty.
     */
    private final Map<String, String> mData = new HashMap<String, String>();

    public PurchaseTransaction(String cost, String price, String currency, String transactionId, Map<String, String> data) {
        mCost = cost;
        mPrice = price;
        mCurrency = currency;
        mTransactionId = transactionId;
        if (data != null) {
            mData.putAll(data);
        }
    }

    public String getCost() {
        return mCost;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public synchronized void AddData(String key, String value) {
        mData.put(key, value);
    }

    public synchronized String GetData(String key) {
        return mData.get(key);
    }
}
