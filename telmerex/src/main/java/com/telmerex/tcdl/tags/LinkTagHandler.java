/*
 * Turns a link tag into target-language code. Attribute setters store the values in protected
 * fields, which the renderer subclass reuses. At the end tag, a generator chosen from the
 * transform context and output document emits a page, component or binary link, with the trimmed
 * body as the link text. The same generator decides whether the tag needs a code block.
 */
package com.telmerex.tcdl.tags;

import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.TransformContext;
import com.telmerex.tcdl.codegen.CodeGenerator;
import com.telmerex.tcdl.codegen.CodeGeneratorFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This TagHandler handles links. The attribute <TT>type</TT> (Page, Component or Binary) selects
 * the kind of link; the tag body is the link text.
 */
public class LinkTagHandler extends DefaultTagHandler
{
	private static final Logger LOG = LoggerFactory.getLogger(LinkTagHandler.class);

	protected String type;
	protected String destination;
	protected String origin;
	protected String templateURI;
	/**
	 * Defaults to "" rather than null, so generators get an empty string when the attribute is
	 * absent.
	 */
	protected String linkAttributes = "";
	protected boolean textOnFail;
	protected String addAnchor;
	protected String variantId;
	protected String parameters;

	public void setRequiredType( String type )
	{
		this.type = type;
	}

	public void setRequiredDestination( String destination )
	{
		this.destination = destination;
	}

	public void setOrigin( String origin )
	{
		this.origin = origin;
	}

	public void setTemplateURI( String templateURI )
	{
		this.templateURI = templateURI;
	}

	public void setLinkAttributes( String linkAttributes )
	{
		this.linkAttributes = linkAttributes;
	}

	/**
	 * Boolean.parseBoolean gives true only for "true", in any case; null or any other text gives
	 * false.
	 */
	public void setTextOnFail( String textOnFail )
	{
		this.textOnFail = Boolean.parseBoolean( textOnFail );
	}

	public void setAddAnchor( String addAnchor )
	{
		// Kept as text here; it is parsed to a boolean only for component links.
		this.addAnchor = addAnchor;
	}

	public void setVariantId( String variantId )
	{
		this.variantId = variantId;
	}

	public void setParameters( String parameters )
	{
		this.parameters = parameters;
	}

	@Override
	public String doEndTag(Tag currentTag, StringBuffer currentTagTempBuffer,
			TransformContext transformParams, OutputDocument output)
	{
		CodeGenerator generator = CodeGeneratorFactory.getGenerator( transformParams, output );
		String linkText = currentTagTempBuffer.toString().trim();
		// Matching is case-sensitive, so a type of "page" falls to the default case.
		switch ( type )
		{
			case "Page":
				return generator.generatePageLink( destination, addAnchor, linkText, linkAttributes, textOnFail, parameters );
			case "Component":
				// Component links take addAnchor as a boolean, parsed like textOnFail, and take
				// their arguments in a different order from page and binary links.
				return generator.generateComponentLink( origin, destination, templateURI, Boolean.parseBoolean( addAnchor ), linkText, linkAttributes, textOnFail );
			case "Binary":
				return generator.generateBinaryLink( destination, variantId, addAnchor, linkText, linkAttributes, textOnFail );
			default:
				LOG.debug( "Couldn't match a link type to {}", type );
				// An unknown type writes nothing and only logs at debug level, so the
				// transformation continues.
				return "";
		}
	}

	@Override
	public boolean requiresCodeBlock(TransformContext context, OutputDocument output, Tag currentTag)
	{
		return CodeGeneratorFactory.getGenerator( context, output ).requiresCodeBlocks( currentTag );
	}
}
