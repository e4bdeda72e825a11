/*
 * Checks each concrete renderer through the public four-argument render, asserting exact output
 * strings. These checks pin down pattern parsing (the comma rule and defaults such as 150x150) and
 * per-format escaping. They also cover the fallbacks: null on a RenderException, inline [!!...!!]
 * messages from the social renderer, and an unchanged value when no marker can be written.
 */
package com.valdevel.templating.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdevel.jmte.NamedRenderer;
import com.valdevel.templating.TemplateApi.RendererOutputFormat;
import com.valdevel.templating.template.Converter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class RenderersTest {

    private static final Locale EN = Locale.ENGLISH;

    /**
     * Fixes English and a fresh empty model; checks that need another locale or a null model call
     * render directly.
     */
    private static String render(NamedRenderer renderer, Object value, String pattern) {
        return renderer.render(value, pattern, EN, new HashMap<String, Object>());
    }

    @Test
    void number() {
        NumberRenderer number = new NumberRenderer();
        // With il=de, "1.234,5" parses to 1234.5, and op with ol=en formats it as "1,234.50". The
        // commas inside op stay, because "##0.00" does not start with name=.
        assertEquals("1,234.50", render(number, "1.234,5", "il=de,op=#,##0.00,ol=en"));
        // Without ol the output locale falls back to GERMAN, and a null model is accepted.
        assertEquals("1.234,50", number.render(1234.5, "op=#,##0.00", Locale.GERMAN, null));
        // mul=2 gives 2469. That is greater than 2468 but not greater than 2469, so the comparison
        // is strict.
        assertEquals("true", render(number, "1234.5", "mul=2,gt=2468"));
        assertEquals("false", render(number, "1234.5", "mul=2,gt=2469"));
    }

    @Test
    void locale() {
        LocaleRenderer locale = new LocaleRenderer();
        assertEquals("Österreich", render(locale, "de_AT", "op=country,ol=de"));
        assertEquals("AT", render(locale, "Österreich", "ip=country,il=de,op=countryCode"));
    }

    @Test
    void markdown() {
        // In HTML, links get target="_blank", raw markup such as <b> is escaped, and table cells
        // get a CSS class.
        String html = render(new MarkdownRenderer(RendererOutputFormat.HTML),
                "[x](http://a.example) <b>\n\n|a|b|\n|---|---|\n|1|2|", null);
        assertTrue(html.contains("<a href=\"http://a.example\" target=\"_blank\">x</a> &lt;b&gt;"), html);
        assertTrue(html.contains("<td class=\"mdl-data-table__cell--non-numeric\">2</td>"), html);
        assertEquals("<em>Hi</em>", MarkdownRenderer.markdownToMarkup("*Hi*", false));
        // PLAIN output returns the markdown source unchanged.
        assertEquals("*Hi*", render(new MarkdownRenderer(RendererOutputFormat.PLAIN), "*Hi*", null));
    }

    @Test
    void object() {
        ObjectRenderer object = new ObjectRenderer(RendererOutputFormat.HTML);
        // A JSON string value is read into Gson's LinkedTreeMap, which is why that class name
        // shows up in the XML.
        String xml = render(object, "{\"a\":{\"b\":\"c\"}}", "of=xml");
        assertTrue(xml.contains("<entry><string>a</string><com.google.gson.internal.LinkedTreeMap"), xml);
        assertTrue(xml.contains("<entry><string>b</string><string>c</string></entry>"), xml);
        assertEquals("{\"a\":\"b\"}",
                render(object, "<map><entry><string>a</string><string>b</string></entry></map>", "if=xml"));
        // Form output writes nested keys as b[c] and URL-encodes the space as "+". The 1 becomes
        // 1.0 because Gson reads it as a double.
        assertEquals("a=1.0&b[c]=x+y", render(object, "{\"a\":1,\"b\":{\"c\":\"x y\"}}", "of=form"));
    }

    @Test
    void newline() {
        // HTML escapes "<" and turns "\r\n" into a single <br>.
        assertEquals("a&lt;b<br>c", render(new NewlineRenderer(RendererOutputFormat.HTML), "a<b\r\nc", null));
        // The pattern ";" is taken as part of the break, so "a;\nb" gives one ODT line break and
        // no ";" is left.
        assertEquals("a<text:line-break/>b", render(new NewlineRenderer(RendererOutputFormat.ODT), "a;\nb", ";"));
    }

    @Test
    void social() {
        SocialRenderer social = new SocialRenderer(RendererOutputFormat.HTML);
        // The value becomes url, title becomes text and hashtag becomes hashtags, with each "&"
        // escaped for HTML.
        String html = render(social, "http://x.example", "platform=twitter,title=Hi,hashtag=news");
        assertTrue(html.startsWith("<a href=\"https://twitter.com/share?url=http://x.example&amp;text=Hi&amp;hashtags=news\""), html);
        // A null value falls back to a fixed share URL.
        assertTrue(render(social, null, "platform=facebook").contains("sharer.php?u=http://social.sharing.example\""));
        // The value and title are HTML-escaped but not URL-encoded, and target adds an attribute.
        // The comma before target starts a new option because "target=" follows it.
        assertTrue(render(social, "http://x.example/?a=1&b=2", "platform=twitter,title=\"<b>,target=_blank")
                .startsWith("<a href=\"https://twitter.com/share?url=http://x.example/?a=1&amp;b=2&amp;text=&quot;&lt;b&gt;\" target=\"_blank\">"));
        // Errors come back as inline [!!...!!] text rather than null.
        assertEquals("[!!Social platform not specified!!]", render(social, "http://x.example", null));
        assertEquals("[!!Social platform myspace not supported!!]", render(social, "http://x.example", "platform=myspace"));
        assertEquals("[!!Social buttons only supported in HTML emails!!]",
                render(new SocialRenderer(RendererOutputFormat.PLAIN), "http://x.example", "platform=twitter"));
    }

    @Test
    void messageCode() {
        MessageCodeRenderer messageCode = new MessageCodeRenderer();
        assertEquals("Home", render(messageCode, "home", null));
        assertEquals("Home", render(messageCode, "ho-me", "removeDashes"));
        assertEquals("ho-me", render(messageCode, "ho-me", "keepDashes"));
        assertEquals("unknown", render(messageCode, "unknown", null));
    }

    @Test
    void image() {
        String url = "http://a.example/i.png?a=1&b=2";
        // The 400x300 token sets width and height, and the "&" in the URL is escaped.
        assertEquals("<img src=\"http://a.example/i.png?a=1&amp;b=2\" width=\"400\" height=\"300\">",
                render(new ImageRenderer(RendererOutputFormat.HTML), url, "400x300"));
        // PLAIN returns the URL untouched and writes no size.
        assertEquals(url, render(new ImageRenderer(RendererOutputFormat.PLAIN), url, null));
    }

    @Test
    void map() {
        MapRenderer map = new MapRenderer(RendererOutputFormat.PLAIN);
        // The map's formattedAddress is the center, and the size defaults to 150x150. markers
        // keeps its ":" and gets "|" (%7C) plus the address appended.
        assertEquals("http://maps.googleapis.com/maps/api/staticmap?center=Main+St+1&size=150x150"
                + "&markers=color:red%7CMain+St+1&sensor=false&scale=2&key=YOUR_API_KEY",
                render(map, Map.of("formattedAddress", "Main St 1"), "markers=color:red"));
        // The comma rule: 400x300 is a token of its own, ",label:A" stays with markers.
        assertEquals("http://maps.googleapis.com/maps/api/staticmap?center=A%2C+B&size=400x300"
                + "&zoom=14&markers=color:red,label:A%7CA%2C+B&sensor=false&scale=2&key=YOUR_API_KEY",
                render(map, "A, B", "zoom=14,400x300,markers=color:red,label:A"));
    }

    @Test
    void qrCode() {
        QRCodeRenderer qrCode = new QRCodeRenderer(RendererOutputFormat.PLAIN);
        // The data is URL-encoded ("&" becomes %26) with the default 150x150 size.
        assertEquals("http://api.qrserver.com/v1/create-qr-code/?data=a+%26+b&size=150x150", render(qrCode, "a & b", null));
        Map<String, Object> contact = Map.of("contactId", "1",
                "addressHome", Map.of("city", "Town", "postcode", "1010"), "addressWork", Map.of("street", "Work St"));
        // Pattern "work" takes the vCard ADR from addressWork, with the street in the third field.
        String url = render(qrCode, contact, "work");
        assertTrue(url.contains("%0AADR%3A%3B%3BWork+St%3B%3B%3B%0AEND%3AVCARD"), url);
        // Without a pattern, addressHome is used, with city and postcode in the fourth and sixth
        // ADR fields.
        assertTrue(render(qrCode, contact, null).contains("VERSION%3A2.1%0AADR%3A%3B%3B%3BTown%3B%3B1010%0AEND"));
    }

    @Test
    void logo() {
        Map<String, Object> contact = Map.of("contactId", "1",
                "emailAddresses", List.of(Map.of("address", "ann@corp.example")));
        // The logo URL is built from the domain of the contact's first e-mail address.
        assertEquals("https://www.google.com/a/cpanel/corp.example/images/logo.gif",
                render(new LogoRenderer(RendererOutputFormat.PLAIN), contact, null));
    }

    @Test
    void signature() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A black 4x2 PNG is wide enough for the two marker pixels.
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "PNG", png);
        String result = render(new SignatureRenderer(RendererOutputFormat.PLAIN),
                Base64.getEncoder().encodeToString(png.toByteArray()), "prepend=data:image/png;base64,");
        assertTrue(result.startsWith("data:image/png;base64,"), result);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(
                Base64.getDecoder().decode(result.substring(result.indexOf(',') + 1))));
        byte[] marker = Converter.SIGNATURE_BYTES;
        // Six marker bytes fill two pixels, each packing three bytes into RGB. The mask drops
        // alpha before the comparison.
        for (int i = 0; i < marker.length / 3; i++) {
            assertEquals((marker[i * 3] << 16) | (marker[i * 3 + 1] << 8) | marker[i * 3 + 2], image.getRGB(i, 0) & 0xffffff);
        }
        // Not an image, or too narrow for the marker: the value is left unchanged.
        assertEquals("http://a.example/s.png", render(new SignatureRenderer(RendererOutputFormat.PLAIN), "http://a.example/s.png", null));
        // The stream is reused, so it must be emptied before writing the second image.
        png.reset();
        // A 1x1 image is narrower than the two marker pixels, so the value must come back
        // unchanged.
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "PNG", png);
        String narrow = Base64.getEncoder().encodeToString(png.toByteArray());
        assertEquals(narrow, render(new SignatureRenderer(RendererOutputFormat.PLAIN), narrow, null));
    }

    @Test
    void renderExceptionGivesNull() {
        // Input that cannot be parsed ends as null rather than an exception.
        assertNull(render(new NumberRenderer(), "abc", null));
        assertNull(render(new LocaleRenderer(), "a b", null));
    }
}
