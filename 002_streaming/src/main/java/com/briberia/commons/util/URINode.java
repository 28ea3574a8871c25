package com.briberia.commons.util;

import java.net.URI;

/**
 * A node that names a resource by its URI.
 */
public interface URINode {

    URI getURI();
}
