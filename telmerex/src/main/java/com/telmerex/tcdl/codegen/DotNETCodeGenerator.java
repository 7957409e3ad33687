/*
 * Builds the C# and ASP.NET text for generated pages. Each tag method either appends a statement
 * to a caller's buffer or returns it as a string. Alongside that statement it registers the
 * import, declaration, initialization and finalization lines it relies on with the output
 * document, under the section names "tcdl.imports", "tcdl.declaration", "tcdl.initialization" and
 * "tcdl.finalization". The page is then written through generateImport, generatorPageDirectives
 * and generateCodeStatements. Target group conditions call generateWAIPageHeader before they
 * register helpers whose constructors take the waiPage variable.
 */
package com.telmerex.tcdl.codegen;

import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.TransformContext;
import com.telmerex.tcdl.tags.TargetGroupTagHandler;
import com.telmerex.util.FileUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class implements the <code>CodeGenerator</code> interface for the C# language.
 * It is responsible for generating all necessary code-level statements which then are used
 * in the generated output page.
 */
public class DotNETCodeGenerator implements CodeGenerator
{
	
	/*
	 * Maps to store the necessary conversion between the target group criteria format and the C# code.
	 */
	protected static Map nonNumericOperatorConversions;
	/**
	 * Maps the comparison operators that call for a numeric comparison to a C# infix operator
	 * padded with spaces. Any operator not in this map is looked up in
	 * nonNumericOperatorConversions instead.
	 */
	protected static Map numericOperatorConversions;
	
	/**
	 * Supplies the current item URI and the markers written around code blocks.
	 */
	protected TransformContext context;
	/**
	 * Receives every dependency line registered by the tag methods, keyed by section name.
	 */
	protected OutputDocument target;
	
	
	/*
	 * Static initializer which creates the maps and initializes them with the conversion rules.
	 */
	static
	{
		nonNumericOperatorConversions = new HashMap();
		numericOperatorConversions = new HashMap();
		
		// Each value is a two-element array holding the text placed before and after the escaped
		// comparison value. For example, contains with abc produces .IndexOf("abc") >= 0, appended
		// directly after the left operand.
		nonNumericOperatorConversions.put("contains", new String[] {".IndexOf(\"", "\") >= 0"});
		nonNumericOperatorConversions.put("startswith", new String[] {".StartsWith(\"", "\")"});
		nonNumericOperatorConversions.put("equals", new String[] {".Equals(\"", "\")"});
		nonNumericOperatorConversions.put("endswith", new String[] {".EndsWith(\"", "\")"});
		
		// The criteria operator <> becomes != and = becomes ==, while < and > keep their symbol.
		numericOperatorConversions.put("<", " < ");
		numericOperatorConversions.put(">", " > ");
		numericOperatorConversions.put("<>", " != ");
		numericOperatorConversions.put("=", " == ");
	}
	
	
	/**
	 * Registered in the tcdl.imports section, which generateImport renders as an Import directive.
	 */
	private static final String WAI_IMPORT = "Telmerex.ContentDelivery.WAI";
	
	private static final String WAI_ASSEMBLER_CLASS = "ComponentPresentationAssembler";
	private static final String WAI_ASSEMBLER_VARIABLE = "componentPresentationAssembler";
	/**
	 * Declared as null so the variable exists at page scope before the initialization section
	 * assigns it and the finalization section disposes it.
	 */
	private static final String WAI_ASSEMBLER_DECLARATION =
				WAI_ASSEMBLER_CLASS + " " + WAI_ASSEMBLER_VARIABLE + " = null;";
	
	private static final String WAI_PAGE_CLASS = "WAIPage";
	private static final String WAI_PAGE_VARIABLE = "waiPage";
	
	private static final String WAI_TRACKINGKEYS_CLASS = "TrackingKeys";
	private static final String WAI_TRACKINGKEYS_VARIABLE = "trackingKeys";
	
	private static final String WAI_CUSTOMERCHARACTERISTICS_CLASS = "CustomerCharacteristics";
	private static final String WAI_CUSTOMERCHARACTERISTICS_VARIABLE = "customerCharacteristics";

	private static final String WAI_TAXONOMY_ASSEMBLER_CLASS = "TaxonomyAssembler";
	private static final String WAI_TAXONOMY_ASSEMBLER_VARIABLE = "taxonomyAssembler";
	/**
	 * Follows the same declare-as-null, initialize and then dispose pattern as the presentation
	 * assembler.
	 */
	private static final String WAI_TAXONOMY_ASSEMBLER_DECLARATION =
		WAI_TAXONOMY_ASSEMBLER_CLASS + " " + WAI_TAXONOMY_ASSEMBLER_VARIABLE + " = null;";
	
	private static final String LINKING_IMPORT = "Telmerex.ContentDelivery.Linking";
	
	private static final String BINARYLINK_CLASS = "BinaryLink";
	private static final String BINARYLINK_VARIABLE = "binaryLink";
	
	private static final String PAGELINK_CLASS = "PageLink";
	private static final String PAGELINK_VARIABLE = "pageLink";
	
	private static final String COMPONENTLINK_CLASS = "ComponentLink";
	private static final String COMPONENTLINK_VARIABLE = "componentLink";
	
	
	/**
	 * Constructs a new code generator for the given transform context and output document.
	 */
	public DotNETCodeGenerator(TransformContext context, OutputDocument output)
	{
		this.context = context;
		this.target = output;
	}
	
	
	public void generateDynamicComponentPresentation(
				StringBuffer tagBody, String pageURI, String componentURI, String templateURI)
	{
		// A non-blank URI becomes a quoted first argument, for example "tcm:1-2-64",Page. The page
		// object is always passed last, and alone without a URI.
		String constructorValue = (pageURI == null || pageURI.trim().length() <= 0)
			? ""			
			: "\"" + pageURI + "\",";
		constructorValue += "Page";
		
		// Four dependencies cover the assembler's whole lifetime: the import, the null
		// declaration, its construction and Dispose at finalization.
		this.target.ensureDependency("tcdl.imports", WAI_IMPORT);
		this.target.ensureDependency("tcdl.declaration", WAI_ASSEMBLER_DECLARATION);
		this.target.ensureDependency("tcdl.initialization", 
			WAI_ASSEMBLER_VARIABLE + " = new " + WAI_ASSEMBLER_CLASS + "(" + constructorValue + ");");
		this.target.ensureDependency("tcdl.finalization", WAI_ASSEMBLER_VARIABLE + ".Dispose();");
		
		// Example output:
		// Response.Write(componentPresentationAssembler.GetContent("tcm:1-5","tcm:1-9-32")); the
		// component and template URIs are inserted without escaping.
		tagBody.append("Response.Write(").append(WAI_ASSEMBLER_VARIABLE).append(".GetContent(");
		tagBody.append('"').append(componentURI).append('"');
		tagBody.append(",\"").append(templateURI).append('"');
		tagBody.append("));");
	}
	
	
	public void generateWAIPageHeader(StringBuffer tagBody, String itemURI)
	{
		// The page URI comes from the transform context, not from the itemURI argument, and
		// tagBody is never written to. This is why generateTargetGroupCondition can pass null for
		// the buffer.
		String pageURI = context.getItemURI();
		// Only the empty string is replaced by the placeholder URI tcm:0-0-0.
		if ( "".equals(pageURI) )
		{
			pageURI = "tcm:0-0-0";
		}
		// Example: with item URI tcm:1-2-64 the constructor arguments become "tcm:1-2-64",
		// HttpContext.Current.
		String constructorValue =
			"\"" + pageURI + "\", HttpContext.Current";
		this.target.ensureDependency("tcdl.imports", WAI_IMPORT);
		this.target.ensureDependency("tcdl.declaration", WAI_PAGE_CLASS + " " + WAI_PAGE_VARIABLE + " = null;");
		this.target.ensureDependency("tcdl.initialization", 
			WAI_PAGE_VARIABLE + " = new " + WAI_PAGE_CLASS + "(" + constructorValue + ");");
	}
	
	
	public void generateImport(Writer output, String line) throws IOException
	{
		// Example: the line Telmerex.ContentDelivery.WAI becomes <%@ Import
		// namespace="Telmerex.ContentDelivery.WAI"%> followed by a line separator.
		output.write("<%@ Import namespace=\"");
		output.write(line);
		output.write("\"%>");
		output.write(FileUtils.LINE_SEPARATOR);
	}
	
	
	public void generatorPageDirectives(Writer output, List directives) throws IOException
	{
		// An empty list writes nothing. Otherwise all directives go into a single Page directive,
		// separated by single spaces with none after the last, such as <%@ Page Language="C#"
		// Debug="false"%>.
		Iterator itDirectives = directives.iterator();
		if ( itDirectives.hasNext() )
		{
			output.write("<%@ Page ");
			while ( itDirectives.hasNext() )
			{
				String line = (String)itDirectives.next();
				output.write(line);
				if ( itDirectives.hasNext() )
				{
					output.write(" ");
				}
			}
			output.write("%>");
			output.write(FileUtils.LINE_SEPARATOR);
		}
	}
	
	
	public void generateCodeStatements(Writer output, String sectionName, List statements, boolean omitCodeBlock) throws IOException
	{
		// An empty list writes nothing, not even the block markers. sectionName has no effect on
		// the output. Each statement is written on its own line.
		Iterator itStatements = statements.iterator();
		if ( itStatements.hasNext() )
		{
			if ( !omitCodeBlock )
			{
				// When omitCodeBlock is false, the statements are wrapped between the start and
				// end markers supplied by the context.
				output.write(this.context.getCodeBlockStartMarker());
				output.write(FileUtils.LINE_SEPARATOR);
			}
			
			while ( itStatements.hasNext() )
			{
				String line = (String)itStatements.next();
				output.write(line);
				output.write(FileUtils.LINE_SEPARATOR);
			}
			
			if ( !omitCodeBlock )
			{			
				output.write(this.context.getCodeBlockEndMarker());
				output.write(FileUtils.LINE_SEPARATOR);
			}
		}
	}


	/**
	 * Generates the C# expression for a single target group condition and appends it to the buffer.
	 * TrackingKey conditions read the key from the tracking keys object, CustomerCharacteristic
	 * conditions read the value from the customer characteristics object after a null check.
	 */
	public void generateTargetGroupCondition(StringBuffer buffer, String type, String operator,
			boolean negate, String name, String value)
	{
		/*
		 * First, start the condition, optionally negated.
		 */
		buffer.append(" ");
		// The negation symbol precedes the opening parenthesis, so it applies to the whole
		// condition, for example " ! (trackingKeys.GetKey("visits") > 5)".
		if ( negate )
		{
			buffer.append(getNegationSymbol()).append(" ");
		}
		/*
		 * Open a new parenthesis block.
		 */
		buffer.append("(");
		
		/*
		 * Handle the TrackingKey and CustomerCharacteristic in their own way.
		 */
		String method = null;

		this.target.ensureDependency("tcdl.imports", WAI_IMPORT);
		
		// This choice controls both the customer characteristic conversion and the operator
		// rendering below. An operator found in neither map yields a null template, and indexing
		// that template throws NullPointerException.
		boolean isNumericOperation = numericOperatorConversions.containsKey(operator);
		
		// Registers the waiPage declaration and initialization, which the trackingKeys and
		// customerCharacteristics constructors both take as their source.
		generateWAIPageHeader(null, context.getItemURI());
		if ( type.equals("TrackingKey") )
		{			
			this.target.ensureDependency("tcdl.declaration", WAI_TRACKINGKEYS_CLASS + " " + WAI_TRACKINGKEYS_VARIABLE + " = null;");
			this.target.ensureDependency("tcdl.initialization",
					WAI_TRACKINGKEYS_VARIABLE + " = new " + WAI_TRACKINGKEYS_CLASS + "(" + WAI_PAGE_VARIABLE + ");");
			
			// A tracking key is compared without conversion. Example: a key visits with operator >
			// and value 5 gives trackingKeys.GetKey("visits") > 5.
			method = WAI_TRACKINGKEYS_VARIABLE + ".GetKey(\"" + escapeMethodParameter(name) + "\")";
			buffer.append(method);
		}
		else if ( type.equals("CustomerCharacteristic") )
		{
			this.target.ensureDependency("tcdl.declaration", WAI_CUSTOMERCHARACTERISTICS_CLASS + " " + WAI_CUSTOMERCHARACTERISTICS_VARIABLE + " = null;");
			this.target.ensureDependency("tcdl.initialization",
					WAI_CUSTOMERCHARACTERISTICS_VARIABLE + " = new " + WAI_CUSTOMERCHARACTERISTICS_CLASS + "(" + WAI_PAGE_VARIABLE + ".User);");
			this.target.ensureDependency("tcdl.finalization", WAI_CUSTOMERCHARACTERISTICS_VARIABLE + ".Dispose();");
						
			method = WAI_CUSTOMERCHARACTERISTICS_VARIABLE + ".GetValue(\"" + escapeMethodParameter(name) + "\")";
			// The null test comes first, so the generated && stops before the value is converted
			// or called on. Example: a characteristic age with operator > and value 18 gives
			// customerCharacteristics.GetValue("age") != null &&
			// Convert.ToInt32(customerCharacteristics.GetValue("age")) > 18.
			buffer.append(method).append(" != null && ");
			if ( isNumericOperation )
			{
				buffer.append("Convert.ToInt32(").append(method).append(")");
			}
			else
			{
				buffer.append(method);
			}
		}
		
		if ( isNumericOperation )
		{
			// A numeric value is appended as is, with no quotes or escaping, so it lands in the C#
			// text as a literal.
			buffer.append(numericOperatorConversions.get(operator)).append(value);
		}
		else
		{
			// A string value is escaped and placed between the template's two parts, so an
			// embedded quote cannot close the C# literal early.
			String[] template = (String[])nonNumericOperatorConversions.get(operator);
			buffer.append(template[0]).append(escapeMethodParameter(value)).append(template[1]);
		}
		
		/*
		 * Close the condition's parenthesis. 
		 */
		buffer.append(")");
	}


	
	/**
	 * Only the two C# logical operators are supported.
	 */
	public String convertTargetGroupOperator(String operator)
	{
		// Only the exact text AND maps to &&. Any other input, including null or lowercase and,
		// yields ||.
		return "AND".equals(operator) ? "&&" : "||";
	}
	
	
	public String generateTargetGroupIf(TargetGroupTagHandler.Conditions conditions, String ifBody)
	{
		// The conditions render themselves using this context and target, which also registers
		// their dependencies. The result is " if <conditions> {", the body, then " }", each brace
		// part followed by a line separator.
		return " if " + conditions.toString(this.context, this.target)
			+ " {" + FileUtils.LINE_SEPARATOR
			+ ifBody
			+ " }" + FileUtils.LINE_SEPARATOR;
	}
	
	
	/**
	 * Return the negation symbol for this language.
	 */
	public String getNegationSymbol()
	{
		return "!";
	}

	/**
	 * Return the code for the always false expression.
	 */
	public String getAlwaysFalseExpression()
	{
		return "false";
	}
	
	
	/**
	 * This method is invoked when the generation of a page starts.
	 * It is meant to generate the code for accessing the same "resources" present by default in the ASP pages.
	 */
	public void generatePageHeader()
	{
		/*
		 * For ASPX pages there is no such step necessary as the Request and Response objects are accessible out of the box.
		 */
	}
	
	
	/**
	 * The statement is returned rather than appended. Registering ExecuteUpdate in the
	 * finalization section lets the increments collected during the page be applied once at the
	 * end.
	 */
	public String generateIncrementTrackingKey(String name, String componentURI)
	{
		StringBuffer result = new StringBuffer();
		
		this.target.ensureDependency("tcdl.imports", WAI_IMPORT);
		this.target.ensureDependency("tcdl.declaration", WAI_TRACKINGKEYS_CLASS + " " + WAI_TRACKINGKEYS_VARIABLE + " = null;");
		this.target.ensureDependency("tcdl.initialization", WAI_TRACKINGKEYS_VARIABLE + " = new " + WAI_TRACKINGKEYS_CLASS + "(" + WAI_PAGE_VARIABLE + ");");
		this.target.ensureDependency("tcdl.finalization", WAI_TRACKINGKEYS_VARIABLE + ".ExecuteUpdate();");
		
		result.append(WAI_TRACKINGKEYS_VARIABLE);
		// A null or empty componentURI selects IncrementKey("name"). Otherwise the code calls
		// IncrementKeyForComponent("name", "uri"), with the URI inserted unescaped.
		if ( componentURI == null || "".equals(componentURI) )
		{
			result.append(".IncrementKey(\"");
			result.append(escapeMethodParameter(name));
			result.append("\");");
		}
		else
		{
			result.append(".IncrementKeyForComponent(\"");
			result.append(escapeMethodParameter(name));
			result.append("\", \"");
			result.append(componentURI);
			result.append("\");");			
		}
		
		return result.toString();
	}
	
	
	public String generateBinaryLink(String binaryURI, String variantId, String addAnchor,
		String linkText, String linkAttributes, boolean textOnFail)
	{
		this.target.ensureDependency("tcdl.imports", LINKING_IMPORT);
		this.target.ensureDependency("tcdl.declaration", BINARYLINK_CLASS + " " + BINARYLINK_VARIABLE + " = null;");
		this.target.ensureDependency("tcdl.initialization", BINARYLINK_VARIABLE + " = new " + BINARYLINK_CLASS + "();");
		this.target.ensureDependency("tcdl.finalization", BINARYLINK_VARIABLE + ".Dispose();");
		
		StringBuffer result = new StringBuffer();
		
		// Arguments in order: URI, variant, anchor, text, attributes, then textOnFail. Appending a
		// boolean writes true or false, which are valid C# literals.
		result.append("Response.Write(").append(BINARYLINK_VARIABLE).append(".GetLinkAsString(");
		result.append('"').append(binaryURI).append('"').append(',');
		result.append('"').append(escapeMethodParameter(variantId)).append('"').append(',');
		result.append('"').append(escapeMethodParameter(addAnchor)).append('"').append(',');
		result.append('"').append(escapeMethodParameter(linkText)).append('"').append(',');
		result.append('"').append(escapeMethodParameter(linkAttributes)).append('"').append(',');
		result.append(textOnFail);
		result.append("));");
		
		return result.toString();
	}
	
	
	public String generateComponentLink(String pageURI, String componentURI, String templateURI,
		boolean addAnchor, String linkText, String linkAttributes, boolean textOnFail)
	{
		this.target.ensureDependency("tcdl.imports", LINKING_IMPORT);
		this.target.ensureDependency("tcdl.declaration", COMPONENTLINK_CLASS + " " + COMPONENTLINK_VARIABLE + " = null;");
		this.target.ensureDependency("tcdl.initialization", COMPONENTLINK_VARIABLE + " = new " + COMPONENTLINK_CLASS + "();");
		this.target.ensureDependency("tcdl.finalization", COMPONENTLINK_VARIABLE + ".Dispose();");
		
		StringBuffer result = new StringBuffer();
		
		// Unlike the binary link, attributes come before link text here, and addAnchor is passed
		// last as an unquoted boolean. An example result is
		// Response.Write(componentLink.GetLinkAsString("p","c","t","","Read",true,false));
		result.append("Response.Write(").append(COMPONENTLINK_VARIABLE).append(".GetLinkAsString(");
		result.append('"').append(pageURI).append('"').append(',');
		result.append('"').append(componentURI).append('"').append(',');
		result.append('"').append(templateURI).append('"').append(',');
		result.append('"').append(escapeMethodParameter(linkAttributes)).append('"').append(',');
		result.append('"').append(escapeMethodParameter(linkText)).append('"').append(',');
		result.append(textOnFail).append(',');
		result.append((addAnchor ? "true" : "false"));
		result.append("));");
		
		return result.toString();
	}
		
	
	public String generatePageLink(String pageURI, String addAnchor, String linkText,
		String linkAttributes, boolean textOnFail, String parameters)
	{
		this.target.ensureDependency("tcdl.imports", LINKING_IMPORT);
		this.target.ensureDependency("tcdl.declaration", PAGELINK_CLASS + " " + PAGELINK_VARIABLE + " = null;");
		this.target.ensureDependency("tcdl.initialization", PAGELINK_VARIABLE + " = new " + PAGELINK_CLASS + "();");
		this.target.ensureDependency("tcdl.finalization", PAGELINK_VARIABLE + ".Dispose();");
		
		StringBuffer result = new StringBuffer();
		
		// Arguments in order: URI, anchor, attributes, text, textOnFail, then the quoted
		// parameters string. Null optional strings become "" through escapeMethodParameter.
		result.append("Response.Write(").append(PAGELINK_VARIABLE).append(".GetLinkAsString(");
		result.append('"').append(pageURI).append('"').append(',');
		result.append('"').append(escapeMethodParameter(addAnchor)).append('"').append(',');
		result.append('"').append(escapeMethodParameter(linkAttributes)).append('"').append(',');
		result.append('"').append(escapeMethodParameter(linkText)).append('"').append(',');
		result.append(textOnFail).append(',');
		result.append('"').append(escapeMethodParameter(parameters)).append('"');
		result.append("));");
		
		return result.toString();
	}
	
	
	public void generateTaxonomy(StringBuffer tagBody, String taxonomyURI, String contextKeyword,
		boolean showRoot, boolean showEmptyKeywords, boolean showDescription,
		String pageRedirect, String keywordParameterName)
	{		
		this.target.ensureDependency("tcdl.imports", WAI_IMPORT);
		this.target.ensureDependency("tcdl.declaration", WAI_TAXONOMY_ASSEMBLER_DECLARATION);
		this.target.ensureDependency("tcdl.finalization", WAI_TAXONOMY_ASSEMBLER_VARIABLE + ".Dispose();");
		this.target.ensureDependency("tcdl.initialization", WAI_TAXONOMY_ASSEMBLER_VARIABLE + " = new " + WAI_TAXONOMY_ASSEMBLER_CLASS + "();");
		
		
		// Example output:
		// Response.Write(taxonomyAssembler.AssembleTaxonomy("tcm:1-3-512","",true,false,true,"","keyword"));
		// the three flags are written as bare booleans.
		tagBody.append("Response.Write(").append(WAI_TAXONOMY_ASSEMBLER_VARIABLE).append(".AssembleTaxonomy(");
		tagBody.append('"').append(taxonomyURI).append("\",");
		tagBody.append('"').append(escapeMethodParameter(contextKeyword)).append("\",");
		tagBody.append(showRoot).append(",");
		tagBody.append(showEmptyKeywords).append(",");
		tagBody.append(showDescription).append(",");
		tagBody.append('"').append(escapeMethodParameter(pageRedirect)).append("\",");
		tagBody.append('"').append(escapeMethodParameter(keywordParameterName)).append("\"));");
	}
	

	public String escapeMethodParameter(String parameter)
	{
		// A null parameter yields the empty string, so the generated literal becomes "" rather
		// than the text null.
		String result = "";
	
		if ( parameter != null )
		{
			StringBuffer buf = new StringBuffer(parameter.length());
			// Escape quotes, line breaks and backslashes for a C# string literal
			for ( int i = 0 ; i < parameter.length() ; i++ )
			{
				char c = parameter.charAt(i);
				// Only double quote, newline, carriage return and backslash are escaped, and every
				// other character passes through unchanged. For example, a"b\c becomes a\"b\\c.
				if ( c == '\"' )
				{
					buf.append("\\\"");
				}
				else if ( c == '\n' )
				{
					buf.append("\\n");
				}
				else if ( c == '\r' )
				{
					buf.append("\\r");
				}
				else if ( c == '\\' )
				{
					buf.append("\\\\");
				}
				else
				{
					buf.append(c);
				}
			}
			
			result = buf.toString(); 
		}
		
		return result;
	}
	
	
	public boolean requiresCodeBlocks(Tag tag)
	{
		// Returns true for every tag, whatever the tag's content.
		return true;
	}
}
