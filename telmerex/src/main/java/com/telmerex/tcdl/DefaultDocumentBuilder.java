package com.telmerex.tcdl;

import com.telmerex.tcdl.codegen.CodeGeneratorFactory;
import com.telmerex.transformer.TCDLTransformerException;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Default OutputDocument -> Writer conversion + pipeline
 *
 */
public class DefaultDocumentBuilder implements DocumentBuilder {

    /**
     * Builds the final version of the output document, interjecting
     * insertions of page template definitions etc, and sending it
     * to the parameter writer. The method considers the "discardableSections"
     * context property when determining if empty / 'minimal' page templates
     * are to be filtered out.
     * @param context {@inheritDoc}
     * @param document {@inheritDoc}
     * @param writer {@inheritDoc}
     * @throws com.telmerex.transformer.TCDLTransformerException {@inheritDoc}
     */
    @Override
    public void buildDocument(TransformContext context, OutputDocument document, Writer writer)
                                 throws TCDLTransformerException {
        
        // The body is read once up front. The finalization branch appends a line break only to
        // this local copy; the document itself is left unchanged.
        String body = document.getBody();
        // assume that no filtering of empty sections will be used
        boolean bCanOmitSections = (Boolean)context.getProperty("discardableSections", false);
        
        // Predefined sections are forced in only when discardableSections is false. They all sit
        // at position 0, and equal positions are emitted in creation order, so this call order is
        // the output order. Bookmarks that already exist are left as they are.
        if (!bCanOmitSections) {
            /* Ensure the predefined section bookmarks are present */
            document.ensureBookmark(Constants.SECTION_FIRSTLINE, 0, false);            
            document.ensureBookmark(Constants.SECTION_DIRECTIVES, 0, false);            
            document.ensureBookmark(Constants.SECTION_IMPORTS, 0, false);
            document.ensureBookmark(Constants.SECTION_DECLARATION, 0, true);
            
            document.ensureBookmark(Constants.SECTION_INITIALIZATION, 0, true);
            // Finalization is added only when it has dependencies. It is placed beyond the body
            // end so it follows all content. For example, a 50-character body puts it at 53 and
            // gains "\r\n", ending at 52.
            List deps = document.getDependencies(Constants.SECTION_FINALIZATION);
            if (!deps.isEmpty() && document.ensureBookmark(Constants.SECTION_FINALIZATION,
                body.length()+3, true)) {
                    body += "\r\n";
                }                
        }
        
        try {
            int bodyOffset = 0;
            for (Object item : document.getBookmarks()) {
                OutputDocument.Bookmark bookmark = (OutputDocument.Bookmark) item;
                
                int position = bookmark.getPosition();
                // Body text up to each bookmark is written before its section. A position past the
                // end is clamped so only the remaining body is written, and bodyOffset may then
                // exceed the body length.
                if (position > bodyOffset && bodyOffset < body.length()) {
                    int len = position > body.length()
                                        ? body.length()-bodyOffset
                                        : position - bodyOffset;
                    
                    writer.write(body, bodyOffset, len);
                    bodyOffset = position;
                }
                
                List deps = document.getDependencies(bookmark.getName());
                // Imports make one generator call per dependency, directives make one call for the
                // whole list, and every other section becomes code statements.
                if (Constants.SECTION_IMPORTS.equals(bookmark.getName())) {
                    for (Object dep: deps) {
                        String line = (String) dep;
                        CodeGeneratorFactory.getGenerator(context, document).generateImport(writer,line);
                    }
                } else if (Constants.SECTION_DIRECTIVES.equals(bookmark.getName())) {
                	 CodeGeneratorFactory.getGenerator(context, document).generatorPageDirectives(writer, deps);
                } else {
                    // The first-line section and bookmarks that don't require a code block are
                    // written without a surrounding code block.
                    boolean omitCodeBlockGeneration = Constants.SECTION_FIRSTLINE.equals(bookmark.getName()) || (!bookmark.requiresCodeBlock());
                    // Make way for a new code marker block
                    CodeGeneratorFactory.getGenerator(context, document).generateCodeStatements(writer,
                            bookmark.getName(), deps, omitCodeBlockGeneration);
                }
            }
            
            // Writes the body after the last bookmark, or the whole body when there are no
            // bookmarks.
            if (bodyOffset < body.length()) {
                writer.write(body, bodyOffset, body.length()-bodyOffset);
            }                
        } catch (IOException ex) {
            throw new TCDLTransformerException("Unable to produce output document", ex);
        }
    }
    
}
