// Stand-in for the template engine's type: the options a renderer's format accepts.
package com.valdevel.jmte.renderer;

import com.valdevel.jmte.RenderFormatInfo;

public class OptionRenderFormatInfo implements RenderFormatInfo {
    private final String[] options;

    public OptionRenderFormatInfo(String... options) {
        this.options = options;
    }
}
