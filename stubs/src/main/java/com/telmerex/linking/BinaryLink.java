/*
 * Stand-in for the content-delivery runtime's binary link, which can't be had here (see Link).
 */
package com.telmerex.linking;

public class BinaryLink extends Link {

    public BinaryLink(int publicationId) {
        super(publicationId);
    }

    public String getLinkAsString(String binaryURI, String variantId, String anchor, String linkText,
                                  String linkAttributes, boolean textOnFail) {
        String key = (variantId == null || variantId.isEmpty()) ? binaryURI : binaryURI + "/" + variantId;
        return build(key, anchor, null, linkAttributes, linkText, textOnFail);
    }
}
