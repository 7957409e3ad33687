package com.telmerex.tcdl.tags;

import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.TransformContext;

/**
 * This TagHandler sets a property on the context that encloses the tag, so the tags after it see
 * the value. It writes nothing.
 */
public class ContextPropertyTagHandler extends DefaultTagHandler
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

	@Override
	public int doStartTag(Tag currentTag, StringBuffer currentTagTempBuffer,
			TransformContext transformParams, OutputDocument output)
	{
		transformParams.getEnclosingContext().setProperty( name, value );
		return Tag.CONTINUE_TAG_EVALUATION;
	}

	@Override
	public String doEndTag(Tag currentTag, StringBuffer currentTagTempBuffer,
			TransformContext transformParams, OutputDocument output)
	{
		return "";
	}
}
