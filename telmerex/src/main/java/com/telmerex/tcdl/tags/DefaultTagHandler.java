/*
 * Base behaviour that the other handlers extend: evaluate the body, return the buffered body
 * unchanged at the end tag, and ask for no code block.
 */
package com.telmerex.tcdl.tags;

import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.TagHandler;
import com.telmerex.tcdl.TransformContext;
import com.telmerex.transformer.TCDLTransformerException;

/**
 * Pass-through handler: the tag is dropped and its body is kept as it is.
 */
public class DefaultTagHandler implements TagHandler
{
	public int doStartTag(Tag currentTag, StringBuffer currentTagTempBuffer,
			TransformContext transformParams, OutputDocument output)
			throws TCDLTransformerException
	{
		return Tag.CONTINUE_TAG_EVALUATION;
	}

	public String doEndTag(Tag currentTag, StringBuffer currentTagTempBuffer,
			TransformContext transformParams, OutputDocument output)
			throws TCDLTransformerException
	{
		// Returning the buffer keeps the body text in place of the tag; subclasses that return ""
		// drop it instead.
		return currentTagTempBuffer.toString();
	}

	public boolean requiresCodeBlock(TransformContext context, OutputDocument output, Tag currentTag)
	{
		return false;
	}
}
