/*
 * Engine modes; an engine given no Tags section passes its mode to the built-in tag registry.
 */
package com.telmerex.tcdl;

public enum TCDLMode
{
        /**
         * Mode of the renderer.
         */
        RENDER,
        /**
         * Mode of the transformer.
         */
        TRANSFORMATION
}
