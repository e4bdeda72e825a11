// Stand-in for the template engine's type: escapes text for XML and HTML output.
package com.valdevel.jmte.encoder;

public class XMLEncoder {
    public String encode(String text) {
        StringBuilder encoded = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': encoded.append("&amp;"); break;
                case '<': encoded.append("&lt;"); break;
                case '>': encoded.append("&gt;"); break;
                case '"': encoded.append("&quot;"); break;
                case '\'': encoded.append("&apos;"); break;
                default: encoded.append(c);
            }
        }
        return encoded.toString();
    }
}
