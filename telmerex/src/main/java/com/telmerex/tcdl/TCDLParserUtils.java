package com.telmerex.tcdl;

import com.telmerex.transformer.TCDLTransformerException;

import java.util.Stack;
import java.util.regex.Matcher;

/**
 * Encapsulates utility methods used by <code>TCDLParser</code>.
 * <p/>
 * The group indices below are used when extracting data from the regExpMatcher while parsing the document.
 * Relative indices must be offset by the number of configured namespaces.
 */
class TCDLParserUtils
{

    static final int GROUP_IDX_COMPLETE_TAG = 0; // tag body: <$tcm:Inc .. />

    /**
     * Groups 1 and 2 come before the per-namespace groups, so these indices are used as they are.
     */
    static final int GROUP_IDX_CLOSE_TAG    = 1;  // close tag ident:   $/
    static final int GROUP_IDX_NAMESPACE    = 2;  // namespace ident:   $tcm

    /**
     * Relative indices: add the namespace count. With two namespaces, groups 3 and 4 are the
     * namespaces, the tag name is 3+2=5, the attributes 4+2=6 and the short-tag slash 7+2=9.
     */
    static final int GROUP_REL_IDX_TAG          = 3; // tag ident:         Inc
    static final int GROUP_REL_IDX_ATTRIBUTES   = 4; // tag attributes:    template="..."
    static final int GROUP_REL_IDX_SHORT_TAG    = 7; // short tag ident:   $/

    /**
     * Iterates over all tags until the closing for the current tag is found, and adds all included text to given tagBodyBuffer.
     * Tags with the same name are allowed and handled correctly.
     *
     * @param tagBodyBuffer         The buffer which contains the tag body when this method ends
     * @param regExpMatcher         The regExpMatcher which contains the tags that will be scanned to find the tag body
     * @param tag                   The current tag is used as start of the tag body
     * @param input                 The input string to find the first element from
     * @param lastEndPosition       The element at the last iteration
     * @param namespaceCount        Number of iterated namespaces (needed for finding index for finding the right regexGroup)
     * @return                      last found end element
     * @throws                      TCDLTransformerException
     */
    static int readTagBody(StringBuffer tagBodyBuffer, Matcher regExpMatcher, Tag tag, String input, int lastEndPosition, int namespaceCount) throws TCDLTransformerException
    {
        // The stack tracks nesting depth. For <a:loop>x<a:loop>y</a:loop></a:loop> the body
        // becomes "x<a:loop>y</a:loop>", and the outer closing tag is left out.
        Stack<Tag> stack = new Stack<Tag>();
        stack.push(tag);
        int tagEndPosition = lastEndPosition;

        while (regExpMatcher.find())
        {
            int startIndex = regExpMatcher.start();
            int endIndex = regExpMatcher.end();

            boolean isCloseTag = "/".equals(regExpMatcher.group(GROUP_IDX_CLOSE_TAG));
            boolean isShortTag = "/".equals(regExpMatcher.group(GROUP_REL_IDX_SHORT_TAG + namespaceCount));
            // Attributes are not parsed here. They are parsed when the collected body is parsed
            // again.
            Tag innerTag = new Tag(regExpMatcher.group(GROUP_IDX_NAMESPACE),
                    regExpMatcher.group(GROUP_REL_IDX_TAG + namespaceCount),
                    null);

            if (startIndex > tagEndPosition)
            {
                tagBodyBuffer.append(input.substring(tagEndPosition, startIndex));
            }

            tagEndPosition = endIndex;

            if (!isCloseTag)
            {
                // Short tags are pushed and then popped at once below, so they never change the
                // depth.
                stack.push(innerTag);
            }

            if (isCloseTag || isShortTag)
            {
                Tag previousTag = stack.pop();
                if (!previousTag.isSameTag(innerTag))
                {
                    // Any mismatched close inside the body aborts the whole parse.
                    throw new TCDLTransformerException("Closing Tag " + tag.getQualifiedName() + " does not match " + innerTag.getQualifiedName());
                }
            }

            // Stops on the tag that closes the starting tag, without adding it to the body. If the
            // input ends first, the body holds everything up to the last tag, and the return value
            // is that tag's end.
            if (stack.empty())
            {
                break;
            }

            tagBodyBuffer.append(input.substring(startIndex, endIndex));
        }
        return tagEndPosition;
    }

}
