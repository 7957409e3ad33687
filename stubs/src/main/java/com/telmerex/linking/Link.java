/*
 * Stand-in for the content-delivery runtime's link resolving, which can't be had here. Links are
 * resolved from links.txt in the runtime data folder (see com.telmerex.runtime.RuntimeData):
 * lines "targetURI=url", and "binaryURI/variantId=url" for binary variants.
 */
package com.telmerex.linking;

import com.telmerex.runtime.RuntimeData;

/**
 * Common part of the link classes: resolves a target within one publication and writes the anchor.
 */
abstract class Link {

    private final int publicationId;

    Link(int publicationId) {
        this.publicationId = publicationId;
    }

    /**
     * @return the HTML anchor, or the link text (textOnFail) or "" when the target does not resolve
     */
    String build(String key, String fragment, String query, String linkAttributes, String linkText, boolean textOnFail) {
        String url = key.startsWith("tcm:" + publicationId + "-") ? RuntimeData.read("links.txt").get(key) : null;
        if (url == null) {
            return textOnFail ? linkText : "";
        }
        StringBuilder result = new StringBuilder("<a href=\"").append(url);
        if (query != null && !query.isEmpty()) {
            result.append('?').append(query);
        }
        if (fragment != null && !fragment.isEmpty()) {
            result.append('#').append(fragment);
        }
        result.append('"');
        if (linkAttributes != null && !linkAttributes.isEmpty()) {
            result.append(' ').append(linkAttributes);
        }
        return result.append('>').append(linkText).append("</a>").toString();
    }
}
