// Stand-in for the template engine's type: only the members the renderers use.
package com.valdevel.jmte;

import java.util.Locale;
import java.util.Map;

public interface NamedRenderer {
    String render(Object o, String format, Locale locale, Map<String, Object> model);

    String getName();

    RenderFormatInfo getFormatInfo();

    Class<?>[] getSupportedClasses();
}
