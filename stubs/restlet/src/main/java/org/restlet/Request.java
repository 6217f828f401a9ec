/* Stand-in of the Restlet API (not served by any registry reached here), with only what the extension and its tests use. */
package org.restlet;

import org.restlet.data.Reference;

/** A request, with the reference it was sent to. */
public class Request {
    private final Reference originalRef;

    public Request(String uri) {
        originalRef = new Reference(uri);
    }

    public Reference getOriginalRef() {
        return originalRef;
    }
}
