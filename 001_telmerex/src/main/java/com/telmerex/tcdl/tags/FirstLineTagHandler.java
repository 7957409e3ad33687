package com.telmerex.tcdl.tags;

import com.telmerex.tcdl.Constants;
import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.TagHandler;
import com.telmerex.tcdl.TransformContext;
import com.telmerex.transformer.TCDLTransformerException;

/**
 * This TagHandler moves its body to the first line of the output document, ahead of every other
 * section; nothing is left in its place.
 */
public class FirstLineTagHandler implements TagHandler
{
	public int doStartTag(Tag currentTag, StringBuffer currentTagTempBuffer,
			TransformContext transformParams, OutputDocument output)
			throws TCDLTransformerException
	{
		return 0;
	}

	public String doEndTag(Tag currentTag, StringBuffer currentTagTempBuffer,
			TransformContext transformParams, OutputDocument output)
			throws TCDLTransformerException
	{
		output.addDependency( Constants.SECTION_FIRSTLINE, currentTagTempBuffer.toString() );
		return "";
	}

	public boolean requiresCodeBlock(TransformContext context, OutputDocument output, Tag currentTag)
	{
		return false;
	}
}
