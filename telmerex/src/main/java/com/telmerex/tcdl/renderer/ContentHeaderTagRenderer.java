package com.telmerex.tcdl.renderer;

import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.TransformContext;
import com.telmerex.tcdl.tags.ContentHeaderTagHandler;

/**
 * Renders the page header: the item URI is made known to the tags that follow; no code is written.
 */
public class ContentHeaderTagRenderer extends ContentHeaderTagHandler
{
	@Override
	public int doStartTag(Tag currentTag, StringBuffer currentTagTempBuffer,
			TransformContext transformParams, OutputDocument output)
	{
		transformParams.setItemURI( itemURI );
		return Tag.CONTINUE_TAG_EVALUATION;
	}
}
