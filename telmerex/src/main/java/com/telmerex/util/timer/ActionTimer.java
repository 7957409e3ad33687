package com.telmerex.util.timer;

import org.slf4j.Logger;

/**
 * Measures one action and logs its elapsed time at debug level.
 */
public class ActionTimer {

    private final Logger log;
    private long start;

    ActionTimer(Logger log) {
        this.log = log;
    }

    public void startAction(String action) {
        start = System.nanoTime();
    }

    public void stopAndReportAction(String action) {
        if (log.isDebugEnabled()) {
            log.debug("{} took {} ms", action, (System.nanoTime() - start) / 1000000.0);
        }
    }
}
