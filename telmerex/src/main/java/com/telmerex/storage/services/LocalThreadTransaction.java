package com.telmerex.storage.services;

import com.telmerex.deployer.model.transaction.TransactionLog;

/**
 * Holds the transaction the current thread works in, if any.
 */
public final class LocalThreadTransaction {

    private static final ThreadLocal<TransactionLog> TRANSACTION = new ThreadLocal<TransactionLog>();

    private LocalThreadTransaction() {
    }

    /**
     * @return the current thread's transaction, or null outside a transaction
     */
    public static TransactionLog get() {
        return TRANSACTION.get();
    }

    /**
     * @param transaction the transaction to work in, or null to leave it
     */
    public static void set(TransactionLog transaction) {
        TRANSACTION.set(transaction);
    }
}
