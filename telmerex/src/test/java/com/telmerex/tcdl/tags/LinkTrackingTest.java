/*
 * Checks that link tracking records, per page, the distinct items linked from it, in a file under
 * the storage folder named after the page URI. Without a thread-bound transaction the file exists
 * by the time the transform returns; with one, it appears only when the transaction commits. An
 * invalid destination fails the transform, and two documents tracked on different threads keep
 * separate lists.
 */
package com.telmerex.tcdl.tags;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerex.configuration.XMLConfigurationReader;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.tcdl.TCDLTransformer;
import com.telmerex.tcdl.TransformContext;
import com.telmerex.tcdl.TransformContextFactory;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinkTrackingTest {

    /**
     * The third link repeats the first destination, so the two expected file lines show that
     * duplicates are stored once.
     */
    private static final String PAGE = "<tcdl:Link type=\"Page\" destination=\"tcm:1-20-64\">Home</tcdl:Link>"
            + "<tcdl:Link type=\"Component\" destination=\"tcm:1-30-16\" origin=\"tcm:1-10-64\" templateURI=\"tcm:1-31-32\">News</tcdl:Link>"
            + "<tcdl:Link type=\"Page\" destination=\"tcm:1-20-64\">Home again</tcdl:Link>";

    @TempDir
    Path storage;

    private Path stored;

    @BeforeEach
    void useStorage() {
        System.setProperty("telmerex.storage.folder", storage.toString());
        // The file name for tcm:1-10-64 swaps the colon for an underscore.
        stored = storage.resolve("DynamicLink/tcm_1-10-64");
    }

    @AfterEach
    void leaveStorage() {
        System.clearProperty("telmerex.storage.folder");
        // The transaction is bound to the thread, so it is cleared to keep it out of later tests
        // run on the same thread.
        LocalThreadTransaction.set(null);
    }

    private static String transform(String input) throws Exception {
        TCDLTransformer transformer = new TCDLTransformer();
        transformer.configure(new XMLConfigurationReader().readConfiguration("tracking-conf.xml"));
        StringWriter out = new StringWriter();
        transformer.process("tcm:1-10-64", input, null, out);
        return out.toString();
    }

    @Test
    void storesTheLinkedItemsWithoutTransaction() throws Exception {
        String out = transform(PAGE);

        // The tracking configuration also rewrites the link into a server control.
        assertTrue(out.startsWith("<telmerex:PageLink runat=\"server\" PageURI=\"tcm:1-20-64\" Anchor=\"\" LinkText=\"Home\""), out);
        assertEquals(Arrays.asList("tcm:1-20-64", "tcm:1-30-16"), Files.readAllLines(stored));
    }

    @Test
    void storesTheLinkedItemsWhenTheTransactionCommits() throws Exception {
        TransactionLog transaction = new TransactionLog("tx-1");
        LocalThreadTransaction.set(transaction);

        transform(PAGE);
        // Until commit nothing is written for the page.
        assertFalse(Files.exists(stored));

        transaction.commit();
        assertEquals(Arrays.asList("tcm:1-20-64", "tcm:1-30-16"), Files.readAllLines(stored));
    }

    @Test
    void invalidDestinationFailsTheTransform() {
        ProcessingException e = assertThrows(ProcessingException.class,
                () -> transform("<tcdl:Link type=\"Page\" destination=\"page.html\">Home</tcdl:Link>"));
        // The cause message names the rejected text, which is not a tcm URI.
        assertEquals("Unable to track linking targets because of invalid uri page.html", e.getCause().getMessage());
    }

    @Test
    void documentsTransformedAtTheSameTimeKeepTheirOwnLinks() throws Exception {
        DynamicLinkInfoTracker tracker = new DynamicLinkInfoTracker();
        TransformContext context = TransformContextFactory.newInstance("<%", "%>", new HashMap<String, String>(), null);
        context.setItemURI("tcm:1-11-64");
        ExecutorService otherThread = Executors.newSingleThreadExecutor();
        // The other thread starts its document, then the main thread runs a full transform, and
        // only afterwards does the other thread add its link and end. The expected files show that
        // each document kept its own links across that interleaving.
        try {
            otherThread.submit(() -> {
                tracker.startDocument(context, null);
                return null;
            }).get();
            transform(PAGE);
            otherThread.submit(() -> {
                tracker.setRequiredDestination("tcm:1-40-16");
                tracker.doStartTag(null, null, context, null);
                tracker.endDocument(context, null);
                return null;
            }).get();
        } finally {
            otherThread.shutdown();
        }

        assertEquals(Arrays.asList("tcm:1-20-64", "tcm:1-30-16"), Files.readAllLines(stored));
        assertEquals(Arrays.asList("tcm:1-40-16"), Files.readAllLines(storage.resolve("DynamicLink/tcm_1-11-64")));
    }
}
