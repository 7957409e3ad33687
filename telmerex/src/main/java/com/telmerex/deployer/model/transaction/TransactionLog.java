package com.telmerex.deployer.model.transaction;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.deploy.workers.DynamicLinkInfoTrackingWorker;

import java.util.ArrayList;
import java.util.List;

/**
 * A deployment transaction: work added to it is deferred until it commits.
 */
public class TransactionLog {

    private final String transactionId;
    private final List<DynamicLinkInfoTrackingWorker> workers = new ArrayList<DynamicLinkInfoTrackingWorker>();

    public TransactionLog(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void addTransactionWorker(DynamicLinkInfoTrackingWorker worker) {
        workers.add(worker);
    }

    /**
     * Runs the added workers in the order they were added, then forgets them.
     */
    public void commit() throws StorageException {
        for (DynamicLinkInfoTrackingWorker worker : workers) {
            worker.execute();
        }
        workers.clear();
    }
}
