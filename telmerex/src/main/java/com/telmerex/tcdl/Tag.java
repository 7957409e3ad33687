package com.telmerex.tcdl;

import com.telmerex.tcdl.tags.DefaultTagHandler;

import java.util.Collections;
import java.util.Map;

/**
 * Represents one Telmerex Content Delivery Language tag.
 */
public class Tag {
    /**
     * Values for a handler's doStartTag to return: SKIP_TAG discards the tag's body, including
     * nested tags; CONTINUE_TAG_EVALUATION processes it.
     */
    public static final int CONTINUE_TAG_EVALUATION = 0;
    public static final int SKIP_TAG = 1;

    /**
     * Shared sentinel for "no enclosing tag", compared by identity, so another Tag with empty
     * values still counts as a real enclosing tag.
     */
    public static final Tag EMPTY_TAG = new Tag("", "", Collections.<String, String>emptyMap());

    private final String name;
    private final String namespace;
    private final Map<String, String> attributes;
    private Tag enclosingTag = EMPTY_TAG;
    /**
     * Each new Tag starts with its own default handler until setHandler() replaces it.
     */
    private TagHandlerBase handler = new DefaultTagHandler();

    public TagHandlerBase getHandler() {
        return handler;
    }

    void setHandler(TagHandlerBase handler) {
        this.handler = handler;
    }

    public Tag getEnclosingTag() {
        // Callers should check hasEnclosingTag() first; a top-level tag throws here.
        if (hasEnclosingTag()) {
            return enclosingTag;
        } else {
            throw new IllegalStateException("Tag does not have any enclosing Tag");
        }
    }

    public boolean hasEnclosingTag() {
        return enclosingTag != EMPTY_TAG;
    }

    void setEnclosingTag(Tag enclosingTag) {
        this.enclosingTag = enclosingTag;
    }

    /**
     * Default tag constructor.
     *
     * @param namespace the NS of the tag
     * @param name the actual tag
     * @param attributes map of attributes.
     */
    public Tag(String namespace, String name, Map<String, String> attributes) {
        this.namespace = namespace;
        this.name = name;
        // A null map becomes an empty map. Otherwise this is a read-only view, so later changes to
        // the caller's map show through it.
        this.attributes = (attributes == null) ? Collections.<String, String>emptyMap() : Collections.unmodifiableMap(attributes);
    }

    /**
     * Returns the name of the tag.
     *
     * @return the name of the tag.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Returns the namespace to which this tag belongs.
     *
     * @return the namespace of the tag.
     */
    public String getNamespace() {
        return this.namespace;
    }

    /**
     * Returns the attribute map for this tag.
     *
     * @return the attribute map
     */
    public Map<String, String> getAttributes() {
        return this.attributes;
    }

    /**
     * Returns attribute value for a given attribute name or the given default value if the attribute was not found.
     *
     * @param name name of the attribute
     * @param defaultValue   default value.
     * @return value of the attribute or default value if the attribute was not found
     */
    public String getAttribute(String name, String defaultValue) {
        String result = getAttributes().get(name);

        // A key mapped to null is treated the same as a missing key.
        if (result == null) {
            result = defaultValue;
        }

        return result;
    }

    /**
     * Returns true if the attribute identified by <code>name</code> exists in this <code>tag</code> instance.
     * <p/>
     * The attribute is considered present if it has a value.
     *
     * @param name name pf the attribute
     * @return true if attribute exists (and has a value).
     */
    public boolean hasAttribute(String name) {
        return (attributes != null && attributes.get(name) != null);
    }

    /**
     * Returns the fully qualified name of the tag, including the namespace.
     *
     * @return fully qualified name [namespace]:[name].
     */
    public String getQualifiedName() {
        return getNamespace() + ":" + getName();
    }

    /**
     * Returns true if tag has same name and same namespace as other tag
     *
     * @param tag other tag
     * @return true if tag has same name and same namespace as other tag, false otherwise.
     */
    public boolean isSameTag(Tag tag) {
        // Attributes are ignored, so an opening and a closing tag with the same qualified name
        // compare as equal.
        return this.name.equals(tag.getName()) && this.namespace.equals(tag.getNamespace());
    }

    /**
     * Returns true if tag has same namespace as other tag
     *
     * @param tag other tag
     * @return true if tag has same namespace as other tag, false otherwise.
     */
    public boolean isSameNameSpace(Tag tag) {
        return this.namespace.equals(tag.getNamespace());
    }


    @Override
    public String toString() {

        StringBuilder result = new StringBuilder();

        result.append(getQualifiedName());

        for (Map.Entry<String, String> entry : getAttributes().entrySet()) {
            // Values are written as they are, without escaping, so the result is for logging
            // rather than reparsing.
            result.append(" ").append(entry.getKey()).append("=\"").append(entry.getValue()).append("\"");
        }
        return result.toString();
    }
}
