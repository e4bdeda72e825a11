/*
 * Converts numbers, or strings parsed with the input locale and pattern, into BigDecimal. It
 * optionally applies arithmetic from the template parameters, then either answers a comparison
 * with "true" or "false" or formats the result with the output locale and pattern. parse turns raw
 * values into Number, and toBigDecimal reuses parse for every parameter value. getFormat builds
 * the NumberFormat used both for parsing and for output. The inLocale, inPattern, outLocale and
 * outPattern fields belong to the parent class and must be set before parse or format runs.
 */
package com.valdevel.templating.renderer;

import com.valdevel.jmte.RenderFormatInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NumberRenderer extends AbstractLocalizedPatternRenderer<Number> {
    public static final String NAME = "number";

    private static final Logger logger = Logger.getLogger(NumberRenderer.class.getName());

    private static final String INTEGER = "integer";
    private static final String PERCENT = "percent";
    private static final String EQUALS = "equals";
    private static final String GREATER_THAN = "gt";
    private static final String GREATER_THAN_OR_EQUAL = "gte";
    private static final String LESS_THAN = "lt";
    private static final String LESS_THAN_OR_EQUAL = "lte";
    private static final String MULTIPLY = "mul";
    private static final String DIV = "div";
    private static final String ADD = "add";
    private static final String SUB = "sub";


    @Override
    public RenderFormatInfo getFormatInfo() {
        // Describes the in and out pattern and locale parameters as plain text.
        return new RegexRenderFormatInfo("ip=pattern in,op=pattern out,il=locale in, ol=locale out");
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Class<?>[] getSupportedClasses() {
        return new Class<?>[]{Number.class, String.class};
    }

    /**
     * Numbers pass through unchanged and null yields null, while any other non-null type that is
     * not a String is rejected. Strings go through NumberFormat.parse, which reads the longest
     * valid leading part, so "12abc" yields 12 and only text with no leading number throws. The
     * result may be a Long or a Double.
     */
    @Override
    protected Number parse(Object o) throws RenderException {
        if (o instanceof Number) {
            return (Number) o;
        } else if (o instanceof String) {
            String string = (String)o;
            NumberFormat format = getFormat(inLocale, inPattern);
            try {
                logger.log(Level.INFO, "Parsing string=" + string + " to number with parser="
                        + format + ", locale=" + inLocale.toString());
                return format.parse(string);
            } catch (ParseException e) {
                logger.log(Level.WARNING, "Failed to convert string=" + string + " to number", e);
                // Carries a message key plus the type label and the offending text, so the caller
                // can build a localized message.
                throw new RenderException("invalid-value", new String[] { "number", string }, "number");
            }
        } else if (o != null ) {
            logger.log(Level.WARNING, "Failed to convert object=" + o + " in number renderer");
            throw new RenderException("invalid-value", new String[] { "number", o.getClass().getSimpleName() }, "number");
        }
        return null;
    }


    /**
     * Arithmetic runs in a fixed order, whatever order the parameters were given in: mul, div,
     * add, then sub. After that the first comparison present wins, checked as equals, gt, gte, lt,
     * lte, and formatting only happens when none is given. Example: value 5 with mul=2 and sub=3
     * gives 7, and with gt=6 the result is "true". Any exception, including division by zero, an
     * unparseable parameter or a null number, is logged and becomes null instead of propagating.
     */
    @Override
    protected String format(Number number, Locale locale, Map<String, Object> parameters, Map<String, Object> model) throws RenderException {
        try {
            BigDecimal value = toBigDecimal(number);
            // Parameter values also go through parse, so string parameters are read with the input
            // locale and pattern, not the output ones.
            BigDecimal mul = toBigDecimal(parameters.get(MULTIPLY));
            BigDecimal div = toBigDecimal(parameters.get(DIV));
            BigDecimal add = toBigDecimal(parameters.get(ADD));
            BigDecimal sub = toBigDecimal(parameters.get(SUB));
            BigDecimal e = toBigDecimal(parameters.get(EQUALS));
            BigDecimal gt = toBigDecimal(parameters.get(GREATER_THAN));
            BigDecimal gte = toBigDecimal(parameters.get(GREATER_THAN_OR_EQUAL));
            BigDecimal lt = toBigDecimal(parameters.get(LESS_THAN));
            BigDecimal lte = toBigDecimal(parameters.get(LESS_THAN_OR_EQUAL));
            if (mul != null) {
                value = value.multiply(mul);
            }
            if (div != null) {
                // Divides to ten decimal places with half-up rounding, so 1 div 3 gives
                // 0.3333333333; a divide without a scale would throw on a non-terminating
                // quotient.
                value = value.divide(div, 10, RoundingMode.HALF_UP);
            }
            if (add != null) {
                value = value.add(add);
            }
            if (sub != null) {
                value = value.subtract(sub);
            }
            if (e != null) {
                // compareTo ignores scale, so 2.0 counts as equal to 2 here, unlike
                // BigDecimal.equals.
                return value.compareTo(e) == 0 ? "true" : "false";
            }
            if (gt != null) {
                // BigDecimal.compareTo returns exactly -1, 0 or 1, so testing == 1 here and == -1
                // below matches greater and less.
                return value.compareTo(gt) == 1 ? "true" : "false";
            }
            if (gte != null) {
                return value.compareTo(gte) >= 0 ? "true" : "false";
            }
            if (lt != null) {
                return value.compareTo(lt) == -1 ? "true" : "false";
            }
            if (lte != null) {
                return value.compareTo(lte) <= 0 ? "true" : "false";
            }


            NumberFormat format = getFormat(outLocale, outPattern);
            logger.log(Level.INFO, "Rendering number (value=" + value + ", pattern=" + outPattern + ", locale=" + outLocale.toString() + ")");
            return format.format(value);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to render number (pattern=" + outPattern + ", locale=" + outLocale.toString() + ")", e);
            return null;
        }
    }

    /**
     * A null pattern gives the locale's default number format. "integer" and "percent", matched
     * case-insensitively, select the built-in integer and percent formats, and any other text is a
     * DecimalFormat pattern using the locale's symbols. The percent format multiplies by 100, so
     * 0.25 renders as "25%", and the integer format rounds the fraction away. A malformed pattern
     * makes the DecimalFormat constructor throw IllegalArgumentException.
     */
    protected NumberFormat getFormat(Locale locale, String pattern) throws RenderException {
        NumberFormat format = null;
        if (pattern == null) {
            format = NumberFormat.getInstance(locale);
        } else if (pattern.toLowerCase().equals(INTEGER)) {
            format = NumberFormat.getIntegerInstance(locale);
        } else if (pattern.toLowerCase().equals(PERCENT)) {
            format = NumberFormat.getPercentInstance(locale);
        } else {
            logger.log(Level.INFO, "Creating decimal format with pattern=" + pattern);
            format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(locale));
        }
        return format;
    }

    /**
     * Goes through the Number's toString rather than its double value, so a parsed Double 0.1
     * becomes exactly 0.1 instead of its binary expansion. Null stays null and means the parameter
     * is absent.
     */
    private BigDecimal toBigDecimal(Object v) throws RenderException {
        if (v == null) {
            return null;
        }
        return new BigDecimal(parse(v).toString());
    }

}
