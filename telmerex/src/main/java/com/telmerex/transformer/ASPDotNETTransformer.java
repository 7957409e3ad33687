package com.telmerex.transformer;

import com.telmerex.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The transformer class for Microsoft ASP.NET pages
 */
public class ASPDotNETTransformer extends AbstractTransformer {
	protected static final String END_CODE_BLOCK = "%>";
	protected static final String START_CODE_BLOCK = "<%";
	
	private static final String AND_OPERATOR = " && ";
	private static final String BINARY_LINK_OBJECT = "BinaryLink";
	private static final String BINARY_LINK_VARIABLE = "binaryLink";
	private static final String COMPONENT_LINK_OBJECT = "ComponentLink";
	private static final String COMPONENT_LINK_VARIABLE = "componentLink";
	private static final String CONDITION_AND_OPERATOR = "AND";
	private static final String CONDITION_AND_TRANSFORMED = " && ";
	private static final String CONDITION_CONTAINS_OPERATOR = "contains";
	private static final String CONDITION_CONTAINS_TRANSFORMED = "contains";
	private static final String CONDITION_ENDS_WITH_OPERATOR = "endswith";
	private static final String CONDITION_ENDS_WITH_TRANSFORMED = "endswith";
	private static final String CONDITION_EQUALS_OPERATOR = "=";
	private static final String CONDITION_EQUALS_TRANSFORMED = "==";
	private static final String CONDITION_GREATER_THAN_OPERATOR = "&gt;";
	private static final String CONDITION_GREATER_THAN_TRANSFORMED = ">";
	private static final String CONDITION_LESS_THAN_OPERATOR = "&lt;";
	private static final String CONDITION_LESS_THAN_TRANSFORMED = "<";
	private static final String CONDITION_NOT_EQUAL_OPERATOR = "&lt;&gt;";
	private static final String CONDITION_NOT_EQUAL_TRANSFORMED = "!=";
	private static final String CONDITION_OR_OPERATOR = "OR";
	private static final String CONDITION_OR_TRANSFORMED = " || ";	
	private static final String CONDITION_STARTS_WITH_OPERATOR = "startswith";
	private static final String CONDITION_STARTS_WITH_TRANSFORMED = "startswith";
	private static final String CONDITION_STRING_EQUALS_OPERATOR = "equals";
	private static final String CONDITION_STRING_EQUALS_TRANSFORMED = "equals";
	private static final String CP_ASSEMBLER_OBJECT = "ComponentPresentationAssembler";
	private static final String CP_ASSEMBLER_VARIABLE = "componentPresentationAssembler";
	private static final String CUSTOMER_CHARACTERISTICS_OBJECT = "CustomerCharacteristics";
	private static final String CUSTOMER_CHARACTERISTICS_VARIABLE = "customerCharacteristics";
	private static final String IMPORT_NAMESPACE_LINKING = "<%@ Import Namespace=\"Telmerex.ContentDelivery.Linking\"%>";
	private static final String IMPORT_NAMESPACE_WAI = "<%@ Import Namespace=\"Telmerex.ContentDelivery.WAI\"%>";
	private static final String LINKING_NAMESPACE_OBJECT = "LINKING_NAMESPACE";
	private static final String LINK_LINK_OBJECT = "Link";
	private static final Logger LOG = LoggerFactory.getLogger(ASPDotNETTransformer.class);
	
	private static final String OR_OPERATOR = " || ";
	private static final String PAGE_LINK_OBJECT = "PageLink";
	private static final String PAGE_LINK_VARIABLE = "pageLink";
	private static final String QUOTE_CHAR = "\"";
	private static final String SCRIPT_TAG_END = "</script>";
	private static final String SCRIPT_TAG_START = "<script language=\"C#\" runat=\"server\">";
	private static final String TRACKINGKEYS_OBJECT = "TrackingKeys";
	private static final String TRACKINGKEYS_VARIABLE = "trackingKeys";
	private static final String URI_NULL = "tcm:0-0-0";
	private static final String WAI_NAMESPACE_OBJECT = "WAI_NAMESPACE";
	private static final String WAI_PAGE_OBJECT = "WAIPage";
	private static final String WAI_PAGE_VARIABLE = "waiPage";
	private static final String WAI_PAGE_VARIABLE_USER_MEMBER = "waiPage.User";
	
	// The operator map transforms the Telmerex operators to ASP.NET ones.
	private static final Map<String, String> OPERATOR_MAP = Collections.unmodifiableMap(new HashMap<String, String>(){{
		put(CONDITION_EQUALS_OPERATOR, CONDITION_EQUALS_TRANSFORMED);
		put(CONDITION_LESS_THAN_OPERATOR, CONDITION_LESS_THAN_TRANSFORMED);
		put(CONDITION_GREATER_THAN_OPERATOR, CONDITION_GREATER_THAN_TRANSFORMED);
		put(CONDITION_NOT_EQUAL_OPERATOR, CONDITION_NOT_EQUAL_TRANSFORMED);
		put(CONDITION_ENDS_WITH_OPERATOR, CONDITION_ENDS_WITH_TRANSFORMED);
		put(CONDITION_STARTS_WITH_OPERATOR, CONDITION_STARTS_WITH_TRANSFORMED);
		put(CONDITION_STRING_EQUALS_OPERATOR, CONDITION_STRING_EQUALS_TRANSFORMED);
		put(CONDITION_CONTAINS_OPERATOR, CONDITION_CONTAINS_TRANSFORMED);
		put(CONDITION_AND_OPERATOR, CONDITION_AND_TRANSFORMED);
		put(CONDITION_OR_OPERATOR, CONDITION_OR_TRANSFORMED);
	}});	
	private static final List<String> REQUIRES_SPECIAL_ACTION_ELEMENT = Collections.unmodifiableList(Arrays.asList("TargetGroup", "Conditions", "Condition", "Name", "Value"));

	@Override
	public StringBuffer assembleContent(StringBuffer body, TransformContext context) {
		String insertString = context.getFirstLine().toString();
		StringBuffer result = new StringBuffer();
		
		if (!"".equals(insertString)) {
			result.append(insertString);
			result.append(StringUtils.NEWLINE_CHARACTER);
		}
		
		if (context.hasHeader()) {
			result.append(transformHeader(context.getHeader()));
			result.append(StringUtils.NEWLINE_CHARACTER);
		}
		
		result.append(body);
		
		if (context.hasFooter()) {
			result.append(transformFooter(context.getFooter()));
		}
		
		return result;
	}

	public String transformBinaryLink(TCDLTag tag, TransformContext context) {
		Map<String, String> attributes = tag.getAttributes();
		
		String binaryURI = attributes.get("destination");
		String linkAttributes = attributes.get("linkAttributes");
		if (linkAttributes == null) {
			linkAttributes = "";
		}
		
		String linkText = tag.getContents();
		if (linkText != null) {
			linkText = linkText.trim();
			linkText = escapeLinkText(linkText);
		}
		
		String textOnFail = attributes.get("textOnFail");
		String anchor = attributes.get("addAnchor");
		
		addObjectToContextHeaderWithDispose(
				context, BINARY_LINK_OBJECT, BINARY_LINK_VARIABLE, "", URI_NULL,
				LINKING_NAMESPACE_OBJECT, IMPORT_NAMESPACE_LINKING);		
			
		
		StringBuilder result = new StringBuilder();
		result.append(START_CODE_BLOCK);
		result.append("Response.Write(");
		result.append(BINARY_LINK_VARIABLE);
		result.append(".GetLinkAsString(");
		result.append(QUOTE_CHAR).append(binaryURI).append(QUOTE_CHAR);
		result.append(", ");
		result.append(QUOTE_CHAR).append(anchor).append(QUOTE_CHAR);
		result.append(", ");
		result.append(QUOTE_CHAR).append(linkText).append(QUOTE_CHAR);
		result.append(", ");
		result.append(QUOTE_CHAR).append(linkAttributes).append(QUOTE_CHAR);
		result.append(", ");
		result.append(textOnFail);
		result.append(")); ");
		result.append(END_CODE_BLOCK);
		
		return result.toString();
	}

	@Override
	public String transformTag(TCDLTag tag, TransformContext context) {
		String result = null;
		String name = tag.getName();

		switch (name) {
			case "ComponentPresentation":
				result = transformComponentPresentationTag(tag, context);
				break;
			case "ContentHeader":
				result = transformContentHeader(tag, context);
				break;
			case "FirstLine":
				result = transformFirstLineTag(tag, context);
				break;
			case "IncrementTrackingKey":
				result = transformIncrementTrackingKeyTag(tag, context);
				break;
			case "Link":
				result = transformLinkTag(tag, context);
				break;
			case "RenderHint":
				result = transformRenderHint(tag);
				break;
			case "TargetGroup":
				result = "";
				break;
			default:
				result = tag.getContents();
				break;
		}
		
		return result;
	}

	@Override
	public StringBuffer getContentsFromTag(TCDLTag currentTag, String inputItem, TransformContext context) {
		LOG.debug("Processing tag {}", currentTag.getName());
		if (requiresSpecialAction(currentTag)) {
			return processTargetGroup(currentTag, inputItem, context);
		}
		else {
			return getFullContentsFromTag(currentTag, inputItem, context);
		}
	}

	@Override
	public StringBuffer transformHeader(StringBuffer header) {
		StringBuffer result = new StringBuffer();
		result.append(START_CODE_BLOCK);
		result.append(StringUtils.NEWLINE_CHARACTER);
		result.append(header);
		result.append(StringUtils.NEWLINE_CHARACTER);
		result.append(END_CODE_BLOCK);
		return result;
	}

	@Override
	public StringBuffer transformFooter(StringBuffer footer) {
		return new StringBuffer(START_CODE_BLOCK).append(StringUtils.NEWLINE_CHARACTER).append(footer).append(StringUtils.NEWLINE_CHARACTER).append(END_CODE_BLOCK);
	}
		
	//*************************************************************************
	//	Private methods
	//*************************************************************************
	
	private void addNameSpaceToContext(String nameSpaceObject, TransformContext context, String importNameSpace) {
		if (!context.headerObjectExists(nameSpaceObject, URI_NULL)) {
			context.addHeaderObject(nameSpaceObject, URI_NULL);
			context.setFirstLine(importNameSpace);
		}
	}
		
	private void addObjectToContextFooter(TransformContext context, String object, StringBuffer contents, String uri) {
		if (!context.footerObjectExists(object, uri)) {
			context.addFooterObject(object, uri);
			context.setFooter(contents.toString());
		}			
	}
	
	private void addObjectToContextHeader(
			TransformContext context, String object, String variable, 
			String constructorValue, String uri, String nameSpaceObject, String nameSpaceImport) {
		if (!context.headerObjectExists(object, uri)) {
			context.addHeaderObject(object, uri);
			context.setHeader(object + " " + variable + "= new " + object + "(" + constructorValue + ");");			
			addNameSpaceToContext(nameSpaceObject, context, nameSpaceImport);
		}				
	}
	
	private void addObjectToContextHeaderWithDispose(
			TransformContext context, String object, String variable,
			String constructorValue, String uri, String nameSpaceObject, String nameSpaceImport) {
		addObjectToContextHeader(context, object, variable, constructorValue, uri, nameSpaceObject, nameSpaceImport);			
		StringBuffer footer = new StringBuffer();
		footer.append(variable);
		footer.append(".Dispose();");			
		addObjectToContextFooter(context, object, footer, URI_NULL);			
	}
	
	/**
	 * Builds an expression based on the input parameters to be used inside an if for ASP.NET
	 * 
	 * @param conditionObjectType The object type, i.e. TrackingKey or CustomerCharacteristic
	 * @param result The result buffer to add the condition to
	 * @param context The TransformContext object
	 * @param keyName The key name
	 * @param conditionOperator The operator to check against
	 * @param keyValue The key value
	 */
	private void buildConditionExpression(String conditionObjectType, StringBuffer result, TransformContext context,
			String keyName, String conditionOperator, String keyValue) {

		conditionOperator = OPERATOR_MAP.get(conditionOperator);
		boolean isNumberComparison = isComparisonOperator(conditionOperator);
		boolean isCustomerCharacteristics = false;

		// add the condition
		if ("TrackingKey".equals(conditionObjectType)) {
			generateTrackingHeader(context, TRACKINGKEYS_OBJECT,
					TRACKINGKEYS_VARIABLE);
			result.append("trackingKeys.GetKey(\"").append(keyName).append("\")");
		} else if ("CustomerCharacteristic"
				.equals(conditionObjectType)) {
			isCustomerCharacteristics = true;
			generateTrackingHeader(context,
					CUSTOMER_CHARACTERISTICS_OBJECT,
					CUSTOMER_CHARACTERISTICS_VARIABLE);
			String getterMethodCall = "customerCharacteristics.GetValue(\""
					+ keyName + "\")";
			result.append("(");
			result.append("(").append(getterMethodCall).append(" != null)");
			result.append(" && (");
			if (isNumberComparison) {
				result.append("Convert.ToInt32");
				result.append("(");
			}
			result.append(getterMethodCall);
			if (isNumberComparison) {
				result.append(")");
			}
		}
		if (isNumberComparison) {
			result.append(" ").append(conditionOperator);
			result.append(" ").append(keyValue);
		} else if (CONDITION_CONTAINS_OPERATOR.equals(conditionOperator)) {
			result.append(".IndexOf(\"").append(keyValue).append("\") >= 0");
		} else if (CONDITION_STARTS_WITH_OPERATOR.equals(conditionOperator)) {
			result.append(".StartsWith(\"").append(keyValue).append("\")");
		} else if (CONDITION_ENDS_WITH_OPERATOR.equals(conditionOperator)) {
			result.append(".EndsWith(\"").append(keyValue).append("\")");
		} else if (CONDITION_STRING_EQUALS_OPERATOR.equals(conditionOperator)) {
			result.append(".Equals(\"").append(keyValue).append("\")");
		}
		if (isCustomerCharacteristics) {
			result.append("))");
		}
	}
	
	/**
	 * Escapes double quotes in a link text if present.
	 * @param linkText Link text to check
	 * @return Processed link text with escaped quotes
	 */
	private String escapeLinkText(String linkText) {
		if(linkText.contains(QUOTE_CHAR)) {
			StringTokenizer tokenizer = new StringTokenizer(linkText, QUOTE_CHAR, true);
			StringBuilder newLinkText = new StringBuilder();
			String token = "";
			while(tokenizer.hasMoreTokens()) {
				token = tokenizer.nextToken();
				if(QUOTE_CHAR.equals(token)) {
					newLinkText.append("\\");
				}
				newLinkText.append(token);
			}
			linkText = newLinkText.toString();
		}
		return linkText;
	}	
	
	private void generateTrackingHeader(TransformContext context, String objectName, String objectVariable) {
		generateWAIPageHeader(context);
		String constructorVariable;
		if (CUSTOMER_CHARACTERISTICS_OBJECT.equals(objectName)) {
			constructorVariable = WAI_PAGE_VARIABLE_USER_MEMBER;
			addObjectToContextHeaderWithDispose(context, objectName, objectVariable,
					constructorVariable, WAI_PAGE_VARIABLE, WAI_NAMESPACE_OBJECT, IMPORT_NAMESPACE_WAI);
		} else {
			constructorVariable = WAI_PAGE_VARIABLE;
			addObjectToContextHeader(context, objectName, objectVariable,
					constructorVariable, WAI_PAGE_VARIABLE, WAI_NAMESPACE_OBJECT, IMPORT_NAMESPACE_WAI);
		}
	}

	private void generateWAIPageHeader(TransformContext context) {		
		String pageURI = context.getItemURI();
		
		if ("".equals(pageURI)) {
			pageURI = URI_NULL;
		}
		
		String constructorValue = QUOTE_CHAR + pageURI + "\", HttpContext.Current";
		addObjectToContextHeader(context, WAI_PAGE_OBJECT, WAI_PAGE_VARIABLE,
				constructorValue, pageURI, WAI_NAMESPACE_OBJECT, IMPORT_NAMESPACE_WAI);
	}
	
	private String getOperatorFromConditionString(StringBuffer conditionBuf) {
		String conditionString = conditionBuf.toString();
		
		int lastOpIndex = conditionString.length() - 4;
		if (lastOpIndex > -1) {
			conditionString = conditionString.substring(lastOpIndex);
		} else {
			conditionString = "NotAnOperatorAtAll";
		}
		
		return conditionString;
	}	
	
	/**
	 * Checks if the input param is a comparison operator
	 * @param operator Name of the operator to check
	 * @return <code>true</code> if is comparison operator, <code>false</code> otherwise
	 */
	private boolean isComparisonOperator(String operator) {
		return operator.equals(CONDITION_EQUALS_TRANSFORMED)
				|| operator.equals(CONDITION_LESS_THAN_TRANSFORMED)
				|| operator.equals(CONDITION_GREATER_THAN_TRANSFORMED)
				|| operator.equals(CONDITION_NOT_EQUAL_TRANSFORMED);
	}
	
	private boolean isOperator(String compareString) {
		compareString = compareString.trim();

		return "&&".equals(compareString) || "||".equals(compareString);		
	}
	
	/**
	 * Process a single condition tag
	 * <p></p>
	 * Format for a condition is as follows:
	 * <p></p>
	 * <p>& middot;a if statement returning true or false</p>
	 * <p>& middot; <Condition type="" negate="TRUE|FALSE" operator="">
	 * <p>& middot; <Name> (CustomerCharacteristic/TrackingKey Name) </Name></p>
	 * <p>& middot; <Value> (value to compare) </Value></p>
	 * <p>& middot; </Condition></p>
	 * 
	 * @param tag The condition tag
	 * @param inputItem The renderedItem content from TCM
	 * @param context The TransformContext object
	 * @return The translated condition
	 */
	private StringBuffer processCondition(TCDLTag tag, String inputItem, TransformContext context) {
		HashMap<String, String> childAttributes = tag.getAttributes();
		StringBuffer result = new StringBuffer();
		String conditionObjectType = childAttributes.get("type");
		String conditionOperator = childAttributes.get("operator");
		boolean negate = "true".equals(childAttributes.get("negate"));
		String keyName = "";
		String keyValue = "";
		
		result.append(" "); // Prepend a space
		if (negate) {
			result.append("!");
		}
		result.append("(");

		if (tag.hasChildren()) {
			for (Object aConditionChild: tag.children()) {
				TCDLTag conditionChild = (TCDLTag) aConditionChild;
				if (conditionChild.isStartTag()) {
					if ("Name".equals(conditionChild.getName()))	{
						int startTagPos = conditionChild.startTagEndIndex();
						int endTagPos = conditionChild.endTagStartIndex();
						keyName = inputItem.substring(startTagPos, endTagPos);
					} else if ("Value".equals(conditionChild.getName())) {
						int startTagPos = conditionChild.startTagEndIndex();
						int endTagPos = conditionChild.endTagStartIndex();
						keyValue = inputItem.substring(startTagPos, endTagPos);
					}
				}
			}
		}

		buildConditionExpression(conditionObjectType, result, context,
				keyName, conditionOperator, keyValue);
		result.append(" )");
		return result;
	}
	
	/**
	 * Process Conditions tag (evaluation logic part of a targetgroup)
	 * <p></p>
	 * Format for a set of conditions is as follows:
	 * <p></p>
	 * <p>& middot; <Conditions negate="TRUE|FALSE" operator="AND/OR"></p>
	 * <p>& middot; <Condition> ... </Condition></p>
	 * <p>& middot; ...</p>
	 * <p>& middot; <Conditions negate="TRUE|FALSE" operator="AND/OR"></p>
	 * <p>& middot; <Condition> ... </Condition></p>
	 * <p>& middot; </Conditions></p>
	 * 
	 * @param tag The <code>TCDLTag</code> object holding this tag
	 * @param inputItem The renderedItem content from TCM
	 * @param context The TransformContext object
	 * @param tagOperator Operator to append after this element when a following Conditions element exists on the same level
	 * @param currentIsConditions <code>true</code> if the current tag is Conditions element
	 * @return The translated set of conditions
	 */
	private StringBuffer processConditions(TCDLTag tag, String inputItem, TransformContext context,
			String tagOperator, Boolean currentIsConditions) {
		StringBuffer result = new StringBuffer();
		String negate = "";
		String operator = "";		
		HashMap<String, String> attributes = tag.getAttributes();
		
		// Check if there's an operator for this Conditions group
		if (attributes != null)	{
			if (attributes.containsKey("negate")) {
				negate = attributes.get("negate");
			}
			if (attributes.containsKey("operator")) {
				operator = attributes.get("operator");
				if (OPERATOR_MAP.containsKey(operator)) {
					operator = OPERATOR_MAP.get(operator);
				}
			}
		}
		
		if (OPERATOR_MAP.containsKey(tagOperator)) {
			tagOperator = OPERATOR_MAP.get(tagOperator);
		}		

		result.append(" ( ");
		if ("true".equals(negate)) {
			result.append("!");
		}
		
		boolean isFirst = true;
		if (tag.hasChildren()) {
			for (Object aChild: tag.children()) {
				TCDLTag child = (TCDLTag) aChild;
				
				if (child.isStartTag()) {
					if (isFirst) {
						isFirst = false;
					}
					else {
						LOG.debug("Operator is {}", operator);

						String lastString = getOperatorFromConditionString(result);
						
						if (!isOperator(lastString)) {
							result.append(operator);
						}
						
						lastString = operator;
					}
					
					String childName = child.getName();
					HashMap<String, String> childAttributes = child.getAttributes();
					String childOperator = childAttributes.get("operator");
					if (OPERATOR_MAP.containsKey(childOperator)) {
						childOperator = OPERATOR_MAP.get(childOperator);
					}
					if ("Conditions".equals(childName))	{
						result.append(processConditions(child, inputItem,context,
								childOperator,true));
						getOperatorFromConditionString(result);
					} else if ("Condition".equals(childName)) {
						result.append(processCondition(child, inputItem, context));
						getOperatorFromConditionString(result);
					}
				}
			}
		}
		
		result.append(" ) ");
		String lastString = "";
		boolean addOperator = false;
		
		if (tag.hasParent()) {
			TCDLTag parent = tag.parent();
			ArrayList<TCDLTag> parentChildren = parent.children();
			int currentTagPos = parentChildren.lastIndexOf(tag);
			
			currentTagPos++;
			
			while (currentTagPos < parentChildren.size()) {
				TCDLTag currentChild = parentChildren.get(currentTagPos);
				
				if (currentChild.isStartTag() && "Conditions".equals(currentChild.getName())) {
					addOperator = true;
					break;
				}
				
				currentTagPos++;
			}
		}
		
		if (currentIsConditions && addOperator) {
			lastString = getOperatorFromConditionString(result);
			if (!isOperator(lastString)) {
				result.append(" ").append(tagOperator).append(" ");
			}
			lastString = tagOperator;
		}
		
		return result;
	}
	
	/**
	 * Process a targetgroup.
	 * <p></p>
	 * Format for a targetgroup is as follows:
	 * <p></p>
	 * <p>& middot; <TargetGroup title=""></p>
	 * <p>& middot; <Conditions negate="TRUE|FALSE" operator="AND|OR"></p>
	 * <p>& middot; <Condition type="" negate="TRUE|FALSE" operator=""></p>
	 * <p>& middot; <Name> (CustomerCharacteristic/TrackingKey Name) </Name></p>
	 * <p>& middot; <Value> (value to compare) </Value></p>
	 * <p>& middot; </Condition></p>
	 * <p>& middot; ...</p>
	 * <p>& middot; <Conditions negate="TRUE|FALSE" operator="AND|OR"></p>
	 * <p>& middot; ...</p>
	 * <p>& middot; </Conditions></p>
	 * <p>& middot; </Conditions></p>
	 * <p>& middot; <ComponentPresentation .../></p> 
	 * <p>& middot; </TargetGroup></p>
	 * 
	 * @param tag The <code>TCDLTag</code> object holding this tag
	 * @param inputItem The renderedItem content from TCM
	 * @param context The TransformContext object
	 * @return The translated targetgroup
	 */	
	private StringBuffer processTargetGroup(TCDLTag tag, String inputItem, TransformContext context) {
		StringBuffer result = new StringBuffer();
		String defaultOperator = AND_OPERATOR;
		
		if (tag.hasChildren()) {
			result.append(START_CODE_BLOCK).append(StringUtils.NEWLINE_CHARACTER).append(" if (");

			for (Object aChildren : tag.children()) {
				TCDLTag child = (TCDLTag) aChildren;
				
				if (child.isStartTag()) {
					String childName = child.getName();
					HashMap<String, String> attributes = child.getAttributes();
					String operator = "";
					
					if (attributes != null) {
						String negate = attributes.get("negate");
						if (negate == null) {
							negate = "";
						}
						
						operator = attributes.get("operator");
						if (operator == null) {
							operator = "";
						}
					}
					
					if (!OPERATOR_MAP.containsKey(operator)) {
						operator = defaultOperator;
					}
					
					if ("Conditions".equals(childName)) {
						result.append(processConditions(child, inputItem, context, operator, true));
					} else if ("ComponentPresentation".equals(childName)) {
						result.append(" ) {").append(StringUtils.NEWLINE_CHARACTER).append(END_CODE_BLOCK);
						result.append(getFullContentsFromTag(child, inputItem, context));
						result.append(START_CODE_BLOCK).append(StringUtils.NEWLINE_CHARACTER).append(" }").append(StringUtils.NEWLINE_CHARACTER).append(END_CODE_BLOCK);
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Checks if a certain tag needs to be processed by one of the special methods
	 * 
	 * @param tag The <code>TCDLTag</code> to check
	 * @return <code>true</code> if the tag needs special processing, <code>false</code> otherwise
	 */
	private boolean requiresSpecialAction(TCDLTag tag) {
		boolean result = false;
		String tagName = tag.getName();
			
		if (REQUIRES_SPECIAL_ACTION_ELEMENT.contains(tagName)) {
			result = true;
		}

		return result;
	}	
	
	/**
	 * Transform a single ComponentLink tag
	 * 
	 * @param tag The component link tag
	 * @param context The TransformContext object
	 * @return The generated component link
	 */
	private String transformComponentLink(TCDLTag tag, TransformContext context) {		
		Map<String, String> attributes = tag.getAttributes();
		
		String pageURI = attributes.get("origin");
		String componentURI = attributes.get("destination");
		String templateURI = attributes.get("templateURI");
		String linkAttributes = attributes.get("linkAttributes");
		
		if (linkAttributes == null) {
			linkAttributes = "";
		}
		
		String linkText = tag.getContents();
		if (linkText != null) {
			linkText = linkText.trim();
			linkText = escapeLinkText(linkText);
		}		
		
		String textOnFail = attributes.get("textOnFail");
		
		String addAnchor = attributes.get("addAnchor");
		
		addObjectToContextHeaderWithDispose(
				context, COMPONENT_LINK_OBJECT, COMPONENT_LINK_VARIABLE, "", URI_NULL,
				LINKING_NAMESPACE_OBJECT, IMPORT_NAMESPACE_LINKING);			
		
		StringBuilder result = new StringBuilder();
		result.append(START_CODE_BLOCK);
		result.append("Response.Write(");
		result.append(COMPONENT_LINK_VARIABLE);
		result.append(".GetLinkAsString(");
		result.append(QUOTE_CHAR).append(pageURI).append(QUOTE_CHAR);
		result.append(", ");
		result.append(QUOTE_CHAR).append(componentURI).append(QUOTE_CHAR);
		result.append(", ");
		result.append(QUOTE_CHAR).append(templateURI).append(QUOTE_CHAR);
		result.append(", ");
		result.append(QUOTE_CHAR).append(linkAttributes).append(QUOTE_CHAR);
		result.append(", ");
		result.append(QUOTE_CHAR).append(linkText).append(QUOTE_CHAR);
		result.append(", ");
		result.append(textOnFail);
		result.append(", ");
		result.append(addAnchor);
		result.append(")); ");
		result.append(END_CODE_BLOCK);		
		
		return result.toString();
	}
	
	/**
	 * Transform a single ComponentPresentation tag
	 * 
	 * @param tag The component presentation tag
	 * @param context The TransformContext object
	 * @return The generated component presentation
	 */	
	private String transformComponentPresentation(TCDLTag tag, TransformContext context) {
		String pageURI = context.getItemURI();
		
		String constructorValue;
		if (pageURI != null && !pageURI.trim().equals(""))	{
			constructorValue = QUOTE_CHAR + pageURI + QUOTE_CHAR;
		} else {
			constructorValue = "";
		}

		addObjectToContextHeaderWithDispose(context, CP_ASSEMBLER_OBJECT,
				CP_ASSEMBLER_VARIABLE, constructorValue, URI_NULL, WAI_NAMESPACE_OBJECT,
				IMPORT_NAMESPACE_WAI);

		String componentURI = (String) tag.getAttributes().get("componentURI");
		String templateURI = (String) tag.getAttributes().get("templateURI");

		StringBuilder result = new StringBuilder();
		result.append(START_CODE_BLOCK);
		result.append("Response.Write(");
		result.append(CP_ASSEMBLER_VARIABLE);
		result.append(".GetContent(");
		result.append(QUOTE_CHAR).append(componentURI).append(QUOTE_CHAR);
		result.append(", ");
		result.append(QUOTE_CHAR).append(templateURI).append(QUOTE_CHAR);
		result.append(")); ");
		result.append(END_CODE_BLOCK);

		return result.toString();
	}
	
	/**
	 * Transform a single ComponentPresentation tag
	 * 
	 * @param tag The TCDLTag representing the component presentation
	 * @param context The TransformContext object
	 * @return The generated component presentation
	 */	
	private String transformComponentPresentationTag(TCDLTag tag, TransformContext context) {
		String result = "";		
		
		if (tag.isStartTag()) {
			String cpType = (String) tag.getAttributes().get("type");
			if ("Dynamic".equals(cpType)) {
				result = transformComponentPresentation(tag, context);
			}
			else if ("Embedded".equals(cpType)) {
				result = transformEmbeddedComponentPresentation(tag);
			}
		}
		
		return result;
	}
	
	/**
	 * Transform a single ContentHeader tag
	 * 
	 * @param tag The tag to transform
	 * @param context Additional information held in a <code>TransformContext</code> object
	 * @return An empty string
	 */
	private String transformContentHeader(TCDLTag tag, TransformContext context) {
		Map<String, String> attributes = tag.getAttributes();
		String itemURI = attributes.get("tcmURI");
		String tracked = attributes.get("tracked");
		
		if ("true".equals(tracked))	{
			context.setTracked(true);
		}
		
		context.setItemURI(itemURI);
		
		if (context.isTracked()) {
			generateWAIPageHeader(context);
		}
		
		return "";
	}
	
	/**
	 * Transform a single embedded component presentation tag
	 * 
	 * @param tag The embedded component presentation tag
	 * @return The embedded component presentation
	 */
	private String transformEmbeddedComponentPresentation(TCDLTag tag) {
		return tag.getContents();
	}
	
	/**
	 * Transform a single FirstLine tag
	 * 
	 * @param tag The tag to transform
	 * @param context Additional information held in a <code>TransformContext</code> object
	 * @return An empty string
	 */
	private String transformFirstLineTag(TCDLTag tag, TransformContext context) {
		String result = tag.getContents();
		context.setFirstLine(result);
		return "";
	}
	
	/**
	 * Transform a single IncrementTrackingKey tag
	 * 
	 * @param tag The incremental tracking key tag
	 * @param context The TransformContext object
	 * @return The incremental tracking key tag
	 */
	private String transformIncrementTrackingKeyTag(TCDLTag tag, TransformContext context) {
		StringBuilder result = new StringBuilder();
		generateTrackingHeader(context, TRACKINGKEYS_OBJECT, TRACKINGKEYS_VARIABLE);
		HashMap<String, String> attributes = tag.getAttributes();
			
		String keyName = attributes.get("name");
		keyName = StringUtils.replace(keyName, "&gt;", ">");
		keyName = StringUtils.replace(keyName, "&lt;", "<");
		keyName = StringUtils.replace(keyName, "&lt;&gt;", "!=");
		keyName = StringUtils.replace(keyName, "=", "==");
		String componentURI = attributes.get("tcmURI");
		
		result.append(START_CODE_BLOCK);
		result.append(TRACKINGKEYS_VARIABLE);
		if (componentURI != null && !"".equals(componentURI)) {
			result.append(".IncrementKeyForComponent(\"");
			result.append(keyName);
			result.append("\", \"");
			result.append(componentURI);
			result.append("\");");
		} else {
			result.append(".IncrementKey(\"");
			result.append(keyName);
			result.append("\");");
		}
		result.append(END_CODE_BLOCK);
		
		StringBuffer footer = new StringBuffer();
		footer.append(TRACKINGKEYS_VARIABLE);
		footer.append(".ExecuteUpdate();");
		
		addObjectToContextFooter(context, TRACKINGKEYS_OBJECT, footer, URI_NULL);
		
		return result.toString();
	}
	
	/**
	 * Transform a single link tag
	 * 
	 * @param tag The link tag
	 * @param context The TransformContext object
	 * @return The generated link
	 */
	private String transformLinkTag(TCDLTag tag, TransformContext context) {
		String result = "";
		String linkType = (String) tag.getAttributes().get("type");
		
		switch (linkType) {
			case "Binary":
				result = transformBinaryLink(tag, context);
				break;
			case "Component":
				result = transformComponentLink(tag, context);
				break;
			case "Page":
				result = transformPageLink(tag, context);
				break;
			default:
				LOG.debug("Couldn't match a link type to {}", linkType);
				break;
		}
		
		return result;
	}	
	
	/**
	 * Transform a single PageLink tag
	 * 
	 * @param tag The page link tag
	 * @param context The TransformContext object
	 * @return The generated page link
	 */
	private String transformPageLink(TCDLTag tag, TransformContext context) {
		Map<String, String> attributes = tag.getAttributes();
		
		String pageURI = attributes.get("destination");
		String linkAttributes = attributes.get("linkAttributes");
		
		if (linkAttributes == null) {
			linkAttributes = "";
		}
		
		String linkText = tag.getContents();
		
		if (linkText != null) {
			linkText = linkText.trim();
			linkText = escapeLinkText(linkText);
		}	

		String textOnFail = attributes.get("textOnFail");

		String anchor = "";
		String parameters = "";

		addObjectToContextHeaderWithDispose(
				context, PAGE_LINK_OBJECT, PAGE_LINK_VARIABLE, "", URI_NULL,
				LINKING_NAMESPACE_OBJECT, IMPORT_NAMESPACE_LINKING);

		StringBuilder result = new StringBuilder();
		result.append(START_CODE_BLOCK);
		result.append("Response.Write(");
		result.append(PAGE_LINK_VARIABLE);
		result.append(".GetLinkAsString(");
		result.append(QUOTE_CHAR).append(pageURI).append(QUOTE_CHAR);
		result.append(", ");
		result.append(QUOTE_CHAR).append(anchor).append(QUOTE_CHAR);
		result.append(", ");
		result.append(QUOTE_CHAR).append(linkAttributes).append(QUOTE_CHAR);
		result.append(", ");
		result.append(QUOTE_CHAR).append(linkText).append(QUOTE_CHAR);
		result.append(", ");
		result.append(textOnFail);
		result.append(", ");
		result.append(QUOTE_CHAR).append(parameters).append(QUOTE_CHAR);
		result.append(")); ");
		result.append(END_CODE_BLOCK);

		return result.toString();
	}
	
	/**
	 * Transform a RenderHint tag
	 * 
	 * @param tag The <code>TCDLTag</code> representing the RenderHint
	 * @return The generated process RenderHint for the .NET language
	 */
	private String transformRenderHint(TCDLTag tag)	{
		return START_CODE_BLOCK + " RenderHint " + tag.getContents() + " " + END_CODE_BLOCK;
	}
}
