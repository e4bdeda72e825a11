/*
 * Renders a share button for a social platform as an HTML link around an image. The link is built
 * from the page address given as the value and from template parameters. The static
 * supportedPlatforms table maps lower-case platform names to Platform records holding the
 * share-link prefix, image, alt text and optional title and hashtag query markers. parse supplies
 * a default address for null or empty values, and format picks the platform and checks the output
 * format given to the constructor. Only HTML gets a link; PLAIN, ODT and WORD get a bracketed
 * placeholder message.
 */
package com.valdevel.templating.renderer;

import com.valdevel.jmte.RenderFormatInfo;
import com.valdevel.jmte.encoder.XMLEncoder;
import com.valdevel.jmte.renderer.NullRenderer;
import com.valdevel.jmte.renderer.OptionRenderFormatInfo;
import com.valdevel.jmte.renderer.RawRenderer;
import com.valdevel.templating.TemplateApi;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This renderer supports the following options:
 * <p/>
 * url: specifies a different URL to share (the current URL is the default) platform:
 * select one of the supported platforms (required) target: configure how the URL is opened
 * (se HTML a target property) title: text that is promoted when using a hashtag: hashtag
 * to be promoted
 */
public class SocialRenderer extends AbstractParameterRenderer<String> implements NullRenderer, RawRenderer {
    public static final String NAME = "social";

    private static final Logger logger = Logger.getLogger(SocialRenderer.class.getName());

    private static final XMLEncoder encoder = new XMLEncoder();

    /**
     * Fixed at construction; it decides on each call whether a link or a placeholder is produced.
     */
    protected final TemplateApi.RendererOutputFormat format;

    private static final String TARGET = "target";
    private static final String TARGET_URL = "url";
    private static final String PLATFORM = "platform";
    private static final String TITLE = "title";
    private static final String HASHTAG = "hashtag";
    private static final String WIDTH = "width";
    private static final String PADDING = "padding";

    /**
     * Describes one platform and is never changed after construction. The title and hashtag
     * identifiers are null when the platform has no such query parameter.
     */
    static class Platform {
        private String url;
        private String targetUrl;
        private String imageUrl;
        private String alt;
        private String titleIdentifier;
        private String hashtagIdentifier;

        public Platform(String url, String targetUrl, String imageUrl, String alt, String titleIdentifier, String hashtagIdentifier) {
            this.url = url;
            this.targetUrl = targetUrl;
            this.imageUrl = imageUrl;
            this.alt = alt;
            this.titleIdentifier = titleIdentifier;
            this.hashtagIdentifier = hashtagIdentifier;
        }

        public String getUrl() {
            return url;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getAlt() {
            return alt;
        }

        public String getTitleIdentifier() {
            return titleIdentifier;
        }

        public String getHashtagIdentifier() {
            return hashtagIdentifier;
        }

        public String getTargetUrl() {
            return targetUrl;
        }
    }

    /**
     * Keys must be lower case, because the lookup lowercases the requested name.
     */
    private static Map<String, Platform> supportedPlatforms = new HashMap<String, Platform>();

    static {
        // These prefixes go into the href without passing through encode, which is why query
        // separators in them are written already escaped as &amp;.
        supportedPlatforms.put("facebook", new Platform("http://www.facebook.com/sharer.php?u=", "http://social.sharing.example", "https://www.sharing.example/ed/facebook.png", "Share on Facebook", null, null));
        supportedPlatforms.put("google+", new Platform("https://plus.google.com/share?url=", "http://social.sharing.example", "https://www.sharing.example/ed/google.png", "Share on Google+", null, null));
        supportedPlatforms.put("linkedin", new Platform("http://www.linkedin.com/shareArticle?mini=true&amp;url=", "http://social.sharing.example", "https://www.sharing.example/ed/linkedin.png", "Share on LinkedIn", null, null));
        // Only this entry has title and hashtag identifiers, so the title and hashtag parameters
        // affect only this platform's link.
        supportedPlatforms.put("twitter", new Platform("https://twitter.com/share?url=", "http://shorten.sharing.example", "https://www.sharing.example/ed/twitter.png", "Share on Twitter", "&amp;text=", "&amp;hashtags="));
    }

    public SocialRenderer(TemplateApi.RendererOutputFormat format) {
        this.format = format;
        logger.log(Level.FINE, "Constructing social renderer with output format=" + format);
    }

    @Override
    public RenderFormatInfo getFormatInfo() {
        return new OptionRenderFormatInfo(new String[0]);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Class<?>[] getSupportedClasses() {
        return new Class<?>[]{String.class};
    }

    @Override
    protected String parse(Object o) {
        // A null or empty value falls back to a fixed default address, so format always receives a
        // non-null string.
        if (o == null || String.valueOf(o).isEmpty()) {
            return "http://social.sharing.example";
        }

        return String.valueOf(o);
    }

    /**
     * The checks run in order: platform missing, then platform unknown, then output format. So an
     * unknown platform is reported as such even in a non-HTML format. The value serves both as the
     * shared address and as the default title.
     */
    @Override
    protected String format(String object, Locale locale, Map<String, Object> parameters, Map<String, Object> model) {
        String href = object;
        String text = object;

        String platformParam = (String) parameters.get(PLATFORM);
        if (null != platformParam) {
            Platform platform = supportedPlatforms.get(platformParam.toLowerCase());
            if (platform != null) {
                // A "target" parameter replaces "_self" even when its value is null, because the
                // code tests containsKey rather than the value.
                String target = "_self";
                if (parameters.containsKey(TARGET)) {
                    target = (String) parameters.get(TARGET);
                }
                if (format == TemplateApi.RendererOutputFormat.ODT) {
                    logger.log(Level.WARNING, "Rendering social buttons in ODF not supported");
                    return "[!!Social buttons only supported in HTML emails!!]";
                } else if (format == TemplateApi.RendererOutputFormat.WORD) {
                    logger.log(Level.WARNING, "Rendering social buttons in Word not supported");
                    return "[!!Social buttons only supported in HTML emails!!]";
                } else if (format == TemplateApi.RendererOutputFormat.HTML) {
                    logger.log(Level.INFO, "Rendering HTML link with href=" + href + " and text=" + text);
                    String url = platform.getUrl();
                    // The "url" parameter shares a different address than the rendered value.
                    String targetUrl = (String) parameters.get(TARGET_URL);
                    if (targetUrl == null) {
                        targetUrl = href;
                    }
                    // The link is the prefix plus encode(address). Platforms that define the
                    // markers then get title marker plus encode(title) and hashtag marker plus
                    // encode(hashtag). For example, hashtag "news" adds the hashtag marker and
                    // encode("news") on the one platform with markers and is ignored on all
                    // others.
                    url += encode(targetUrl);
                    String title = (String) parameters.get(TITLE);
                    if (title == null) {
                        title = text;
                    }
                    String titleIdentifier = platform.getTitleIdentifier();
                    if (titleIdentifier != null) {
                        if (title != null) {
                            url += titleIdentifier + encode(title);
                        }
                    }
                    String hashtags = (String) parameters.get(HASHTAG);
                    String hashtagsIdentifier = platform.getHashtagIdentifier();
                    if ((hashtags != null) && (hashtagsIdentifier != null)) {
                        url += hashtagsIdentifier + encode(hashtags);
                    }

                    String width = (String) parameters.get(WIDTH);
                    if (width == null) {
                        width = "35px";
                    }

                    String padding = (String) parameters.get(PADDING);
                    if (padding == null) {
                        padding = "5px";
                    }

                    // Target, width and padding go through encode, while the image URL and alt
                    // text are inserted exactly as stored in the Platform table.
                    return "<a href=\"" + url + "\" target=\"" + encode(target) + "\"><img style=\"width: " + encode(width) + ";padding: " + encode(padding) + ";border: 0;box-shadow: 0;display: inline;\" src=\"" +
                            platform.getImageUrl() + "\" alt=\"" + platform.getAlt() + "\" /></a>";
                } else if (format == TemplateApi.RendererOutputFormat.PLAIN) {
                    logger.log(Level.WARNING, "Rendering social buttons not supported in plain text");
                    return "[!!Social buttons only supported in HTML emails!!]";
                }
                // Reached only for output formats other than the four named above.
                return null;
            }
            return "[!!Social platform " + platformParam + " not supported!!]";
        }
        return "[!!Social platform not specified!!]";
    }

    /**
     * Every value inserted into the HTML from parameters goes through this one shared encoder
     * instance.
     */
    protected String encode(String str) {
        return encoder.encode(str);
    }
}
