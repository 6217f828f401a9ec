/* Stand-in of the Restlet API (not served by any registry reached here), with only what the extension and its tests use. */
package org.restlet;

/** Handles requests; the extension traces handle. */
public abstract class Restlet {
    /**
     * Abstract here, unlike Restlet, whose handle starts a stopped Restlet.
     */
    public abstract void handle(Request request, Response response);
}
