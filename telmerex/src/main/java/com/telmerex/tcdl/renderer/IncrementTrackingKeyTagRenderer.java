/*
 * Increments a visitor's tracking key while the tag is rendered and writes nothing in its place;
 * name and componentURI are fields inherited from the handler.
 */
package com.telmerex.tcdl.renderer;

import com.telmerex.personalization.TrackingKeys;
import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.TransformContext;
import com.telmerex.tcdl.tags.IncrementTrackingKeyTagHandler;

/**
 * Increments the visitor's tracking key, for the component when one is given; writes nothing.
 */
public class IncrementTrackingKeyTagRenderer extends IncrementTrackingKeyTagHandler
{
	@Override
	public String doEndTag(Tag currentTag, StringBuffer currentTagTempBuffer,
			TransformContext transformParams, OutputDocument output)
	{
		// A null or empty componentURI falls back to the key-only call, so "" never reaches the
		// two-argument overload.
		if ( componentURI != null && !"".equals( componentURI ) )
		{
			new TrackingKeys().incrementKey( name, componentURI );
		}
		else
		{
			new TrackingKeys().incrementKey( name );
		}
		// The empty result removes the tag from the output.
		return "";
	}

	@Override
	public boolean requiresCodeBlock(TransformContext context, OutputDocument output, Tag currentTag)
	{
		return false;
	}
}
