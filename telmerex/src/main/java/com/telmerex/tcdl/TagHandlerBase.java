package com.telmerex.tcdl;

import com.telmerex.transformer.TCDLTransformerException;

/**
 * This interface provides an abstraction to allow preview and publishing functionality to co-exist in a common
 * component (e.g. Session Preview in Apache extensions)
 * 
 */
public interface TagHandlerBase {

    /**
     * Processes the start of a tag (complex or simple tag). Values returned may affect further processing of the tag.
     * 
     * @param tag Tag. the current tag, containing all the attributes related to this tag (if any)
     * @param buffer a buffer that contains all the text between the tag and the closing tag if any. The returned buffer
     *            will replace the original textlobject.
     * @param context TransformContext. The context that contains cached or contextual data. Also publishinginformation
     *            is available in this context, like publication infmormation
     * @param document the target OutputDocument
     * @return a value that determines how the body is processed; {@link Tag#SKIP_TAG} causes the body to be skipped
     * @throws TCDLTransformerException when errors occur during proessing of the tag
     */
    int doStartTag(Tag tag, StringBuffer buffer, TransformContext context, OutputDocument document) throws TCDLTransformerException;

    /**
     * Processes the end of a tag (complex or simple tag).
     * <p>
     * This is where publishing resolving operations should be done which result in the replacement of any content
     * delimited by the original tag
     * <p>
     * Actual resolving pre-/suffixes must be inserted even if they are empty. If an empty tag is resolved no
     * pre-/suffix preceding of succeeding the tag should be inserted.
     * 
     * @param tag Tag. the current tag, containing all the attributes related to this tag (if any)
     * @param buffer a buffer that contains all the text between the tag and the closing tag if any. The returned buffer
     *            will replace the original textlobject.
     * @param context TransformContext. The context that contains cached or contextual data. Also publishinginformation
     *            is available in this context, like publication infmormation
     * @param document the target OutputDocument
     * @return the content that replaces the tag
     * @throws TCDLTransformerException - when errors occur during proessing of the tag
     */
    String doEndTag(Tag tag, StringBuffer buffer, TransformContext context, OutputDocument document) throws TCDLTransformerException;

    /**
     * A TagHandlerBase can indiate whether the result of it's transformation should be wrapped in a CODABLOCK. This
     * requirements depends on the actual result or some state information. During it's processing phase, tagstacks will
     * log this indication to inform other tag handlers whether their output cna be woerapped inside a CODABLOCK, or
     * whether it should be closed before and opened again after the tag's resulting content is written to the document.
     * 
     * @param context TransformContext. The context that contains cached or contextual data. Also publishinginformation
     *            is available in this context, like publication infmormation
     * @param document the current OutputDocument instance
     * @param tag the Tag this TagHandler is trying to transform.
     * @return true when this tag's resulting content should be written wrapped inside a CODABLOCK
     */
    boolean requiresCodeBlock(TransformContext context, OutputDocument document, Tag tag);

}
