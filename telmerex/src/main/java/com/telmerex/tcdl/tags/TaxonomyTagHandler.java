/*
 * Generates a taxonomy control. The setters override the defaults for the taxonomy URI, context
 * keyword, display flags, redirect page and keyword parameter name. doStartTag passes all of these
 * to the context's generator, which writes into the tag's temporary buffer, and doEndTag returns
 * that buffer. Every setter must run before doStartTag, since that is the only place the fields
 * are read.
 */
package com.telmerex.tcdl.tags;

import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.TagHandler;
import com.telmerex.tcdl.TransformContext;
import com.telmerex.tcdl.codegen.CodeGeneratorFactory;
import com.telmerex.transformer.TCDLTransformerException;

/**
 * This TagHandler handles Taxonomy tags.
 */
public class TaxonomyTagHandler implements TagHandler
{
	/**
	 * No default is set here, so an absent attribute reaches the generator as null.
	 */
	protected String taxonomyURI;
	protected String contextKeyword;
	/**
	 * The default is true, so leaving the attribute out differs from giving any value other than
	 * "true", which Boolean.parseBoolean turns into false.
	 */
	protected boolean showRoot=true;
	protected boolean showEmptyKeywords=true;
	/**
	 * The defaults are an empty redirect and "Keyword" as the parameter name; calling a setter
	 * with null replaces them with null.
	 */
	protected String pageRedirect="";
	protected String keywordParameterName="Keyword";
	protected boolean showDescription=false;

	public int doStartTag(Tag currentTag, StringBuffer currentTagTempBuffer,
			TransformContext transformParams, OutputDocument output)
			throws TCDLTransformerException
	{
        CodeGeneratorFactory.getGenerator( transformParams, output ).generateTaxonomy( currentTagTempBuffer, taxonomyURI, contextKeyword, showRoot, showEmptyKeywords, showDescription, pageRedirect, keywordParameterName );

        return Tag.CONTINUE_TAG_EVALUATION;
	}

	public String doEndTag(Tag currentTag, StringBuffer currentTagTempBuffer,
			TransformContext transformParams, OutputDocument output)
			throws TCDLTransformerException
	{
		return currentTagTempBuffer.toString();	
	}

	public boolean requiresCodeBlock(TransformContext context,OutputDocument output, Tag currentTag)
	{
        // This defers to the same generator that doStartTag uses, so the two stay consistent for a
        // given context and output.
        return CodeGeneratorFactory.getGenerator( context, output ).requiresCodeBlocks( currentTag ); 
	}

	public void setTaxonomyURI( String taxonomyURI )
	{
		this.taxonomyURI = taxonomyURI;
	}

	public void setPageRedirect( final String pageRedirect )
	{
		this.pageRedirect = pageRedirect;
	}

	public void setKeywordParameterName( final String keywordParameterName )
	{
		this.keywordParameterName = keywordParameterName;
	}

	public void setContextKeyword( String contextKeyword )
	{
		this.contextKeyword = contextKeyword;
	}

	public void setShowRoot( String showRoot )
	{
		this.showRoot = Boolean.parseBoolean( showRoot );
	}

	public void setShowEmptyKeywords( String showEmptyKeywords )
	{
		this.showEmptyKeywords = Boolean.parseBoolean( showEmptyKeywords );
	}

	public void setShowDescription( String showDescription )
	{
		this.showDescription = Boolean.parseBoolean( showDescription );
	}
}
