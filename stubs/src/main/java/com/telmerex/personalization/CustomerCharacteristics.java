/*
 * Stand-in for the content-delivery runtime's customer characteristics of the current visitor,
 * which can't be had here. They are the lines "CustomerCharacteristic.<name>=<value>" of
 * visitor.txt in the runtime data folder (see com.telmerex.runtime.RuntimeData).
 */
package com.telmerex.personalization;

import com.telmerex.runtime.RuntimeData;

public class CustomerCharacteristics {

    /**
     * @return the visitor's value, or null when it has none
     */
    public String getValue(String name) {
        return RuntimeData.read("visitor.txt").get("CustomerCharacteristic." + name);
    }
}
