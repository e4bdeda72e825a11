/*
 * Translates message codes into localized text from the contactMessageCodes resource bundle,
 * optionally removing dashes from the code first.
 */
package com.valdevel.templating.renderer;

import com.valdevel.jmte.NamedRenderer;
import com.valdevel.jmte.RenderFormatInfo;
import com.valdevel.jmte.renderer.OptionRenderFormatInfo;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.i18n.MessageManager;
import org.apache.commons.i18n.MessageNotFoundException;
import org.apache.commons.i18n.ResourceBundleMessageProvider;

public class MessageCodeRenderer implements NamedRenderer {

    private final static String NAME = "messagecode";

    private final static String KEEP_DASHES = "keepDashes";
    private final static String REMOVE_DASHES = "removeDashes";

    static {
        // Runs once when the class loads, so the provider is installed before any render call
        // looks up text.
        ResourceBundleMessageProvider.install("contactMessageCodes");
    }

    @Override
    public String render(Object value, String pattern, Locale locale, Map<String, Object> model) {
        String messagecode = (String) value;
        if (messagecode == null)
            return null;

        // With removeDashes, "ERR-404" is looked up as "ERR404"; keepDashes, null or any other
        // pattern leaves the code as given.
        if (pattern != null && pattern.equals(REMOVE_DASHES))
            messagecode = messagecode.replace("-", "");

        try {
            return MessageManager.getText("contactMessageCodes", messagecode, null, locale);
        } catch (MessageNotFoundException e) {
            // A code with no entry for the locale renders as the code itself, after any dash
            // removal.
            return messagecode;
        }
    }

    @Override
    public RenderFormatInfo getFormatInfo() {
        return new OptionRenderFormatInfo(
                KEEP_DASHES, REMOVE_DASHES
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
}
