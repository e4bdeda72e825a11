/*
 * Turns a locale value into text in two steps: parse reads a Locale, a null or a String, and
 * format writes the result out. Both steps are steered by the inherited inPattern/outPattern and
 * inLocale/outLocale fields. The patterns pick one of four forms (country or language name, or
 * their codes); anything else falls back to generic parsing on the way in and the full display
 * name on the way out.
 */
package com.valdevel.templating.renderer;

import com.valdevel.jmte.RenderFormatInfo;

import java.util.IllformedLocaleException;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.LocaleUtils;

public class LocaleRenderer extends AbstractLocalizedPatternRenderer<Locale> {

    public static final String NAME = "locale";

    private static final Logger logger = Logger.getLogger(LocaleRenderer.class.getName());

    /**
     * The four pattern keywords shared by parse and format; any other pattern value falls through
     * to the generic branches.
     */
    private final static String COUNTRY = "country";
    private final static String LANGUAGE = "language";
    private final static String COUNTRY_CODE = "countryCode";
    private final static String LANGUAGE_CODE = "languageCode";

    @Override
    public RenderFormatInfo getFormatInfo() {
        return new RegexRenderFormatInfo(
            "ip=pattern in,op=pattern out,il=locale in, ol=locale out"
        );
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Class[] getSupportedClasses() {
        return new Class[]{String.class};
    }


    @Override
    protected Locale parse(Object o) throws RenderException {
        // A Locale passes through untouched and null yields inLocale; any type other than String
        // ends in null at the bottom.
        if (o instanceof Locale)
            return (Locale) o;
        else if (o == null)
            return inLocale;

        if (o instanceof String) {
            String encodedLocale = (String) o;
            Locale locale = null;
            if (inPattern != null) {
                if (inPattern.equals(COUNTRY)) {
                    // Name lookups scan the installed locales and take whichever match the JDK
                    // lists first, comparing the display country in inLocale exactly, so a country
                    // name may come back as a locale that also carries a language.
                    for (Locale availableLocale : Locale.getAvailableLocales())
                        if (availableLocale.getDisplayCountry(inLocale).equals(encodedLocale)) {
                            locale = availableLocale;
                            break;
                        }
                } else if (inPattern.equals(COUNTRY_CODE))
                    locale = new Locale("", encodedLocale);
                else if (inPattern.equals(LANGUAGE)) {
                    for (Locale availableLocale : Locale.getAvailableLocales())
                        if (availableLocale.getDisplayLanguage(inLocale).equals(encodedLocale)) {
                            locale = availableLocale;
                            break;
                        }
                } else if (inPattern.equals(LANGUAGE_CODE))
                    locale = new Locale(encodedLocale);
            }

            // Reached when no pattern applied or no name matched: LocaleUtils is tried first for
            // forms like en_US, then a language tag such as en-US, and only when both reject the
            // text is a RenderException raised.
            if (locale == null) {
                try {
                    locale = LocaleUtils.toLocale(encodedLocale);
                } catch (IllegalArgumentException e) {
                    try {
                        locale = new Locale.Builder().setLanguageTag(encodedLocale).build();
                    } catch (IllformedLocaleException e1) {
                        logger.log(Level.WARNING, "Failed to convert object=" + o + " in locale renderer");
                        throw new RenderException("invalid-value", new String[]{"locale", encodedLocale}, "locale");
                    }
                }
            }
            return locale;
        }
        return null;
    }

    @Override
    protected String format(Locale o, Locale locale, Map<String, Object> parameters, Map<String, Object> model) {
        if (outPattern != null) {
            if (outPattern.equals(COUNTRY))
                return o.getDisplayCountry(outLocale);
            else if (outPattern.equals(COUNTRY_CODE))
                return o.getCountry();
            else if (outPattern.equals(LANGUAGE))
                return o.getDisplayLanguage(outLocale);
            else if (outPattern.equals(LANGUAGE_CODE))
                return o.getLanguage();
        }
        // Example: Locale de_DE with no outPattern and an English outLocale gives "German
        // (Germany)"; with countryCode it gives "DE".
        return o.getDisplayName(outLocale);
    }

}
