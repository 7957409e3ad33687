/*
 * Stand-in for the content-delivery runtime's component presentation assembler, which can't be had
 * here. Presentations come from presentations.txt in the runtime data folder (see
 * com.telmerex.runtime.RuntimeData): lines "componentURI/templateURI=content".
 */
package com.telmerex.web.jsp;

import com.telmerex.runtime.RuntimeData;

public class ComponentPresentationAssembler {

    /**
     * @return the stored content, or "" when there is no such presentation
     */
    public String getContent(String componentURI, String templateURI) {
        String content = RuntimeData.read("presentations.txt").get(componentURI + "/" + templateURI);
        return (content == null) ? "" : content;
    }
}
