/*
 * Converts a value between JSON, XML and form-encoded text. Strings are first parsed from JSON or
 * XML into objects, and the object is then written out as JSON, XML or URL-encoded form fields.
 * The "if", "of" and "format" parameters choose the input and output formats, and encodeForm walks
 * the JSON tree recursively to build the form string. The Gson, XStream and URLCodec instances are
 * statics shared by every instance.
 */
package com.valdevel.templating.renderer;

import com.valdevel.jmte.RenderFormatInfo;
import com.valdevel.jmte.renderer.OptionRenderFormatInfo;
import com.valdevel.jmte.renderer.RawRenderer;
import com.valdevel.templating.TemplateApi;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.net.URLCodec;
import org.json.JSONObject;

public class ObjectRenderer extends AbstractParameterRenderer<Object> implements RawRenderer {
    public static final String NAME = "object";

    private static final Logger logger = Logger.getLogger(ObjectRenderer.class.getName());
    private static final Gson gson = new GsonBuilder().create();
    private static final XStream xstream = new XStream(new StaxDriver());
    private static final URLCodec urlCodec = new URLCodec("UTF-8");

    static {
        // XStream starts with no allowed types and then admits only null, primitives, String and
        // the Collection, Map and Number hierarchies; XML naming any other type fails in fromXML.
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.allowTypeHierarchy(Collection.class);
        xstream.allowTypeHierarchy(Map.class);
        xstream.allowTypeHierarchy(Number.class);
        xstream.allowTypes(new Class[]{String.class});
    }

    private static final String FORMAT = "format";
    private static final String INPUT_FORMAT = "if";
    private static final String OUTPUT_FORMAT = "of";
    private static final String FORMAT_FORM_PREFIX = "prefix";
    private static final String FORMAT_JSON = "json";
    private static final String FORMAT_XML = "xml";
    private static final String FORMAT_FORM = "form";
    private static final String FORMAT_OBJECT = "object";

    /**
     * The output format argument is only logged; each call chooses its output from the parameters.
     */
    public ObjectRenderer(TemplateApi.RendererOutputFormat format) {
        logger.log(Level.FINE, "Constructing Object renderer with output format=" + format);
    }

    public RenderFormatInfo getFormatInfo() {
        return new OptionRenderFormatInfo(new String[0]);
    }

    public String getName() {
        return NAME;
    }

    public Class<?>[] getSupportedClasses() {
        return new Class<?>[]{Object.class};
    }

    protected Object parse(Object o) {
        return o;
    }

    /**
     * The input format defaults to json for strings and to object otherwise, and "if" overrides
     * it. The output defaults to json and is overridden by "of", or by "format" when "of" is
     * absent.
     */
    @Override
    protected String format(Object o, Locale locale, Map<String, Object> parameters, Map<String, Object> model) {
        String format = FORMAT_OBJECT;
        if (o instanceof String) {
            format = FORMAT_JSON;
        }

        String in = (String) parameters.get(INPUT_FORMAT);
        if (in != null) {
            format = in;
        }

        if (o instanceof String) {
            if (format.equals(FORMAT_JSON)) {
                try {
                    // Gson reads JSON numbers into a HashMap as Double, so 1 comes back out as
                    // 1.0. On failure the original string is kept and rendered as a JSON string.
                    o = gson.fromJson((String) o, HashMap.class);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Failed to convert string to JSON! Input string=" + o);
                }
            } else if (format.equals(FORMAT_XML)) {
                // Unlike the JSON branch, an XML parse failure is not caught here and propagates
                // to the caller.
                o = xstream.fromXML((String) o);
            }
        }

        // Reset so that the input format never carries over into the output choice.
        format = FORMAT_JSON;
        String out = (String) parameters.get(OUTPUT_FORMAT);
        if (out == null) {
            out = (String) parameters.get(FORMAT);
        }
        if (out != null) {
            format = out;
        }
        if (format.equals(FORMAT_XML)) {
            return xstream.toXML(o);
        } else if (format.equals(FORMAT_FORM)) {
            String prefix = (String) parameters.get(FORMAT_FORM_PREFIX);
            StringBuilder form = new StringBuilder();
            String json = gson.toJson(o);
            // Only a JSON object is accepted here; an array or scalar makes the JSONObject
            // constructor throw outside the try.
            JSONObject obj = new JSONObject(json);
            try {
                encodeForm(form, prefix, obj);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Failed to encode object as form!", e);
            }
            // If encoding failed midway, the fields already appended are still returned.
            return form.toString();
        }
        return gson.toJson(o);
    }

    /**
     * Nested objects extend the prefix instead of emitting a field, so {"a":{"b":1}} with prefix
     * "p" gives p[a][b]=1, and without a prefix gives a[b]=1. Arrays and scalars are written as
     * their text. Only values are URL-encoded; keys are not. Pairs follow JSONObject's key order,
     * which is not guaranteed.
     */
    private void encodeForm(StringBuilder form, String prefix, JSONObject obj) throws Exception {
        for (String key : obj.keySet()) {
            Object child = obj.get(key);
            if (child instanceof JSONObject) {
                encodeForm(form, (prefix == null) ? key : prefix + "[" + key + "]", (JSONObject) child);
            } else {
                if (form.length() > 0)
                    form.append('&');
                if (prefix != null) {
                    form.append(prefix).append('[').append(key).append("]=");
                } else {
                    form.append(key).append('=');
                }
                form.append(urlCodec.encode(String.valueOf(child)));
            }
        }
    }
}
