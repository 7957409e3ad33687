package com.telmerex.tcdl;

/**
 * Code generation defines which implementation will be used to generate platform specific
 * code that represents the semantic (e.g. control flow) of the TCDL markup. The
 * constant below are all the supported languages. The constants also serve as
 * values for attributes in the TCDL markup
 */
public class Constants {
//-----------------------------------------------------------------------------
    public static final String LANGUAGE_PARAMETER = "tcdl.target.language";
    
    /**
     * The .NET controls style value; DOTNET_CONTROLS_CODE_STYLE below reuses it, so the two always
     * agree.
     */
    public static final String DOTNET_CONTROLS_CODE = "controls";
    public static final String DOTNET_CONTROLS_CODE_STYLE = DOTNET_CONTROLS_CODE;
    
    /**
     * Target language identifiers. They double as attribute values in TCDL markup, so renaming one
     * breaks markup that uses the old value.
     */
    public static final String LANGUAGE_JSP = "jsp";
    public static final String LANGUAGE_DOTNET = "dotnet";
    public static final String LANGUAGE_REL = "rel";
    public static final String LANGUAGE_NONE = "none";
    
    // Externalize code styles
    public static final String DOTNET_CODE_STYLE = "tcdl.dotnet.style";
    /**
     * Like DOTNET_CODE_STYLE, this is a property key used to look up a style, not a style value
     * such as JSP_TAGS_CODE_STYLE.
     */
    public static final String JSP_CODE_STYLE = "tcdl.jsp.style";
    
    
    /** Supported JSP code styles */
    public static final String JSP_TAGS_CODE_STYLE = "tags";

    
    // Predefined sections
    /** Section dealing with the page template 'fragments' - JSP, .NET etc etc */
    public static final String SECTION_FIRSTLINE = "tcdl.firstline";
    /** Section dealing with the page template definitions (JSP, .NET) */
    public static final String SECTION_DIRECTIVES = "tcdl.directives";
    /** Page import statements */
    public static final String SECTION_IMPORTS = "tcdl.imports";
    /** Section used for declaring class level code */
    public static final String SECTION_DECLARATION = "tcdl.declaration";
    /** Section destined for code that has to run on page load initialization  */
    public static final String SECTION_INITIALIZATION = "tcdl.initialization";
    /** Section destined for code that executes when document outputting is completed */
    public static final String SECTION_FINALIZATION = "tcdl.finalization";
    
//-----------------------------------------------------------------------------

    // Context Properties
    /** Uri of component / page being transformed */
    public static final String PROPERTY_ITEM_URI = "tcdl.current.item";
    /** Prologue marker - used to determine what tag bodies may have been automatically added */
    public static final String PROPERTY_CODE_MARKER_START = "tcdl.marker.start";
    /** Epilogue marker - used to determine what tag bodies may have been automatically added */    
    public static final String PROPERTY_CODE_MARKER_END = "tcdl.marker.end";
//-----------------------------------------------------------------------------
}
