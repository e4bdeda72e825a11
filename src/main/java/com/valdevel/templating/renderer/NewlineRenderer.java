/*
 * Turns line breaks, or a chosen delimiter, in a String into the line-break markup of the output
 * format. The constructor fixes that markup once per instance. render swaps each break for a
 * placeholder, escapes XML characters for ODT and HTML, and then replaces the placeholder with the
 * markup.
 */
package com.valdevel.templating.renderer;

import com.valdevel.jmte.NamedRenderer;
import com.valdevel.jmte.RenderFormatInfo;
import com.valdevel.jmte.encoder.XMLEncoder;
import com.valdevel.jmte.renderer.OptionRenderFormatInfo;
import com.valdevel.jmte.renderer.RawRenderer;
import com.valdevel.templating.TemplateApi;

import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NewlineRenderer implements NamedRenderer, RawRenderer {

    private static final Logger logger = Logger.getLogger(NewlineRenderer.class.getName());

    /**
     * Placeholder that carries break positions through XML escaping, so the inserted markup itself
     * is never escaped.
     */
    private static final String INTERNAL_NEWLINE = "_NL_";

    private static final String NAME = "newline";

    private static final XMLEncoder encoder = new XMLEncoder();

    private TemplateApi.RendererOutputFormat format;

    private final String newline;

    public NewlineRenderer(TemplateApi.RendererOutputFormat format) {
        this.format = format;
        logger.log(Level.FINE, "Constructing string renderer with output format=" + format);
        // HTML, ODT and Word get their own break elements; any other format uses a plain newline.
        if (format == TemplateApi.RendererOutputFormat.HTML)
            newline = "<br>";
        else if (format == TemplateApi.RendererOutputFormat.ODT) {
            newline = "<text:line-break/>";
        } else if (format == TemplateApi.RendererOutputFormat.WORD) {
            newline = "<w:br/>";
        } else
            newline = "\n";
    }

    @Override
    public String render(Object value, String delimiter, Locale locale, Map<String, Object> model) {
        String preformatted = (String) value;
        preformatted = preformatted.replace("\r", "");
        // Example: with delimiter ";", "a;b\nc" first loses its newline to give "a;bc", then
        // renders for HTML as "a<br>bc"; without a delimiter each newline becomes a break, and
        // carriage returns have already been dropped.
        if (delimiter == null || delimiter.isEmpty())
            preformatted = preformatted.replace("\n", INTERNAL_NEWLINE);
        else {
            preformatted = preformatted.replace("\n", "");
            preformatted = preformatted.replace(delimiter, INTERNAL_NEWLINE);
        }
        // Word and plain output skip escaping, so their text is inserted unchanged apart from the
        // breaks.
        if (format == TemplateApi.RendererOutputFormat.ODT || format == TemplateApi.RendererOutputFormat.HTML) {
            preformatted = encoder.encode(preformatted);
            logger.log(Level.INFO, "Escaped xml characters, result=" + preformatted);
            preformatted = preformatted.replace(INTERNAL_NEWLINE, newline);
        } else
            preformatted = preformatted.replace(INTERNAL_NEWLINE, newline);

        logger.log(Level.INFO, "Wrapping string with delimiter=" + delimiter + ", resulting string=" + preformatted);
        return preformatted;
    }

    @Override
    public RenderFormatInfo getFormatInfo() {
        return new OptionRenderFormatInfo();
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Class[] getSupportedClasses() {
        return new Class[]{String.class};
    }
}
