/*
 * Plug-in contract for output formats: TransformProcessor calls startProcessingItem with the
 * parsed tag map and then assembleContent, and TransformContext calls transformHeader or
 * transformFooter only after setHeader or setFooter.
 */
package com.telmerex.transformer;

import java.util.TreeMap;

public interface Transformer {

    StringBuffer assembleContent(StringBuffer contents, TransformContext context);

    @SuppressWarnings("unused")
    StringBuffer getContentsFromTag(TCDLTag currentTag, String tagKey, TransformContext context);

    StringBuffer startProcessingItem(String inputString, @SuppressWarnings("rawtypes") TreeMap dataModel, TransformContext context);

    StringBuffer transformFooter(StringBuffer footer);

    StringBuffer transformHeader(StringBuffer header);

    String transformTag(TCDLTag tag, TransformContext context);

}
