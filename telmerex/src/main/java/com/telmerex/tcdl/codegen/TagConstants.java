/*
 * Holds shared string constants: bare tag names, and attribute names that are each formed by
 * joining the private prefix "attributeName" to a suffix. Every field is a static final
 * compile-time constant, so the class keeps no state and needs no call order.
 */
package com.telmerex.tcdl.codegen;

/**
 * Tag names and attribute names used by the TCDL tag handlers and code generators.
 */
public final class TagConstants
{
	/**
	 * Tag names carry no prefix, unlike the attribute names further down.
	 */
	public static final String TARGET_GROUP_TAG_NAME = "TargetGroup";
	
	public static final String CONDITIONS_TAG_NAME = "Conditions";
	public static final String CONDITION_TAG_NAME = "Condition";
	public static final String INCREMENT_KEY_TAG_NAME = "IncrementKey";
	public static final String BINARY_LINK_TAG_NAME = "BinaryLink";
	public static final String COMPONENT_LINK_TAG_NAME = "ComponentLink";
	public static final String PAGE_LINK_TAG_NAME = "PageLink";
	public static final String COMPONENT_PRESENTATION_TAG_NAME = "ComponentPresentation";
	/**
	 * The value is "TaxonomyControl", not "Taxonomy", so code that matches tags must use this
	 * constant rather than anything derived from the field name.
	 */
	public static final String TAXONOMY_TAG_NAME = "TaxonomyControl";
	
	/**
	 * Builds every attribute name in this class; for example BINARY_URI_ATTR_NAME evaluates to
	 * "attributeNameBinaryURI". Because the concatenations are constant expressions, each value is
	 * copied as a literal into any class compiled against it, so changing this prefix or a suffix
	 * means recompiling those classes too.
	 */
	private static final String NAME_PREFIX="attributeName";

	// attribute names - all prefixed with attributeName
	public static final String BINARY_URI_ATTR_NAME=NAME_PREFIX+"BinaryURI";
	public static final String COMPONENT_URI_ATTR_NAME=NAME_PREFIX+"ComponentURI";
	public static final String ITEM_URI_ATTR_NAME=NAME_PREFIX+"ItemURI";

	
	// link attributes
	public static final String PAGE_URI_ATTR_NAME=NAME_PREFIX+"PageURI";
	public static final String TEMPLATE_URI_ATTR_NAME=NAME_PREFIX+"TemplateURI";
	public static final String LINK_TEXT_ATTR_NAME=NAME_PREFIX+"LinkText";
	public static final String LINK_ATTRIBUTES_ATTR_NAME=NAME_PREFIX+"LinkAttributes";
	public static final String TEXT_ON_FAIL_ATTR_NAME=NAME_PREFIX+"TextOnFail";
	public static final String ADD_ANCHOR_ATTR_NAME=NAME_PREFIX+"AddAnchor";
	public static final String ANCHOR_ATTR_NAME=NAME_PREFIX+"Anchor";
	public static final String PARAMETERS_ATTR_NAME=NAME_PREFIX+"Parameters";
	public static final String VARIANT_ID_ATTR_NAME=NAME_PREFIX+"VariantID";

	// target group condition attributes
	public static final String NAME_ATTR_NAME=NAME_PREFIX+"Name";
	public static final String TYPE_ATTR_NAME=NAME_PREFIX+"Type";
	public static final String VALUE_ATTR_NAME=NAME_PREFIX+"Value";
	public static final String NEGATE_ATTR_NAME=NAME_PREFIX+"Negate";
	public static final String OPERATOR_ATTR_NAME=NAME_PREFIX+"Operator";
	
	// taxonomy attributes
	public static final String TAXOMOMY_URI_ATTR_NAME=NAME_PREFIX+"TaxonomyURI";
	public static final String CONTEXT_KEYWORD_ATTR_NAME=NAME_PREFIX+"ContextKeyword";
	public static final String SHOW_ROOT_ATTR_NAME=NAME_PREFIX+"ShowRoot";
	public static final String SHOW_EMPTY_KEYWORDS_ATTR_NAME=NAME_PREFIX+"ShowEmptyKeywords";
	public static final String SHOW_DESCRIPTION_ATTR_NAME=NAME_PREFIX+"ShowDescription";
	public static final String PAGE_REDIRECT_ATTR_NAME=NAME_PREFIX+"PageRedirect";
	public static final String KEYWORD_PARAMETER_NAME_ATTR_NAME=NAME_PREFIX+"KeywordParameterName";
	
}
