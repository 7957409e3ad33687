package com.telmerex.tcdl.tags;

import com.telmerex.tcdl.Constants;
import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.TransformContext;

/**
 * This TagHandler moves its body to the first line of the output document, ahead of every other
 * section; nothing is left in its place.
 */
public class FirstLineTagHandler extends DefaultTagHandler
{
	@Override
	public String doEndTag(Tag currentTag, StringBuffer currentTagTempBuffer,
			TransformContext transformParams, OutputDocument output)
	{
		output.addDependency( Constants.SECTION_FIRSTLINE, currentTagTempBuffer.toString() );
		return "";
	}
}
