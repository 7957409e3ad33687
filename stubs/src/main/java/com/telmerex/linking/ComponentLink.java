/*
 * Stand-in for the content-delivery runtime's component link, which can't be had here (see Link).
 * A component resolves to the page listed for it in links.txt.
 */
package com.telmerex.linking;

public class ComponentLink extends Link {

    public ComponentLink(int publicationId) {
        super(publicationId);
    }

    /**
     * The source page and template do not change where the stand-in points; addAnchor adds the
     * component URI as the fragment.
     */
    public String getLinkAsString(String pageURI, String componentURI, String templateURI, String linkAttributes,
                                  String linkText, boolean textOnFail, boolean addAnchor) {
        return build(componentURI, addAnchor ? componentURI : null, null, linkAttributes, linkText, textOnFail);
    }
}
