package com.telmerex.tcdl;

import com.telmerex.configuration.Configurable;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.XMLConfigurationReader;
import com.telmerex.transformer.TCDLTransformerException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for Telmerex content delivery transformation engines.
 * <p/>
 */
public abstract class TCDLEngine implements TCDLTagsProcessor, Configurable {

    /**
     * All engine state below is set by configure(); process() in the subclasses reads the registry
     * and document builder, so it needs configure() to have run first.
     */
    private static final Logger LOG = LoggerFactory.getLogger(TCDLEngine.class);
    private final TCDLMode mode;
    protected DocumentBuilder documentBuilder;
    private TagHandlerRegistry registry;
    private boolean languageConfigurationOverride;
    /**
     * Shared property store: filled from the Properties section, tag bundles, setProperty() and
     * setTargetLanguage(), then handed to every new transform context. Later puts replace earlier
     * values with the same key.
     */
    private final Map<String, String> localProperties = new HashMap<String, String>();
    private String codeBlockStartMarker = "<%";
    private String codeBlockEndMarker = "%>";
    private static final String CONFIG_SECTION_PROPERTIES = "Properties";
    private static final String PROPERTY_TAG_NAME = "Property";
    private static final String PROPERTY_NAME_ATTRIBUTE_NAME = "Name";
    private static final String PROPERTY_VALUE_ATTRIBUTE_NAME = "Value";

    private static final String CONFIG_SECTION_TAGS = "Tags";

    /**
     * Configuration constants.
     */
    private static final String CONFIG_SECTION_DOCUMENT_BUILDER = "DocumentBuilder";
    private static final String CONFIG_SECTION_BUNDLE = "TagBundle";
    private static final String CONFIG_SECTION_RESOURCE = "Resource";

    private static final String END_MARKER_ATTRIBUTE_NAME = "CodeEndMarker";
    private static final String START_MARKER_ATTRIBUTE_NAME = "CodeStartMarker";

    private static final String CLASS_ATTRIBUTE_NAME = "Class";

    /**
     * Protected constructor.
     *
     * @param mode the mode the engine runs in
     */
    protected TCDLEngine(TCDLMode mode) {
        this.mode = mode;
    }

    /**
     * Configure the TDCL transformer engine.
     * Set configurable properties from the configuration element.
     * Some properties are explicitly defined, the rest are propagated to the
     * configuration context.
     *
     * @param configuration the Configuration element.
     * @throws com.telmerex.configuration.ConfigurationException throws if the <code>Configuration</code> is not valid.
     */
    @Override
    public void configure(Configuration configuration) throws ConfigurationException {

        // Read first, so attribute values replace the defaults; a missing attribute keeps the
        // current value, including one set through setCodeBlockMarkers().
        codeBlockStartMarker = configuration.getAttribute(START_MARKER_ATTRIBUTE_NAME, codeBlockStartMarker);
        codeBlockEndMarker = configuration.getAttribute(END_MARKER_ATTRIBUTE_NAME, codeBlockEndMarker);

        configureDocumentBuilder(configuration);

        // Properties are loaded before the tag handlers. Tag bundles, loaded later, can therefore
        // overwrite a property of the same name from this section.
        if (configuration.hasChild(CONFIG_SECTION_PROPERTIES)) {
            configureContextProperties(configuration.getChild(CONFIG_SECTION_PROPERTIES));
        }

        configureTagHandlers(configuration);

        // Default jsp style and dotnet style if not already set from configuration or API
        if (!localProperties.containsKey("tcdl.jsp.style")) {
            setProperty("tcdl.jsp.style", "tags");
        }

        if (!localProperties.containsKey("tcdl.dotnet.style")) {
            setProperty("tcdl.dotnet.style", "controls");
        }

        // Record any language overridden from the configuration file. If it hasn't been
        // overridden then we can allow it to be set based on the publication target.
        languageConfigurationOverride = localProperties.containsKey("tcdl.target.language");
    }

    /**
     * Configure a custom document builder. Will be used instead of default.
     *
     * @param configuration Configuration to use for configuring custom DocumentBuilder
     * @throws ConfigurationException Could not configure document builder
     */
    private void configureDocumentBuilder(Configuration configuration) throws ConfigurationException {
        try {
            if (configuration.hasChild(CONFIG_SECTION_DOCUMENT_BUILDER)) {
                Configuration builderConfig = configuration.getChild(CONFIG_SECTION_DOCUMENT_BUILDER);
                String className = builderConfig.getAttribute(CLASS_ATTRIBUTE_NAME);
                LOG.trace("Custom document builder class {}", className);

                // The class needs an accessible no-argument constructor. A class that does not
                // implement DocumentBuilder fails the cast with a ClassCastException, which is not
                // wrapped in ConfigurationException.
                documentBuilder = (DocumentBuilder) Class.forName(className).newInstance();
                if (documentBuilder instanceof Configurable) {
                    ((Configurable) documentBuilder).configure(builderConfig);
                }

            } else {
                LOG.trace("no custom document builder.... use the default one");
                // Every configure() call replaces the builder, so an engine configured twice keeps
                // only the last one.
                documentBuilder = new DefaultDocumentBuilder();
            }
        }
        catch (ClassNotFoundException e) {
            throw new ConfigurationException("Cannot create document builder: ClassNotFound", e);
        }
        catch (InstantiationException e) {
            throw new ConfigurationException("Cannot create document builder: Instantiation", e);
        }
        catch (IllegalAccessException e) {
            throw new ConfigurationException("Cannot create document builder: Access", e);
        }
    }

    /**
     * Configure extra context properties from configuration child section.
     *
     * @param propertiesConfig the configuration
     * @throws ConfigurationException failed to configure properties
     */
    private void configureContextProperties(Configuration propertiesConfig) throws ConfigurationException {
        // Each Property element needs Name and Value. A repeated Name keeps the last value read.
        for (Configuration cfg : propertiesConfig.getChildrenByName(PROPERTY_TAG_NAME)) {
            localProperties.put(cfg.getAttribute(PROPERTY_NAME_ATTRIBUTE_NAME), cfg.getAttribute(PROPERTY_VALUE_ATTRIBUTE_NAME));
        }
    }

    /**
     * Configure tag handlers from configuration.
     *
     * @param configuration the configuration
     * @throws ConfigurationException  if configuration is not valid
     */
    private void configureTagHandlers(Configuration configuration) throws ConfigurationException {

        try {
            // A Tags section replaces the registry built from the flag; only the branch without
            // that section passes the flag asking for the built-in handlers for this mode.
            if (configuration.hasChild(CONFIG_SECTION_TAGS)) {
                registry = new TagHandlerRegistry();
                registry.configure(configuration.getChild(CONFIG_SECTION_TAGS));
            } else {
                LOG.debug("TCDL: Using built-in tag registry");
                registry = new TagHandlerRegistry(true, mode);    // include default handlers
            }

            // Load tag bundles
            if (configuration.hasChild(CONFIG_SECTION_BUNDLE)) {
                List<Configuration> bundles = configuration.getChildrenByName(CONFIG_SECTION_BUNDLE);

                // Bundles load in document order on top of the registry built above, so a later
                // bundle can change what an earlier one set.
                for (Configuration bundle : bundles) {
                    String resourceFileName = bundle.getAttribute(CONFIG_SECTION_RESOURCE);
                    LOG.debug("Loading TCDL Tag Bundle " + resourceFileName);

                    Configuration bundleConfiguration = new XMLConfigurationReader().readConfiguration(resourceFileName);

                    // Properties and tags from the bundle are applied before the nested TagBundle
                    // and DocumentBuilder checks below. A bundle rejected by those checks has
                    // already contributed them.
                    if (bundleConfiguration.hasChild(CONFIG_SECTION_PROPERTIES)) {
                        configureContextProperties(bundleConfiguration.getChild(CONFIG_SECTION_PROPERTIES));
                    }

                    if (bundleConfiguration.hasChild(CONFIG_SECTION_TAGS)) {
                        registry.configure(bundleConfiguration.getChild(CONFIG_SECTION_TAGS));
                    }

                    if (bundleConfiguration.hasChild(CONFIG_SECTION_BUNDLE)) {
                        throw new ConfigurationException("TagBundle not supported in a bundle file");
                    }
                    if (bundleConfiguration.hasChild(CONFIG_SECTION_DOCUMENT_BUILDER)) {
                        throw new ConfigurationException("DocumentBuilder not supported in a bundle file");
                    }
                }
            }
        }
        catch (TCDLTransformerException e) {
            throw new ConfigurationException("Unable to create Tag registry", e);
        }

    }

    /**
     * Optionally allow programmatic override of the default XML code block markers
     *
     * @param startMarker opening block marker (ex: '<%')
     * @param endMarker   closing block marker (ex: '%>')
     */
    public void setCodeBlockMarkers(String startMarker, String endMarker) {
        // Takes effect only for contexts created after this call. A later configure() overwrites
        // these markers only when the matching attribute is present.
        codeBlockStartMarker = startMarker;
        codeBlockEndMarker = endMarker;
    }


    /**
     * Optionally set extra context properties (Ex: variables)
     *
     * @param key   Property key
     * @param value Property value
     */
    public void setProperty(String key, String value) {
        localProperties.put(key, value);
    }


    /**
     * Helper method which allows other subclasses to know whether the language was overriden
     * with an explicit setting.
     *
     * @return true if the target language property was present when the engine was configured
     */
    public boolean isLanguageOverridden() {
        return languageConfigurationOverride;
    }

    /**
     * Sets the output language for the output (.net or jsp).
     *
     * @param languageId the ID of the output language
     */
    @Override
    public void setTargetLanguage(int languageId) {
        // Once the configuration has fixed the language, this call is ignored. The switch maps 3
        // to jsp, 6 to rel and 4 to none; any other id, including negative ones, maps to dotnet.
        if (!languageConfigurationOverride) {
            switch (languageId) {
                case 3:
                    LOG.debug("Setting target language to jsp");
                    localProperties.put("tcdl.target.language", "jsp");
                    break;
                case 6:
                    LOG.debug("Setting target language to rel");
                    localProperties.put("tcdl.target.language", "rel");
                    break;
                case 4:
                    LOG.debug("Setting target language to none");
                    localProperties.put("tcdl.target.language", "none");
                    break;
                default:
                    LOG.debug("Setting target language to .net");
                    localProperties.put("tcdl.target.language", "dotnet");
                    break;
            }
        }
    }

    /**
     * @return the current registry
     */
    protected TagHandlerRegistry getTagHandlerRegistry() {
        return registry;
    }

    /**
     * Create a new transform context.
     * <p/>
     * Note: it will always be a TransformContext instance created using the factory.
     *
     * @param variables the variables
     * @return a new <code>TransformContext</code> instance
     */
    protected TransformContext createTransformContext(Map<String, String> variables) {
        return TransformContextFactory.newInstance(codeBlockStartMarker, codeBlockEndMarker, localProperties, variables);
    }

}
