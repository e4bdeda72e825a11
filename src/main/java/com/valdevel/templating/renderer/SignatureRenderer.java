/*
 * Produces a Base64 image data URL and stamps a fixed row of pixels from Converter.SIGNATURE_BYTES
 * into the top-left corner of the image. String input is wrapped with the "prepend=" and "append="
 * parameter values, and other input uses the parent's rendering. The stamped image is re-encoded
 * as PNG. An image that cannot be read or is too narrow is returned untouched.
 */
package com.valdevel.templating.renderer;

import com.valdevel.jmte.RenderFormatInfo;
import com.valdevel.templating.TemplateApi;
import com.valdevel.templating.template.Converter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.xml.bind.DatatypeConverter;

public class SignatureRenderer extends AbstractImageRenderer {
    public static final String NAME = "signature";

    public SignatureRenderer(TemplateApi.RendererOutputFormat format) {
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

    @Override
    protected String renderEncodedImageUrl(Object o, String pattern, Locale locale) {
        String sResult = null;
        if (o instanceof String) {
            String url = (String) o;
            List<String> parameters = getParameters();
            String prepend = "";
            String append = "";
            // When a parameter occurs more than once the later one wins, since each match
            // overwrites the earlier value.
            if (parameters != null) {
                for (String parameter : parameters) {
                    if (parameter.startsWith("prepend")) {
                        prepend = getValue(parameter);
                    } else if (parameter.startsWith("append")) {
                        append = getValue(parameter);
                    }
                }
            }

            sResult = prepend + url + append;
        } else {
            sResult = super.renderEncodedImageUrl(o, pattern, locale);
        }

        try {
            // Decodes everything after the first comma, skipping the data URL header. With no
            // comma, indexOf gives -1 and the whole string is decoded.
            byte[]imagedata = DatatypeConverter.parseBase64Binary(sResult.substring(sResult.indexOf(",") + 1));
            ByteArrayInputStream inStream = new ByteArrayInputStream(imagedata);
            BufferedImage bufferedImage = ImageIO.read(inStream);
            inStream.close();
            // Each pixel takes three bytes, so the image must be at least length/3 pixels wide to
            // hold the whole row.
            if (bufferedImage == null || bufferedImage.getWidth() < Converter.SIGNATURE_BYTES.length/3) {
                return sResult;
            }

            for (int i = 0; i < Converter.SIGNATURE_BYTES.length/3; i++) {
                // Three consecutive bytes form one RGB pixel at x = i on row 0.
                bufferedImage.setRGB(i, 0, (Converter.SIGNATURE_BYTES[i*3] << 16)|(Converter.SIGNATURE_BYTES[i*3+1] << 8)|(Converter.SIGNATURE_BYTES[i*3+2]));
            }
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            ImageIO.write(bufferedImage, "PNG", outStream);
            // Keeps the original header up to and including the comma and appends the new PNG
            // bytes in Base64.
            sResult = sResult.substring(0, sResult.indexOf(",") + 1) + DatatypeConverter.printBase64Binary(outStream.toByteArray());
            outStream.close();
        } catch (IOException ioe) {
            // leave it unchanged
        }

        return sResult;
    }

    /**
     * Returns the text after "=" only when the split yields exactly two parts, so "prepend=a=b"
     * and a bare "prepend" both yield "".
     */
    private String getValue(String parameter) {
        String[] splitted =  parameter.split("=");
        if (splitted.length == 2) {
            return splitted[1];
        }
        return "";
    }
}
