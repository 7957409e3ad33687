package com.telmerex.tcdl.renderer;

import com.telmerex.linking.BinaryLink;
import com.telmerex.linking.ComponentLink;
import com.telmerex.linking.PageLink;
import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.TransformContext;
import com.telmerex.tcdl.tags.LinkTagHandler;

/**
 * Renders a link through the linking runtime, within the publication of the current item. The
 * body is the link text; it is all that is written when the link does not resolve and textOnFail
 * is true.
 */
public class LinkTagRenderer extends LinkTagHandler
{
	@Override
	public String doEndTag(Tag currentTag, StringBuffer currentTagTempBuffer,
			TransformContext transformParams, OutputDocument output)
	{
		int publicationId = transformParams.getPublicationId();
		String linkText = currentTagTempBuffer.toString().trim();
		switch ( type )
		{
			case "Page":
				return new PageLink( publicationId ).getLinkAsString( destination, addAnchor, linkAttributes, linkText, textOnFail, parameters );
			case "Component":
				return new ComponentLink( publicationId ).getLinkAsString( origin, destination, templateURI, linkAttributes, linkText, textOnFail, Boolean.parseBoolean( addAnchor ) );
			case "Binary":
				return new BinaryLink( publicationId ).getLinkAsString( destination, variantId, addAnchor, linkText, linkAttributes, textOnFail );
			default:
				return "";
		}
	}

	@Override
	public boolean requiresCodeBlock(TransformContext context, OutputDocument output, Tag currentTag)
	{
		return false;
	}
}
