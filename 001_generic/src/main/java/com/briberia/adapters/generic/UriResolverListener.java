package com.briberia.adapters.generic;

/**
 * Listener registered on a resolver handler (KxUriResolverHandler neither stores nor notifies
 * listeners).
 */
public interface UriResolverListener {
}
