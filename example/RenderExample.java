/*
 * Builds every renderer for one output format and finds the one whose name matches the second
 * argument. It then prints that renderer's result for the given pattern and value. The first
 * renderer with a matching name wins, and it is called with an empty model.
 */
import com.valdevel.jmte.NamedRenderer;
import com.valdevel.templating.TemplateApi;
import com.valdevel.templating.renderer.*;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Does the template engine's part: creates the renderers for an output format and calls one by
 * name. Arguments: FORMAT NAME PATTERN VALUE. An empty PATTERN is null; a VALUE starting with {
 * is read as a JSON map.
 */
public class RenderExample {
    public static void main(String[] args) {
        // valueOf takes only the exact names HTML, ODT, WORD or PLAIN and throws
        // IllegalArgumentException for anything else; fewer than four arguments fail before this
        // with ArrayIndexOutOfBoundsException.
        TemplateApi.RendererOutputFormat format = TemplateApi.RendererOutputFormat.valueOf(args[0]);
        NamedRenderer[] renderers = {
                new NumberRenderer(), new LocaleRenderer(), new MarkdownRenderer(format),
                new ObjectRenderer(format), new NewlineRenderer(format), new SocialRenderer(format),
                new MessageCodeRenderer(), new ImageRenderer(format), new MapRenderer(format),
                new QRCodeRenderer(format), new LogoRenderer(format), new SignatureRenderer(format)
        };
        String pattern = args[2].isEmpty() ? null : args[2];
        // Gson reads JSON numbers into a raw Map as doubles, so {"a":1} arrives as a=1.0.
        Object value = args[3].startsWith("{") ? new Gson().fromJson(args[3], Map.class) : args[3];
        for (NamedRenderer renderer : renderers) {
            if (renderer.getName().equals(args[1])) {
                System.out.println(renderer.render(value, pattern, Locale.getDefault(), new HashMap<String, Object>()));
                return;
            }
        }
        // No matching name only prints this message, and main still returns normally.
        System.err.println("No renderer named " + args[1]);
    }
}
