/*
 * Reads the input and output pattern and locale options into protected fields before parsing and
 * formatting run, so subclasses' parse and format can use them. The fields are overwritten on
 * every call.
 */
package com.valdevel.templating.renderer;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.LocaleUtils;

/**
 * Takes the input and output pattern from ip and op, and the input and output locale from il and
 * ol. Each locale defaults to the locale given to render.
 */
public abstract class AbstractLocalizedPatternRenderer<T> extends AbstractParameterRenderer<T> {

    protected String inPattern;
    protected String outPattern;
    protected Locale inLocale;
    protected Locale outLocale;

    @Override
    protected String render(Object o, Locale locale, Map<String, Object> parameters, Map<String, Object> model) throws RenderException {
        // A missing option leaves the field null.
        inPattern = (String) parameters.get("ip");
        outPattern = (String) parameters.get("op");
        // LocaleUtils.toLocale accepts forms like "de" or "de_AT". A malformed string throws
        // IllegalArgumentException, which the RenderException handler in the base class does not
        // catch.
        inLocale = parameters.containsKey("il") ? LocaleUtils.toLocale((String) parameters.get("il")) : locale;
        outLocale = parameters.containsKey("ol") ? LocaleUtils.toLocale((String) parameters.get("ol")) : locale;
        return super.render(o, locale, parameters, model);
    }
}
