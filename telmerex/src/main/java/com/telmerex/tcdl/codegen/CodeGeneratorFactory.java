/*
 * Picks the code generator for the target language and caches it as a global context property, so
 * later calls with the same context return the same instance.
 */
package com.telmerex.tcdl.codegen;

import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.TransformContext;

/**
 * Factory used to get return a CodeGenerator instance, depending on the value of the
 * language parameter.
 *
 * @see CodeGenerator
 */
public class CodeGeneratorFactory {

	private static final String CODE_GENERATOR_CONTEXT_NAME = "tcdl.internal.codegenerator";

	public static CodeGenerator getGenerator(TransformContext context, OutputDocument target) {
		CodeGenerator result = context.getProperty(CODE_GENERATOR_CONTEXT_NAME, null);
		if (result == null) {
			String language = context.getProperty("tcdl.target.language", "");
			// Matching ignores case; none and jsp choose their generators, and any other value,
			// including the empty default, gives the ASP.NET generator.
			if ("none".equalsIgnoreCase(language)) {
				result = new NullCodeGenerator();
			} else if ("jsp".equalsIgnoreCase(language)) {
				result = new JSPTagCodeGenerator(context, target);
			} else {
				result = new ASPNETCodeGenerator(context, target);
			}
			context.setGlobalProperty(CODE_GENERATOR_CONTEXT_NAME, result);
		}
		return result;
	}

}
