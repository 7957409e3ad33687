package com.telmerex.tcdl;

import com.telmerex.deployer.ProcessingException;
import com.telmerex.transformer.TCDLTransformerException;
import com.telmerex.util.timer.ActionTimer;
import com.telmerex.util.timer.ActionTimerFactory;

import java.io.Writer;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for rendering tcdl enabled content .
 * <p/>
 * <p/>
 *
 */
@SuppressWarnings({"UnusedDeclaration"})
public class TCDLRenderer extends TCDLEngine {

    private static final Logger LOG = LoggerFactory.getLogger(TCDLRenderer.class);
	
    // Static, so every renderer instance reports through one shared timer factory.
    private static ActionTimerFactory actionTimerFactory = ActionTimerFactory.createActionTimer(TCDLRenderer.class);
    public TCDLRenderer() {
        super(TCDLMode.RENDER);
    }

    /**
     * Render the TCDL elements.
     *
     * @param itemURI      the identification of the item
     * @param input        the XML input
     * @param variablesMap variables to add to the context
     * @param target       the output
     * @throws ProcessingException          if something went wrong processing.
     */
    @Override
    public void process(String itemURI, String input, Map<String, String> variablesMap, Writer target) throws ProcessingException {
        try {
            applyTCDLRendering(itemURI, input, variablesMap, target);
        }
        catch (TCDLTransformerException e) {
            // The log message includes the whole input.
            LOG.error("Could not transform tcdl input: " + input, e);
            throw new ProcessingException(e);
        }
    }

    /**
     * @param itemURI      the identification of item
     * @param input        the XML input
     * @param variablesMap the input's metadata
     * @param target       output text writer
     * @throws com.telmerex.transformer.TCDLTransformerException
     */
    private void applyTCDLRendering(String itemURI, String input, Map<String, String> variablesMap, Writer target) throws TCDLTransformerException {
        LOG.debug("Rendering tcdl content." + itemURI);

        ActionTimer actionTimer = actionTimerFactory.createTimer();
        actionTimer.startAction("Rendering tcdl content");

        // The item's variables go into the context here and are also given to the parser below for
        // attribute processing.
        TransformContext context = createTransformContext(variablesMap);
        context.setItemURI(itemURI);

        // Completes before the timer report, so the time includes parsing and document building.
        render(input, target, variablesMap, context);

        actionTimer.stopAndReportAction("Rendering tcdl content");

        LOG.debug("Finished rendering tcdl enabled content for " + itemURI);
    }

    private void render(String input, Writer target, Map<String, String> variablesMap, TransformContext context) throws TCDLTransformerException {

        OutputDocument output = new OutputDocument();
        // The registry and documentBuilder both come from configure(); without it they are null
        // and rendering fails.
        TagHandlerRegistry registry = getTagHandlerRegistry();
        TagDispatcher tagDispatch = new TagDispatcher(context, output, registry);

        // A new parser for every call, because the pattern depends on the registry's namespaces
        // and the parser carries per-instance state.
        TCDLParser p = new TCDLParser(registry.getNamespaceList(), variablesMap);
        p.parse(tagDispatch, input);

        documentBuilder.buildDocument(context, output, target);
    }
}
