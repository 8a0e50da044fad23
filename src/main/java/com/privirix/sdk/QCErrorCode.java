package com.privirix.sdk;

/**
 * Result codes of the framework's events. The code is the ordinal, so the order is fixed:
 * SUCCESS is 0.
 */
public enum QCErrorCode {
    SUCCESS,
    SYSTEM_ERROR,
    NETWORK_ERROR,
    USER_CANCELED
}
