package com.telmerex.tcdl;

import com.telmerex.transformer.TCDLTransformerException;

/**
 * This interface marks a Tag as supporting iteration, and hence
 * having a final 'output' that takes into consideration the results
 * of applying the body tag(s) multiple times
 * 
 */
public interface IterationTagSupport {
    
    /**
     * Values for doAfterBody to return: EVAL_BODY_AGAIN requests another application of the body,
     * and SKIP_BODY ends it.
     */
    static final int EVAL_BODY_AGAIN = 2;
    static final int SKIP_BODY = 3;
    
    int doAfterBody(Tag tag, StringBuffer bodyContent, TransformContext context,
                    OutputDocument document) throws TCDLTransformerException;
}
