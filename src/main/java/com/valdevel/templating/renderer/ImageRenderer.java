/*
 * Declares a renderer named image that accepts only String values and reports no format info; the
 * rest of its behaviour comes from AbstractImageRenderer, which receives the output format.
 */
package com.valdevel.templating.renderer;

import com.valdevel.jmte.RenderFormatInfo;
import com.valdevel.templating.TemplateApi;

public class ImageRenderer extends AbstractImageRenderer {

    public static final String NAME = "image";

    public ImageRenderer(TemplateApi.RendererOutputFormat format) {
        super(format);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public RenderFormatInfo getFormatInfo() {
        return null;
    }

    @Override
    public Class<?>[] getSupportedClasses() {
        return new Class<?>[]{String.class};
    }

}
