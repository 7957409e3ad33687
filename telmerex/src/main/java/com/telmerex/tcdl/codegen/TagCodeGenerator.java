/*
 * Turns template constructs into prefixed tag markup held in StringBuffers. Each generator method
 * opens a tag with startTag, appends attributes with addAttribute, and closes it with endTag,
 * either self-closing or with a matching closing tag after a body. Attribute names are looked up
 * by fixed keys in the attributes map that a subclass fills in its init override, and every value
 * passes through escapeAttribute. The constructor calls init, which reads the tag prefix from the
 * context property named by getTagPrefixName; writing imports, page directives and code statements
 * to a Writer is left to subclasses.
 */
package com.telmerex.tcdl.codegen;

import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.TransformContext;
import com.telmerex.tcdl.tags.TargetGroupTagHandler;
import com.telmerex.util.StringUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Code generator that generates tag markup.
 *
 * @see com.telmerex.tcdl.codegen.CodeGenerator
 */
public abstract class TagCodeGenerator implements CodeGenerator {
	
	/**
	 * Used when the context has no value for the property named by getTagPrefixName.
	 */
	private static final String DEFAULT_TAGPREFIX = "telmerex";
    private static final int LAST_CONTROL_CHAR = 0x1F;
	/**
	 * Subclasses read the code block markers from it; this class reads properties and the item URI
	 * from it.
	 */
	protected TransformContext context;
	/**
	 * Only passed on to Condition objects when writeConditions renders them.
	 */
	private OutputDocument target;
	//Configuration entry specified what tag prefix to use
	private String tagPrefix;
	//Map containing translation between tidlang and required prefix attributes
	protected Map<String, String> attributes;

	/**
	 * Calls init from the constructor, so overrides run before any subclass constructor body and
	 * must not rely on subclass instance fields.
	 */
	public TagCodeGenerator(TransformContext context, OutputDocument output) {
		this.context = context;
		target = output;
		init();
	}

	//Method to be overridden by implementors to set the required tagPrefix and attribute map 
	//The property value is itself retrieved from the transform context
	protected void init() {
		//Retrieve tag prefix to use
		tagPrefix = context.getProperty(getTagPrefixName(), DEFAULT_TAGPREFIX);
		// A fresh map on each init call; subclasses add their entries after calling super.init.
		attributes = new HashMap<String, String>();
	}

	/**
	 * Called from init during construction, before subclass instance fields are set; the shown
	 * subclasses return static constants.
	 */
	protected abstract String getTagPrefixName();

	/**
	 * Leaves the start tag open so that attributes can follow. The caller closes it with
	 * endTag(StringBuffer) or appends ">". For example, prefix "telmerex" and name "PageLink" give
	 * "<telmerex:PageLink".
	 */
	protected void startTag(StringBuffer tagBody, String tagName) {
		tagBody.append("<").append(tagPrefix).append(":").append(tagName);
	}

    /**
     * Closes a tag that has no body.
     * @param tagBody
     */
    protected void endTag(StringBuffer tagBody) {
        // no body: start tag is closed
        tagBody.append("/>");
    }
    
	/**
	 * Used for tags opened with a body, such as Conditions and TargetGroup, where startTag was
	 * followed by an appended >.
	 */
	protected void endTag(StringBuffer tagBody, String tagName) {
		//Writes the closing tag
		tagBody.append("</").append(tagPrefix).append(":").append(tagName).append(">");
	}

	/**
	 * Only the value is escaped; the name is written as given. A null value gives name="". For
	 * example, a"b becomes name="a&#34;b".
	 */
	protected void addAttribute(StringBuffer tagBody, String attributeName, String attributeValue) {
		// The leading space separates the attribute from the tag name or previous attribute, so
		// calls can follow startTag directly.
		tagBody.append(' ').append(attributeName).append("=\"").append(escapeAttribute(attributeValue)).append('"');
	}

	/* (non-Javadoc)
	 * @see com.telmerex.tcdl.codegen.CodeGenerator#generateDynamicComponentPresentation(java.lang.StringBuffer, java.lang.String, java.lang.String, java.lang.String)
	 */
	public void generateDynamicComponentPresentation(StringBuffer tagBody, String pageURI, String componentURI, String templateURI) {
		// Writes one self-closing tag with the three URIs; null URIs become empty attribute
		// values.
		startTag(tagBody, "ComponentPresentation");
		addAttribute(tagBody, lookupAttribute("attributeNamePageURI"), pageURI);
		addAttribute(tagBody, lookupAttribute("attributeNameComponentURI"), componentURI);
		addAttribute(tagBody, lookupAttribute("attributeNameTemplateURI"), templateURI);
		endTag(tagBody);
	}

	/* (non-Javadoc)
	 * @see com.telmerex.tcdl.codegen.CodeGenerator#generateTargetGroupCondition(java.lang.StringBuffer, java.lang.String, java.lang.String, boolean, java.lang.String, java.lang.String)
	 */
	public void generateTargetGroupCondition(StringBuffer buffer, String type, String operator, boolean negate, String name, String value) {
		// Booleans become true or false via String.valueOf; each condition ends with a line
		// separator so consecutive conditions sit on separate lines.
		startTag(buffer, "Condition");
		addAttribute(buffer, lookupAttribute("attributeNameType"), type);
		addAttribute(buffer, lookupAttribute("attributeNameOperator"), operator);
		addAttribute(buffer, lookupAttribute("attributeNameNegate"), String.valueOf(negate));
		addAttribute(buffer, lookupAttribute("attributeNameName"), name);
		addAttribute(buffer, lookupAttribute("attributeNameValue"), value);
		endTag(buffer);
		buffer.append(LINE_SEPARATOR);
	}

	/**
	 * Renders a Conditions group as an open tag with its negation and operator, then each member
	 * in order, then the closing tag and a line separator.
	 */
	private void writeConditions(StringBuffer buffer, TargetGroupTagHandler.Conditions conditions) {
		startTag(buffer, "Conditions");
		addAttribute(buffer, lookupAttribute("attributeNameNegate"), String.valueOf(conditions.isNegated()));
		addAttribute(buffer, lookupAttribute("attributeNameOperator"), String.valueOf(conditions.getOperator()));
		buffer.append(">");
		buffer.append(LINE_SEPARATOR);
		for (Object o : conditions.getConditions()) {
			TargetGroupTagHandler.Conditional conditional = (TargetGroupTagHandler.Conditional) o;
			// Nested groups recurse and produce nested Conditions elements; any member that is not
			// a Conditions is cast to Condition, so another Conditional type throws
			// ClassCastException.
			if (conditional instanceof TargetGroupTagHandler.Conditions) {
				writeConditions(buffer, (TargetGroupTagHandler.Conditions) conditional);
			} else {
				((TargetGroupTagHandler.Condition)conditional).toString(context, target, buffer);
			}
		}
		endTag(buffer, "Conditions");
		buffer.append(LINE_SEPARATOR);
	}

	/* (non-Javadoc)
	 * @see com.telmerex.tcdl.codegen.CodeGenerator#generateTargetGroupIf(com.telmerex.tcdl.tags.TargetGroupTagHandler.Conditions, java.lang.String)
	 */
	public String generateTargetGroupIf(TargetGroupTagHandler.Conditions conditions, String ifBody) {
		// Builds TargetGroup markup: the ItemURI attribute from the context, the conditions tree,
		// the unescaped if body, then the closing tag with no trailing separator.
		StringBuffer tagBody = new StringBuffer(); 
		startTag(tagBody, "TargetGroup");
		addAttribute(tagBody, lookupAttribute("attributeNameItemURI"), context.getItemURI());
		// The open tag ends with a fixed carriage return and line feed, not LINE_SEPARATOR.
		tagBody.append(">\r\n");
		writeConditions(tagBody, conditions);
		tagBody.append(ifBody);
		endTag(tagBody, "TargetGroup");
		return tagBody.toString();
	}

	/* (non-Javadoc)
	 * @see com.telmerex.tcdl.codegen.CodeGenerator#generateWAIPageHeader(java.lang.StringBuffer, java.lang.String)
	 */
	public void generateWAIPageHeader(StringBuffer tagBody, String itemURI) {
		//Does nothing
	}

	/* (non-Javadoc)
	 * @see com.telmerex.tcdl.codegen.CodeGenerator#generateIncrementTrackingKey(java.lang.String, java.lang.String)
	 */
	public String generateIncrementTrackingKey(String name, String componentURI) {
		// Writes the ItemURI from the context and the key name, adding the ComponentURI attribute
		// only when StringUtils.isNotEmpty accepts the component URI.
		StringBuffer result = new StringBuffer();
		startTag(result, "IncrementKey");
		addAttribute(result, lookupAttribute("attributeNameItemURI"), context.getItemURI());
		addAttribute(result, lookupAttribute("attributeNameName"), name);
		if (StringUtils.isNotEmpty(componentURI)) {
			addAttribute(result, lookupAttribute("attributeNameComponentURI"), componentURI);
		}
		endTag(result);
		return result.toString();
	}

	/* (non-Javadoc)
	 * @see com.telmerex.tcdl.codegen.CodeGenerator#generateBinaryLink(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, boolean)
	 */
	public String generateBinaryLink(String binaryURI, String variantId, String addAnchor, String linkText, String linkAttributes, boolean textOnFail) {
		// The string addAnchor goes into the Anchor attribute, while generateComponentLink writes
		// its boolean into AddAnchor; the boolean textOnFail becomes true or false.
		StringBuffer link = new StringBuffer();
		startTag(link, "BinaryLink");
		addAttribute(link, lookupAttribute("attributeNameBinaryURI"), binaryURI);
		addAttribute(link, lookupAttribute("attributeNameVariantID"), variantId);
		addAttribute(link, lookupAttribute("attributeNameAnchor"), addAnchor);
		addAttribute(link, lookupAttribute("attributeNameLinkText"), linkText);
		addAttribute(link, lookupAttribute("attributeNameLinkAttributes"), linkAttributes);
		addAttribute(link, lookupAttribute("attributeNameTextOnFail"), String.valueOf(textOnFail));
		endTag(link);
		return link.toString();
	}

	public String generateComponentLink(String pageURI, String componentURI, String templateURI, boolean addAnchor, String linkText,
		String linkAttributes, boolean textOnFail) {
		// With the default prefix, JSP names, pageURI p, componentURI c, templateURI t, addAnchor
		// false, null link text and attributes and textOnFail true, the result is
		// <telmerex:ComponentLink pageURI="p" componentURI="c" templateURI="t" addAnchor="false"
		// linkText="" linkAttributes="" textOnFail="true"/>.
		StringBuffer link = new StringBuffer();
		startTag(link, "ComponentLink");
		addAttribute(link, lookupAttribute("attributeNamePageURI"), pageURI);
		addAttribute(link, lookupAttribute("attributeNameComponentURI"), componentURI);
		addAttribute(link, lookupAttribute("attributeNameTemplateURI"), templateURI);
		addAttribute(link, lookupAttribute("attributeNameAddAnchor"), String.valueOf(addAnchor));
		addAttribute(link, lookupAttribute("attributeNameLinkText"), linkText);
		addAttribute(link, lookupAttribute("attributeNameLinkAttributes"), linkAttributes);
		addAttribute(link, lookupAttribute("attributeNameTextOnFail"), String.valueOf(textOnFail));
		endTag(link);
		return link.toString();
	}

	/* (non-Javadoc)
	 * @see com.telmerex.tcdl.codegen.CodeGenerator#generatePageLink(java.lang.String, java.lang.String, java.lang.String, java.lang.String, boolean, java.lang.String)
	 */
	public String generatePageLink(String pageURI, String addAnchor, String linkText, String linkAttributes, boolean textOnFail, String parameters) {
		// Writes all six attributes in a fixed order; parameters is escaped like any other value,
		// so an & in a query string becomes &amp;.
		StringBuffer link = new StringBuffer();
		startTag(link, "PageLink");
		addAttribute(link, lookupAttribute("attributeNamePageURI"), pageURI);
		addAttribute(link, lookupAttribute("attributeNameAnchor"), addAnchor);
		addAttribute(link, lookupAttribute("attributeNameLinkText"), linkText);
		addAttribute(link, lookupAttribute("attributeNameLinkAttributes"), linkAttributes);
		addAttribute(link, lookupAttribute("attributeNameTextOnFail"), String.valueOf(textOnFail));
		addAttribute(link, lookupAttribute("attributeNameParameters"), parameters);
		endTag(link);
		return link.toString();
	}


	/* (non-Javadoc)
	 * @see com.telmerex.tcdl.codegen.CodeGenerator#generateTaxonomy(java.lang.StringBuffer, java.lang.String, java.lang.String, boolean, boolean, boolean, java.lang.String, java.lang.String)
	 */
	public void generateTaxonomy(StringBuffer tagBody, String taxonomyURI, String contextKeyword,
			boolean showRoot, boolean showEmptyKeywords, boolean showDescription,
			String pageRedirect, String keywordParameterName) {
		// The three flags become true or false; all seven attributes are always written, empty
		// when their value is null.
		startTag(tagBody, "TaxonomyControl");
		addAttribute(tagBody, lookupAttribute("attributeNameTaxonomyURI"), taxonomyURI);
		addAttribute(tagBody, lookupAttribute("attributeNameContextKeyword"), contextKeyword);
		addAttribute(tagBody, lookupAttribute("attributeNameShowRoot"), String.valueOf(showRoot));
		addAttribute(tagBody, lookupAttribute("attributeNameShowEmptyKeywords"), String.valueOf(showEmptyKeywords));
		addAttribute(tagBody, lookupAttribute("attributeNameShowDescription"), String.valueOf(showDescription));
		addAttribute(tagBody, lookupAttribute("attributeNamePageRedirect"), pageRedirect);
		addAttribute(tagBody, lookupAttribute("attributeNameKeywordParameterName"), keywordParameterName);

		endTag(tagBody);
	}

	/* (non-Javadoc)
	 * @see com.telmerex.tcdl.codegen.CodeGenerator#requiresCodeBlocks(com.telmerex.tcdl.Tag)
	 */
	public boolean requiresCodeBlocks(Tag tag) {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.telmerex.tcdl.codegen.CodeGenerator#generatePageHeader()
	 */
	@Override
	public void generatePageHeader() {
		// Does nothing
	}

	/* (non-Javadoc)
	 * @see com.telmerex.tcdl.codegen.CodeGenerator#convertTargetGroupOperator(java.lang.String)
	 */
	public String convertTargetGroupOperator(String operator) {
		// Returns null rather than a converted operator; NullCodeGenerator returns an empty string
		// for the same call.
		return null;
	}

	public String getNegationSymbol() {
		return null;
	}

	public String getAlwaysFalseExpression() {
		return null;
	}

	public abstract void generateImport(Writer output, String line) throws IOException;
	
	public abstract void generatorPageDirectives(Writer output, List directives) throws IOException;
	
	public abstract void generateCodeStatements(Writer output, String sectionPrefix, List statements, boolean omitCodeBlock) throws IOException;

	/**
	 * Translates a fixed key to the attribute name registered by the subclass; an unregistered key
	 * gives an empty name, which addAttribute writes as a space followed by ="value".
	 */
	private String lookupAttribute(String name) {
		String attribute = attributes.get(name);
		if (attribute == null) {
			attribute = "";
		}
		return attribute;
	}

	/**
	 * A null input gives "". Markup characters, quotes and backslashes become entities. For
	 * example, a<b&'c becomes a&lt;b&amp;&#39;c.
	 */
	protected String escapeAttribute(String parameter) {
		String result = "";

		if (parameter != null) {
			// The input length is only the starting capacity; the builder grows when entities
			// lengthen the text.
			StringBuilder buf = new StringBuilder(parameter.length());

			for (int i = 0; i < parameter.length(); i++) {
				char c = parameter.charAt(i);
	
				switch (c) {
					case '<':
						buf.append("&lt;"); break;
					case '>':
						buf.append("&gt;"); break;
					case '&':
						buf.append("&amp;"); break;
					// Escaping double quotes keeps a value from ending the double-quoted attribute
					// that addAttribute writes around it.
					case '\"':
						buf.append("&#34;"); break; 
					case '\'':
						buf.append("&#39;"); break;
					case '\\':
						buf.append("&#92;"); break;  
					default:
						// Control characters become decimal references; a tab (9) becomes "&#9;".
						// Characters above 0x1F pass through unchanged.
						if (c <= LAST_CONTROL_CHAR) {
							buf.append("&#").append((int)c).append(';');
						} else {
							buf.append(c);
						}
				}
			}
			result = buf.toString();
		}

		return result;
	}
}
