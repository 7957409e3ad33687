/*
 * Shared string constants for TCDL markup: the namespace, a regular expression that matches TCDL
 * tags, and the names of attributes, comparison and logical operators, header entries, tags and
 * link attributes. Fields declared in an interface are implicitly public, static and final, so any
 * class that implements it can use them without qualification.
 */
package com.telmerex.transformer;

public interface LanguageTags {
	
	public final static String TCDL_NAMESPACE = "tcdl";
	public final static String NAMESPACE_SEPARATOR = ":";
	/**
	 * Group 1 is "/" for a closing tag, group 2 is the tag name, group 3 is the attribute text
	 * matched lazily, and group 4 is "/" for a self-closing tag. The prefix "tcdl" is written
	 * literally rather than taken from TCDL_NAMESPACE, and \s? allows at most one whitespace
	 * character before the attributes. For example, <tcdl:Link type="Page"/> gives "", "Link",
	 * type="Page" and "/".
	 */
	public final static String TAG_REGEX = "<(/?)tcdl" + NAMESPACE_SEPARATOR + "(\\w+)\\s?(.*?)(/?)>";       // NOSONAR - It is not some kind of hidden credentials
			
	// ATTRIBUTES
	final static String TCDL_NAME_ATTRIBUTE = "name";
	final static String TCDL_NEGATE_ATTRIBUTE = "negate";
	final static String TCDL_TYPE_ATTRIBUTE = "type";
	final static String TCDL_TEMPLATEURI_ATTRIBUTE = "templateURI";
	final static String TCDL_COMPONENTURI_ATTRIBUTE = "componentURI";
	final static String TCDL_TCMURI_ATTRIBUTE = "tcmURI";
	final static String TCDL_BOOLEAN_ATTRIBUTE_TRUE = "true";
	final static String TCDL_BOOLEAN_ATTRIBUTE_FALSE = "false";
	final static String TCDL_TRACKED_ATTRIBUTE = "tracked";
	
	// OPERATIONS
	final static String TCDL_CONTAINS_OPERATOR = "contains";
	final static String TCDL_ENDSWITH_OPERATOR = "endswith";
	final static String TCDL_STARTSWITH_OPERATOR = "startswith";
	final static String TCDL_STRING_EQUALS_OPERATOR = "equals";
	/**
	 * The numeric operators are single symbols and the string operators are lowercase words, while
	 * AND and OR are uppercase.
	 */
	final static String TCDL_NUMERICAL_EQUALS_OPERATOR = "=";
	final static String TCDL_GREATERTHAN_OPERATOR = ">";
	final static String TCDL_LESSTHAN_OPERATOR = "<";
	final static String TCDL_AND_OPERATOR = "AND";
	final static String TCDL_OR_OPERATOR = "OR";
	final static String TCDL_OPERATOR_ATTRIBUTE = "operator"; 
			
	// HEADERS
	final static String TCDL_ROOTELEMENT = "IntermediateContent";
	final static String TCDL_TRACKING_TYPE_TRACKINGKEY = "TrackingKey";
	final static String TCDL_TRACKING_TYPE_CUSTOMERCHARACTERISTIC = "CustomerCharacteristic";
	final static String TCDL_DYNAMIC_CP_ATTRIBUTE = "Dynamic";
	/**
	 * The array reuses the three constants above, so it holds TrackingKey, CustomerCharacteristic
	 * and Dynamic in that order.
	 */
	final static String[] TCDL_HEADER_TAGS = {TCDL_TRACKING_TYPE_TRACKINGKEY, 
											TCDL_TRACKING_TYPE_CUSTOMERCHARACTERISTIC, 
											TCDL_DYNAMIC_CP_ATTRIBUTE};
	
	// TAGS
	final static String TCDL_CONDITIONS = "Conditions";
	final static String TCDL_CONDITION = "Condition";
	final static String TCDL_CONTENTHEADER = "ContentHeader";
	final static String TCDL_INCREMENTTRACKINGKEY = "IncrementTrackingKey";
	final static String TCDL_COMPONENTPRESENTATION = "ComponentPresentation";
	final static String TCDL_FIRSTLINE = "FirstLine";
	final static String TCDL_BODY_ELEMENT = "ContentBody";
	final static String TCDL_VALUE_ELEMENT = "Value";
	
	/**
	 * Index 0 is "Embedded" and index 1 is "Dynamic", the same strings as
	 * TCDL_EMBEDDED_CP_ATTRIBUTE and TCDL_DYNAMIC_CP_ATTRIBUTE.
	 */
	final static String[] TCDL_COMPONENTPRESENTATION_TYPE = {"Embedded", "Dynamic"};
	final static String TCDL_NAME_ELEMENT = "Name";
	final static String TCDL_RENDERHINT = "RenderHint";
	final static String TCDL_EMBEDDED_CP_ATTRIBUTE = "Embedded";
	
	final static String TCDL_TARGETGROUP = "TargetGroup";
	
	// LINKS
	final static String TCDL_LINK = "Link";
	final static String TCDL_ORIGINATING_PAGE_LINK_ATTRIBUTE = "origin";
	final static String TCDL_DESTINATION_COMPONENT_LINK_ATTRIBUTE = "destination";
	final static String TCDL_LINK_TYPE_COMPONENT = "Component";
	final static String TCDL_LINK_TYPE_PAGE = "Page";
	final static String TCDL_LINK_TYPE_BINARY = "Binary";
	final static String TCDL_LINK_ATTRIBUTES_LINK_ATTRIBUTE = "linkAttributes";
	final static String TCDL_TEXT_ON_FAIL_LINK_ATTRIBUTE = "textOnFail";
	final static String TCDL_ADD_ANCHOR_LINK_ATTRIBUTE = "addAnchor";
	
	
		
}
