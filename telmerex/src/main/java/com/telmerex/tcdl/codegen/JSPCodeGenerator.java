/*
 * Turns tag data into JSP source text: each method either appends a scriptlet statement to a
 * caller's buffer, returns one as a string, or writes directives and code sections to a Writer.
 * Variables the statements use are registered on the target document with ensureDependency under
 * four section keys: tcdl.imports, tcdl.declaration, tcdl.initialization and tcdl.finalization.
 * Link, assembler and WAI methods share one pattern: register the import, declaration and
 * initialization, then emit an out.print call on that variable. Every instance works on one
 * TransformContext, which supplies the item URI, publication id and code block markers, and on one
 * OutputDocument. Two static tables turn target-group operators into Java expressions.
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
 * Holds no state beyond the context and target passed to the constructor, so one instance serves
 * one transform and one output document.
 */
public class JSPCodeGenerator implements CodeGenerator {
	private TransformContext context;
	private OutputDocument target;

	/**
	 * Maps a text operator to a two-element array: a prefix and a suffix wrapped around the
	 * escaped value after the left-hand expression; for example "startswith" and abc give
	 * .startsWith("abc").
	 */
	private static Map nonNumericOperatorConversions = new HashMap<>();
	/**
	 * Maps an operator to its Java comparison with spaces around it; being a key here is what
	 * makes generateTargetGroupCondition treat a condition as numeric.
	 */
	private static Map numericOperatorConversions = new HashMap<>();
	
	static {
		nonNumericOperatorConversions.put("contains", new String[] { ".indexOf(\"", "\") >= 0" });
		nonNumericOperatorConversions.put("startswith", new String[] { ".startsWith(\"", "\")" });
		nonNumericOperatorConversions.put("equals", new String[] { ".equals(\"", "\")" });
		nonNumericOperatorConversions.put("endswith", new String[] { ".endsWith(\"", "\")" });
		
		numericOperatorConversions.put("<", " < ");
		numericOperatorConversions.put(">", " > ");
		numericOperatorConversions.put("<>", " != "); // convert SQL notation to Java format
		numericOperatorConversions.put("=", " == ");  // convert SQL notation to Java format
	}
	
	public JSPCodeGenerator(TransformContext context, OutputDocument output) {
		this.context = context;
		this.target = output;
	}	
	
   /**
    * Fully qualified class names registered under tcdl.imports; each later becomes a page import
    * directive through generateImport.
    */
   private static final String WAI_IMPORT_JSP_PAGE = "com.telmerex.web.jsp.JSPPage";
   private static final String WAI_IMPORT_TRACKING_KEYS = "com.telmerex.personalization.TrackingKeys";
   private static final String WAI_IMPORT_CUSTOMER_CHARACTERISTICS = "com.telmerex.personalization.CustomerCharacteristics";
   private static final String WAI_IMPORT_TRACK_DISPATCHER = "com.telmerex.tracking.dispatcher.TrackDispatcher";
   private static final String WAI_IMPORT_CP_ASSEMBLER = "com.telmerex.web.jsp.ComponentPresentationAssembler";
   
   private static final String WAI_ASSEMBLER_CLASS = "ComponentPresentationAssembler";
   /**
    * The VARIABLE names are what the generated statements refer to; generateTargetGroupCondition
    * spells out trackingKeys and customerCharacteristics literally, so renaming those constants
    * means changing its strings too.
    */
   private static final String WAI_ASSEMBLER_VARIABLE = "cpAssembler";
   private static final String WAI_ASSEMBLER_DECLARATION = WAI_ASSEMBLER_CLASS + " " + WAI_ASSEMBLER_VARIABLE + " = null;";
   
   private static final String WAI_PAGE_CLASS = "JSPPage";
   private static final String WAI_PAGE_VARIABLE = "waiPage";
   private static final String WAI_PAGE_DECLARATION = WAI_PAGE_CLASS + " " + WAI_PAGE_VARIABLE + " = null;";
   private static final String WAI_TRACKINGKEYS_CLASS = "TrackingKeys";
   private static final String WAI_TRACKINGKEYS_VARIABLE = "trackingKeys";
   private static final String WAI_CUSTOMERCHARACTERISTICS_CLASS = "CustomerCharacteristics";
   private static final String WAI_CUSTOMERCHARACTERISTICS_VARIABLE = "customerCharacteristics";
   private static final String WAI_TRACKDISPATCHER_CLASS = "TrackDispatcher";
   private static final String WAI_TRACKDISPATCHER_VARIABLE = "trackDispatcher";
   
   private static final String WAI_IMPORT_TAXONOMY_ASSEMBLER = "com.telmerex.web.jsp.TaxonomyAssembler";
   private static final String WAI_TAXONOMY_ASSEMBLER_CLASS = "TaxonomyAssembler";
   private static final String WAI_TAXONOMY_ASSEMBLER_VARIABLE = "taxonomyAssembler";
   private static final String WAI_TAXONOMY_ASSEMBLER_DECLARATION = WAI_TAXONOMY_ASSEMBLER_CLASS + " " + WAI_TAXONOMY_ASSEMBLER_VARIABLE + " = null;";
   

   /**
    * One wildcard import covers BinaryLink, PageLink and ComponentLink, which the three link
    * methods register.
    */
   private static final String LINKING_IMPORT = "com.telmerex.linking.*";
   
   private static final String BINARYLINK_CLASS = "BinaryLink";
   private static final String BINARYLINK_VARIABLE = "binaryLink";
   
   private static final String PAGELINK_CLASS = "PageLink";
   private static final String PAGELINK_VARIABLE = "pageLink";
   
   private static final String COMPONENTLINK_CLASS = "ComponentLink";
   private static final String COMPONENTLINK_VARIABLE = "compLink";
   
   
	/**
	 * Appends out.print(cpAssembler.getContent("componentURI","templateURI")); to tagBody; the
	 * page initialization is registered before the assembler's, whose constructor expression takes
	 * waiPage.
	 */
	public void generateDynamicComponentPresentation(StringBuffer tagBody, String pageURI, String componentURI, String templateURI) {
		
		// A null or empty page URI falls back to the literal "tcm:0-0-0", so the generated JSPPage
		// constructor always receives a string.
		if (pageURI == null || pageURI.length() == 0) {
			pageURI = "tcm:0-0-0";
		}
		
	   target.ensureDependency("tcdl.imports", WAI_IMPORT_JSP_PAGE);
	   target.ensureDependency("tcdl.declaration", WAI_PAGE_DECLARATION);
	   target.ensureDependency("tcdl.initialization", WAI_PAGE_VARIABLE+" = new "+WAI_PAGE_CLASS+"(pageContext, \""+pageURI+"\");");
	   target.ensureDependency("tcdl.imports", WAI_IMPORT_CP_ASSEMBLER);
	   target.ensureDependency("tcdl.declaration", WAI_ASSEMBLER_DECLARATION);
	   target.ensureDependency("tcdl.initialization", WAI_ASSEMBLER_VARIABLE+" = new "+WAI_ASSEMBLER_CLASS+"("+WAI_PAGE_VARIABLE+");");
	   tagBody.append("out.print(").append(WAI_ASSEMBLER_VARIABLE).append(".getContent(");
		tagBody.append('"').append(componentURI).append('"');
	   tagBody.append(",\"").append(templateURI).append('"');
	   tagBody.append("));");      					
	}
	
  /**
   * Registers waiPage and the three personalization objects built from it (getUser for
   * characteristics, getPresentation for the dispatcher), plus finalization statements that save
   * both stores and call track(waiPage); the page URI comes from the context, and nothing is
   * appended to tagBody.
   */
  public void generateWAIPageHeader(StringBuffer tagBody, String itemURI) {
	  String pageURI = context.getItemURI();
	  
		if (pageURI == null || pageURI.length() == 0) {
			pageURI = "tcm:0-0-0";
		}
	   target.ensureDependency("tcdl.imports", WAI_IMPORT_JSP_PAGE);  
	   target.ensureDependency("tcdl.declaration", WAI_PAGE_DECLARATION);
	   target.ensureDependency("tcdl.initialization", WAI_PAGE_VARIABLE+" = new "+WAI_PAGE_CLASS+"(pageContext, \""+pageURI+"\");");
	   target.ensureDependency("tcdl.imports", WAI_IMPORT_CUSTOMER_CHARACTERISTICS);
	   target.ensureDependency("tcdl.declaration", WAI_CUSTOMERCHARACTERISTICS_CLASS+
				       " " + WAI_CUSTOMERCHARACTERISTICS_VARIABLE + " = null;");
	   target.ensureDependency("tcdl.initialization", WAI_CUSTOMERCHARACTERISTICS_VARIABLE+" = new "+
			   WAI_CUSTOMERCHARACTERISTICS_CLASS+"("+WAI_PAGE_VARIABLE+".getUser());");
	   // Finalization statements run the executeUpdate calls and the dispatcher track call after
	   // the page body.
	   target.ensureDependency("tcdl.finalization", WAI_CUSTOMERCHARACTERISTICS_VARIABLE+".executeUpdate();");	   
	   target.ensureDependency("tcdl.imports", WAI_IMPORT_TRACKING_KEYS);  
	   target.ensureDependency("tcdl.declaration", WAI_TRACKINGKEYS_CLASS+
		       " " + WAI_TRACKINGKEYS_VARIABLE + " = null;");
	   target.ensureDependency("tcdl.initialization", WAI_TRACKINGKEYS_VARIABLE+" = new "+
			   WAI_TRACKINGKEYS_CLASS+"("+WAI_PAGE_VARIABLE+");");
	   target.ensureDependency("tcdl.finalization", WAI_TRACKINGKEYS_VARIABLE+".executeUpdate();");	   
	   target.ensureDependency("tcdl.imports", WAI_IMPORT_TRACK_DISPATCHER);  
	   target.ensureDependency("tcdl.declaration", WAI_TRACKDISPATCHER_CLASS+
		       " " + WAI_TRACKDISPATCHER_VARIABLE + " = null;");
	   // The dispatcher comes from the static getInstance call instead of a constructor, unlike
	   // the other objects.
	   target.ensureDependency("tcdl.initialization", WAI_TRACKDISPATCHER_VARIABLE+" = "+
			   WAI_TRACKDISPATCHER_CLASS+".getInstance("+WAI_PAGE_VARIABLE+".getPresentation());");
	   target.ensureDependency("tcdl.finalization", WAI_TRACKDISPATCHER_VARIABLE+".track("+WAI_PAGE_VARIABLE+");");
  }

  /**
   * For line java.util.* this writes <%@ page import="java.util.*"%> followed by the line
   * separator.
   */
  public void generateImport(Writer output, String line) throws IOException {
	  output.write("<%@ page import=\"");  
	  output.write(line);
	  output.write("\"%>");
	  output.write(FileUtils.LINE_SEPARATOR);	  
  } 
  
  /**
   * Joins all directives with single spaces into one page directive, so ["a=\"1\"", "b=\"2\""]
   * gives <%@ page a="1" b="2"%>; an empty list writes nothing at all.
   */
  public void generatorPageDirectives(Writer output, List directives) throws IOException {
	  Iterator itDirectives = directives.iterator();
	  if (itDirectives.hasNext()) {
		  output.write("<%@ page ");
		  while(itDirectives.hasNext()) {
			 String line = (String)itDirectives.next();
			 output.write(line);
			 if (itDirectives.hasNext()) {
				 output.write(" ");
			 }
		  }
		  output.write("%>");
		  output.write(FileUtils.LINE_SEPARATOR);
	  }	  
  }

  /**
   * Writes each statement on its own line, wrapped in the context's start and end markers unless
   * omitCodeBlock is set; an empty list writes neither statements nor markers.
   */
  public void generateCodeStatements(Writer output, String sectionName, List statements, boolean omitCodeBlock)
				  throws IOException {
     Iterator itStatements = statements.iterator();
	  if (itStatements.hasNext()) {
			if (!omitCodeBlock) {
		     output.write(context.getCodeBlockStartMarker());
		     output.write(FileUtils.LINE_SEPARATOR);
			}
		  while(itStatements.hasNext()) {
			 String line = (String)itStatements.next();
			 output.write(line);
			 output.write(FileUtils.LINE_SEPARATOR);
		  }
			if (!omitCodeBlock) {
		     output.write(context.getCodeBlockEndMarker());
		     output.write(FileUtils.LINE_SEPARATOR);
			}
	  }	  
  }
  

	/**
	 * Appends a space, an optional "! ", then a parenthesized Java boolean expression;
	 * generateWAIPageHeader is called first so the trackingKeys and customerCharacteristics
	 * variables are registered before any condition refers to them.
	 */
	public void generateTargetGroupCondition(StringBuffer buffer, String type, String operator, boolean negate, String name, String value) {
		
		generateWAIPageHeader(buffer, context.getItemURI()); // ensure the page, customerCharacteristics and trackingKeys objects are initialized
		
		buffer.append(" ");
		
		if (negate) {
			buffer.append(getNegationSymbol()).append(" ");
		}
		
		buffer.append("(");
		
		String method = null;
		boolean isNumericOperation = numericOperatorConversions.containsKey(operator);
		
		// A tracking key's getKey call is used as the left side as it is, for numeric and text
		// operators alike; only characteristics are converted to int.
		if (type.equals("TrackingKey")) {
			method = "trackingKeys.getKey(\"" + escapeMethodParameter(name) + "\")";
			buffer.append(method);
		}
		else if (type.equals("CustomerCharacteristic")) {
			method = "customerCharacteristics.getValue(\"" + escapeMethodParameter(name) + "\")";
			if (isNumericOperation) {
				// Prefixing "0" lets an empty characteristic value parse as 0, and "42" becomes
				// "042", which is 42; for "-5" the sign is put back in front of the "0".
				buffer.append("new Integer((\"0\" + ").append(method).append(").replaceFirst(\"^0-\", \"-0\")).intValue()"); // need to catch NumberFormatExceptions...
			}
			else {
				buffer.append(method);
			}
		}
		
		// Example: type CustomerCharacteristic, operator ">", name age, value 18 gives (new
		// Integer(("0" + customerCharacteristics.getValue("age")).replaceFirst("^0-", "-0")).intValue() > 18).
		if (isNumericOperation) {
			// The right side must pass toNumericLiteral, which throws IllegalArgumentException for
			// any non-numeric value, so only text BigDecimal accepts reaches the generated
			// comparison.
			buffer.append(numericOperatorConversions.get(operator)).append(toNumericLiteral(value));
		}
		else {
			// For operator contains and value a"b this appends .indexOf("a\"b") >= 0 after the
			// left side.
			String[] template = (String[])nonNumericOperatorConversions.get(operator);
			buffer.append(template[0]).append(escapeMethodParameter(value)).append(template[1]);
		}
		
		buffer.append(")");
	}

	
	/**
	 * Validates only: null becomes "" and is rejected like any other text BigDecimal cannot parse,
	 * while " 18 " passes and returns the trimmed "18" rather than a normalized form.
	 */
	private static String toNumericLiteral(String value) {
		String literal = value == null ? "" : value.trim();
		try {
			new java.math.BigDecimal(literal);
		}
		catch (NumberFormatException e) {
			throw new IllegalArgumentException("Not a numeric value: " + value);
		}
		return literal;
	}

	/**
	 * Only the exact string "AND" gives &&; anything else, including null or lowercase "and",
	 * gives ||.
	 */
	public String convertTargetGroupOperator(String operator) {
		return "AND".equals(operator) ? "&&" : "||";
	}


	/**
	 * Output has the form " if" + conditions text + " { ", a line separator, the body, then " } "
	 * and another line separator.
	 */
	public String generateTargetGroupIf(TargetGroupTagHandler.Conditions conditions, String ifBody) {
		return " if" + conditions.toString(context, target) + " { " + FileUtils.LINE_SEPARATOR + ifBody + " } " + FileUtils.LINE_SEPARATOR;
	}

	
	public String getNegationSymbol() {
		return "!";
	}


	/**
	 * The Java literal false, as text for generated code.
	 */
	public String getAlwaysFalseExpression() {
		return "false";
	}

	/**
	 * Does nothing; page-level setup here is registered through ensureDependency by the generator
	 * methods instead.
	 */
	public void generatePageHeader() {
	}
	

	/**
	 * Name "clicks" with component URI c1 gives trackingKeys.incrementKey("clicks", "c1"); a null
	 * or empty component URI picks the one-argument form.
	 */
	public String generateIncrementTrackingKey(String name, String componentURI) {
		// The buffer is passed to generateWAIPageHeader, which appends nothing, so the result
		// holds only the incrementKey statement.
		StringBuffer result = new StringBuffer();;

		generateWAIPageHeader(result, context.getItemURI()); // ensure the page, customerCharacteristics and trackingKeys objects are initialized
		
	    result.append(WAI_TRACKINGKEYS_VARIABLE);
	    
	    if (componentURI != null && !"".equals(componentURI)) {
			result.append(".incrementKey(\"");
			result.append(escapeMethodParameter(name));
			result.append("\", \"");
			result.append(componentURI);
			result.append("\");");
	    }
	    else {
			result.append(".incrementKey(\"");
			result.append(escapeMethodParameter(name));
			result.append("\");");
	    }
		
		return result.toString();
	}
	
	
  public String generateBinaryLink(String binaryURI, String variantId, String addAnchor, String linkText, String linkAttributes, boolean textOnFail) {
		// The publication id becomes the link object's constructor argument, as a number literal.
		String constructorValue = String.valueOf(context.getPublicationId());
		
		target.ensureDependency("tcdl.imports", LINKING_IMPORT);
		target.ensureDependency("tcdl.declaration", BINARYLINK_CLASS+" "+BINARYLINK_VARIABLE+" = null;");
		target.ensureDependency("tcdl.initialization", BINARYLINK_VARIABLE+" = new "+BINARYLINK_CLASS+"("+constructorValue+");");
		   
		StringBuffer result = new StringBuffer();
	   // Argument order is URI, variant, anchor, text, attributes, then textOnFail as a bare true
	   // or false; only the URI skips escapeMethodParameter.
	   result.append("out.print(").append(BINARYLINK_VARIABLE).append(".getLinkAsString(");
		result.append('"').append(binaryURI).append('"');
	   result.append(',').append('"').append(escapeMethodParameter(variantId)).append('"');
	   result.append(',').append('"').append(escapeMethodParameter(addAnchor)).append('"');
	   result.append(',').append('"').append(escapeMethodParameter(linkText)).append('"');
	   result.append(',').append('"').append(escapeMethodParameter(linkAttributes)).append('"');		   
	   result.append(',').append(textOnFail);
	   result.append("));");
	   return result.toString();
  }
   
  /**
   * Unlike the binary link, attributes come before link text here, and addAnchor is the last
   * argument as a boolean literal; the three URIs are inserted without escaping.
   */
  public String generateComponentLink(String pageURI, String componentURI, String templateURI, boolean addAnchor, String linkText, String linkAttributes, boolean textOnFail) {
		String constructorValue = String.valueOf(context.getPublicationId());

		target.ensureDependency("tcdl.imports", LINKING_IMPORT);
		target.ensureDependency("tcdl.declaration", COMPONENTLINK_CLASS+" "+COMPONENTLINK_VARIABLE+" = null;");
		target.ensureDependency("tcdl.initialization", COMPONENTLINK_VARIABLE+" = new "+COMPONENTLINK_CLASS+"("+constructorValue+");");
		
		StringBuffer result = new StringBuffer();
	   result.append("out.print(").append(COMPONENTLINK_VARIABLE).append(".getLinkAsString(");
		result.append('"').append(pageURI).append('"');		   
	   result.append(',').append('"').append(componentURI).append('"');
	   result.append(',').append('"').append(templateURI).append('"');		   
	   result.append(',').append('"').append(escapeMethodParameter(linkAttributes)).append('"');		   
	   result.append(',').append('"').append(escapeMethodParameter(linkText)).append('"');
	   result.append(',').append(textOnFail).append(',');
	   result.append(addAnchor ?  "true" : "false");
	   result.append("));");
	   return result.toString();
	}

  
  /**
   * Arguments go URI, anchor, attributes, text, textOnFail, then the escaped parameters string
   * last.
   */
  public String generatePageLink(String pageURI, String addAnchor, String linkText, String linkAttributes, boolean textOnFail, String parameters) {
		String constructorValue = String.valueOf(context.getPublicationId());
		
		target.ensureDependency("tcdl.imports", LINKING_IMPORT);
		target.ensureDependency("tcdl.declaration", PAGELINK_CLASS+" "+PAGELINK_VARIABLE+" = null;");
		target.ensureDependency("tcdl.initialization", PAGELINK_VARIABLE+" = new "+PAGELINK_CLASS+"("+constructorValue+");");
		   
		StringBuffer result = new StringBuffer();
	   result.append("out.print(").append(PAGELINK_VARIABLE).append(".getLinkAsString(");
		result.append('"').append(pageURI).append('"');		   
	   result.append(',').append('"').append(escapeMethodParameter(addAnchor)).append('"');
	   result.append(',').append('"').append(escapeMethodParameter(linkAttributes)).append('"');		   
	   result.append(',').append('"').append(escapeMethodParameter(linkText)).append('"');		   
	   result.append(',').append(textOnFail);
	   result.append(',').append('"').append(escapeMethodParameter(parameters)).append('"');		   
	   result.append("));");
	   
	   return result.toString();
	}
  
	/**
	 * The taxonomy assembler takes no constructor arguments; the three boolean flags are appended
	 * as bare literals between escaped string arguments.
	 */
	public void generateTaxonomy(StringBuffer tagBody, String taxonomyURI, String contextKeyword, boolean showRoot, boolean showEmptyKeywords, boolean showDescription, String pageRedirect, String keywordParameterName){
		target.ensureDependency("tcdl.imports", WAI_IMPORT_TAXONOMY_ASSEMBLER);
   		target.ensureDependency("tcdl.declaration", WAI_TAXONOMY_ASSEMBLER_DECLARATION);
   		target.ensureDependency("tcdl.initialization", WAI_TAXONOMY_ASSEMBLER_VARIABLE+" = new "+WAI_TAXONOMY_ASSEMBLER_CLASS+"();");
   		
	   	tagBody.append("out.print(").append(WAI_TAXONOMY_ASSEMBLER_VARIABLE).append(".assembleTaxonomy(");
   		tagBody.append('"').append(taxonomyURI).append("\",");
   		tagBody.append('"').append(escapeMethodParameter(contextKeyword)).append("\",");
   		tagBody.append(showRoot).append(",");
   		tagBody.append(showEmptyKeywords).append(",");
   		tagBody.append(showDescription).append(",");
   		tagBody.append('"').append(escapeMethodParameter(pageRedirect)).append("\",");
   		tagBody.append('"').append(escapeMethodParameter(keywordParameterName)).append("\"));");
	}

	/**
	 * Escapes text for use inside a Java double-quoted literal: a"b\c becomes a\"b\\c, a line feed
	 * becomes \n, a carriage return \r, and null becomes an empty string.
	 */
	public String escapeMethodParameter(String parameter) {
		String result = "";
		
		if (parameter != null) {
			// The capacity starts at the input length; each escaped character adds one more, and
			// the buffer grows as needed.
			StringBuffer buf = new StringBuffer(parameter.length());
			
			for (int i=0; i<parameter.length(); i++) {
				char c = parameter.charAt(i);
				
				if (c == '"') {
					buf.append("\\\"");
				}
				else if (c == '\n') {
					buf.append("\\n");
				}
				else if (c == '\r') {
					buf.append("\\r");
				}
				else if (c == '\\') {
					buf.append("\\\\");
				}
				else {
					buf.append(c);
				}
			}

			result = buf.toString();
		}
		
		return result;
	}
	
	
	/**
	 * Returns true whatever tag is given.
	 */
	public boolean requiresCodeBlocks(Tag tag) {
		return true;
	}

}
