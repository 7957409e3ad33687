/*
 * Produces JSP markup for template constructs by reusing the tag building of TagCodeGenerator with
 * camelCase attribute names. It also writes JSP page directives and code sections to a Writer.
 * Unlike the ASP.NET generator it adds no runat attribute, and its tag prefix comes from the
 * jsp.tagprefix property, read during the base constructor's call to init.
 */
package com.telmerex.tcdl.codegen;

import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.TransformContext;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

/**
 * Example code generator that works for JSP.
 *
 * @see CodeGenerator
 */
public class JSPTagCodeGenerator extends TagCodeGenerator {

	/**
	 * Name of the transform-context property that holds the tag prefix for JSP output. When it is
	 * unset, the prefix falls back to "telmerex".
	 */
	private static final String JSP_TAGPREFIX = "jsp.tagprefix";

	/**
	 * @param context the transform context.
	 * @param target  where compiled output should be expected to be placed.
	 */
	public JSPTagCodeGenerator(TransformContext context, OutputDocument target) {
		super(context, target);
	}

    @Override
	protected void init() {
		// Must run first, since it creates the map these entries go into; the base constructor
		// calls this override during construction.
		super.init();
		// Values are the attribute names actually written, camelCase here where the ASP.NET
		// generator capitalizes them; a key that lookupAttribute asks for but that is missing here
		// gives an empty attribute name.
		attributes.put("attributeNameBinaryURI", "binaryURI");
		attributes.put("attributeNameComponentURI", "componentURI");
		attributes.put("attributeNameItemURI", "itemURI");
		attributes.put("attributeNamePageURI", "pageURI");
		attributes.put("attributeNameTemplateURI", "templateURI");
		attributes.put("attributeNameLinkText", "linkText");
		attributes.put("attributeNameLinkAttributes", "linkAttributes");
		attributes.put("attributeNameTextOnFail", "textOnFail");
		attributes.put("attributeNameAddAnchor", "addAnchor");
		attributes.put("attributeNameAnchor", "anchor");
		attributes.put("attributeNameParameters", "parameters");
		attributes.put("attributeNameVariantID", "variantID");
		attributes.put("attributeNameName", "name");
		attributes.put("attributeNameType", "type");
		attributes.put("attributeNameValue", "value");
		attributes.put("attributeNameNegate", "negate");
		attributes.put("attributeNameOperator", "operator");
		attributes.put("attributeNameTaxonomyURI", "taxonomyURI");
		attributes.put("attributeNameContextKeyword", "contextKeyword");
		attributes.put("attributeNameShowRoot", "showRoot");
		attributes.put("attributeNameShowEmptyKeywords", "showEmptyKeywords");
		attributes.put("attributeNameShowDescription", "showDescription");
		attributes.put("attributeNamePageRedirect", "pageRedirect");
		attributes.put("attributeNameKeywordParameterName", "keywordParameterName");
	}

	@Override
	protected String getTagPrefixName() {
		return JSP_TAGPREFIX;
	}

	/* (non-Javadoc)
	 * @see com.telmerex.tcdl.codegen.TagCodeGenerator#generateImport(java.io.Writer, java.lang.String)
	 */
	public void generateImport(Writer output, String line) throws IOException {
		// The import is written unescaped inside the quotes; java.util.List gives <%@ page
		// import="java.util.List"%> followed by a line separator.
		output.write("<%@ page import=\"");
		output.write(line);
		output.write("\"%>");
		output.write(LINE_SEPARATOR);

	}

	public void generatorPageDirectives(Writer output, List directives) throws IOException {
		Iterator itDirectives = directives.iterator(); 
		// Nothing is written for an empty list; otherwise all entries go into one page directive,
		// joined by single spaces, with no space before the closing %>.
		if (itDirectives.hasNext()) {
			output.write("<%@ page ");
			while (itDirectives.hasNext()) {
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
        // An empty list writes nothing, markers included; otherwise the start and end markers from
        // the context surround the lines unless omitCodeBlock is true.
        if (itStatements.hasNext()) {
            if (!omitCodeBlock) {
                //start of section
                output.write(context.getCodeBlockStartMarker());
                output.write(LINE_SEPARATOR);
            }
            //Write actual body
            while (itStatements.hasNext()) {
                // Each statement is cast to String and followed by its own line separator.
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

}
