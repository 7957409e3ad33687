/*
 * Places a named bookmark in the output document when the tag starts, and passes the tag body
 * through unchanged when it ends.
 */
package com.telmerex.tcdl.tags;

import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.TagHandler;
import com.telmerex.tcdl.TransformContext;
import com.telmerex.transformer.TCDLTransformerException;

public class PositionMarkerTagHandler implements TagHandler {

    /**
     * This stays null if no Section attribute is set, and it is then handed to setBookmark as
     * null.
     */
    String identifier = null;
    boolean useCodeMarker;
    
    /**
     * Records whether setUseCodeMarker was called at all, so that an explicit "false" can be told
     * apart from an absent attribute. Otherwise the default false would always override the
     * context's setting.
     */
    boolean codeMarkerParameterSet = false;

    public PositionMarkerTagHandler() {}

    public void setUseCodeMarker(String codeMarker) {
    	codeMarkerParameterSet = true;
        useCodeMarker = Boolean.parseBoolean( codeMarker );
    }

    public void setRequiredSection(String bookmark) {
        identifier = bookmark;
    }

    public int doStartTag(Tag t, StringBuffer buffer, TransformContext context, OutputDocument output) throws TCDLTransformerException {
        // set bookmark; an explicit UseCodeMarker overrides the context's code block setting
        output.setBookmark(identifier, codeMarkerParameterSet ? useCodeMarker : context.isTagBodyCodeBlock());
        return Tag.CONTINUE_TAG_EVALUATION;
    }

    public String doEndTag(Tag tag, StringBuffer buffer, TransformContext context, OutputDocument output) throws TCDLTransformerException {
        return buffer.toString();
    }

    public boolean requiresCodeBlock(TransformContext context, OutputDocument output, Tag currentTag) {
        // Always true, whatever the context or generator.
        return true; 
    }

}
