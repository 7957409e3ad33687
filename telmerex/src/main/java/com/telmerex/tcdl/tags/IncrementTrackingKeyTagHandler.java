/*
 * Emits code for a tracking key. The setters store the key name and the optional TcmURI, and
 * doStartTag only continues evaluation. doEndTag returns the generator's text for the key as the
 * tag's output. The tag body collected in the temporary buffer is not part of that result.
 */
package com.telmerex.tcdl.tags;

import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.TagHandler;
import com.telmerex.tcdl.TransformContext;
import com.telmerex.tcdl.codegen.CodeGeneratorFactory;
import com.telmerex.transformer.TCDLTransformerException;

/**
 * This TagHandler is used to handle trackings keys.
 * It supports the attributes <TT>Name</TT> and <TT>TcmURI</TT>.
 */
public class IncrementTrackingKeyTagHandler implements TagHandler
{
	protected String name;
	protected String componentURI;
	
	public IncrementTrackingKeyTagHandler()
	{
	}
	
	public void setRequiredName( String name )
	{
		this.name = name;
	}
	
	public void setTcmURI( String componentURI )
	{
		// This stays null when no TcmURI attribute is given, and it is then passed to the
		// generator as null.
		this.componentURI = componentURI;
	}
	
	public int doStartTag(Tag currentTag, StringBuffer currentTagTempBuffer,
			TransformContext transformParams, OutputDocument output)
			throws TCDLTransformerException
	{
		return Tag.CONTINUE_TAG_EVALUATION;
	}
	
	public String doEndTag(Tag currentTag, StringBuffer currentTagTempBuffer,
			TransformContext transformParams, OutputDocument output)
			throws TCDLTransformerException
	{
		return CodeGeneratorFactory.getGenerator( transformParams, output ).generateIncrementTrackingKey( name, componentURI );	
	}

	public boolean requiresCodeBlock(TransformContext context,OutputDocument output, Tag currentTag) {
		// Whether a code block is needed is left to the generator chosen for this context and tag.
		return CodeGeneratorFactory.getGenerator( context, output ).requiresCodeBlocks( currentTag );
	}
}
