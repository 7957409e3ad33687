package com.telmerex.tcdl.tags;

import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.TagHandler;
import com.telmerex.tcdl.TransformContext;
import com.telmerex.transformer.TCDLTransformerException;

/**
 * This TagHandler handles no processing with the tag. It exists only so that COMMENT
 * tags can be used in a template and have their contents ignored.
 */
public class CommentTagHandler implements TagHandler
{
	/* (non-Javadoc)
	 * @see com.telmerex.tcdl.TagHandler#doStartTag(com.telmerex.tcdl.Tag, java.lang.StringBuffer, com.telmerex.tcdl.TransformContext, com.telmerex.tcdl.OutputDocument)
	 */
	public int doStartTag(Tag currentTag, StringBuffer currentTagTempBuffer,
			TransformContext transformParams, OutputDocument output)
			throws TCDLTransformerException
	{
		// This is the only handler here whose doStartTag returns SKIP_TAG; every other handler
		// returns CONTINUE_TAG_EVALUATION. This value is what sets a comment tag apart when it starts.
		return Tag.SKIP_TAG;
	}
	

	/* (non-Javadoc)
	 * @see com.telmerex.tcdl.TagHandler#doEndTag(com.telmerex.tcdl.Tag, java.lang.StringBuffer, com.telmerex.tcdl.TransformContext, com.telmerex.tcdl.OutputDocument)
	 */
	public String doEndTag(Tag currentTag, StringBuffer currentTagTempBuffer,
			TransformContext transformParams, OutputDocument output)
			throws TCDLTransformerException
	{
		// Returns an empty string instead of the buffered body, so nothing the tag encloses
		// reaches the output.
		return "";
	}

	/**
	 * A comment generates no code, so it never needs a code block.
	 */
	public boolean requiresCodeBlock(TransformContext context,OutputDocument output, Tag currentTag) {
		return false;
	}
}
