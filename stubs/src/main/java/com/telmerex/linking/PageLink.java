/*
 * Stand-in for the content-delivery runtime's page link, which can't be had here (see Link).
 */
package com.telmerex.linking;

public class PageLink extends Link {

    public PageLink(int publicationId) {
        super(publicationId);
    }

    public String getLinkAsString(String pageURI, String anchor, String linkAttributes, String linkText,
                                  boolean textOnFail, String parameters) {
        return build(pageURI, anchor, parameters, linkAttributes, linkText, textOnFail);
    }
}
