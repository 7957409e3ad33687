/*
 * Implements every generator operation as a no-op for the none target language: void methods write
 * nothing to their buffer or Writer, and String methods return an empty string. Callers can
 * therefore build output unconditionally and get nothing back. The returned strings are empty
 * rather than null, unlike the null that TagCodeGenerator returns from its operator, negation and
 * false-expression methods.
 */
package com.telmerex.tcdl.codegen;

import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.tags.TargetGroupTagHandler;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class NullCodeGenerator implements CodeGenerator {

	public void generateDynamicComponentPresentation(StringBuffer tagBody, String pageURI, String componentURI, String templateURI) {
	}

	public void generateWAIPageHeader(StringBuffer tagBody, String itemURI) {
	}

	public void generateImport(Writer output, String line) throws IOException {
	}

	public void generatorPageDirectives(Writer output, List directives)	throws IOException {
	}

	/**
	 * Writes nothing even for a non-empty statement list, and omitCodeBlock has no effect.
	 */
	public void generateCodeStatements(Writer output, String sectionPrefix, List statements, boolean omitCodeBlock) throws IOException {
	}

	public void generateTargetGroupCondition(StringBuffer buffer, String type,
			String operator, boolean negate, String name, String value) {
	}

	/**
	 * Returns an empty string for any operator, so substituting it into generated text adds
	 * nothing.
	 */
	public String convertTargetGroupOperator(String operator) {
		return "";
	}

	public String generateTargetGroupIf(TargetGroupTagHandler.Conditions conditions, String ifBody) {
		return "";
	}

	public String generateIncrementTrackingKey(String name, String componentURI) {
		return "";
	}

	public String generateBinaryLink(String binaryURI, String variantId, String addAnchor, String linkText, String linkAttributes, boolean textOnFail) {
		return "";
	}

	public String generateComponentLink(String pageURI, String componentURI, String templateURI, boolean addAnchor, String linkText,
		String linkAttributes, boolean textOnFail) {
		return "";
	}

	public String generatePageLink(String pageURI, String addAnchor, String linkText, String linkAttributes, boolean textOnFail, String parameters) {
		return "";
	}

	public void generateTaxonomy(StringBuffer tagBody, String taxonomyURI,
			String contextKeyword, boolean showRoot,
			boolean showEmptyKeywords, boolean showDescription,
			String pageRedirect, String keywordParameterName) {
	}

	/**
	 * Empty rather than null, so concatenating the result into an expression adds no text.
	 */
	public String getNegationSymbol() {
		return "";
	}

	public String getAlwaysFalseExpression() {
		return "";
	}

	@Override
	public void generatePageHeader() {
		//Ignore intentionally.
	}

	@Override
	public boolean requiresCodeBlocks(Tag tag) {
		return false;
	}
}
