package com.briberia.adapters.generic;

import com.briberia.commons.util.URINode;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Base of the URI resolver handlers. Resolving replaces a symbolic authority ("local", or one of
 * supportedAuthorities) with localAuthority, the address the local unit is reached at;
 * unresolving does the reverse.
 */
public abstract class AbstractUriResolverHandler {

    /** Schemes the handler accepts; empty accepts every scheme. */
    protected final Set<String> supportedSchemes = new HashSet<String>();
    /** Authorities that resolve to localAuthority. */
    protected final Set<String> supportedAuthorities = new HashSet<String>();
    protected String localAuthority = "127.0.0.1";

    public AbstractUriResolverHandler() {
        supportedAuthorities.add("local");
    }

    public AbstractUriResolverHandler(String[] theSupportedSchemes) {
        this();
        supportedSchemes.addAll(Arrays.asList(theSupportedSchemes));
    }

    public void setLocalAuthority(String localAuthority) {
        this.localAuthority = localAuthority;
    }

    public void addSupportedAuthority(String authority) {
        supportedAuthorities.add(authority);
    }

    public abstract URINode getResolvedURI(URI uri) throws URISyntaxException, IllegalArgumentException;

    public abstract URINode getUnresolvedURI(URI uri) throws URISyntaxException, IllegalArgumentException;

    public abstract void addListener(UriResolverListener listener);

    public abstract void removeListener(UriResolverListener listener);
}
