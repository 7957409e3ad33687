package com.telmerex.tcdl.tags;

import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.TagHandler;
import com.telmerex.tcdl.TransformContext;
import com.telmerex.transformer.TCDLTransformerException;

/**
 * A 'Dependency' tag adds, ensures or removes a value in a section of the output document's dependencies.
 * 
 * If Remove is "true" the value is removed. Otherwise, if Unique is "true" (the default) the value is
 * ensured to be present, and if Unique is anything else the value is added.
 */
public class DependencyTagHandler implements TagHandler
{
	private String section;
	private String value;
	/**
	 * Defaults to true, so omitting Unique ensures the value. Once Unique is given, anything other
	 * than "true" (in any case) switches to a plain add.
	 */
	private boolean ensure = true;
	private boolean remove = false;
	
	public DependencyTagHandler()
	{
	}
	
	public void setRequiredSection( String requiredSection )
	{
		this.section = requiredSection;
	}
	
	public void setRequiredValue( String requiredValue )
	{
		this.value = requiredValue;
	}

	public void setUnique( String flag )
	{
		this.ensure = Boolean.parseBoolean( flag ); 
	}

	public void setRemove( String flag )
	{
		this.remove = Boolean.parseBoolean( flag ); 
	}
	
	public int doStartTag(Tag currentTag, StringBuffer currentTagTempBuffer, TransformContext transformParams, OutputDocument output) throws TCDLTransformerException
	{
		// Remove takes precedence: when it is "true", Unique is ignored.
		if ( remove )
		{
			output.removeDependency( section, value );
		}
		else if ( ensure )
		{
			output.ensureDependency( section, value );
		}
		else
		{
			output.addDependency( section, value );
		}
		return Tag.CONTINUE_TAG_EVALUATION;
	}
	
	public String doEndTag(Tag currentTag, StringBuffer currentTagTempBuffer, TransformContext transformParams, OutputDocument output) throws TCDLTransformerException
	{
		// Returns null rather than the buffer, so the body buffer is not passed back.
		return null;
	}

	public boolean requiresCodeBlock(TransformContext context,OutputDocument output, Tag currentTag) {
		return false;
	}	

}
