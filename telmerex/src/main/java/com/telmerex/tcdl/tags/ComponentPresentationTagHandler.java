/*
 * Turns a component presentation tag into output. The setters store the component URI, template
 * URI and type. For any type other than "Embedded", doStartTag has the context's generator write
 * dynamic presentation code into the tag's temporary buffer, and doEndTag returns that buffer. The
 * setters must run before doStartTag, because it reads the fields directly.
 */
package com.telmerex.tcdl.tags;

import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.TagHandler;
import com.telmerex.tcdl.TransformContext;
import com.telmerex.tcdl.codegen.CodeGeneratorFactory;

/**
 * This TagHandler is used to handle component presentations tags.
 */
public class ComponentPresentationTagHandler implements TagHandler
{
	protected boolean isEmbedded;
	protected String componentURI;
	protected String templateURI;
	
	public ComponentPresentationTagHandler()
	{
	}

	public void setRequiredComponentURI( String componentURI )
	{
		this.componentURI = componentURI;
	}
	
	public void setRequiredTemplateURI( String templateURI )
	{
		this.templateURI = templateURI;
	}
	
	public void setRequiredType( String type )
	{
		// The comparison is exact and case-sensitive, so "embedded" or a null type leaves
		// isEmbedded false and the presentation is treated as dynamic.
		this.isEmbedded = "Embedded".equals( type );
	}

	public int doStartTag(Tag currentTag, StringBuffer currentTagTempBuffer,
			TransformContext transformParams, OutputDocument output)
	{
		// If the component presentation to be handled is "dynamic" (i.e. not Embedded), 
		// generate the code for the dynamic component presentation. 
		if ( !isEmbedded )
		{
			// The item URI is whatever the context holds at this point, for example the value
			// stored by ContentHeaderTagHandler.doStartTag.
			CodeGeneratorFactory.getGenerator( transformParams, output ).generateDynamicComponentPresentation( currentTagTempBuffer, transformParams.getItemURI(), componentURI, templateURI );
		}
		return Tag.CONTINUE_TAG_EVALUATION;
	}
	
	public String doEndTag(Tag currentTag, StringBuffer currentTagTempBuffer,
			TransformContext transformParams, OutputDocument output)
	{
		return currentTagTempBuffer.toString();
	}

	public boolean requiresCodeBlock(TransformContext context,OutputDocument output, Tag currentTag) {
		return !isEmbedded && CodeGeneratorFactory.getGenerator( context, output ).requiresCodeBlocks( currentTag );
	}

}
