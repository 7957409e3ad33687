package com.telmerex.tcdl;

import com.telmerex.deployer.ProcessingException;
import com.telmerex.transformer.TCDLTransformerException;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for transforming tcdl enabled content into a specific language : .Net, jsp or pure html.
 * <p/>
 * <p/>
 *
 */
@SuppressWarnings( { "UnusedDeclaration" })
public class TCDLTransformer extends TCDLEngine
{
    private static final Logger LOG = LoggerFactory.getLogger(TCDLTransformer.class);

    public TCDLTransformer()
    {
        super(TCDLMode.TRANSFORMATION);
    }

    /**
     * Process the TCDL elements.
     *
     * @param itemURI      the identification of the item, can be null
     * @param input        the XML input, can be null
     * @param variablesMap variables available for the tag handler
     * @param target       the built script document
     * @throws com.telmerex.deployer.ProcessingException if the input could not be transformed
     */
    @Override
    public void process(String itemURI, String input, Map<String, String> variablesMap, Writer target) throws ProcessingException
    {
            // variablesMap is not used here; the context starts with no variables
            TransformContext context = createTransformContext(new HashMap<String, String>());

            // target language contains the actual target language .net or jsp.
            if (!context.contains("tcdl.target.language"))
            {
                // Fallback for when neither configuration nor setTargetLanguage() has set a
                // language.
                context.setGlobalProperty("tcdl.target.language", "dotnet");
            }

            context.setItemURI(itemURI);

            // This default never applies, because the property is guaranteed to be set just above.
            String usedLanguage = context.getProperty("tcdl.target.language", "dotnet");
            LOG.debug("Processing {}. Used language: {}.", itemURI, usedLanguage);


        try
        {
            // Compared ignoring case. Only "rel" skips tag processing; any other value, including
            // none, goes through the parser and the document builder.
            if (! "rel".equalsIgnoreCase(usedLanguage))
            {
                nonRELTransform(input, target, context);
            }
            else
            {
                relTransform(input, target);
            }
        }
         catch (TCDLTransformerException ex)
         {
             throw new ProcessingException("Unable to transform input string", ex);
         }
    }

    private void nonRELTransform(String input, Writer target, TransformContext context) throws TCDLTransformerException {
        LOG.debug("Transforming tcdl enabled content for language "
                + context.getProperty("tcdl.target.language", ""));

        OutputDocument output = new OutputDocument();
        TagHandlerRegistry registry = getTagHandlerRegistry();
        TagDispatcher tagDispatch = new TagDispatcher(context, output, registry);
        // No variables are given, so attributes are processed without the item's variables.
        TCDLParser p = new TCDLParser(registry.getNamespaceList());
        p.parse(tagDispatch, input == null ? "" : input);

        this.documentBuilder.buildDocument(context, output, target);
        LOG.debug("Finished transforming tcdl enabled content for language "
            + context.getProperty("tcdl.target.language", ""));
    }

    private void relTransform(String input, Writer target) throws TCDLTransformerException
    {
        try
        {
            LOG.debug("Not transforming tcdl enabled content for language REL");
            // Input is copied to the output unchanged, without parsing and without the document
            // builder; null input writes nothing.
            target.write(input == null ? "" : input);
            LOG.debug("Not transforming tcdl enabled content for language REL");
        }
        catch (IOException ex)
        {
            throw new TCDLTransformerException("Unable to produce output document", ex);
        }
    }
}
