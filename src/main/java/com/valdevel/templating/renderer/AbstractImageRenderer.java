/*
 * Turns a value into an image URL and wraps it for the output format. render first resets the size
 * and the extra parameters, then fills them from the pattern into instance fields. Next it calls
 * the overridable renderEncodedImageUrl, where subclasses read that state through getResX, getResY
 * and getParameters. The state lives in fields that are set on each call, so concurrent renders on
 * one instance would share it.
 */
package com.valdevel.templating.renderer;

import com.valdevel.jmte.NamedRenderer;
import com.valdevel.jmte.encoder.XMLEncoder;
import com.valdevel.jmte.renderer.RawRenderer;
import com.valdevel.templating.TemplateApi;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders a value as an image URL. The pattern gives the resolution as WxH (150x150 by default)
 * and any other parameters, in order.
 */
public abstract class AbstractImageRenderer implements NamedRenderer, RawRenderer {

    private static final Logger logger = Logger.getLogger(AbstractImageRenderer.class.getName());

    private static final XMLEncoder encoder = new XMLEncoder();

    /**
     * The whole trimmed token must match, so "400x300" sets the size while "400x300px" becomes an
     * ordinary parameter.
     */
    private static final Pattern RESOLUTION = Pattern.compile("(\\d+)x(\\d+)");

    protected final TemplateApi.RendererOutputFormat format;

    private int resX;
    private int resY;
    private List<String> parameters;

    public AbstractImageRenderer(TemplateApi.RendererOutputFormat format) {
        this.format = format;
        logger.log(Level.FINE, "Constructing image renderer with output format=" + format);
    }

    @Override
    public String render(Object value, String pattern, Locale locale, Map<String, Object> model) {
        // Reset on every call so a size or parameters from the previous pattern do not carry over.
        resX = 150;
        resY = 150;
        parameters = new ArrayList<String>();
        if (pattern != null) {
            // Splitting uses the same comma rule as the name=value renderers, so
            // "zoom=14,400x300,markers=a,b" gives three tokens.
            for (String part : AbstractParameterRenderer.split(pattern)) {
                String token = part.trim();
                Matcher resolution = RESOLUTION.matcher(token);
                if (resolution.matches()) {
                    // Digit runs too long for an int throw NumberFormatException here, and it is
                    // not caught.
                    resX = Integer.parseInt(resolution.group(1));
                    resY = Integer.parseInt(resolution.group(2));
                } else
                    parameters.add(token);
            }
        }
        // Subclasses also get the raw pattern, so they can read it beyond the parsed size and
        // parameters.
        String url = renderEncodedImageUrl(value, pattern, locale);
        // A null or empty URL is returned as it is, so no empty img tag is written.
        if (url == null || url.isEmpty())
            return url;
        // HTML and ODT are XML, so the URL is escaped there; WORD and PLAIN get it unchanged.
        if (format == TemplateApi.RendererOutputFormat.HTML)
            return "<img src=\"" + encoder.encode(url) + "\" width=\"" + resX + "\" height=\"" + resY + "\">";
        else if (format == TemplateApi.RendererOutputFormat.ODT)
            return encoder.encode(url);
        return url;
    }

    protected String renderEncodedImageUrl(Object value, String pattern, Locale locale) {
        // By default the URL is just the value's string form, and a null value gives null.
        return value == null ? null : String.valueOf(value);
    }

    protected int getResX() {
        return resX;
    }

    protected int getResY() {
        return resY;
    }

    protected List<String> getParameters() {
        return parameters;
    }

    /**
     * Values are URL-encoded unless the four-argument form is called with false.
     */
    protected void append(StringBuilder url, String prefix, String value) {
        append(url, prefix, value, true);
    }

    protected void append(StringBuilder url, String prefix, String value, boolean encode) {
        // A null value appends nothing, not even the prefix. URLEncoder writes a space as "+" and
        // a comma as %2C, so "A, B" becomes "A%2C+B".
        if (value != null)
            url.append(prefix).append(encode ? URLEncoder.encode(value, StandardCharsets.UTF_8) : value);
    }
}
