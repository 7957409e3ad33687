/*
 * Turns TCDL tag operations into JScript for ASP pages. Output goes two ways. Inline snippets are
 * appended to a caller's StringBuffer or returned as strings. Page-level lines are registered on
 * target through ensureDependency, under the sections tcdl.directives, tcdl.declaration,
 * tcdl.initialization and tcdl.finalization. Each inline snippet refers to script variables whose
 * declaration and creation are registered in the same call, so a snippet always comes with its
 * setup. generatorPageDirectives and generateCodeStatements later write those collected sections
 * to a Writer, and escapeMethodParameter quotes user text for every generated string literal.
 */
package com.telmerex.tcdl.codegen;

import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.TransformContext;
import com.telmerex.tcdl.tags.TargetGroupTagHandler;
import com.telmerex.util.FileUtils;
import com.telmerex.util.StringUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JScriptCodeGenerator implements CodeGenerator
{
	/**
	 * Supplies the item URI, publication URI, configuration properties and the code block markers
	 * used by the generated output.
	 */
	private TransformContext	context;
	/**
	 * Collects setup lines by section name; the section string chosen in each ensureDependency
	 * call decides where in the page a line ends up.
	 */
	private OutputDocument		target;

	// Numeric operator conversions for JScript
	private static Map			numericOperatorConversions			= new HashMap();

	static
	{
		numericOperatorConversions.put("<",		" < ");
		numericOperatorConversions.put(">",		" > ");
		numericOperatorConversions.put("<>",	" != ");
		numericOperatorConversions.put("=",		" == ");
	}

	// ========================================================================
	private static final String	WAI_ASSEMBLER_CLASS							= "cd_wai.ComponentPresentationAssembler";
	/**
	 * These names appear both in the registered declarations and in the generated call sites, so
	 * each constant keeps the two in step.
	 */
	private static final String	WAI_ASSEMBLER_VARIABLE						= "cpAssembler";
	private static final String	WAI_PAGE_CLASS								= "cd_wai.ASPPage";
	private static final String	WAI_PAGE_VARIABLE							= "waiPage";

	private static final String	WAI_TRACKINGKEYS_VARIABLE					= "trackingKeys";
	private static final String	WAI_CUSTOMERCHARACTERISTICS_VARIABLE		= "customerCharacteristics";

	private static final String	WAI_TAXONOMY_ASSEMBLER_CLASS				= "cd_wai.TaxonomyAssembler";
	private static final String	WAI_TAXONOMY_ASSEMBLER_VARIABLE				= "taxonomyAssembler";

	//	Link variable information
	private static final String	BINARYLINK_CLASS							= "cd_link.BinaryLink";
	private static final String	BINARYLINK_VARIABLE							= "binaryLink";

	private static final String	PAGELINK_CLASS								= "cd_link.PageLink";
	private static final String	PAGELINK_VARIABLE							= "pageLink";

	private static final String	COMPONENTLINK_CLASS							= "cd_link.ComponentLink";
	private static final String	COMPONENTLINK_VARIABLE						= "compLink";

	// ========================================================================
	public JScriptCodeGenerator(TransformContext context, OutputDocument output)
	{
		this.context = context;
		target = output;
	}

	// ========================================================================
	// CodeGenerator interface

	public void generateDynamicComponentPresentation
	(
		StringBuffer tagBody, String pageURI,
		String componentURI, String templateURI
	)
	{
		// A null, empty or blank pageURI yields an empty argument, so the call becomes
		// initPageURI(); a value such as x becomes initPageURI("x").
		String constructorValue = (pageURI != null && pageURI.trim().length() > 0) ?
        		"\"" + pageURI + "\"" : "";

		// Ensure dependencies on various initialization / finalization tasks
		target.ensureDependency("tcdl.directives", "Language=\"Javascript\"");
		target.ensureDependency("tcdl.declaration", "var " + WAI_ASSEMBLER_VARIABLE + ";");
		// The object is created before initPageURI is called on it; both lines go to the same
		// section in this order.
		target.ensureDependency("tcdl.initialization", WAI_ASSEMBLER_VARIABLE + " = Server.CreateObject(\"" + WAI_ASSEMBLER_CLASS + "\");");
		target.ensureDependency("tcdl.initialization", WAI_ASSEMBLER_VARIABLE + ".initPageURI(" + constructorValue + ");");

		// Write the itemTag locator
		tagBody.append("Response.Write(").append(WAI_ASSEMBLER_VARIABLE).append(".getContent(");
		tagBody.append('"').append(componentURI).append('"');
		tagBody.append(",\"").append(templateURI).append('"');
		tagBody.append("));");
	}

	public void generateWAIPageHeader(StringBuffer tagBody, String itemURI)
	{
		// Use the itemURI from context, but fall back to "tcm:0-0-0":
		String pageURI = context.getItemURI();
		// The itemURI argument is not read; only an exactly empty context value is replaced by the
		// fallback.
		if ("".equals(pageURI))
			pageURI = "tcm:0-0-0";

		target.ensureDependency("tcdl.directives", "Language=\"Javascript\"");
		target.ensureDependency("tcdl.declaration", "var " + WAI_PAGE_VARIABLE + ";");
		target.ensureDependency("tcdl.declaration", "var " + WAI_TRACKINGKEYS_VARIABLE + ";");
		target.ensureDependency("tcdl.declaration", "var " + WAI_CUSTOMERCHARACTERISTICS_VARIABLE + ";");
		// The page object is created and initialized before trackingKeys and
		// customerCharacteristics are read from it, so these initialization lines depend on their
		// order.
		target.ensureDependency("tcdl.initialization", WAI_PAGE_VARIABLE + " = Server.CreateObject(\"" + WAI_PAGE_CLASS + "\");");
		target.ensureDependency("tcdl.initialization", WAI_PAGE_VARIABLE + ".init(\"" + pageURI + "\");");
		target.ensureDependency("tcdl.initialization", WAI_TRACKINGKEYS_VARIABLE + " = " + WAI_PAGE_VARIABLE + ".getTrackingKeys();");
		target.ensureDependency("tcdl.initialization", WAI_CUSTOMERCHARACTERISTICS_VARIABLE + " = " + WAI_PAGE_VARIABLE + ".getCustomerCharacteristics();");
		// The finalization lines call executeUpdate on both collections read during
		// initialization.
		target.ensureDependency("tcdl.finalization", WAI_TRACKINGKEYS_VARIABLE + ".executeUpdate();");
		target.ensureDependency("tcdl.finalization", WAI_CUSTOMERCHARACTERISTICS_VARIABLE + ".executeUpdate();");
	}

	public void generateImport(Writer output, String line) throws IOException
	{
		// No imports are written for JScript
	}

	// Write the page directives as a single <%@ ... %> line
	public void generatorPageDirectives(Writer output, List directives) throws IOException
	{
		Iterator itDirectives = directives.iterator();
		// With no directives nothing is written, not even an empty tag; the list
		// ["Language=\"Javascript\""] gives <%@ Language="Javascript" %> followed by a line
		// separator.
		if (itDirectives.hasNext())
		{
			output.write("<%@ ");
			while (itDirectives.hasNext())
			{
				String line = (String) itDirectives.next();
				output.write(line);
				output.write(" ");
			}
			output.write("%>");
			output.write(FileUtils.LINE_SEPARATOR);
		}
	}

	// Write a codeStatement section
	public void generateCodeStatements
	(
		Writer output, String sectionName,
		List statements, boolean omitCodeBlock
	)
		throws IOException
	{
		Iterator itStatements = statements.iterator();
		// An empty list writes nothing, not even the markers; with omitCodeBlock set, the
		// statements are written bare, one per line.
		if (itStatements.hasNext())
		{
			if (!omitCodeBlock)
			{
				output.write(context.getCodeBlockStartMarker());
				output.write(FileUtils.LINE_SEPARATOR);
			}
			while (itStatements.hasNext())
			{
				String line = (String) itStatements.next();
				output.write(line);
				output.write(FileUtils.LINE_SEPARATOR);
			}
			if (!omitCodeBlock)
			{
				output.write(context.getCodeBlockEndMarker());
				output.write(FileUtils.LINE_SEPARATOR);
			}
		}
	}

	public void generateTargetGroupCondition
	(
		StringBuffer buffer, String type,
		String operator, boolean negate, String name, String value
	)
	{
		// Registers the page, tracking key and customer characteristic setup that the condition
		// refers to; generateWAIPageHeader appends nothing to buffer itself.
		generateWAIPageHeader(buffer, context.getItemURI());

		buffer.append(" ");

		// A negated condition comes out as " ! (...)", so the symbol applies to the whole
		// parenthesized test.
		if (negate)
			buffer.append(getNegationSymbol()).append(" ");

		buffer.append("(");

		String method = null;
		// The numeric check is made first, so a token in the conversion map is never matched
		// against the string operators below.
		boolean isNumericOperation = numericOperatorConversions.containsKey(operator);

		// The type selects the collection read, getKey on tracking keys or getValue on customer
		// characteristics; the name is escaped into a string literal.
		if (type.equals("TrackingKey"))
			method = WAI_TRACKINGKEYS_VARIABLE + ".getKey(\""
            		+ escapeMethodParameter(name) + "\")";
		else if (type.equals("CustomerCharacteristic"))
			method = WAI_CUSTOMERCHARACTERISTICS_VARIABLE + ".getValue(\""
            		+ escapeMethodParameter(name) + "\")";

		if (isNumericOperation)
		{
			// The value is appended unquoted, so JScript compares it as a number; operator "<"
			// with value 5 gives (trackingKeys.getKey("k") < 5).
			buffer.append(method).append(numericOperatorConversions.get(operator));
			buffer.append(value);
		}
		else if ("equals".equals(operator))
		{
			// Compares with a quoted, escaped string; value a gives <method> == "a".
			buffer.append(method).append(" == \"").append(escapeMethodParameter(value)).append("\"");
		}
		else if ("contains".equals(operator))
		{
			// The test passes when indexOf finds the value at any position, giving
			// <method>.indexOf("a") != -1.
			buffer.append(method).append(".indexOf(\"").append(escapeMethodParameter(value)).append("\") != -1");
		}
		else if ("startswith".equals(operator))
		{
			// The test passes only when the value is found at position 0.
			buffer.append(method).append(".indexOf(\"").append(escapeMethodParameter(value)).append("\") == 0");
		}
		else if ("endswith".equals(operator))
		{
			// This compares the last match position to the full length minus the value length. For
			// value "abc" the output is lastIndexOf("abc") == <method>.length - 3.
			buffer.append(method).append(".lastIndexOf(\"").append(escapeMethodParameter(value)).append("\") == ");
			buffer.append(method).append(".length - ").append(value.length());
		}

		buffer.append(")");
	}

	public String convertTargetGroupOperator(String operator)
	{
		// Only the exact string "AND" maps to &&; any other value, including null or "and", gives
		// ||.
		return "AND".equals(operator) ? "&&" : "||";
	}

	public String generateTargetGroupIf(TargetGroupTagHandler.Conditions conditions, String ifBody)
	{
		// The conditions render themselves with context and target, and the body is wrapped in
		// braces with line separators around it.
		return " if" + conditions.toString(context, target) + " { " + FileUtils.LINE_SEPARATOR + ifBody + " } " + FileUtils.LINE_SEPARATOR;
	}

	public String getNegationSymbol()
	{
		return "!";
	}

	public String getAlwaysFalseExpression()
	{
		return "false";
	}

	public void generatePageHeader()
	{
		// Nothing to generate
	}

	public String generateIncrementTrackingKey(String name, String componentURI)
	{
		StringBuffer result = new StringBuffer();

		// Registers the page setup so that trackingKeys exists; nothing is appended to result by
		// this call, so the returned text starts with the variable name.
		generateWAIPageHeader(result, context.getItemURI());
		result.append(WAI_TRACKINGKEYS_VARIABLE);
		// A non-empty componentURI gives trackingKeys.IncrementKeyForComponent("k", "c"); a null
		// or empty one gives trackingKeys.IncrementKey("k").
		if (componentURI != null && !"".equals(componentURI))
		{
			result.append(".IncrementKeyForComponent(\"");
			result.append(escapeMethodParameter(name));
			result.append("\", \"");
			result.append(componentURI);
			result.append("\");");
		}
		else
		{
			result.append(".IncrementKey(\"");
			result.append(escapeMethodParameter(name));
			result.append("\");");
		}

		return result.toString();
	}

	/**
	 * The cache key is the lowercased class name. For "cd_link.PageLink" the key is
	 * Application("telmerex.cd_link.pagelink"). A page reuses the object an earlier request stored
	 * and creates it only when that entry is null.
	 */
	private static String getGlobalLink(String variableName, String objectName)
	{
		// Reuse the link object cached in Application state, creating and
		// caching it on first use.
		return variableName + " = Application(\"telmerex." + objectName.toLowerCase() + "\");\r\n"
				+ "if(" + variableName + " == null) {\r\n"
				+ "\t" + variableName + " = Server.CreateObject(\"" + objectName + "\");\r\n"
				+ "\tApplication(\"telmerex." + objectName.toLowerCase() + "\") = " + variableName + ";\r\n"
				+ "}";
	}

	public String generateBinaryLink
	(
		String binaryURI, String variantId,
		String addAnchor, String linkText,
		String linkAttributes, boolean textOnFail
	)
	{
		target.ensureDependency("tcdl.declaration", "var " + BINARYLINK_VARIABLE + ";");
		// Only the property value "true" selects the Application-cached link object; any other
		// value, or the "" default when unset, creates a new object on each page.
		if ("true".equals(context.getProperty("tcdl.asp.global.links", "")))
			target.ensureDependency("tcdl.initialization", getGlobalLink(BINARYLINK_VARIABLE, BINARYLINK_CLASS));
		else
			target.ensureDependency("tcdl.initialization", BINARYLINK_VARIABLE + " = Server.CreateObject(\"" + BINARYLINK_CLASS + "\");");

		StringBuffer result = new StringBuffer();

		// Arguments are passed in this order: publication, binary, anchor, link text, attributes,
		// textOnFail, variant; the binary URI is not escaped.
		result.append("Response.Write(").append(BINARYLINK_VARIABLE).append(".GetLinkAsString(");
		result.append('"').append(context.getPublicationURI().toString()).append('"').append(',');
		result.append('"').append(binaryURI).append('"').append(',');
		result.append('"').append(escapeMethodParameter(addAnchor)).append('"').append(',');
		result.append('"').append(escapeMethodParameter(linkText)).append('"').append(',');
		result.append('"').append(escapeMethodParameter(linkAttributes)).append('"').append(',');
		result.append((textOnFail ? "true" : "false")).append(',');
		result.append('"').append(escapeMethodParameter(variantId)).append('"');
		result.append("));");

		return result.toString();
	}

	public String generateComponentLink
	(
		String pageURI, String componentURI,
		String templateURI, boolean addAnchor,
		String linkText, String linkAttributes,
		boolean textOnFail
	)
	{
		target.ensureDependency("tcdl.declaration", "var " + COMPONENTLINK_VARIABLE + ";");
		if ("true".equals(context.getProperty("tcdl.asp.global.links", "")))
			target.ensureDependency("tcdl.initialization", getGlobalLink(COMPONENTLINK_VARIABLE, COMPONENTLINK_CLASS));
		else
			target.ensureDependency("tcdl.initialization", COMPONENTLINK_VARIABLE + " = Server.CreateObject(\"" + COMPONENTLINK_CLASS + "\");");

		StringBuffer result = new StringBuffer();

		// Unlike the binary link, attributes come before link text here, and addAnchor is the last
		// argument as a boolean literal rather than a quoted string.
		result.append("Response.Write(").append(COMPONENTLINK_VARIABLE).append(".GetLinkAsString(");
		result.append('"').append(context.getPublicationURI().toString()).append('"').append(',');
		result.append('"').append(pageURI).append('"').append(',');
		result.append('"').append(componentURI).append('"').append(',');
		result.append('"').append(templateURI).append('"').append(',');
		result.append('"').append(escapeMethodParameter(linkAttributes)).append('"').append(',');
		result.append('"').append(escapeMethodParameter(linkText)).append('"').append(',');
		result.append((textOnFail ? "true" : "false")).append(',');
		result.append((addAnchor ? "true" : "false"));
		result.append("));");

		return result.toString();
	}

	public String generatePageLink
	(
		String pageURI, String addAnchor,
		String linkText, String linkAttributes,
		boolean textOnFail, String parameters
	)
	{
		target.ensureDependency("tcdl.declaration", "var " + PAGELINK_VARIABLE + ";");
		if ("true".equals(context.getProperty("tcdl.asp.global.links", "")))
			target.ensureDependency("tcdl.initialization", getGlobalLink(PAGELINK_VARIABLE, PAGELINK_CLASS));
		else
			target.ensureDependency("tcdl.initialization", PAGELINK_VARIABLE + " = Server.CreateObject(\"" + PAGELINK_CLASS + "\");");

		StringBuffer result = new StringBuffer();

		// Six arguments are always written: publication, page, anchor, attributes, link text and
		// textOnFail.
		result.append("Response.Write(").append(PAGELINK_VARIABLE).append(".GetLinkAsString(");
		result.append('"').append(context.getPublicationURI().toString()).append('"').append(',');
		result.append('"').append(pageURI).append('"').append(',');
		result.append('"').append(escapeMethodParameter(addAnchor)).append('"').append(',');
		result.append('"').append(escapeMethodParameter(linkAttributes)).append('"').append(',');
		result.append('"').append(escapeMethodParameter(linkText)).append('"').append(',');
		result.append((textOnFail ? "true" : "false"));

		// A seventh quoted argument is added only when parameters is not empty; otherwise the call
		// closes after textOnFail.
		if (StringUtils.isNotEmpty(new String[]{parameters}))
			result.append(',').append('"').append(escapeMethodParameter(parameters)).append('"');

		result.append("));");

		return result.toString();
	}

	public void generateTaxonomy
	(
		StringBuffer tagBody, String taxonomyURI,
		String contextKeyword, boolean showRoot,
		boolean showEmptyKeywords, boolean showDescription,
		String pageRedirect, String keywordParameterName
	)
	{
		// Ensure dependencies on various initialization / finalization tasks
		target.ensureDependency("tcdl.directives", "Language=\"Javascript\"");
		target.ensureDependency("tcdl.declaration", "var " + WAI_TAXONOMY_ASSEMBLER_VARIABLE + ";");
		target.ensureDependency("tcdl.initialization",
            WAI_TAXONOMY_ASSEMBLER_VARIABLE + " = Server.CreateObject(\"" + WAI_TAXONOMY_ASSEMBLER_CLASS + "\");");

		// Write the itemTag locator
		tagBody.append("Response.Write(").append(WAI_TAXONOMY_ASSEMBLER_VARIABLE).append(".AssembleTaxonomy(");
		// The taxonomy URI is inserted as given; the keyword, redirect and parameter name texts
		// are escaped.
		tagBody.append('"').append(taxonomyURI).append("\",");
		tagBody.append('"').append(escapeMethodParameter(contextKeyword)).append("\",");
		// StringBuffer.append(boolean) writes the JScript literals true or false, so these three
		// arguments are unquoted.
		tagBody.append(showRoot).append(",");
		tagBody.append(showEmptyKeywords).append(",");
		tagBody.append(showDescription).append(",");
		tagBody.append('"').append(escapeMethodParameter(pageRedirect)).append("\",");
		tagBody.append('"').append(escapeMethodParameter(keywordParameterName)).append("\"));");
	}

	/**
	 * Escape double quotes, backslashes and line breaks in the parameter
	 * when generating a string literal in code.
	 *
	 * @param parameter User parameter text in the {@code <tcdl:linkText>}, binary file name etc
	 * @return Escaped parameter string, or an empty string if the parameter is null
	 */
	public String escapeMethodParameter(String parameter)
	{
		String result = "";
		if (parameter != null)
		{
			// The input length is only the starting capacity; each escaped character adds one
			// more.
			StringBuffer buf = new StringBuffer(parameter.length());
			for (int i = 0; i < parameter.length(); i++)
			{
				char c = parameter.charAt(i);
				// Each character is checked once, so the order of the tests does not matter; input
				// a"b gives a\"b, and a backslash is doubled so it cannot end the literal early.
				if (c == '"')
					buf.append("\\\"");
				else if (c == '\n')
					buf.append("\\n");
				else if (c == '\r')
					buf.append("\\r");
				else if (c == '\\')
					buf.append("\\\\");
				else
					buf.append(c);
			}
			result = buf.toString();
		}
		return result;
	}

	public boolean requiresCodeBlocks(Tag tag)
	{
		// Every tag is reported as needing code blocks, whatever the tag.
		return true;
	}

}
