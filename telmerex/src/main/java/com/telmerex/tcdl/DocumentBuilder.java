/*
 * Writes a finished OutputDocument to a Writer under a TransformContext, reporting failures as
 * TCDLTransformerException.
 */
package com.telmerex.tcdl;

import com.telmerex.transformer.TCDLTransformerException;

import java.io.Writer;

public interface DocumentBuilder {
    void buildDocument(TransformContext context, OutputDocument document, Writer writer)
            throws TCDLTransformerException;
}
