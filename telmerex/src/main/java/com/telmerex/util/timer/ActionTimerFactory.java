package com.telmerex.util.timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out action timers that report through the logger of one class.
 */
public final class ActionTimerFactory {

    private final Logger log;

    private ActionTimerFactory(Logger log) {
        this.log = log;
    }

    public static ActionTimerFactory createActionTimer(Class<?> owner) {
        return new ActionTimerFactory(LoggerFactory.getLogger(owner));
    }

    public ActionTimer createTimer() {
        return new ActionTimer(log);
    }
}
