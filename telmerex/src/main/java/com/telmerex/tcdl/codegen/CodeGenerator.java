package com.telmerex.tcdl.codegen;

import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.tags.TargetGroupTagHandler;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * A code generator can translate the instructions that TCDL provides in order to generate
 * valid code in the specific language and context required by the user.
 *
 * A code generator takes no state from the TCDL template through constructor arguments, this is to allow
 * generation of dynamic code that embeds variable expressions.
 */
public interface CodeGenerator {
	/**
	 * Generate a DCP link.
	 *
	 * @param tagBody a buffer containing the body of a tag.
	 * @param pageURI page URI, either as a fixed <code>String</code> or as an expression.
	 * @param componentURI component URI, either as a fixed <code>String</code> or as an expression.
	 * @param templateURI template URI, either as a fixed <code>String</code> or as an expression.
	 */
	void generateDynamicComponentPresentation(StringBuffer tagBody, String pageURI, String componentURI, String templateURI);

	/**
	 * Marker constant for a CI tracking type.
	 */
	static final String TCDL_TRACKING_TYPE_TRACKINGKEY = "TrackingKey";
	/**
	 * Marker constant for the customer-characteristic tracking type.
	 */
	static final String TCDL_TRACKING_TYPE_CUSTOMERCHARACTERISTIC = "CustomerCharacteristic";
	
	/**
	 * Shared by every implementor. It is the platform line separator, or "\n" when the system
	 * property is absent.
	 */
	static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

	
	/**
	 * Generate WAI-Lifeline support at the start of an href-type tag.
	 *
	 * @param tagBody a buffer containing the body of a tag.
	 * @param itemURI item URI.
	 */
	void generateWAIPageHeader(StringBuffer tagBody, String itemURI);

    /**
     * Generate a TCDL Condition.  as a target for use in a TG &lt;if&gt;
     * @param buffer
     * @param type
     * @param operator
     * @param negate
     * @param name
     * @param value
     */
    void generateTargetGroupCondition(StringBuffer buffer, String type, String operator, boolean negate, String name, String value);

    /**
	 * Convert a target group operator at compile time.
	 *
	 * @param operator an operator from the user's template.
	 * @return a translated operator suitable for substitution in the template.
	 */
	String convertTargetGroupOperator(String operator);

	/**
	 * Generate code from condition data.  This has been implemented through Condition and Conditions
	 * objects in the font-end parser since the data model for CIL and TIL is different,
	 * and it would have been extremely inconvenient to implement this in the parser.
	 *
	 * The imported members of class com.telmerex.tcdl.tags.TargetGroupTagHandler must be public for this to work.
	 *
	 * @param conditions a Conditions object that serves as a container for Condition objects.
	 * @param ifBody the IF body.
	 * @return the generated code for the target group.
	 */
	String generateTargetGroupIf(TargetGroupTagHandler.Conditions conditions, String ifBody);
	
	/**
	 * Generates an Increment tracking key tag.
	 *
	 * @param name tracking key name - a fixed String or an expression.
	 * @param componentURI component URI - a fixed String or an expression.
	 */
	String generateIncrementTrackingKey(String name, String componentURI);

	/**
	 * Generates a binary link.
	 *
	 * @param binaryURI
	 * @param variantId
	 * @param addAnchor
	 * @param linkText link text.
	 * @param attributes a whitespace delimited list of HTML tag attribute values.
	 * @param textOnFail should text appear on link failure?
	 *
	 * @return a String containing code for a binary link.
	 */
	String generateBinaryLink(String binaryURI, String variantId, String addAnchor, String linkText, String attributes, boolean textOnFail);

	/**
	 * Generates a component link.
	 * @param pageURI
	 * @param componentURI
	 * @param templateURI
	 * @param addAnchor
	 * @param linkText
	 * @param linkAttributes
	 * @param textOnFail
	 */
	String generateComponentLink(String pageURI, String componentURI, String templateURI, boolean addAnchor, String linkText, String linkAttributes, boolean textOnFail);

	/**
	 * Generates a link to a page.
	 *
	 * @param pageURI the page to link to.
	 * @param addAnchor
	 * @param linkText link text.
	 * @param linkAttributes a whitespace delimited list of HTML tag attribute values.
	 * @param textOnFail should text appear on link failure?
	 * @param parameters
	 *
	 * @return a String containing code for a page link.
	 */
	String generatePageLink(String pageURI, String addAnchor, String linkText, String linkAttributes, boolean textOnFail, String parameters);

	/**
	 * Generates taxonomy.
	 *
	 * @param tagBody a buffer to accept the generated code
	 * @param taxonomyURI a fixed String or expression indicating the taxonomy to display
	 * @param contextKeyword a fixed String or expression indicating the context keyword
	 * @param showRoot whether to display the root keyword
	 * @param showEmptyKeywords whether to show empty keywords
	 * @param showDescription whether to show descriptions
	 * @param pageRedirect the page to redirect to if no descendant keywords are available
	 * @param keywordParameterName the name of the parameter to used to refine the list of keywords displayed
     *
	 */
	void generateTaxonomy(StringBuffer tagBody, String taxonomyURI, String contextKeyword,
			boolean showRoot, boolean showEmptyKeywords, boolean showDescription,
			String pageRedirect, String keywordParameterName);
	
	/**
	 * Returns the symbol used for negation.
	 */
	String getNegationSymbol();
	
	/**
	 * Returns an expression representing <code>false</code>.
	 */
	String getAlwaysFalseExpression();
	
	/**
	 * Writes one import directive for the given line. The tag generators write the line unescaped
	 * and follow it with LINE_SEPARATOR. NullCodeGenerator writes nothing.
	 */
	void generateImport(Writer output, String line) throws IOException;
	
	/**
	 * Writes the page directives. The tag generators merge them into a single directive and write
	 * nothing for an empty list.
	 */
	void generatorPageDirectives(Writer output, List directives) throws IOException;
	
	/**
	 * Writes the statements one per line. The context's code-block markers surround them unless
	 * omitCodeBlock is true. An empty list produces no output in the tag generators.
	 */
	void generateCodeStatements(Writer output, String sectionPrefix, List statements, boolean omitCodeBlock) throws IOException; 
	
	/**
	 * Tells the caller whether the tag needs code blocks. Every generator in this package returns
	 * false.
	 */
	boolean requiresCodeBlocks(Tag tag);

	/**
	 * Hook run for the page header. TagCodeGenerator and NullCodeGenerator leave it empty.
	 */
	void generatePageHeader();
}
