/*
 * Rewrites URI authorities using the scheme, authority and local-authority sets inherited from the
 * parent class. getResolvedURI maps a blank or listed authority to localAuthority, and
 * getUnresolvedURI maps localAuthority back to the literal "local". Other URIs come back
 * unchanged, wrapped by URITreeNode.create. Both methods are synchronized on the instance, so
 * their calls do not interleave.
 */
package com.briberia.adapters.generic;

import com.briberia.commons.util.URINode;
import com.briberia.commons.util.URITreeNode;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang.StringUtils;

public class KxUriResolverHandler extends AbstractUriResolverHandler {

    public KxUriResolverHandler()
    {}

    public KxUriResolverHandler(String[] theSupportedSchemes ) {
        super(theSupportedSchemes);
    }

    public synchronized URINode getResolvedURI(URI uri) throws URISyntaxException,
            IllegalArgumentException {
    	String scheme = uri.getScheme();
        // An empty supportedSchemes set accepts any scheme; otherwise an unlisted scheme throws
        // before any rewriting.
        if (supportedSchemes.size() > 0
                && !supportedSchemes.contains(scheme))
            throw new IllegalArgumentException("Unsupported scheme: " + scheme);

    	if (!UriResolver.isKxUri(uri))
    		return URITreeNode.create(uri);
        
        String authority;

    	authority = uri.getAuthority();
    	if (StringUtils.isBlank(authority))
    		authority = localAuthority;
    	else
    		if (supportedAuthorities.contains(authority))
    			authority = localAuthority;
    		else
    			return URITreeNode.create(uri);
        
        
        String path = uri.getRawPath();
        String query = uri.getRawQuery();
        String fragment = uri.getRawFragment();

        // Raw path, query and fragment keep their percent-encoding, so escapes are not decoded;
        // "?" and "#" are added only when that part exists.
        URI tmpUri = new URI(scheme + "://" + authority + path +
        		(query != null ? ("?" + query) : "") +
        		(fragment != null ? ("#" + fragment) : ""));

        return URITreeNode.create(tmpUri);
    }

    public synchronized URINode getUnresolvedURI(URI uri)
            throws URISyntaxException, IllegalArgumentException {
    	
    	// If we cannot resolve it, we won't unresolve it either
    	String authority;

    	authority = uri.getAuthority();
    	if (authority == null)
    		return URITreeNode.create(uri);
    	
    	// If the authority is already unresolved, do not touch it
    	if (authority.equals("local"))
    		return URITreeNode.create(uri);
    	
    	// If this is not a local URI, do not touch it
    	if (!authority.equals(localAuthority))
    		return URITreeNode.create(uri);
        
    	authority = "local";
    	
        // Here the scheme is checked only after the authority tests, so an unsupported scheme
        // throws only when the authority equals localAuthority.
        String scheme = uri.getScheme();
        if (supportedSchemes.size() > 0
                && !supportedSchemes.contains(scheme))
            throw new IllegalArgumentException("Unsupported scheme: " + scheme);
    	
        String path = uri.getRawPath();
        String query = uri.getRawQuery();
        String fragment = uri.getRawFragment();

        URI tmpUri = new URI(scheme + "://" + authority + path +
        		(query != null ? ("?" + query) : "") +
        		(fragment != null ? ("#" + fragment) : ""));

        return URITreeNode.create(tmpUri);
    }

	/**
	 * Listener registration does nothing; no listener is stored or notified.
	 */
	@Override
	public void addListener(UriResolverListener listener) {
	}

	@Override
	public void removeListener(UriResolverListener listener) {
	}

}
