package com.telmerex.tcdl;

import com.telmerex.transformer.TCDLTransformerException;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses a single input string and extract a collection of attributes
 * and variables according to the attribute format defined below:
 * <Attribute name="attribute value" attribute2="attribute2 value" />
 * In the input string a variable is declared as follows:
 * <TestTag attribute="attribute value" attribute3="$[variableName]" />
 * 
 * 
 */
final class TCDLAttributeParser {
    //-------------------------------------------------------------------------
    private static final Logger LOG = 
        LoggerFactory.getLogger(TCDLAttributeParser.class);

    private static final int NOT_FOUND = -1;
    /**
     * A variable matches only when it is the entire attribute value, e.g. "$[name]"; see
     * getVariablePatternBuilder.
     */
    private static final String VARIABLE_OPEN = "$[";
    private static final String VARIABLE_CLOSE = "]"; 

    private final Pattern variablePattern;
    /**
     * May be null, in which case no substitution takes place.
     */
    private Map<String, String> variables;
    //-------------------------------------------------------------------------
    
    private TCDLAttributeParser(Map<String, String> variableMap) 
            throws TCDLTransformerException {
        variables = variableMap;
        variablePattern = generateVariablePattern();
    }
    
    //-------------------------------------------------------------------------   

    /**
     * Extracts the set of attributes from the input string.
     * 
     * @param tagAttributes
     * @return
     */
    Map<String, String> processAttributes(final String tagAttributes)
            throws ParseException {
        // Non-blank input that yields no attribute, such as text with no =" or =', is rejected.
        // Blank input gives an empty map.
        Map<String, String> result = new HashMap<>();
        
        extractAttributesFromString(tagAttributes, result);
        
        if (tagAttributes.trim().length() > 0 && result.isEmpty()) {
            throw new ParseException("Invalid tag attributes" + tagAttributes, 
                0);
        }
        
        if (variables != null) {
            substituteVariables(result);
        }
        return result;
    }
    
    /**
     * Private, recursive method for attribute extraction
     * @param tagAttributes  The remainder of the attribute string
     * @param attributes     A map containing the sorted attribute names and values
     *                       for the tag
     * @throws NumberFormatException
     */
    private void extractAttributesFromString(String tagAttributes, Map<String, String> attributes)
            throws ParseException {
        // Each call consumes one key="value" pair and recurses on the rest, so recursion depth
        // grows with the number of attributes.
        int indexOfKey = 0;
        
        // Search for the first sequence =" or =',
        // and treat everything before as attribute key
        int currentIndex = tagAttributes.indexOf("=\"");
        int singleQuoteIndex = tagAttributes.indexOf("='");

        if (currentIndex == NOT_FOUND || (singleQuoteIndex != NOT_FOUND && singleQuoteIndex < currentIndex))
            currentIndex = singleQuoteIndex;
        
        if (currentIndex != NOT_FOUND) {
            // An opening quote as the last character leaves no room for a value or a closing
            // quote.
            if (currentIndex >= tagAttributes.length() - 2) {
                throw new ParseException("Expected attribute value " + tagAttributes, 0);
            }
            
            String key = tagAttributes.substring(indexOfKey, currentIndex).trim();
            // Next char is either ' or " 
            char quoteChar = tagAttributes.charAt(currentIndex+1);
            if (quoteChar != '\'' && quoteChar != '"') {
                throw new ParseException("Expected quote char at start of attribute value " + tagAttributes, 0);
            }
            
            int valueIndex = tagAttributes.indexOf(quoteChar, currentIndex+2);
            if (valueIndex == NOT_FOUND) {
                throw new ParseException("Unbalanced attribute quotes " + tagAttributes, 0);
            }

            // The closing quote must end the string or be followed by a space, LF or CR. Tabs are
            // rejected, and so is a="1"b="2".
            if (   valueIndex+1 < tagAttributes.length() 
                && tagAttributes.charAt(valueIndex+1) != ' '                 
                && tagAttributes.charAt(valueIndex+1) != '\n' 
                && tagAttributes.charAt(valueIndex+1) != '\r')
            {
                throw new ParseException("Expected whitespace after tag attribute " + tagAttributes, 0);
            }
            
            String value = tagAttributes.substring(currentIndex+2, valueIndex);
            
            // The key is already trimmed, so only inner spaces are caught here.
            if (key.indexOf(' ') > 0) {
                throw new ParseException("Whitespace in attribute name not allowed: " + key, 0);
            }
            
            // Entities are resolved before storing. A repeated key throws after the map has
            // already been overwritten.
            String old = attributes.put(key, resolveEntities(value));
            if (old != null) {
                throw new ParseException("Duplicate attributes not allowed " + tagAttributes, 0);
            }

            // continue recursively with remaining string
            extractAttributesFromString(tagAttributes.substring(valueIndex+1), attributes);
        }
    }


    /**
     * This method extracts variables from the input string and substitute 
     * them with the variable value. 
     * 
     * @param result 
     */
    private void substituteVariables(Map<String, String> result) {
        // Only a value that is a whole $[name] is replaced. An unknown name sets the value to
        // null, since get finds no mapping.
        for (Map.Entry<String, String> resultEntry : result.entrySet()) {
            Matcher variableMatcher = variablePattern.matcher(
                resultEntry.getValue());
            
            if (variableMatcher.find()) {    
                String matchedVariable = variableMatcher.group(1);
                if (variables.containsKey(matchedVariable)) {
                    LOG.debug("Replacing variable '{}' with '{}'", 
                        matchedVariable, variables.get(matchedVariable));
                    result.put(resultEntry.getKey(), 
                        variables.get(matchedVariable));
                } else {
                    LOG.warn("No variable found to substitute '{}', clearing variable name.", 
                            matchedVariable);
                    result.put(resultEntry.getKey(), 
                        variables.get(matchedVariable));
                }
            } 
        }
    }    

    /**
     * Converts XML entity values (&amp;,&gt;,&lt;,&quot;,&apos;,&#..;,&#x..;)
     * to values and strips the amp;,gt;,lt;,quot;,apos; characters from 
     * attributes.
     * @param value The string to be scanned for entities
     * @return the resolved value
     */
    private String resolveEntities(String value) throws ParseException
    {
        // Handles amp, lt, gt, quot and apos, plus decimal and hex references; for example, &#65;
        // and &#x41; both give 'A'.
        StringBuilder result = new StringBuilder();
        StringBuffer entityBuilder = new StringBuffer(); 
        boolean entityMode = false;
        
        for (int i=0; i<value.length(); ++i) {
            char chr = value.charAt(i);
           
            if (!entityMode) {
                if (chr == '&')   {
                    entityMode = true;
                    entityBuilder = new StringBuffer();
                }
                else {
                    result.append(chr);
                }
            } else { 
                // We're in entity mode

                if (chr == ';') {
                    entityMode = false;
                    String entity = entityBuilder.toString();
                    
                    if ("amp".equals(entity)) {
                        result.append('&');
                        continue;
                    }
                    else if ("lt".equals(entity)) {
                        result.append('<');
                        continue;
                    }
                    else if ("gt".equals(entity)) {
                        result.append('>');
                        continue;
                    }
                    else if ("quot".equals(entity)){
                        result.append('"');
                        continue;
                    }
                    else if ("apos".equals(entity)) {
                        result.append('\'');
                        continue;
                    }
                    else if (entity.toLowerCase().startsWith("#x")) {
                        // Both #x and #X are read as hex. Invalid digits raise
                        // NumberFormatException rather than ParseException.
                        int entityValue = Integer.parseInt(entity.substring(2), 16);
                        result.append((char)entityValue);
                    }
                    else if (entity.startsWith("#")) {
                        int entityValue = Integer.parseInt(entity.substring(1));
                        result.append((char)entityValue);
                    }
                    else { 
                        throw new ParseException("Illegal entity in attribute value " + value, i);
                    }
                }
                else {
                    entityBuilder.append(chr);
                }
            }          
        }
        
        // An & that is never closed by ; fails, even when it is the last character.
        if (entityMode) {
            throw new ParseException("Missing ; for entity in attribute value " + value, 0);
        }
       
        return result.toString();
    }


    /**
     * This methods creates the Regex pattern to identify the variables
     * in the input string.
     * 
     * @return the pattern
     * @throws TCDLTransformerException 
     */
    private static Pattern generateVariablePattern() 
            throws TCDLTransformerException {
        StringBuilder variablePatternBuilder = getVariablePatternBuilder();
        Pattern generatedPattern;
        try {
            generatedPattern = Pattern.compile(variablePatternBuilder.
                toString());
        } catch (PatternSyntaxException e) {
            throw new TCDLTransformerException("Invalid regular expression"
                + " pattern for variables: " + variablePatternBuilder.
                toString(), e);
        }
        return generatedPattern;
    }

   
    /**
     * Creates a regular expression pattern for variables.
     * 
     * @return regular expression Pattern Builder
     */
    private static StringBuilder getVariablePatternBuilder() {
        // Anchored at both ends, so "$[a]" matches and "x$[a]" does not. The greedy group takes
        // everything between the leading $[ and the final ], e.g. "$[a]b]" yields "a]b".
        StringBuilder variablePatternBuilder = new StringBuilder("^");
        variablePatternBuilder.append(Pattern.quote(VARIABLE_OPEN));
        variablePatternBuilder.append("(.*)");
        variablePatternBuilder.append(Pattern.quote(VARIABLE_CLOSE));
        variablePatternBuilder.append("$");
        
        return variablePatternBuilder;
    }
    
    /**
     * variables may be null to turn off substitution. Each instance compiles its own pattern.
     */
    static TCDLAttributeParser newInstance(final Map<String, String> variables)
            throws TCDLTransformerException {
        return new TCDLAttributeParser(variables);
    }
}
//-----------------------------------------------------------------------------
