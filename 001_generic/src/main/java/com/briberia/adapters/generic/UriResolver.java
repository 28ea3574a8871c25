package com.briberia.adapters.generic;

import com.briberia.commons.streaming.StreamingDictionary;

import java.net.URI;

/**
 * URI rules shared by the resolver handlers.
 */
public final class UriResolver {

    private static final String[] KX_SCHEMES = { StreamingDictionary.HTTP_SCHEME, StreamingDictionary.HTTPS_SCHEME,
            StreamingDictionary.RTSP_SCHEME, StreamingDictionary.RTP_SCHEME, StreamingDictionary.UDP_SCHEME,
            StreamingDictionary.RGB_SCHEME, StreamingDictionary.FILE_SCHEME, StreamingDictionary.VIDEO_SCHEME,
            StreamingDictionary.SMPTE_SCHEME, StreamingDictionary.RTMP_SCHEME, StreamingDictionary.NMOS_SCHEME };

    private UriResolver() {
    }

    /**
     * A Kx URI names a stream or resource of the Kx system: it starts with one of the
     * StreamingDictionary schemes followed by "//" (an authority part, possibly empty).
     */
    public static boolean isKxUri(URI uri) {
        if (uri.getScheme() == null || !uri.getRawSchemeSpecificPart().startsWith("//")) {
            return false;
        }
        String prefix = uri.getScheme().toLowerCase() + "://";
        for (String kxScheme : KX_SCHEMES) {
            if (kxScheme.equals(prefix)) {
                return true;
            }
        }
        return false;
    }
}
