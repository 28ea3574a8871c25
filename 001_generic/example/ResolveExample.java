import com.briberia.adapters.generic.KxUriResolverHandler;

import java.net.URI;

/**
 * Resolves and unresolves the URIs given on the command line with a KxUriResolverHandler whose
 * local authority is 127.0.0.1 (or -Dlocal=ADDRESS).
 */
public class ResolveExample {
    public static void main(String[] args) throws Exception {
        KxUriResolverHandler handler = new KxUriResolverHandler();
        handler.setLocalAuthority(System.getProperty("local", "127.0.0.1"));
        for (String arg : args) {
            URI uri = new URI(arg);
            System.out.println(arg);
            System.out.println("  resolved:   " + handler.getResolvedURI(uri));
            System.out.println("  unresolved: " + handler.getUnresolvedURI(uri));
        }
    }
}
