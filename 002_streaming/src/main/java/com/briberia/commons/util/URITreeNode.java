/*
 * Immutable wrapper that returns the URI it was created with; its private constructor leaves
 * create, typed as URINode, as the only factory.
 */
package com.briberia.commons.util;

import java.net.URI;

/**
 * URINode of a URI tree; created with create(URI).
 */
public class URITreeNode implements URINode {

    private final URI uri;

    private URITreeNode(URI uri) {
        this.uri = uri;
    }

    public static URINode create(URI uri) {
        return new URITreeNode(uri);
    }

    public URI getURI() {
        return uri;
    }

    public String toString() {
        return uri.toString();
    }
}
