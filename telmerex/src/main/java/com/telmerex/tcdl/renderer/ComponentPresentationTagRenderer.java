package com.telmerex.tcdl.renderer;

import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.TransformContext;
import com.telmerex.tcdl.tags.ComponentPresentationTagHandler;
import com.telmerex.web.jsp.ComponentPresentationAssembler;

/**
 * Renders a component presentation: a dynamic one is replaced by the assembled content of its
 * component and template, an embedded one by its body.
 */
public class ComponentPresentationTagRenderer extends ComponentPresentationTagHandler
{
	@Override
	public int doStartTag(Tag currentTag, StringBuffer currentTagTempBuffer,
			TransformContext transformParams, OutputDocument output)
	{
		return Tag.CONTINUE_TAG_EVALUATION;
	}

	@Override
	public String doEndTag(Tag currentTag, StringBuffer currentTagTempBuffer,
			TransformContext transformParams, OutputDocument output)
	{
		return isEmbedded ? currentTagTempBuffer.toString() : new ComponentPresentationAssembler().getContent( componentURI, templateURI );
	}

	@Override
	public boolean requiresCodeBlock(TransformContext context, OutputDocument output, Tag currentTag)
	{
		return false;
	}
}
