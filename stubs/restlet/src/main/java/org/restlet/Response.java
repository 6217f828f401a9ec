/* Stand-in of the Restlet API (not served by any registry reached here), with only what the extension and its tests use. */
package org.restlet;

/** The response to a request. */
public class Response {
}
