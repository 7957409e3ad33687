package com.telmerex.storage.deploy.workers;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.DynamicLinkDAO;
import com.telmerex.util.TCMURI;

import java.util.Set;

/**
 * Stores an item's link targets when the transaction it was added to commits.
 */
public class DynamicLinkInfoTrackingWorker {

    private final TCMURI item;
    private final Set<TCMURI> linkedItems;

    /**
     * @param transactionId the transaction the worker belongs to; the worker itself does not need it
     */
    public DynamicLinkInfoTrackingWorker(TCMURI item, Set<TCMURI> linkedItems, String transactionId) {
        this.item = item;
        this.linkedItems = linkedItems;
    }

    public void execute() throws StorageException {
        DynamicLinkDAO dao = (DynamicLinkDAO) StorageManagerFactory.getDAO(item.getPublicationId(), StorageTypeMapping.DYNAMIC_LINK);
        dao.store(item, linkedItems);
    }
}
