/*
 * Lists the output formats that renderers switch on when deciding how to escape and wrap their
 * text.
 */
package com.valdevel.templating;

public class TemplateApi {

    /**
     * The kind of document a renderer writes into.
     */
    public enum RendererOutputFormat {
        HTML, ODT, WORD, PLAIN
    }
}
