package com.app.catalog;

import java.net.URI;

public class Utils {

    /**
     * Extracts the file name from a given URL (e.g., "cage.html" from ".../playable/abc123/cage.html").
     *
     * @param url The full URL to extract the file name from
     * @return The extracted file name, or null if it cannot be determined
     */
    public static String extractFileName(String url) {
        try {
            URI uri = new URI(url);
            String path = uri.getPath(); // Get the path, e.g., "/playable/abc123/cage.html"

            if (path != null && !path.isEmpty()) {
                String[] parts = path.split("/"); // Split the path by "/"
                return parts[parts.length - 1];  // The last part is the file name
            }
        } catch (Exception e) {
            System.err.println("Invalid URL: " + e.getMessage());
        }
        return null;  // Return null if the file name cannot be found
    }

    public static String extractSubdomain(String url) {
        try {
            URI uri = new URI(url);
            String host = uri.getHost(); // Get the host part
    
            if (host != null && host.endsWith(".go.link")) {
                return host; // Return the whole host
            }
        } catch (Exception e) {
            System.err.println("Invalid URL: " + e.getMessage());
        }
        return null; // Return null if the URL is invalid or not a ".go.link" subdomain
    }
}
