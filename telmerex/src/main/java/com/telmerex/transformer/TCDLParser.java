/*
 * Finds tcdl-prefixed tags in a text with one regular expression and turns each match into a
 * TCDLTag, stored in a TreeMap keyed by its character offset so iteration follows document order.
 * buildDataModel walks the matches in order and takes each tag's depth from the previous tag's
 * start, end and self-closing flags, which lets it attach parents and children. It then pairs each
 * open start tag with the first later end tag of the same name and depth. The constructor compiles
 * the pattern that buildDataModel relies on.
 */
package com.telmerex.transformer;

import java.util.HashMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCDLParser {

  /**
   * Marks where an attribute key ends and its quoted value begins; key="value" pairs are split on
   * it.
   */
  private static final String KEY_SEPARATOR = "=\"";
  private static final Logger LOG = LoggerFactory.getLogger(TCDLParser.class);
  /**
   * Capture group numbers in the tag pattern: leading slash, tag name, attribute text and trailing
   * slash.
   */
  private static final int END_TAG_POSITION = 1;
  private static final int TAG_NAME_POSITION = 2;
  private static final int TAG_ATTRIBUTES_POSITION = 3;
  private static final int CLOSED_TAG_POSITION = 4;
  private static final String SLASH = "/";

  /**
   * Compiled once in the constructor and reused by every buildDataModel call on this parser.
   */
  private Pattern regExPattern;

  /**
   * @deprecated use the default constructor instead of this method
   */
  @Deprecated
  public TCDLParser(String file) throws TCDLTransformerException {
    this();
  }

  public TCDLParser() throws TCDLTransformerException {
    try {
      initializeRegEx();
    } catch (PatternSyntaxException e) {
      throw new TCDLTransformerException(
          "The PatternMatcher failed to initialize correctly, cannot process item.", e);
    }
  }

  /**
   * Depth starts at 1 for the first match and afterwards comes from findDepth. Parents are linked
   * only when the depth exceeds 1, so top-level tags have none, and end tags are linked as well,
   * landing in their parent's children list. An input with no tags yields an empty map.
   */
  TreeMap<Integer, TCDLTag> buildDataModel(String inputString) {
    TreeMap<Integer, TCDLTag> dataModel = new TreeMap<>();
    int depth = 0;
    TCDLTag tag;
    TCDLTag parent;
    TCDLTag previousTag = null;
    Matcher regExMatcher = regExPattern.matcher(inputString);
    while (regExMatcher.find()) {
      tag = buildTcdlTagFromRegex(regExMatcher);
      parent = null;
      if (previousTag != null) {
        depth = findDepth(tag, previousTag, depth);
        tag.setDepth(depth);
        if (depth > 1) {
          int previousDepth;
          previousDepth = previousTag.depth();
          if (depth == previousDepth) {
            parent = previousTag.parent();
          } else if (previousDepth < depth) {
            parent = previousTag;
          } else if (previousDepth > depth) {
            // A shallower tag takes the previous tag's grandparent. Example for <a><b><c></c></b>:
            // c is depth 3 under b, and the end of c keeps depth 3 and takes c's parent b. The end
            // of b drops to 2, so it takes the parent of b, which is a.
            TCDLTag ourSibling = previousTag.parent();
            parent = ourSibling.parent();
          }
          if (parent != null) {
            tag.setParent(parent);
            parent.addChild(tag);
          }
        }
      } else {
        depth++;
        tag.setDepth(depth);
      }

      // Match start offsets are distinct, so each tag gets its own key; re-putting the parent
      // stores the same object under its existing key.
      dataModel.put(tag.startIndex(), tag);
      if (parent != null) {
        dataModel.put(parent.startIndex(), parent);
      }

      LOG.debug("Tag name is {}, depth is {}", tag.getName(), depth);
      LOG.debug("Previous tag name is {}, parent tag name is {}",
          previousTag, (parent != null ? parent.getName() : ""));
      previousTag = tag;
    }
    return matchTagsInDataModel(dataModel);
  }

  private TCDLTag buildTcdlTagFromRegex(Matcher regExMatcher) {
    LOG.debug("Result of Tag match in input file is {}.", regExMatcher.group(0));
    TCDLTag tag = new TCDLTag(regExMatcher.group(TAG_NAME_POSITION));
    LOG.debug("Tag name from RegEx was {}.", tag.getName());
    String endTagStarter = regExMatcher.group(END_TAG_POSITION);
    //we are not end tag if it is "/", therefore it is start tag
    tag.isStartTag(!SLASH.equals(endTagStarter));
    LOG.debug("End Tag starter was {}.", endTagStarter);
    // A trailing slash marks a self-closing tag such as <tcdl:x/>.
    tag.isClosedTag(SLASH.equals(regExMatcher.group(CLOSED_TAG_POSITION)));
    LOG.debug("Is tag closed {}.", tag.isClosedTag());
    // The start and closed flags must already be set here, because TCDLTag.setStartIndex and
    // setEndIndex use them to decide whether these offsets also fill the start-tag or end-tag
    // fields.
    tag.setStartIndex(regExMatcher.start());
    LOG.debug("Start index was {}.", tag.startIndex());
    tag.setEndIndex(regExMatcher.end());
    LOG.debug("Tag end index is {}", tag.endIndex());
    String tagAttributes = regExMatcher.group(TAG_ATTRIBUTES_POSITION);
    LOG.debug("Attributes from RegEx were {}.", tagAttributes);
    // Tags without attribute text keep a null attribute map.
    if (tagAttributes != null && !"".equals(tagAttributes)) {
      tag.setAttributes(buildTagAttributes(tagAttributes));
    }
    return tag;
  }

  /**
   * Repeatedly cuts one key="value" pair off the front of the text. Example: for id="5" type="x"
   * the separator is at 2, and the value runs from 4 to the quote at 5, giving id -> 5; parsing
   * then continues on type="x". A value ends at its next double quote, a repeated key keeps its
   * last value, and text without a separator yields an empty map.
   */
  private HashMap<String, String> buildTagAttributes(String tagAttributes) {
    int keyIndex;
    int valueIndex;
    String key;
    String value;
    HashMap<String, String> result = new HashMap<>();
    for (keyIndex = tagAttributes.indexOf(KEY_SEPARATOR); keyIndex > -1;
         keyIndex = tagAttributes.indexOf(KEY_SEPARATOR)) {
      key = tagAttributes.substring(0, keyIndex).trim();
      valueIndex = tagAttributes.indexOf("\"", keyIndex + 2);
      value = tagAttributes.substring(keyIndex + 2, valueIndex);
      result.put(key, value);
      tagAttributes = tagAttributes.substring(valueIndex + 1).trim();
    }
    return result;
  }

  /**
   * Two open start tags go one level deeper and two open end tags one level up. An open start
   * followed by a self-closing tag goes one deeper, and a self-closing tag followed by an open end
   * tag goes one up. Every other pair keeps the depth, so an end tag lands on its start tag's
   * depth and siblings share one. Example: <a><b/></a> gives a=1, b=2 and end of a=1.
   */
  private int findDepth(TCDLTag tag, TCDLTag previousTag, int depth) {
    int tempDepth = depth;
    if ((!tag.isClosedTag()) && (!previousTag.isClosedTag())) {
      // Both tags open.
      if ((previousTag.isStartTag()) && (tag.isStartTag())) {
        // Both tags are starting tags - we are descending the tree by 1 level.
        tempDepth++;
      } else if ((!previousTag.isStartTag()) && (!tag.isStartTag())) {
        // Both tags are closing tags - we are ascending the tree by 1 level.
        tempDepth--;
      }
    }
    // Tags opening and closing.
    if ((previousTag.isStartTag()) && (tag.isStartTag())) {
      if ((!previousTag.isClosedTag()) && (tag.isClosedTag())) {
        // Tag closed and one level deeper.
        tempDepth++;
      }
    }
    // Tags closing and opening.
    if ((previousTag.isStartTag()) && (!tag.isStartTag())) {
      if ((previousTag.isClosedTag()) && (!tag.isClosedTag())) {
        // Tag opened and one level up.
        tempDepth--;
      }
    }
    return tempDepth;
  }

  private void initializeRegEx() throws PatternSyntaxException {
    // Groups are an optional leading slash, a word-character name, lazily matched attributes and
    // an optional trailing slash. The lazy group stops at the first '>' outside a quoted value,
    // and it does not cross line ends, so a tag must sit on one line.
    regExPattern = Pattern.compile("<(/?)tcdl:(\\w+)\\s?((?:[^\"\\r\\n]|\"[^\"\\r\\n]*\")*?)(/?)>");
  }

  /**
   * For each open start tag, scans the later keys in ascending order and links the first end tag
   * with the same depth and name, copying each side's offsets into the other. Replacing a value
   * under an existing key is not a structural change to a TreeMap, so the keySet iteration is not
   * disturbed. The scan is quadratic in the number of tags.
   */
  private TreeMap<Integer, TCDLTag> matchTagsInDataModel(TreeMap<Integer, TCDLTag> dataModel) {
    for (Integer tagIndex : dataModel.keySet()) {
      TCDLTag tag = dataModel.get(tagIndex);
      if (LOG.isDebugEnabled()) {
        LOG.debug("Tag {} is a {} tag and is {}.", tag.getName(),
            (tag.isStartTag() ? " starting " : " closing "),
            (tag.isClosedTag() ? " closed" : " open"));
      }
      if (!tag.isClosedTag() && tag.isStartTag()) {
        for (Integer matchIndex : dataModel.keySet()) {
          if (matchIndex.compareTo(tagIndex) > 0) {
            TCDLTag matchingEndTag = dataModel.get(matchIndex);
            if (!matchingEndTag.isStartTag()) {
              if (tag.depth() == matchingEndTag.depth()) {
                if (tag.getName().equals(matchingEndTag.getName())) {
                  tag.setEndTagStartIndex(matchingEndTag.startIndex());
                  tag.setEndTagEndIndex(matchingEndTag.endIndex());
                  matchingEndTag.setStartTagStartIndex(tag.startIndex());
                  matchingEndTag.setStartTagEndIndex(tag.endIndex());
                  tag.setMatchingTag(matchingEndTag);
                  matchingEndTag.setMatchingTag(tag);
                  dataModel.put(tag.startIndex(), tag);
                  dataModel.put(matchingEndTag.startIndex(), matchingEndTag);
                  break;
                }
              }
            }
          }
        }
      }
      if (LOG.isDebugEnabled()) {
        if (tag.hasParent()) {
          LOG.debug("Tag {} has parent {}.", tag.getName(), tag.parent().getName());
        }
        if (tag.hasChildren()) {
          LOG.debug("Tag {}  has {} child tags.", tag.getName(), tag.children().size());
        }
      }
    }
    return dataModel;
  }

}
