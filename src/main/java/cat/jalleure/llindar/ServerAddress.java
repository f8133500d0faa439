/*
 * Parses and normalises a server address, then answers questions about other URLs relative to it.
 * parse builds three forms: origin (lowercased scheme and host, plus any non-default port), url
 * (origin plus path) and entryUrl (url plus the original query and fragment). The other methods
 * re-parse entryUrl or compare candidates by origin. startup wraps parse and falls back to
 * DEFAULT_URL for stored values.
 */
package cat.jalleure.llindar;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/** Parsed and validated Llindar server address. */
final class ServerAddress {
    static final String DEFAULT_URL = "https://portal.example/";

    final String url;
    final String entryUrl;
    final String origin;

    private ServerAddress(String url, String entryUrl, String origin) {
        this.url = url;
        this.entryUrl = entryUrl;
        this.origin = origin;
    }

    static ServerAddress parse(String text) throws IllegalArgumentException {
        try {
            URI probe = new URI(text.trim());
            String scheme = probe.getScheme();
            if (scheme == null ||
                (!scheme.equalsIgnoreCase("https") && !scheme.equalsIgnoreCase("http"))) {
                throw new IllegalArgumentException("L’adreça ha de començar per https:// o http://.");
            }
            scheme = scheme.toLowerCase(Locale.ROOT);
            // getHost is null when the authority does not parse as a server host, and that case is
            // rejected here as well.
            String host = probe.getHost();
            if (host == null || host.isEmpty() || probe.getUserInfo() != null) {
                throw new IllegalArgumentException("Escriu una adreça de servidor sense usuari ni contrasenya incrustats.");
            }
            host = host.toLowerCase(Locale.ROOT);
            if (scheme.equals("http") && !isLocalHost(host)) {
                throw new IllegalArgumentException("Per a un servidor d’internet cal HTTPS. HTTP només s’admet a la xarxa local.");
            }
            int port = probe.getPort();
            // getPort returns -1 when no port is written, and port 0 is refused explicitly.
            if (port == 0 || port > 65535 || port < -1) {
                throw new IllegalArgumentException("El port no és vàlid.");
            }
            String origin = originOf(probe);
            String path = probe.getRawPath();
            String baseUrl = origin + (path == null || path.isEmpty() ? "/" : path);
            String entry = baseUrl +
                (probe.getRawQuery() == null ? "" : "?" + probe.getRawQuery()) +
                (probe.getRawFragment() == null ? "" : "#" + probe.getRawFragment());
            return new ServerAddress(baseUrl, entry, origin);
        } catch (URISyntaxException invalid) {
            throw new IllegalArgumentException("L’adreça del servidor no és vàlida.");
        }
    }

    static ServerAddress startup(String stored) {
        if (stored == null || stored.trim().isEmpty()) {
            return parse(DEFAULT_URL);
        }
        try {
            return parse(stored);
        } catch (IllegalArgumentException ignored) {
            // An invalid stored address falls back to the default server.
            return parse(DEFAULT_URL);
        }
    }

    /**
     * When the entry carries a reader token, the fragment is dropped so the token stays out of the
     * loaded URL. Otherwise the entry URL is used unchanged.
     */
    String navigationUrl() {
        URI probe = URI.create(entryUrl);
        if (readerToken() == null) {
            return entryUrl;
        }
        return url + (probe.getRawQuery() == null ? "" : "?" + probe.getRawQuery());
    }

    String readerToken() {
        String fragment = URI.create(entryUrl).getRawFragment();
        if (fragment == null) {
            return null;
        }
        // Only the first well-formed token part counts, and other fragment parts are ignored.
        for (String part : fragment.split("&")) {
            if (part.matches("token=[0-9a-f]{64}")) {
                return part.substring("token=".length());
            }
        }
        return null;
    }

    String readerStorageKey() {
        String query = URI.create(entryUrl).getRawQuery();
        String mode = "default";
        if (query != null) {
            // A reader part returns at once, so reader wins over mode. mode keeps the last value
            // seen before that point: ?mode=totem gives llindar.reader.totem, and no query gives
            // llindar.reader.default.
            for (String part : query.split("&")) {
                if (part.matches("reader=[A-Za-z0-9_-]+")) {
                    return "llindar.reader." + part.substring("reader=".length());
                }
                if (part.matches("mode=[a-z]+")) mode = part.substring("mode=".length());
            }
        }
        return "llindar.reader." + mode;
    }

    boolean atGamePath(String candidate) {
        if (!includes(candidate)) return false;
        String path = URI.create(candidate).getRawPath();
        // An empty path counts as "/", which matches how parse builds url. The query is ignored.
        return URI.create(url).getRawPath().equals(path == null || path.isEmpty() ? "/" : path);
    }

    boolean includes(String candidate) {
        if (candidate == null) return false;
        try {
            URI uri = new URI(candidate);
            // Candidates with user info never match, even on the same origin. Unparsable
            // candidates reach the catch and return false.
            return uri.getUserInfo() == null && origin.equals(originOf(uri));
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean isAuthenticationUrl(String candidate) {
        try {
            URI uri = new URI(candidate);
            // Only https on the default port is accepted, for three fixed host names compared
            // case-insensitively.
            return "https".equalsIgnoreCase(uri.getScheme())
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && ("chatgpt.com".equalsIgnoreCase(uri.getHost())
                    || "auth.openai.com".equalsIgnoreCase(uri.getHost())
                    || "auth0.openai.com".equalsIgnoreCase(uri.getHost()));
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String originOf(URI uri) {
        if (uri.getScheme() == null || uri.getHost() == null) return "";
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) return "";
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        int port = uri.getPort();
        boolean defaultPort = port == -1 ||
            (scheme.equals("https") && port == 443) ||
            (scheme.equals("http") && port == 80);
        return scheme + "://" + host + (defaultPort ? "" : ":" + port);
    }

    private static boolean isLocalHost(String host) {
        // Brackets around an IPv6 literal host are removed before matching.
        host = host.replace("[", "").replace("]", "");
        if (host.equals("localhost") || host.equals("::1") ||
            host.endsWith(".local") || host.endsWith(".lan")) {
            return true;
        }
        if (host.indexOf(':') >= 0) {
            // Conservative IPv6 boundary: private and link-local ranges only.
            return host.startsWith("fc") || host.startsWith("fd") || host.startsWith("fe80:");
        }
        // A single-label name with no dots is treated as local.
        if (host.indexOf('.') < 0) return true;
        String[] parts = host.split("\\.");
        if (parts.length != 4) return false;
        int[] octets = new int[4];
        for (int index = 0; index < 4; index++) {
            if (!parts[index].matches("[0-9]{1,3}")) return false;
            octets[index] = Integer.parseInt(parts[index]);
            if (octets[index] > 255) return false;
        }
        return octets[0] == 10 || octets[0] == 127 ||
            (octets[0] == 192 && octets[1] == 168) ||
            (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31) ||
            (octets[0] == 169 && octets[1] == 254);
    }
}
