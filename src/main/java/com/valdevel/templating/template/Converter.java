/*
 * Holds a marker byte constant that the signature check reads back from a rendered image.
 */
package com.valdevel.templating.template;

import java.nio.charset.StandardCharsets;

public class Converter {

    /**
     * Marks a rendered signature image: written as RGB triples into its first row of pixels.
     */
    public static final byte[] SIGNATURE_BYTES = "VDSIGN".getBytes(StandardCharsets.US_ASCII);
}
