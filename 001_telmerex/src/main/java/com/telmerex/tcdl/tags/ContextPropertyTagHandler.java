package com.telmerex.tcdl.tags;

import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.TagHandler;
import com.telmerex.tcdl.TransformContext;
import com.telmerex.transformer.TCDLTransformerException;

/**
 * This TagHandler sets a property on the context that encloses the tag, so the tags after it see
 * the value. It writes nothing.
 */
public class ContextPropertyTagHandler implements TagHandler
{
	private String name;
	private String value;

	public void setRequiredName( String name )
	{
		this.name = name;
	}

	public void setRequiredValue( String value )
	{
		this.value = value;
	}

	public int doStartTag(Tag currentTag, StringBuffer currentTagTempBuffer,
			TransformContext transformParams, OutputDocument output)
			throws TCDLTransformerException
	{
		transformParams.getEnclosingContext().setProperty( name, value );
		return 0;
	}

	public String doEndTag(Tag currentTag, StringBuffer currentTagTempBuffer,
			TransformContext transformParams, OutputDocument output)
			throws TCDLTransformerException
	{
		return "";
	}

	public boolean requiresCodeBlock(TransformContext context, OutputDocument output, Tag currentTag)
	{
		return false;
	}
}
