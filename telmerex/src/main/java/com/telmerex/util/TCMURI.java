package com.telmerex.util;

import java.text.ParseException;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An item identifier of the form tcm:publication-item[-type][-vversion]. A missing type means a
 * component (16); a missing version means 0.
 */
public class TCMURI {

    private static final Pattern URI_PATTERN = Pattern.compile("tcm:(\\d+)-(\\d+)(?:-(\\d+))?(?:-v(\\d+))?");
    private static final int COMPONENT_TYPE = 16;

    private final int publicationId;
    private final int itemId;
    private final int itemType;
    private final int version;

    /**
     * @throws ParseException when the text is null or not a URI of this form
     */
    public TCMURI(String uri) throws ParseException {
        Matcher matcher = (uri == null) ? null : URI_PATTERN.matcher(uri.trim());
        if (matcher == null || !matcher.matches()) {
            throw new ParseException("Invalid tcm uri: " + uri, 0);
        }
        publicationId = Integer.parseInt(matcher.group(1));
        itemId = Integer.parseInt(matcher.group(2));
        itemType = (matcher.group(3) == null) ? COMPONENT_TYPE : Integer.parseInt(matcher.group(3));
        version = (matcher.group(4) == null) ? 0 : Integer.parseInt(matcher.group(4));
    }

    public TCMURI(int publicationId, int itemId, int itemType, int version) {
        this.publicationId = publicationId;
        this.itemId = itemId;
        this.itemType = itemType;
        this.version = version;
    }

    public int getPublicationId() {
        return publicationId;
    }

    /**
     * @return tcm:publication-item-type, followed by -vversion when the version is set
     */
    @Override
    public String toString() {
        return "tcm:" + publicationId + "-" + itemId + "-" + itemType + (version > 0 ? "-v" + version : "");
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TCMURI && other.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return Objects.hash(publicationId, itemId, itemType, version);
    }
}
