/*
 * Stand-in for the content-delivery runtime's tracking keys of the current visitor, which can't be
 * had here. The visitor's keys are the lines "TrackingKey.<name>=<score>" of visitor.txt in the
 * runtime data folder (see com.telmerex.runtime.RuntimeData).
 */
package com.telmerex.personalization;

import com.telmerex.runtime.RuntimeData;

import java.util.Map;

public class TrackingKeys {

    private static final String PREFIX = "TrackingKey.";

    /**
     * @return the visitor's score for the key, 0 when it has none
     */
    public int getKey(String name) {
        return score(RuntimeData.read("visitor.txt"), name);
    }

    /**
     * Adds one to the visitor's score for the key and stores it.
     */
    public void incrementKey(String name) {
        Map<String, String> visitor = RuntimeData.read("visitor.txt");
        visitor.put(PREFIX + name, String.valueOf(score(visitor, name) + 1));
        RuntimeData.write("visitor.txt", visitor);
    }

    private static int score(Map<String, String> visitor, String name) {
        String score = visitor.get(PREFIX + name);
        return (score == null) ? 0 : Integer.parseInt(score);
    }

    /**
     * The component that was viewed does not change the stand-in's count.
     */
    public void incrementKey(String name, String componentURI) {
        incrementKey(name);
    }
}
