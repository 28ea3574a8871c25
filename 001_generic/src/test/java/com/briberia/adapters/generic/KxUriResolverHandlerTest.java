/*
 * Checks KxUriResolverHandler against literal URI strings: each case builds a URI, resolves or
 * unresolves it and compares the text of the returned node's URI, and the last test calls
 * UriResolver.isKxUri directly. Every test creates its own handler, so setLocalAuthority and
 * addSupportedAuthority calls do not carry over between tests.
 */
package com.briberia.adapters.generic;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;

import org.junit.jupiter.api.Test;

class KxUriResolverHandlerTest {

    private static String resolve(KxUriResolverHandler h, String uri) throws Exception {
        return h.getResolvedURI(new URI(uri)).getURI().toString();
    }

    private static String unresolve(KxUriResolverHandler h, String uri) throws Exception {
        return h.getUnresolvedURI(new URI(uri)).getURI().toString();
    }

    @Test
    void resolvesLocalToLocalAuthorityAndBack() throws Exception {
        KxUriResolverHandler h = new KxUriResolverHandler();
        h.setLocalAuthority("10.1.1.1");
        // The round trip keeps the percent-encoded path, the query and the fragment as they were;
        // only the authority changes between local and 10.1.1.1.
        assertEquals("video://10.1.1.1/head1/a%20b?x=1#f", resolve(h, "video://local/head1/a%20b?x=1#f"));
        assertEquals("video://local/head1/a%20b?x=1#f", unresolve(h, "video://10.1.1.1/head1/a%20b?x=1#f"));
    }

    @Test
    void authorityBranches() throws Exception {
        KxUriResolverHandler h = new KxUriResolverHandler();
        h.setLocalAuthority("10.1.1.1");
        assertEquals("rtsp://10.1.1.1/cam", resolve(h, "rtsp:///cam"));           // blank authority
        assertEquals("rtsp://10.2.2.2/cam", resolve(h, "rtsp://10.2.2.2/cam"));   // other authority kept
        h.addSupportedAuthority("frame1");
        assertEquals("rtsp://10.1.1.1/cam", resolve(h, "rtsp://frame1/cam"));
        // Unresolving a URI whose authority is already local leaves it as it is.
        assertEquals("rtsp://local/cam", unresolve(h, "rtsp://local/cam"));
        assertEquals("rtsp://10.2.2.2/cam", unresolve(h, "rtsp://10.2.2.2/cam"));
        // urn:x:y has no "//" after the scheme and foo is not a StreamingDictionary scheme, so
        // both come back unchanged even though foo names local.
        assertEquals("urn:x:y", resolve(h, "urn:x:y"));                          // not a Kx URI
        assertEquals("foo://local/a", resolve(h, "foo://local/a"));
    }

    @Test
    void schemeBranches() throws Exception {
        // Restricted to video, and setLocalAuthority is never called, so local resolves to the
        // default 127.0.0.1.
        KxUriResolverHandler h = new KxUriResolverHandler(new String[] { "video" });
        assertThrows(IllegalArgumentException.class, () -> resolve(h, "rtsp://local/cam"));
        assertThrows(IllegalArgumentException.class, () -> unresolve(h, "rtsp://127.0.0.1/cam"));
        // unresolve checks the scheme only for URIs it rewrites
        assertEquals("rtsp://10.2.2.2/cam", unresolve(h, "rtsp://10.2.2.2/cam"));
        assertEquals("video://127.0.0.1/h", resolve(h, "video://local/h"));
    }

    @Test
    void kxUriIsAStreamingSchemeWithAuthorityPart() throws Exception {
        // isKxUri lower-cases the scheme and accepts an empty authority but needs "//": video:/a
        // fails, as do mailto and the scheme-less /relative.
        assertTrue(UriResolver.isKxUri(new URI("VIDEO://x/a")));
        assertTrue(UriResolver.isKxUri(new URI("nmos:///a")));
        assertFalse(UriResolver.isKxUri(new URI("video:/a")));
        assertFalse(UriResolver.isKxUri(new URI("mailto:a@b")));
        assertFalse(UriResolver.isKxUri(new URI("/relative")));
    }
}
