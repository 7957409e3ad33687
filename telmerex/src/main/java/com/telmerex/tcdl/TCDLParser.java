package com.telmerex.tcdl;

import com.telmerex.transformer.TCDLTransformerException;

import java.text.ParseException;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class parses a Telmerex Content Delivery Language document and processes all
 * tags that exist within a configured namespace through a given <code>TCDLParserEventListener</code>. All
 * other text is passed on as element data.
 * <p/>
 * This class works by scanning through the principal text and locating tags. It then creates a tag event whenever
 * one is found.
 */
public class TCDLParser
{
    private static final Logger LOG = LoggerFactory.getLogger(TCDLParser.class);

    private TCDLAttributeParser attributeParser;
    private Pattern namespacesPattern;
    /**
     * Set only while the pattern is being built. Offsets every group index after the namespace
     * groups; see TCDLParserUtils.
     */
    private int namespaceCount = 0;

    /**
     * Constructs a parser for handling a specific list of dynamic namespaces.
     * <p/>
     * The namespace list that is passed in is used to programmatically build a complex regex expression
     * that will do the actual processing work.
     *
     * @param namespaces The list of namespaces that are configured for this instance of the parser
     * @param variables Variables used by the attribute parser
     * @throws TCDLTransformerException If the transformer encounters invalid regex syntax during construction.
     */
    public TCDLParser(Collection<String> namespaces, Map<String, String> variables) throws TCDLTransformerException
    {
        // Must run before any parsing, because building the pattern is what sets namespaceCount.
        namespacesPattern = constructNamespacePattern(namespaces);
        // The single-argument constructor passes null variables here.
        attributeParser = TCDLAttributeParser.newInstance(variables);
    }

    /**
     * Constructs a parser for handling a specific list of dynamic namespaces.
     *
     * @param namespaces The list of namespaces that are configured for this instance of the parser
     * @throws com.telmerex.transformer.TCDLTransformerException If the transformer encounters invalid regex syntax during construction.
     */
    public TCDLParser(Collection<String> namespaces) throws TCDLTransformerException
    {
        this(namespaces, null);
    }

    /**
     * Parses a principal text input that is formatted as TCDL and throws event callbacks for all handled tags.
     *
     * @param dispatch A dispatcher that creates well-formatted events to handlers
     * @param input    A string containing the TCDL text to be parsed.
     * @throws com.telmerex.transformer.TCDLTransformerException
     */
    public void parse(TCDLParserEventListener dispatch, String input) throws TCDLTransformerException
    {
        dispatch.startDocument();

        parseTagBody(dispatch, input);

        dispatch.endDocument();
    }

    private void parseTagBody(TCDLParserEventListener dispatch, String input) throws TCDLTransformerException
    {

        // Create regExMatcher for input string

        Matcher regExMatcher = namespacesPattern.matcher(input);
        // Tells the listener whether a run of text directly follows a tag the listener accepted.
        boolean elementDataRightAfterTag = false;
        int lastEndPosition = 0;

        while (regExMatcher.find())
        {
            int startIndex = regExMatcher.start();
            int endIndex = regExMatcher.end();

            // The close-slash group comes before the namespace groups, so its index is absolute.
            // The short-tag slash group comes after them, so its index is shifted by
            // namespaceCount.
            boolean isCloseTag = "/".equals(regExMatcher.group(TCDLParserUtils.GROUP_IDX_CLOSE_TAG));
            boolean isShortTag = "/".equals(regExMatcher.group(TCDLParserUtils.GROUP_REL_IDX_SHORT_TAG + namespaceCount));

            Tag tag = null;
            try
            {
                tag = new Tag(regExMatcher.group(TCDLParserUtils.GROUP_IDX_NAMESPACE),
                        regExMatcher.group(TCDLParserUtils.GROUP_REL_IDX_TAG + namespaceCount),
                        attributeParser.processAttributes(regExMatcher.group(TCDLParserUtils.GROUP_REL_IDX_ATTRIBUTES + namespaceCount)));

                // Text between the previous match and this tag is sent before the tag itself, so
                // output order follows the input.
                if (startIndex > lastEndPosition)
                {
                    dispatch.elementData(input.substring(lastEndPosition, startIndex), elementDataRightAfterTag);

                    elementDataRightAfterTag = false; // Always reset after (possibly) handling element data
                }

                lastEndPosition = endIndex;

                // An iteration tag consumes its whole body by advancing the same matcher. The next
                // find() then resumes after its closing tag, and lastEndPosition has to jump there
                // as well.
                int iterationTagEndPosition = handleIterationTag(dispatch, input, regExMatcher, lastEndPosition, tag);
                if (iterationTagEndPosition > lastEndPosition)
                {
                    lastEndPosition = iterationTagEndPosition;
                }
                else
                {
                    // A short tag such as <ns:x/> goes through both handlers: first as a start
                    // tag, then as an end tag.
                    elementDataRightAfterTag =
                            handleStartTag(input.substring(startIndex, endIndex), tag, dispatch, elementDataRightAfterTag, isCloseTag);

                    elementDataRightAfterTag =
                            handleEndTag(input.substring(startIndex, endIndex), tag, dispatch, isCloseTag, isShortTag, elementDataRightAfterTag);
                }
            } catch (RuntimeException ex)
            {
                // Logged with the position and then rethrown unchanged, so the caller still sees
                // the original exception type.
                LOG.error("Unexpected exception while transforming at position " + startIndex + ". Current tag is " + (tag == null ? "null" : tag.getQualifiedName()), ex);
                throw ex;
            } catch (ParseException ex)
            {
                // Attribute parse errors are wrapped together with the offset and the full matched
                // tag text.
                throw new TCDLTransformerException(ex.getMessage()  + " Source (" + startIndex + ") :" + regExMatcher.group(TCDLParserUtils.GROUP_IDX_COMPLETE_TAG), ex);
            }
        }

        // Flushes any text after the last tag. Input with no tags at all is sent as a single
        // element-data call.
        if (lastEndPosition < input.length())
        {
            dispatch.elementData(input.substring(lastEndPosition), elementDataRightAfterTag);
        }
    }

    /**
     * A tag the listener declines is written back out verbatim as element data. Close tags pass
     * through without a change to the flag.
     */
    private boolean handleStartTag(String tagBody, Tag tag, TCDLParserEventListener dispatch, boolean elementDataRightAfterTag, boolean isCloseTag) throws TCDLTransformerException
    {
        if (!isCloseTag)
        {
            if (! dispatch.startTag(tag))
            {
                dispatch.elementData(tagBody, elementDataRightAfterTag);

               elementDataRightAfterTag = false; // Always reset after (possibly) handling element data
            }
            else {
                elementDataRightAfterTag = true;
            }
        }
        return elementDataRightAfterTag;
    }

    private boolean handleEndTag(String tagBody, Tag tag, TCDLParserEventListener dispatch, boolean isCloseTag, boolean isShortTag, boolean elementDataRightAfterTag) throws TCDLTransformerException
    {
        if (isCloseTag || isShortTag)
        {
            // Only real close tags are checked; a short tag may carry attributes.
            if (isCloseTag && !tag.getAttributes().isEmpty())
            {
                throw new TCDLTransformerException("Close tag " + tag.getQualifiedName() + " cannot have attributes");
            }

            if (!dispatch.endTag(tag))
            {
                if (!isShortTag)
                { // don't dispatch short tags, they were previously dispatched
                    dispatch.elementData(tagBody, elementDataRightAfterTag);
                }
                elementDataRightAfterTag = false; // Always reset after (possibly) handling element data
            }
            else {
                elementDataRightAfterTag = true;
            }
        }
        return elementDataRightAfterTag;
    }

    private int handleIterationTag(TCDLParserEventListener dispatch, String input, Matcher regExMatcher, int lastEndPosition, Tag tag) throws TCDLTransformerException
    {
        // Iteration only applies with a TagDispatcher that is not in skipping mode. Any other
        // listener gets a single start/end pass.
        if (dispatch instanceof TagDispatcher)
        {
            TagDispatcher dispatcher = (TagDispatcher) dispatch;
            if (!dispatcher.isSkippingMode() && dispatcher.isIterationSupportEnabledForTag(tag))
            {
                lastEndPosition = processIterationTag(regExMatcher, tag, dispatcher, input, lastEndPosition);
            }
        }
        return lastEndPosition;
    }

    private int processIterationTag(Matcher regExpMatcher, Tag tag, TagDispatcher dispatcher, String input, int lastEndPosition) throws TCDLTransformerException
    {
        LOG.info("Handling looping tag: {}.", tag.getName());

        // The body is collected once and then re-parsed on every pass, so each pass sees the same
        // raw text.
        StringBuffer iterationTagBody = new StringBuffer();
        lastEndPosition = TCDLParserUtils.readTagBody(iterationTagBody, regExpMatcher, tag, input, lastEndPosition, namespaceCount);
        // The return value is ignored; the body is parsed whatever the dispatcher answers.
        dispatcher.startTag(tag);

        boolean shouldEvaluateBodyAgain;
        do
        {
            // Recursion on the body text with a fresh matcher, so nested iteration tags inside the
            // body work the same way. startDocument and endDocument are not called for the body.
            this.parseTagBody(dispatcher, iterationTagBody.toString());
            shouldEvaluateBodyAgain = dispatcher.afterBody(tag);
        }
        while (shouldEvaluateBodyAgain);

        dispatcher.endTag(tag);

        return lastEndPosition;
    }

    /**
     * Programmatically construct a regex pattern for a given namespace list.
     * <p/>
     * Produces the following expression for a list of namespaces (ns1, ns2, ns3, ns4):
     * <p><code>
     *      &lt;(/?)((ns1)|(ns2)|(ns3)|(ns4)):(\w+)\s?((?:[^"'\r\n]|"[^"]*"|'[^']*')*?(\s?(\n?|\r?)\s?)(?:[^"'\r\n]|"[^"]*"|'[^']*')*?)(/?)&gt;
     * </code></p>
     * A note about naming conventions: <code>namespace</code> refers to the namespace-tag pair that is
     * dynamically configured. It will resolve as a prefix for tags.
     *
     * @param namespaces the configured namespaces
     * @return A working regex expression as per rules above
     * @throws TCDLTransformerException if the resulting expression is invalid
     */
    private Pattern constructNamespacePattern(Collection<String> namespaces)
            throws TCDLTransformerException
    {
        StringBuilder namespacesRegexBuilder = getNamespacesPattern(namespaces);

        try
        {
            return Pattern.compile(namespacesRegexBuilder.toString());
        } catch (PatternSyntaxException e)
        {
            throw new TCDLTransformerException("Invalid regular expression pattern: " + namespacesRegexBuilder.toString(), e);
        }
    }

    /**
     * Builds the regex source for the given namespaces and counts them, so the group indices
     * after the namespace groups can be computed.
     *
     * @param namespaces the configured namespaces
     * @return the regex source
     * @throws TCDLTransformerException
     */
    private StringBuilder getNamespacesPattern(Collection<String> namespaces) throws TCDLTransformerException
    {
        StringBuilder regEx = new StringBuilder();

        regEx.append("<(/?)(");

        for (String namespace : namespaces)
        {
            // Namespaces are inserted unquoted, so regex metacharacters in a namespace change the
            // pattern; an invalid result is reported by constructNamespacePattern. With an empty
            // collection the count stays 0 and the alternation is empty.
            namespaceCount = namespaceCount + 1;
            if (namespaceCount > 1)
            {
                regEx.append("|");
            }

            regEx.append("(").append(namespace).append(")");
        }

        // Outside a quoted value, line terminators are not matched; only the whitespace groups in
        // the middle, or a quoted value, let a tag span lines. A '>' inside a quoted value, single
        // or double, does not end the tag. The lazy attribute group leaves a trailing "/" to the
        // short-tag group.
        regEx.append("):(\\w+)\\s?((?:[^\"'\\r\\n]|\"[^\"]*\"|'[^']*')*?(\\s?(\\n?|\\r?)\\s?)(?:[^\"'\\r\\n]|\"[^\"]*\"|'[^']*')*?)(/?)>");

        return regEx;
    }

}
