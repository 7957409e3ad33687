/*
 * Handles the page header tag. doStartTag first stores the TcmURI attribute as the context's item
 * URI, then asks the context's generator for the page header. When Tracked parsed as true, it also
 * writes a tracking header into the tag's temporary buffer. doEndTag returns that buffer as the
 * tag's output.
 */
package com.telmerex.tcdl.tags;

import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.TagHandler;
import com.telmerex.tcdl.TransformContext;
import com.telmerex.tcdl.codegen.CodeGeneratorFactory;
import com.telmerex.transformer.TCDLTransformerException;

/**
 * This TagHandler is used to handle the page header structure.
 */
public class ContentHeaderTagHandler implements TagHandler
{
	private boolean tracked;
	protected String itemURI;
	
	public ContentHeaderTagHandler()
	{
	}
	
	public void setRequiredTcmURI( String uri )
	{
		this.itemURI = uri;
	}
	
	public void setRequiredTracked( String tracked )
	{
		// Boolean.parseBoolean gives true only for "true" in any letter case; any other value,
		// including null, leaves the page untracked.
		this.tracked = Boolean.parseBoolean( tracked ); 
	}

	public int doStartTag(Tag currentTag, StringBuffer currentTagTempBuffer,
			TransformContext transformParams, OutputDocument output)
			throws TCDLTransformerException
	{
		// This must come before the generator calls, because the tracked header below reads the
		// URI back from the context.
		transformParams.setItemURI( itemURI );
		CodeGeneratorFactory.getGenerator( transformParams, output ).generatePageHeader();
		
		// generate the tracking page header for tracked pages
		if ( tracked )
		{
			CodeGeneratorFactory.getGenerator( transformParams, output ).generateWAIPageHeader( currentTagTempBuffer, transformParams.getItemURI() );
		}

		return Tag.CONTINUE_TAG_EVALUATION;
	}
	
	public String doEndTag(Tag currentTag, StringBuffer currentTagTempBuffer,
			TransformContext transformParams, OutputDocument output)
			throws TCDLTransformerException
	{
		return currentTagTempBuffer.toString();
	}

	public boolean requiresCodeBlock(TransformContext context,OutputDocument output, Tag currentTag) {
		return false;
	}
}
