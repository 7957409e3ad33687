/*
 * Replaces a taxonomy tag with markup that the taxonomy assembler builds at transformation time,
 * rather than with generated code.
 */
package com.telmerex.tcdl.renderer;

import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.TransformContext;
import com.telmerex.tcdl.tags.TaxonomyTagHandler;
import com.telmerex.web.jsp.TaxonomyAssembler;

/**
 * Renders a taxonomy control with the output of the taxonomy assembler.
 */
public class TaxonomyTagRenderer extends TaxonomyTagHandler
{
	@Override
	public int doStartTag(Tag currentTag, StringBuffer currentTagTempBuffer,
			TransformContext transformParams, OutputDocument output)
	{
		// The body is still evaluated, but doEndTag never reads the buffer, so any body text is
		// discarded.
		return Tag.CONTINUE_TAG_EVALUATION;
	}

	@Override
	public String doEndTag(Tag currentTag, StringBuffer currentTagTempBuffer,
			TransformContext transformParams, OutputDocument output)
	{
		// All seven arguments are fields inherited from the handler, passed as they are, null
		// included.
		return new TaxonomyAssembler().assembleTaxonomy( taxonomyURI, contextKeyword, showRoot, showEmptyKeywords, showDescription, pageRedirect, keywordParameterName );
	}

	@Override
	public boolean requiresCodeBlock(TransformContext context, OutputDocument output, Tag currentTag)
	{
		return false;
	}
}
