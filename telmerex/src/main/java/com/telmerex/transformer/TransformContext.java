/*
 * Holds per-item state shared between the processor and a Transformer. This covers header and
 * footer text built up line by line, sets of object keys recording what was already placed in
 * each, a first-line buffer, the item URI and a tracking flag. getTransformedHeader and
 * getTransformedFooter pass their buffer to the transformer only once something was added, and
 * otherwise return an empty buffer.
 */
package com.telmerex.transformer;

import com.telmerex.util.StringUtils;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransformContext {

  private static final Logger LOG = LoggerFactory.getLogger(TransformContext.class);

  private boolean hasFooter = false;
  private boolean hasHeader = false;
  private StringBuffer firstLine = new StringBuffer();
  private StringBuffer footer = new StringBuffer();
  private Set<String> footerObjects = new HashSet<>();
  private StringBuffer header = new StringBuffer();
  private Set<String> headerObjects = new HashSet<>();
  private boolean isTracked = false;
  private String itemURI = "";

  @SuppressWarnings("WeakerAccess")
  public boolean hasFooter() {
    return hasFooter;
  }

  @SuppressWarnings("WeakerAccess")
  public boolean hasHeader() {
    return hasHeader;
  }

  /**
   * A repeated name and URI pair maps to the same key, so adding it again leaves the set
   * unchanged.
   */
  public void addFooterObject(String objectName, String tcmURI) {
    String key = generateKey(objectName, tcmURI);
    LOG.debug("Adding object " + key + " to the footer objects.");
    footerObjects.add(key);
  }

  public void addHeaderObject(String objectName, String tcmURI) {
    String key = generateKey(objectName, tcmURI);
    LOG.debug("Adding object " + key + " to the header objects.");
    headerObjects.add(key);
  }

  @SuppressWarnings("WeakerAccess")
  public boolean footerObjectExists(String objectName, String tcmURI) {
    String key = generateKey(objectName, tcmURI);
    return footerObjects.contains(key);
  }

  @SuppressWarnings("WeakerAccess")
  public StringBuffer getTransformedFooter(Transformer transformer) {
    StringBuffer result = new StringBuffer();
    if (hasFooter) {
      result = transformer.transformFooter(footer);
    }
    return result;
  }

  /**
   * Returns an empty buffer without calling the transformer when setHeader was never called.
   */
  @SuppressWarnings("WeakerAccess")
  public StringBuffer getTransformedHeader(Transformer transformer) {
    StringBuffer result = new StringBuffer();
    if (hasHeader) {
      result = transformer.transformHeader(header);
    }
    return result;
  }

  @SuppressWarnings("WeakerAccess")
  public boolean headerObjectExists(String objectName, String tcmURI) {
    String key = generateKey(objectName, tcmURI);
    return headerObjects.contains(key);
  }

  @SuppressWarnings("WeakerAccess")
  String generateKey(String objectName, String tcmURI) {
    return objectName + "_" + tcmURI;
  }

  public StringBuffer getFirstLine() {
    return firstLine;
  }

  /**
   * Appends rather than replaces, so repeated calls concatenate.
   */
  public void setFirstLine(String firstLine) {
    this.firstLine.append(firstLine);
  }

  public StringBuffer getFooter() {
    return footer;
  }

  public void setFooter(String objectName) {
    hasFooter = true;
    footer.append(objectName);
    footer.append(StringUtils.NEWLINE_CHARACTER);
  }

  public StringBuffer getHeader() {
    return header;
  }

  /**
   * Each call adds one entry, followed by the StringUtils newline constant, and marks the header
   * as present.
   */
  public void setHeader(String objectName) {
    hasHeader = true;
    header.append(objectName);
    header.append(StringUtils.NEWLINE_CHARACTER);
  }

  public String getItemURI() {
    return itemURI;
  }

  public void setItemURI(String itemURI) {
    this.itemURI = itemURI;
  }

  public boolean isTracked() {
    return isTracked;
  }

  public void setTracked(boolean tracked) {
    isTracked = tracked;
  }
}
