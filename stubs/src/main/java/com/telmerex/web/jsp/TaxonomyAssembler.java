/*
 * Stand-in for the content-delivery runtime's taxonomy assembler, which can't be had here. The
 * taxonomy comes from taxonomy.txt in the runtime data folder (see com.telmerex.runtime.RuntimeData):
 * lines "keywordURI=parentURI|title|description|itemCount", the taxonomy itself having no parent.
 */
package com.telmerex.web.jsp;

import com.telmerex.runtime.RuntimeData;

import java.util.Map;

public class TaxonomyAssembler {

    /**
     * Writes the keywords below the context keyword (or the whole taxonomy) as nested HTML lists of
     * links that pass the keyword in the named request parameter.
     *
     * @param pageRedirect page to send the visitor to when there is no keyword to show
     */
    public String assembleTaxonomy(String taxonomyURI, String contextKeyword, boolean showRoot, boolean showEmptyKeywords,
                                   boolean showDescription, String pageRedirect, String keywordParameterName) {
        Map<String, String> keywords = RuntimeData.read("taxonomy.txt");
        String root = (contextKeyword == null || contextKeyword.isEmpty()) ? taxonomyURI : contextKeyword;
        String list = children(keywords, root, showEmptyKeywords, showDescription, keywordParameterName);
        if (list.isEmpty() && pageRedirect != null && !pageRedirect.isEmpty()) {
            return "<meta http-equiv=\"refresh\" content=\"0; url=" + pageRedirect + "\">";
        }
        return (showRoot && keywords.containsKey(root)) ? "<ul><li>" + keywords.get(root).split("\\|", -1)[1] + list + "</li></ul>" : list;
    }

    private String children(Map<String, String> keywords, String parent, boolean showEmptyKeywords, boolean showDescription,
                            String keywordParameterName) {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> keyword : keywords.entrySet()) {
            String[] fields = keyword.getValue().split("\\|", -1);
            if (fields[0].equals(parent) && (showEmptyKeywords || Integer.parseInt(fields[3]) > 0)) {
                result.append("<li><a href=\"?").append(keywordParameterName).append('=').append(keyword.getKey()).append("\">")
                        .append(fields[1]).append("</a>");
                if (showDescription && !fields[2].isEmpty()) {
                    result.append(' ').append(fields[2]);
                }
                result.append(children(keywords, keyword.getKey(), showEmptyKeywords, showDescription, keywordParameterName)).append("</li>");
            }
        }
        return (result.length() == 0) ? "" : "<ul>" + result + "</ul>";
    }
}
