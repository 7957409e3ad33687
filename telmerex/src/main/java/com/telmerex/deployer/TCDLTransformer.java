package com.telmerex.deployer;

import com.telmerex.transformer.TCDLDefaultTransformer;

/**
 * Transformation implementation that transforms pages / templates using
 * TCDL markup into JSP or .NET.
 *
 */
public class TCDLTransformer extends TCDLDefaultTransformer implements Transformer {

}
