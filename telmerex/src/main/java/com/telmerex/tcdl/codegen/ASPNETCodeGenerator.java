/*
 * Produces ASP.NET markup for template constructs by reusing the tag building of TagCodeGenerator
 * with capitalized attribute names and a runat attribute on each opened tag. It also writes
 * ASP.NET import and page directives and code sections to a Writer. The base constructor calls
 * init, so the attribute map is filled and the tag prefix is read from the aspnet.tagprefix
 * property before the constructor here returns.
 */
package com.telmerex.tcdl.codegen;

import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.TransformContext;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

/**
 * Example code generator that works for ASP.NET.
 *
 * @see CodeGenerator
 */
public class ASPNETCodeGenerator extends TagCodeGenerator {

	/**
	 * Name of the transform-context property that holds the tag prefix for ASP.NET output. When it
	 * is unset, TagCodeGenerator falls back to "telmerex".
	 */
	private static final String ASPNET_TAGPREFIX = "aspnet.tagprefix";

	/**
	 * @param context the transform context.
	 * @param target  where compiled output should be expected to be placed.
	 */
	public ASPNETCodeGenerator(TransformContext context, OutputDocument target) {
		super(context, target);
	}

    @Override
	protected void init() {
		// super.init must come first because it creates the attributes map and reads the prefix;
		// putting entries before it would hit a null map.
		super.init();
		// Keys are the fixed lookup names used by TagCodeGenerator and values are the attribute
		// names actually written, so this generator writes PageURI where the JSP generator writes
		// pageURI.
		attributes.put("attributeNameBinaryURI", "BinaryURI");
		attributes.put("attributeNameComponentURI", "ComponentURI");
		attributes.put("attributeNameItemURI", "ItemURI");
		attributes.put("attributeNamePageURI", "PageURI");
		attributes.put("attributeNameTemplateURI", "TemplateURI");
		attributes.put("attributeNameLinkText", "LinkText");
		attributes.put("attributeNameLinkAttributes", "LinkAttributes");
		attributes.put("attributeNameTextOnFail", "TextOnFail");
		attributes.put("attributeNameAddAnchor", "AddAnchor");
		attributes.put("attributeNameAnchor", "Anchor");
		attributes.put("attributeNameParameters", "Parameters");
		attributes.put("attributeNameVariantID", "VariantID");
		attributes.put("attributeNameName", "Name");
		attributes.put("attributeNameType", "Type");
		attributes.put("attributeNameValue", "Value");
		attributes.put("attributeNameNegate", "Negate");
		attributes.put("attributeNameOperator", "Operator");
		attributes.put("attributeNameTaxonomyURI", "TaxonomyURI");
		attributes.put("attributeNameContextKeyword", "ContextKeyword");
		attributes.put("attributeNameShowRoot", "ShowRoot");
		attributes.put("attributeNameShowEmptyKeywords", "ShowEmptyKeywords");
		attributes.put("attributeNameShowDescription", "ShowDescription");
		attributes.put("attributeNamePageRedirect", "PageRedirect");
		attributes.put("attributeNameKeywordParameterName", "KeywordParameterName");
	}

	@Override
	protected String getTagPrefixName() {
		return ASPNET_TAGPREFIX;
	}

	@Override
	protected void startTag(StringBuffer tagBody, String tagName) {
		// Every tag opened through startTag gains this attribute, including Condition, Conditions
		// and TargetGroup, so prefix telmerex and name PageLink give <telmerex:PageLink
		// runat="server" before any other attribute is added.
		super.startTag(tagBody, tagName);
		addAttribute(tagBody, "runat", "server");
	}

	/* (non-Javadoc)
	 * @see com.telmerex.tcdl.codegen.TagCodeGenerator#generateImport(java.io.Writer, java.lang.String)
	 */
	public void generateImport(Writer output, String line) throws IOException {
		// The namespace is written as given, without escaping; for System.Text the output is <%@
		// Import namespace="System.Text"%> followed by a line separator.
		output.write("<%@ Import namespace=\"");
		output.write(line);
		output.write("\"%>");
		output.write(LINE_SEPARATOR);

	}

	public void generatorPageDirectives(Writer output, List directives) throws IOException {
		Iterator itDirectives = directives.iterator(); 
		// An empty list writes nothing at all; otherwise every entry goes into one directive,
		// separated by single spaces, so [a, b] gives <%@ Page a b%>.
		if (itDirectives.hasNext()) {
			output.write("<%@ Page ");
			while (itDirectives.hasNext()) {
				// Each entry must be a String; any other element makes this cast throw
				// ClassCastException.
				String line = (String) itDirectives.next();
				output.write(line);
				if (itDirectives.hasNext())
					output.write(" ");
			}
			output.write("%>");
			output.write(LINE_SEPARATOR);
		}
	}

    /* (non-Javadoc)
     * @see com.telmerex.tcdl.codegen.CodeGenerator#generateCodeStatements(java.io.Writer, java.lang.String, java.util.List, boolean)
     */
    public void generateCodeStatements(Writer output, String sectionName, List statements, boolean omitCodeBlock) throws IOException {
        Iterator itStatements = statements.iterator();
        // An empty statement list writes nothing, not even the start and end markers; with
        // omitCodeBlock true the lines are written bare, one per line.
        if (itStatements.hasNext()) {
            if (!omitCodeBlock) {
                //start of section
                output.write(context.getCodeBlockStartMarker());
                output.write(LINE_SEPARATOR);
            }
            //Write actual body
            while (itStatements.hasNext()) {
                String line = (String) itStatements.next();
                output.write(line);
                output.write(LINE_SEPARATOR);
            }
            if (!omitCodeBlock) {
                //finish of section
                output.write(context.getCodeBlockEndMarker());
                output.write(LINE_SEPARATOR);
            }
        }
    }

	@Override
	public boolean requiresCodeBlocks(Tag tag) {
		return false;
	}
}
