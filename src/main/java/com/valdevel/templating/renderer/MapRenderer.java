/*
 * Builds a static map image URL centred on an address taken from a String or from the
 * formattedAddress entry of a Map. The URL also carries the inherited resolution and parameter
 * list; when there is no address the method returns an empty string.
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
import java.util.logging.Logger;

public class MapRenderer extends AbstractImageRenderer {

	public static final String NAME = "map";
	private Logger logger = Logger.getLogger(MapRenderer.class.getName());

	public MapRenderer(TemplateApi.RendererOutputFormat format) {
		super(format);
	}

	@Override
	public String renderEncodedImageUrl(Object value, String pattern, Locale locale) {
		String formattedAddress = null;
		if (value instanceof Map && ((Map) value).containsKey("formattedAddress"))
			formattedAddress = (String) ((Map) value).get("formattedAddress");
		else if (value instanceof String)
			formattedAddress = (String) value;
		if (formattedAddress != null) {
			StringBuilder url = new StringBuilder();
			url.append(
					"http://maps.googleapis.com/maps/api/staticmap?");
			append(url, "center=", formattedAddress);
			// Image size comes from the inherited resolution; for example, 600 and 300 give
			// size=600x300.
			url.append("&size=" + getResX() + "x" + getResY());
			List<String> parameters = getParameters();
			if (parameters != null) {
				for (String parameter : parameters) {
					// Marker parameters get the address appended after an encoded pipe, so the
					// marker sits on the map centre; for example markers=color:red with "1 Main
					// St" becomes markers=color:red%7C1+Main+St.
					if (parameter.startsWith("markers")) {
						try {
							parameter += URLEncoder.encode("|" + formattedAddress, "UTF-8");
						} catch (UnsupportedEncodingException e) {
						}
					}
					append(url, "&", parameter, false);
				}
			}
			url.append("&sensor=false&scale=2&key=YOUR_API_KEY");
			return url.toString();
		}
		return "";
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
		return new Class[]{String.class, Map.class};
	}
}
