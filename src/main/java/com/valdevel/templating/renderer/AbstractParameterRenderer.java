/*
 * Renders a value from a pattern of name=value options. The public render turns the pattern into a
 * map, and parse then turns the raw value into T before format writes the text. A RenderException
 * from either step is logged and turned into a null result, so the caller never sees it.
 */
package com.valdevel.templating.renderer;

import com.valdevel.jmte.NamedRenderer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the pattern as comma separated name=value pairs, then parses and formats the value.
 */
public abstract class AbstractParameterRenderer<T> implements NamedRenderer {

    private static final Logger logger = Logger.getLogger(AbstractParameterRenderer.class.getName());

    /**
     * A comma separates two parts only where the next one starts with name= or is a WxH size, so
     * "op=#,##0.00,ol=de" gives "op=#,##0.00" and "ol=de".
     */
    private static final String SEPARATOR = ",(?=\\s*\\w+\\s*=|\\s*\\d+x\\d+\\s*(,|$))";

    /**
     * Package-private so the image renderer splits its patterns by the same comma rule.
     */
    static String[] split(String pattern) {
        return pattern.split(SEPARATOR);
    }

    @Override
    public String render(Object o, String pattern, Locale locale, Map<String, Object> model) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        if (pattern != null) {
            for (String part : split(pattern)) {
                // Parts without '=' or starting with '=' are dropped. The name is trimmed but the
                // value keeps its spaces, and a repeated name keeps its last value. For example,
                // "op=#,##0.00" gives name op and value "#,##0.00".
                int equals = part.indexOf('=');
                if (equals > 0) {
                    parameters.put(part.substring(0, equals).trim(), part.substring(equals + 1));
                }
            }
        }
        try {
            return render(o, locale, parameters, model);
        } catch (RenderException e) {
            logger.log(Level.WARNING, "Failed to render value, messageKey=" + e.getMessageKey()
                    + ", arguments=" + Arrays.toString(e.getArguments()));
            // Callers get null, not an exception, and only the message key and arguments are
            // logged.
            return null;
        }
    }

    /**
     * Subclasses override this to read options from the parameter map before the parse and format
     * steps run.
     */
    protected String render(Object o, Locale locale, Map<String, Object> parameters, Map<String, Object> model) throws RenderException {
        return format(parse(o), locale, parameters, model);
    }

    protected abstract T parse(Object o) throws RenderException;

    protected abstract String format(T o, Locale locale, Map<String, Object> parameters, Map<String, Object> model) throws RenderException;
}
