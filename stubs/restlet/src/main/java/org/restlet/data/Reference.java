/* Stand-in of the Restlet API (not served by any registry reached here), with only what the extension and its tests use. */
package org.restlet.data;

import java.net.URI;

/** A URI reference. */
public class Reference {
    private final URI uri;

    public Reference(String identifier) {
        uri = URI.create(identifier);
    }

    /** The whole URI. */
    public String getIdentifier() {
        return uri.toString();
    }

    /** The scheme and authority part, as in "http://localhost:8080". */
    public String getHostIdentifier() {
        return uri.getScheme() + "://" + uri.getRawAuthority();
    }
}
