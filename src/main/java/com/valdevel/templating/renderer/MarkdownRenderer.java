/*
 * Converts Markdown text to HTML with flexmark when the output format is HTML, and hands the text
 * back unchanged for ODT, Word and plain output. One static option set configures both a shared
 * parser and a shared HTML renderer. A small extension adds an attribute provider that opens links
 * in a new tab and sets a fixed class on table cells. markdownToMarkup can also be called on its
 * own, with an option to drop the surrounding paragraph.
 */
package com.valdevel.templating.renderer;

import com.valdevel.jmte.RenderFormatInfo;
import com.valdevel.jmte.renderer.OptionRenderFormatInfo;
import com.valdevel.jmte.renderer.RawRenderer;
import com.valdevel.templating.TemplateApi;
import com.vladsch.flexmark.Extension;
import com.vladsch.flexmark.ast.Link;
import com.vladsch.flexmark.ast.Node;
import com.vladsch.flexmark.ext.tables.TableCell;
import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.html.AttributeProvider;
import com.vladsch.flexmark.html.AttributeProviderFactory;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.html.IndependentAttributeProviderFactory;
import com.vladsch.flexmark.html.renderer.AttributablePart;
import com.vladsch.flexmark.html.renderer.NodeRendererContext;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.KeepType;
import com.vladsch.flexmark.util.html.Attributes;
import com.vladsch.flexmark.util.options.MutableDataHolder;
import com.vladsch.flexmark.util.options.MutableDataSet;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MarkdownRenderer extends AbstractParameterRenderer<String> implements RawRenderer {

	public static final String NAME = "markdown";

    private static final Logger logger = Logger.getLogger(MarkdownRenderer.class.getName());

    /**
     * Raw HTML in the source is escaped instead of passed through, duplicate reference definitions
     * keep the last one, and table rows are padded or trimmed to the header's column count; a
     * table is only recognised when its separator row has as many columns as the header.
     */
    private static MutableDataHolder OPTIONS = new MutableDataSet()
            .set(Parser.REFERENCES_KEEP, KeepType.LAST)
            .set(HtmlRenderer.INDENT_SIZE, 2)
            .set(HtmlRenderer.ESCAPE_INLINE_HTML, true)
            .set(HtmlRenderer.PERCENT_ENCODE_URLS, true)
            .set(TablesExtension.COLUMN_SPANS, false)
            .set(TablesExtension.CLASS_NAME, "mdl-data-table mdl-js-data-table mdl-data-table__cell--non-numeric")
            .set(TablesExtension.APPEND_MISSING_COLUMNS, true)
            .set(TablesExtension.DISCARD_EXTRA_COLUMNS, true)
            .set(TablesExtension.HEADER_SEPARATOR_COLUMN_MATCH, true)
            .set(Parser.EXTENSIONS, Arrays.asList(new Extension[]{
                    UltradoxExtension.create(),
                    TablesExtension.create()
            }));

    static class UltradoxExtension implements HtmlRenderer.HtmlRendererExtension {

        @Override
        public void rendererOptions(MutableDataHolder options) {
        }

        @Override
        public void extend(HtmlRenderer.Builder rendererBuilder, String rendererType) {
            // Registers the attribute provider for every renderer type; rendererOptions adds
            // nothing.
            rendererBuilder.attributeProviderFactory(UltradoxAttributeProvider.factory());
        }

        static UltradoxExtension create() {
            return new UltradoxExtension();
        }
    }

    static class UltradoxAttributeProvider implements AttributeProvider {
        @Override
        public void setAttributes(Node node, AttributablePart part, Attributes attributes) {
            if (node instanceof Link && part == AttributablePart.LINK) {
                // replaceValue overwrites any existing target or class value instead of appending
                // to it.
                attributes.replaceValue("target", "_blank");
            } else if (node instanceof TableCell) {
                attributes.replaceValue("class", "mdl-data-table__cell--non-numeric");
            }
        }

        static AttributeProviderFactory factory() {
            // A fresh provider is created for each rendering context; it holds no state.
            return new IndependentAttributeProviderFactory() {
                public AttributeProvider create(NodeRendererContext context) {
                    return new UltradoxAttributeProvider();
                }
            };
        }
    }


	/**
	 * Built once from OPTIONS and shared by all instances; OPTIONS is declared above so that it is
	 * initialised before these static fields read it.
	 */
	private static Parser parser = Parser.builder(OPTIONS).build();
	private static HtmlRenderer renderer = HtmlRenderer.builder(OPTIONS).escapeHtml(true).build();

	public static String markdownToMarkup(String markdown) {
        return markdownToMarkup(markdown, true);
    }

    public static String markdownToMarkup(String markdown, boolean wrapInParagraph) {
		// Null and empty input are returned as is, without parsing.
		if (markdown == null || markdown.isEmpty()) return markdown;
		Node document = parser.parse(markdown);
        String markup = renderer.render(document);
        // Strips the outer wrapper when asked: "hi" renders as <p>hi</p> plus a newline, and
        // cutting the 3-character opening tag and the 5-character closing part leaves "hi".
        if (!wrapInParagraph && markup.startsWith("<p>") && markup.endsWith("</p>\n"))
            markup = markup.substring(3, markup.length() - 5);
        return markup;
	}

	protected final TemplateApi.RendererOutputFormat format;

	public MarkdownRenderer(TemplateApi.RendererOutputFormat format) {
		this.format = format;
		logger.log(Level.FINE, "Constructing markdown renderer with output format=" + format);
	}

	@Override
	public RenderFormatInfo getFormatInfo() {
		return new OptionRenderFormatInfo();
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
	protected String parse(Object o) {
		// Values that are not Strings parse to null.
		if (o instanceof String)
			return (String) o;
		return null;
	}

	@Override
	protected String format(String markdown, Locale locale, Map<String, Object> parameters, Map<String, Object> model) {
		// Only HTML output converts; ODT, Word and plain text get the Markdown source back, and
		// any other format yields null.
		if (format == TemplateApi.RendererOutputFormat.ODT) {
			logger.log(Level.INFO, "Rendering markdown to ODT");
			return markdown;
		} else if (format == TemplateApi.RendererOutputFormat.WORD) {
			return markdown;
		} else if (format == TemplateApi.RendererOutputFormat.HTML) {
			logger.log(Level.INFO, "Rendering markdown to HTML");

            return markdownToMarkup(markdown);
        } else if (format == TemplateApi.RendererOutputFormat.PLAIN)
			return markdown;
		return null;
	}
}
