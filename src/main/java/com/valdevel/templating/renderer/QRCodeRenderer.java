/*
 * Builds the address of an external QR code image service rather than drawing the code itself. A
 * map carrying a "contactId" key is turned into URL-encoded vCard 2.1 text, field by field, using
 * the inherited append helper. Any other value is URL-encoded as plain text. The parent's getResX
 * and getResY set the image size, and the pattern chooses between the home and work address.
 */
package com.valdevel.templating.renderer;

import com.valdevel.jmte.RenderFormatInfo;
import com.valdevel.jmte.renderer.OptionRenderFormatInfo;
import com.valdevel.templating.TemplateApi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * QR code rendering plugin.
 * 
 *        <h3>supported classes</h3> The QR plugin supports the following classes: String
 *        for renderes QR code of string Map for renderes QR code of contact containing all fields
 * 
 *        <h3>options</h3> home or work: Option which address to use for contact QR code
 * 
 * 
 */
public class QRCodeRenderer extends AbstractImageRenderer {
	public static final String NAME = "qrcode";

    private static final Logger logger = Logger.getLogger(QRCodeRenderer.class.getName());

    private static final String HOME = "home";
    private static final String WORK = "work";

    public QRCodeRenderer(TemplateApi.RendererOutputFormat format) {
		super(format);
	}

    /**
     * The contact check only looks for the "contactId" key. The nested values are cast without
     * checks, so a field of another type throws ClassCastException out of this method.
     */
    @Override
    public String renderEncodedImageUrl(Object o, String pattern, Locale locale) {
        logger.log(Level.INFO, "Invoking QRCode renderer with pattern=" + pattern);

        StringBuilder encodedImageUrl = new StringBuilder();
        if (o instanceof Map && ((Map)o).containsKey("contactId")) {
			Map object = (Map)o;
            // Separators are already percent-encoded: %0A is a newline, %3A a colon and %3B a
            // semicolon.
            encodedImageUrl.append("http://api.qrserver.com/v1/create-qr-code/?data=BEGIN%3AVCARD%0AVERSION%3A2.1");
            Map name = (Map) object.get("name");
            if (name != null) {
                String givenName = (String) name.get("givenName");
                String familyName = (String) name.get("familyName");
                String fullName = (String) name.get("fullName");
                String title = (String) name.get("namePrefix");
                // Writes FN, then N as family;given;;prefix. Missing family and given names become
                // empty strings so the semicolon positions stay fixed, while fullName and title
                // are passed as they are.
                append(encodedImageUrl, "%0AFN%3A", fullName);
                append(encodedImageUrl, "%0AN%3A", StringUtils.defaultString(familyName));
                append(encodedImageUrl, "%3B", StringUtils.defaultString(givenName));
                append(encodedImageUrl, "%3B%3B", title);
            }
            Map phoneHome = (Map) object.get("phoneHome");
            if (phoneHome != null) {
                // Each phone map contributes only its "number" entry, and each email map below
                // only its "address" entry.
                append(encodedImageUrl, "%0ATEL%3BHOME%3BVOICE%3A", (String) phoneHome.get("number"));
            }
            Map phoneWork = (Map) object.get("phoneWork");
            if (phoneWork != null) {
                append(encodedImageUrl, "%0ATEL%3BWORK%3BVOICE%3A", (String) phoneWork.get("number"));
            }
            Map phoneMobile = (Map) object.get("phoneMobile");
            if (phoneMobile != null) {
                append(encodedImageUrl, "%0ATEL%3BCELL%3BVOICE%3A", (String) phoneMobile.get("number"));
            }
            Map emailWork = (Map) object.get("emailWork");
            if (emailWork != null) {
                append(encodedImageUrl, "%0AEMAIL%3BWORK%3BINTERNET%3A", (String) emailWork.get("address"));
            }
            Map emailHome = (Map) object.get("emailHome");
            if (emailHome != null) {
                append(encodedImageUrl, "%0AEMAIL%3BHOME%3BINTERNET%3A", (String) emailHome.get("address"));
            }
            List<Map> websites = (List<Map>) object.get("websites");
            if (websites != null && websites.size() > 0) {
                // Only the first website is used, and likewise only the first organization further
                // down.
                append(encodedImageUrl, "%0AURL%3A", (String) websites.get(0).get("href"));
            }
            Map addressHome = (Map) object.get("addressHome");
            Map addressWork = (Map) object.get("addressWork");
            Map address = addressHome;
            // The home address is the default. A pattern starting with "work" switches to the work
            // address only when one exists, so "work" with no work address still falls back to
            // home.
            if (pattern != null && pattern.startsWith(WORK) && addressWork != null) {
                address = addressWork;
            }
            if (address != null) {
                // ADR fields in order: two empty slots, street, city, an empty slot, postcode,
                // country. Empty strings keep the positions fixed.
                append(encodedImageUrl, "%0AADR%3A%3B%3B", StringUtils.defaultString((String) address.get("street")));
                append(encodedImageUrl, "%3B", StringUtils.defaultString((String) address.get("city")));
                append(encodedImageUrl, "%3B%3B", StringUtils.defaultString((String) address.get("postcode")));
                append(encodedImageUrl, "%3B", (String) address.get("country"));
            }
            List<Map> organizations = (List<Map>) object.get("organizations");
            if (organizations != null && organizations.size() > 0) {
                append(encodedImageUrl, "%0AORG%3A", (String) organizations.get(0).get("orgName"));
            }
            // Closes the vCard and adds the size, for example 200x200 when both resolutions are
            // 200.
            encodedImageUrl.append("%0AEND%3AVCARD%0A&size=" + getResX() + "x" + getResY());
        } else {
            try {
                // String.valueOf turns null into "null", so a null value still yields a code. If
                // encoding fails nothing is appended and an empty string is returned.
                encodedImageUrl.append("http://api.qrserver.com/v1/create-qr-code/?data=" + URLEncoder.encode(String.valueOf(o), "UTF-8") + "&size=" + getResX() + "x" + getResY());
            } catch (UnsupportedEncodingException uee) {

            }
        }
        return encodedImageUrl.toString();
    }

    @Override
    public RenderFormatInfo getFormatInfo() {
        // Offers the home and work options that the pattern check above reads.
        return new OptionRenderFormatInfo(new String[] {HOME, WORK});
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Class<?>[] getSupportedClasses() {
        return new Class<?>[] {String.class, Map.class};
    }
}
