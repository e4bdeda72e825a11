/*
 * A checked rendering error that carries a message key, its arguments and a context label instead
 * of final text, so callers can build a localized message. The superclass message is always the
 * same fixed text.
 */
package com.valdevel.templating.renderer;

public class RenderException extends Exception {
    private String messageKey;
    private String context;
    private Object[] arguments;

    public RenderException(String messageKey, Object[] arguments, String context) {
        super("Exception while rendering value");
        this.messageKey = messageKey;
        this.arguments = arguments;
        this.context = context;
    }

    public Object[] getArguments() {
        return arguments;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public String getContext() {
        return context;
    }
}
