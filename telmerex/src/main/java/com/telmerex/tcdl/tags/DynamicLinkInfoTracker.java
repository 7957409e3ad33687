/*
 * Collects the URIs of link targets found while one document is transformed, then records them
 * against the item being transformed. startDocument puts an empty set into the shared static map
 * under the current key. Each doStartTag adds the destination set before it. endDocument either
 * stores the set through a DAO or passes it to a transaction worker, then removes the key. The key
 * is the transaction id, or the thread when no transaction is bound, so startDocument must run
 * before doStartTag on the same thread or transaction.
 */
package com.telmerex.tcdl.tags;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.DynamicLinkDAO;
import com.telmerex.storage.deploy.workers.DynamicLinkInfoTrackingWorker;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.TagHandler;
import com.telmerex.tcdl.TagMetaEventListener;
import com.telmerex.tcdl.TransformContext;
import com.telmerex.tcdl.codegen.CodeGeneratorFactory;
import com.telmerex.transformer.TCDLTransformerException;
import com.telmerex.util.TCMURI;

import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Tag handler that tracks the targets linked to the item being resolved.
 */
public class DynamicLinkInfoTracker implements TagHandler, TagMetaEventListener {

    /**
     * Set through setRequiredDestination and parsed into a TCMURI only in doStartTag, so a bad
     * value fails at tag time.
     */
    private String destinationURI;

    // Linked items collected per transaction id; outside a transaction, per thread under
    // NO_TRANSACTION_ID followed by the thread id.
    private static Map<String, Set<TCMURI>> TRANSACTIONAL_LINKED_ITEMS = Collections.synchronizedMap(new HashMap<String, Set<TCMURI>>());

    /**
     * Used as the prefix for the key outside a transaction, for example "-1/12" on thread 12.
     */
    private static final String NO_TRANSACTION_ID = "-1";

    public void setRequiredDestination(String destinationURI) {
        this.destinationURI = destinationURI;
    }

    @Override
    public int doStartTag(Tag tag, StringBuffer tagBody, TransformContext context, OutputDocument target) throws TCDLTransformerException {
        try {
            // The set must already exist under this key from startDocument, or get returns null.
            // Repeated targets are kept once because the map holds a set.
            TRANSACTIONAL_LINKED_ITEMS.get(getTransactionId()).add(new TCMURI(destinationURI));
            return Tag.CONTINUE_TAG_EVALUATION;
        } catch (ParseException e) {
            throw new TCDLTransformerException("Unable to track linking targets because of invalid uri " + destinationURI, e);
        }
    }

    @Override
    public String doEndTag(Tag tag, StringBuffer tagBody, TransformContext context, OutputDocument target) throws TCDLTransformerException {
        // The body is returned unchanged, so tracking adds nothing to the output.
        return tagBody.toString();
    }

    @Override
    public boolean requiresCodeBlock(TransformContext context, OutputDocument target, Tag tag) {
        return CodeGeneratorFactory.getGenerator(context, target).requiresCodeBlocks(tag);
    }

    @Override
    public void startDocument(TransformContext context, OutputDocument target) throws TCDLTransformerException {
        // Replaces any set already held under the same id. Outside a transaction the id names the
        // thread, so documents transformed at the same time on other threads keep their own sets.
        TRANSACTIONAL_LINKED_ITEMS.put(getTransactionId(), new HashSet<TCMURI>());
    }

    @Override
    public void endDocument(TransformContext context, OutputDocument target) throws TCDLTransformerException {
        try {
            // Whether a transaction is bound decides between storing now and deferring to a
            // worker.
            TransactionLog transaction = LocalThreadTransaction.get();
            try {
                DynamicLinkDAO dynamicLinkDAO = null;
                try {
                    // A DAO is looked up only outside a transaction. If the lookup throws,
                    // dynamicLinkDAO stays null and no branch below stores anything.
                    if (transaction == null) {
                        dynamicLinkDAO = (DynamicLinkDAO) StorageManagerFactory.getDAO(context.getPublicationId(), StorageTypeMapping.DYNAMIC_LINK);
                    }
                } catch (StorageException ignored) {}
                
                if (dynamicLinkDAO != null) {
                    // Stores the collected set under the item URI straight away.
                    dynamicLinkDAO.store(new TCMURI(context.getItemURI()), TRANSACTIONAL_LINKED_ITEMS.get(getTransactionId()));
                }
                else if (transaction != null && TRANSACTIONAL_LINKED_ITEMS.get(getTransactionId()) != null) {
                    // The worker is given the same set object. The finally block removes it from
                    // the map but does not empty it.
                    Set<TCMURI> linkedItems =TRANSACTIONAL_LINKED_ITEMS.get(getTransactionId());
                    transaction.addTransactionWorker(new DynamicLinkInfoTrackingWorker(new TCMURI(context.getItemURI()), linkedItems, transaction.getTransactionId()));
                }
            } catch (StorageException e) {
                throw new TCDLTransformerException("Unable to store link targets for item " + context.getItemURI(), e);
            } catch (ParseException e) {
                throw new TCDLTransformerException("Unable to store link targets, due to invalid item uri " + context.getItemURI(), e);
            }
        }
        finally {
            // Runs even when storing fails, so keys never pile up in the static map. The key is
            // computed again here, so it must match the key used in startDocument.
            TRANSACTIONAL_LINKED_ITEMS.remove(getTransactionId());
        }
    }

    private String getTransactionId() {
        TransactionLog transaction = LocalThreadTransaction.get();
        // A bound transaction is keyed by its own id, so all threads in that transaction share one
        // set.
        return (transaction != null) ? transaction.getTransactionId() : NO_TRANSACTION_ID + "/" + Thread.currentThread().getId();
    }
}
