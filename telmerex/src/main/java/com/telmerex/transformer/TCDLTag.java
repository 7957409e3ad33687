/*
 * Mutable record for one parsed tag: its name, attributes, flags telling a start tag from an end
 * tag and marking self-closing, match offsets, depth, and links to its parent, children and
 * matching tag. setStartIndex and setEndIndex copy the offset into the start-tag or end-tag fields
 * depending on the flags, so isStartTag and isClosedTag must be set first. TCDLParser later fills
 * the opposite side through the explicit start-tag and end-tag setters.
 */
package com.telmerex.transformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TCDLTag {

  /**
   * Raw map; getAttributes casts it to HashMap, so values passed through the Map constructors must
   * be HashMaps for that getter to work.
   */
  private Map attributes = null;
  @SuppressWarnings("unchecked")
  private ArrayList<TCDLTag> children = new ArrayList<>();
  private String contents = "";
  private int depth = 0;
  private int endIndex = 0;
  private int endTagEndIndex = 0;
  private int endTagStartIndex = 0;
  /**
   * Becomes true on the first addChild call.
   */
  private boolean hasChildren = false;
  private boolean hasParent = false;
  private boolean isClosedTag = false;
  private boolean isStartTag = false;
  private TCDLTag matchingTag = null;
  private String name = "";
  private TCDLTag parent = null;
  /**
   * startIndex and endIndex describe this match alone, while the startTag and endTag offsets
   * describe both halves of a matched pair.
   */
  private int startIndex = 0;
  private int startTagEndIndex = 0;
  private int startTagStartIndex = 0;

  public TCDLTag(String name) {
    this.name = name;
  }

  @SuppressWarnings("unused")
  public TCDLTag(String name, Map attributes) {
    this.name = name;
    this.attributes = attributes;
  }

  @SuppressWarnings("unused")
  public TCDLTag(String name, Map attributes, String contents) {
    this.name = name;
    this.attributes = attributes;
    this.contents = contents;
  }

  @SuppressWarnings("unchecked")
  public void addChild(TCDLTag child) {
    children.add(child);
    hasChildren(true);
  }

  @SuppressWarnings("unused")
  public ArrayList children() {
    return children;
  }

  public int depth() {
    return depth;
  }

  public int endIndex() {
    return endIndex;
  }

  @SuppressWarnings("unused")
  public int endTagEndIndex() {
    return endTagEndIndex;
  }

  @SuppressWarnings("unused")
  public int endTagStartIndex() {
    return endTagStartIndex;
  }

  @SuppressWarnings("unused")
  public boolean hasChildren() {
    return hasChildren;
  }

  @SuppressWarnings("SameParameterValue")
  public void hasChildren(boolean hasChildrenValue) {
    hasChildren = hasChildrenValue;
  }

  @SuppressWarnings("unused")
  public boolean hasParent() {
    return hasParent;
  }

  public void isClosedTag(boolean closedTag) {
    isClosedTag = closedTag;
  }

  @SuppressWarnings("SameParameterValue")
  public void isStartTag(boolean startTag) {
    isStartTag = startTag;
  }

  @SuppressWarnings("unused")
  public TCDLTag matchingTag() {
    return matchingTag;
  }

  public TCDLTag parent() {
    return parent;
  }

  public void setChildren(ArrayList childrenToSet) {
    children = childrenToSet;
  }

  public void setDepth(int depth) {
    this.depth = depth;
  }

  /**
   * A start tag records the offset as startTagEndIndex and an end tag as endTagEndIndex. A
   * self-closing tag also records it as endTagEndIndex, so one match stands for both sides.
   * Example: <tcdl:x/> spanning 10 to 19 gets startTagEndIndex and endTagEndIndex of 19.
   */
  public void setEndIndex(int endIndex) {
    this.endIndex = endIndex;
    if (isStartTag()) {
      startTagEndIndex = endIndex;
    } else {
      endTagEndIndex = endIndex;
    }
    if (isClosedTag()) {
      endTagEndIndex = endIndex;
    }
  }

  public void setEndTagEndIndex(int endTagEndIndex) {
    this.endTagEndIndex = endTagEndIndex;
  }

  public void setEndTagStartIndex(int endTagStartIndex) {
    this.endTagStartIndex = endTagStartIndex;
  }

  @SuppressWarnings("SameParameterValue")
  public void setMatchingTag(TCDLTag matchingTag) {
    this.matchingTag = matchingTag;
  }

  public void setParent(TCDLTag parent) {
    this.parent = parent;
    hasParent = true;
  }

  public void setStartIndex(int startIndex) {
    this.startIndex = startIndex;
    if (isStartTag()) {
      startTagStartIndex = startIndex;
    } else {
      endTagStartIndex = startIndex;
    }
  }

  public void setStartTagEndIndex(int startTagEndIndex) {
    this.startTagEndIndex = startTagEndIndex;
  }

  public void setStartTagStartIndex(int startTagStartIndex) {
    this.startTagStartIndex = startTagStartIndex;
  }

  public int startIndex() {
    return startIndex;
  }

  @SuppressWarnings("unused")
  public int startTagEndIndex() {
    return startTagEndIndex;
  }

  @SuppressWarnings("unused")
  public int startTagStartIndex() {
    return startTagStartIndex;
  }

  /**
   * Attributes, contents and linked tags are left out, so printing never walks the tag tree.
   */
  @Override
  public String toString() {
    String startChar = "[";
    String endChar = "] ";
    return "[TCDLTag " +
        startChar + "Name=" + name + endChar +
        startChar + "isStartTag=" + isStartTag + endChar +
        startChar + "isClosedTag=" + isClosedTag + endChar +
        startChar + "startTagStartIndex=" + startTagStartIndex + endChar +
        startChar + "startTagEndIndex=" + startTagEndIndex + endChar +
        startChar + "endTagStartIndex=" + endTagStartIndex + endChar +
        startChar + "endTagEndIndex=" + endTagEndIndex + endChar +
        startChar + "hasParent=" + hasParent + endChar +
        startChar + "hasChildren=" + hasChildren + endChar +
        startChar + "depth=" + depth + endChar +
        endChar;
  }

  @SuppressWarnings("unused")
  public HashMap getAttributes() {
    return (HashMap) attributes;
  }

  public void setAttributes(HashMap attributes) {
    this.attributes = attributes;
  }

  public String getContents() {
    return contents;
  }

  public void setContents(String contents) {
    this.contents = contents;
  }

  public String getName() {
    return name;
  }

  public boolean isClosedTag() {
    return isClosedTag;
  }

  public boolean isStartTag() {
    return isStartTag;
  }
}
