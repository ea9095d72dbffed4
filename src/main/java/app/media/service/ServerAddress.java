/*
 * Holds a server URL; getUrlWithSlash() appends "/" when missing, returning null or empty
 * unchanged.
 */
package app.media.service;

public class ServerAddress {
    public String url;
    public String getUrlWithSlash() {
        String result = null;
        if (url != null) {
            int length = url.length();
            result = length >= 1 && url.charAt(length - 1) != '/'
                    ? url + "/" : url;
        }
        return result;
    }
}
