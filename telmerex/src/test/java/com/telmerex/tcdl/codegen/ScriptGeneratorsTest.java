/*
 * Compares the script text that each code generator writes for the same TCDL constructs, covering
 * the .NET, JSP, JScript, VBScript and JuggerNET generators. A shared helper builds a context and
 * an output document and calls four generator methods. It then appends the initialization
 * statements the generator registered in the document under tcdl.initialization, so each expected
 * string shows both the inline code and the setup code the generator asks for. Two further tests
 * cover the assembler setup without a page URI and the assembly of a target group if-statement
 * from nested conditions.
 */
package com.telmerex.tcdl.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.TransformContext;
import com.telmerex.tcdl.TransformContextFactory;
import com.telmerex.tcdl.tags.TargetGroupTagHandler;
import com.telmerex.util.FileUtils;

import java.util.HashMap;
import java.util.function.BiFunction;

import org.junit.jupiter.api.Test;

class ScriptGeneratorsTest {

    private static final String NL = FileUtils.LINE_SEPARATOR;

    /**
     * Runs a page link, a dynamic component presentation, a negated target group condition and a
     * tracking key increment through the generator; returns them one per line, then the
     * initialization statements the generator registered.
     */
    private static String generate(BiFunction<TransformContext, OutputDocument, CodeGenerator> generatorType) {
        // The context uses <% and %> as script markers and an empty property map; the item URI set
        // next is what the generated initialization code receives as the page URI.
        TransformContext context = TransformContextFactory.newInstance("<%", "%>", new HashMap<String, String>(), null);
        context.setItemURI("tcm:1-10-64");
        OutputDocument document = new OutputDocument();
        CodeGenerator generator = generatorType.apply(context, document);

        // The generated call places the link text after both empty arguments, so the output order
        // differs from the argument order here; the quotes inside the text must come out escaped
        // for each language.
        StringBuffer result = new StringBuffer(generator.generatePageLink("tcm:1-20-64", "", "Say \"hi\"", "", true, "q=1")).append('\n');
        // Unlike the page link, the presentation and the condition are appended to the buffer
        // passed in, so the separating newline is appended to the buffer before each call.
        generator.generateDynamicComponentPresentation(result, "tcm:1-10-64", "tcm:1-50-16", "tcm:1-51-32");
        generator.generateTargetGroupCondition(result.append('\n'), "CustomerCharacteristic", "=", true, "age", "30");
        result.append('\n').append(generator.generateIncrementTrackingKey("sports", "tcm:1-50-16"));
        // Joining with | lets one assertion check every registered initialization statement and
        // the order getDependencies returns them in.
        return result.append('\n').append(String.join("|", document.getDependencies("tcdl.initialization"))).toString();
    }

    @Test
    void eachScriptGeneratorWritesItsLanguage() {
        assertEquals("Response.Write(pageLink.GetLinkAsString(\"tcm:1-20-64\",\"\",\"\",\"Say \\\"hi\\\"\",true,\"q=1\"));"
                + "\n" + "Response.Write(componentPresentationAssembler.GetContent(\"tcm:1-50-16\",\"tcm:1-51-32\"));"
                + "\n" + " ! (customerCharacteristics.GetValue(\"age\") != null && Convert.ToInt32(customerCharacteristics.GetValue(\"age\")) == 30)"
                + "\n" + "trackingKeys.IncrementKeyForComponent(\"sports\", \"tcm:1-50-16\");"
                + "\n" + "pageLink = new PageLink();|componentPresentationAssembler = new ComponentPresentationAssembler(\"tcm:1-10-64\",Page);|waiPage = new WAIPage(\"tcm:1-10-64\", HttpContext.Current);|customerCharacteristics = new CustomerCharacteristics(waiPage.User);|trackingKeys = new TrackingKeys(waiPage);",
                generate(DotNETCodeGenerator::new));
        // JSP parses the characteristic by prefixing "0" and moving a leading minus: "" becomes
        // "0" and so 0, while "-5" becomes "0-5", then "-05", which parses to -5.
        assertEquals("out.print(pageLink.getLinkAsString(\"tcm:1-20-64\",\"\",\"\",\"Say \\\"hi\\\"\",true,\"q=1\"));"
                + "\n" + "out.print(cpAssembler.getContent(\"tcm:1-50-16\",\"tcm:1-51-32\"));"
                + "\n" + " ! (new Integer((\"0\" + customerCharacteristics.getValue(\"age\")).replaceFirst(\"^0-\", \"-0\")).intValue() == 30)"
                + "\n" + "trackingKeys.incrementKey(\"sports\", \"tcm:1-50-16\");"
                + "\n" + "pageLink = new PageLink(1);|waiPage = new JSPPage(pageContext, \"tcm:1-10-64\");|cpAssembler = new ComponentPresentationAssembler(waiPage);|customerCharacteristics = new CustomerCharacteristics(waiPage.getUser());|trackingKeys = new TrackingKeys(waiPage);|trackDispatcher = TrackDispatcher.getInstance(waiPage.getPresentation());",
                generate(JSPCodeGenerator::new));
        // JScript and VBScript page links take an extra first URI argument, and their condition
        // compares the raw value without a null check or conversion.
        assertEquals("Response.Write(pageLink.GetLinkAsString(\"tcm:0-1-1\",\"tcm:1-20-64\",\"\",\"\",\"Say \\\"hi\\\"\",true,\"q=1\"));"
                + "\n" + "Response.Write(cpAssembler.getContent(\"tcm:1-50-16\",\"tcm:1-51-32\"));"
                + "\n" + " ! (customerCharacteristics.getValue(\"age\") == 30)"
                + "\n" + "trackingKeys.IncrementKeyForComponent(\"sports\", \"tcm:1-50-16\");"
                + "\n" + "pageLink = Server.CreateObject(\"cd_link.PageLink\");|cpAssembler = Server.CreateObject(\"cd_wai.ComponentPresentationAssembler\");|cpAssembler.initPageURI(\"tcm:1-10-64\");|waiPage = Server.CreateObject(\"cd_wai.ASPPage\");|waiPage.init(\"tcm:1-10-64\");|trackingKeys = waiPage.getTrackingKeys();|customerCharacteristics = waiPage.getCustomerCharacteristics();",
                generate(JScriptCodeGenerator::new));
        // VBScript doubles quotes inside strings instead of escaping them and writes True
        // capitalised. It also ends each statement with the platform separator, which comes before
        // the helper's own newline.
        assertEquals("Response.Write pageLink.GetLinkAsString(\"tcm:0-1-1\",\"tcm:1-20-64\",\"\",\"\",\"Say \"\"hi\"\"\",True,\"q=1\")" + NL
                + "\n" + "Response.Write cpAssembler.GetContent(\"tcm:1-50-16\",\"tcm:1-51-32\")" + NL
                + "\n" + " Not (customerCharacteristics.getValue(\"age\") = 30)"
                + "\n" + "Call trackingKeys.IncrementKeyForComponent(\"sports\", \"tcm:1-50-16\")" + NL
                + "\n" + "Set pageLink = Server.CreateObject(\"cd_link.PageLink\")|Set cpAssembler = Server.CreateObject(\"cd_wai.ComponentPresentationAssembler\")|Call cpAssembler.initPageURI(\"tcm:1-10-64\")|Set waiPage = Server.CreateObject(\"cd_wai.ASPPage\")|Call waiPage.init(\"tcm:1-10-64\")|Set trackingKeys = waiPage.getTrackingKeys()|Set customerCharacteristics = waiPage.getCustomerCharacteristics()",
                generate(VBSCodeGenerator::new));
        // JuggerNET matches .NET except for the PageLink constructor argument and IncrementKey in
        // place of IncrementKeyForComponent.
        assertEquals("Response.Write(pageLink.GetLinkAsString(\"tcm:1-20-64\",\"\",\"\",\"Say \\\"hi\\\"\",true,\"q=1\"));"
                + "\n" + "Response.Write(componentPresentationAssembler.GetContent(\"tcm:1-50-16\",\"tcm:1-51-32\"));"
                + "\n" + " ! (customerCharacteristics.GetValue(\"age\") != null && Convert.ToInt32(customerCharacteristics.GetValue(\"age\")) == 30)"
                + "\n" + "trackingKeys.IncrementKey(\"sports\", \"tcm:1-50-16\");"
                + "\n" + "pageLink = new PageLink(1);|componentPresentationAssembler = new ComponentPresentationAssembler(\"tcm:1-10-64\",Page);|waiPage = new WAIPage(\"tcm:1-10-64\", HttpContext.Current);|customerCharacteristics = new CustomerCharacteristics(waiPage.User);|trackingKeys = new TrackingKeys(waiPage);",
                generate(JuggerNETCodeGenerator::new));
    }

    @Test
    void withoutPageUriTheAssemblerGetsOnlyThePage() {
        // Only the two .NET-style generators are covered here. The context has no item URI and a
        // blank page URI is passed, and the assembler is then expected to be built from Page
        // alone.
        for (BiFunction<TransformContext, OutputDocument, CodeGenerator> generatorType
                : java.util.List.<BiFunction<TransformContext, OutputDocument, CodeGenerator>>of(DotNETCodeGenerator::new, JuggerNETCodeGenerator::new)) {
            OutputDocument document = new OutputDocument();
            generatorType.apply(TransformContextFactory.newInstance("<%", "%>", new HashMap<String, String>(), null), document)
                    .generateDynamicComponentPresentation(new StringBuffer(), " ", "tcm:1-50-16", "tcm:1-51-32");
            assertEquals("componentPresentationAssembler = new ComponentPresentationAssembler(Page);",
                    String.join("|", document.getDependencies("tcdl.initialization")));
        }
    }

    @Test
    void targetGroupIfLeavesOutConditionsThatWriteNothing() {
        TransformContext context = TransformContextFactory.newInstance("<%", "%>", new HashMap<String, String>(), null);
        CodeGenerator generator = new JScriptCodeGenerator(context, new OutputDocument());
        // The tag handlers reach the generator that the context holds.
        context.setGlobalProperty("tcdl.internal.codegenerator", generator);
        TargetGroupTagHandler.Conditions conditions = new TargetGroupTagHandler.Conditions();
        conditions.addConditions(new TargetGroupTagHandler.Conditions());
        TargetGroupTagHandler.Condition condition = new TargetGroupTagHandler.Condition();
        condition.setRequiredType("CustomerCharacteristic");
        condition.setRequiredOperator("endswith");
        TargetGroupTagHandler.ConditionName name = new TargetGroupTagHandler.ConditionName();
        name.setElementData("country");
        condition.setName(name);
        TargetGroupTagHandler.ConditionValue value = new TargetGroupTagHandler.ConditionValue();
        value.setElementData("BE");
        condition.setValue(value);
        conditions.addCondition(condition);
        conditions.addCondition(new TargetGroupTagHandler.Condition());

        // Of the four conditions only the endswith one contributes; the empty nested group and the
        // empty condition add nothing to the if-statement. endswith is written as lastIndexOf
        // equal to length minus 2, the length of "BE".
        assertEquals(" if( (customerCharacteristics.getValue(\"country\").lastIndexOf(\"BE\") == customerCharacteristics.getValue(\"country\").length - 2)) { " + NL
                + "body } " + NL, generator.generateTargetGroupIf(conditions, "body"));
    }
}
