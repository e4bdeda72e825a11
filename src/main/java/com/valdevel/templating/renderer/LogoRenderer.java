/*
 * Builds a logo image URL for a contact map by choosing one of its e-mail addresses, taking that
 * address's domain and pointing at a logo path for that domain on a fixed remote control panel.
 * renderEncodedImageUrl delegates the choice to findGoogleAppsAddress, which for lists of several
 * addresses filters with isGmailAccount and isGoogleAppsAddress. The latter makes a blocking HTTPS
 * request for each candidate it checks.
 */
package com.valdevel.templating.renderer;

import com.valdevel.jmte.RenderFormatInfo;
import com.valdevel.templating.TemplateApi;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class LogoRenderer extends AbstractImageRenderer {

    public static final String NAME = "logo";

    public LogoRenderer(TemplateApi.RendererOutputFormat format) {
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
        return new Class<?>[]{Map.class};
    }

    @Override
    protected String renderEncodedImageUrl(Object value, String pattern, Locale locale) {
        if (value instanceof Map && ((Map) value).containsKey("contactId")) {
            @SuppressWarnings("unchecked")
            List<Map<String, String>> emailAddresses = (List<Map<String, String>>) (((Map) value).get("emailAddresses"));
            String address = findGoogleAppsAddress(emailAddresses);
            // indexOf('@') > 0 requires at least one character before the at sign, so
            // "@example.org" is rejected.
            if (address != null && address.indexOf('@') > 0) {
                String domain = address.substring(address.indexOf('@') + 1);
                return "https://www.google.com/a/cpanel/" + domain + "/images/logo.gif";
            }
        }
        return null;
    }

    private String findGoogleAppsAddress(List<Map<String, String>> emailAddresses) {
        if (emailAddresses != null) {
            // A lone address is returned without any domain check or network request; with
            // several, the first one that passes both checks wins, and an empty list gives null.
            if (emailAddresses.size() == 1)
                return emailAddresses.get(0).get("address");
            for (Map<String, String> emailAddress : emailAddresses) {
                String address = emailAddress.get("address");
                if (address != null && !isGmailAccount(address) && isGoogleAppsAddress(address))
                    return address;
            }
        }
        return null;
    }

    private boolean isGoogleAppsAddress(String address) {
        // Without an at sign, indexOf returns -1 and the whole address is used as the domain.
        String domain = address.substring(address.indexOf('@') + 1);
        try {
            try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
                HttpGet httpget = new HttpGet(
                    "https://www.google.com/a/cpanel/"
                        + domain);
                // Create a custom response handler
                ResponseHandler<String> responseHandler = new ResponseHandler<String>() {

                    @Override
                    public String handleResponse(
                        HttpResponse response) throws ClientProtocolException, IOException {
                        int status = response.getStatusLine()
                            .getStatusCode();
                        // Non-2xx statuses throw ClientProtocolException, which the outer catch
                        // turns into false, as it does for any I/O failure.
                        if (status >= 200 && status < 300) {
                            HttpEntity entity = response.getEntity();
                            return entity != null ? EntityUtils
                                .toString(entity, "UTF-8") : null;
                        } else {
                            throw new ClientProtocolException(
                                "Unexpected response status: " + status);
                        }
                    }

                };
                String responseBody = httpclient.execute(httpget,
                    responseHandler);
                // The domain counts only if the returned page contains this exact title element.
                if (responseBody.contains("<title>Google Apps</title>"))
                    return true;
            }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }
        return false;
    }

    private static boolean isGmailAccount(String email) {
        return email.indexOf("gmail.com") > 0 || email.indexOf("googlemail.com") > 0;
    }

}
