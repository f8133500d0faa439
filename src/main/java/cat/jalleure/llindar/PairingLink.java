/*
 * Turns a pairing link received by an intent into a checked target server, reader id and role. The
 * text may be the inner https link itself, or a llindar-scheme wrapper whose single enllac
 * parameter holds that link URL-encoded. The wrapper is unpacked first, and then both forms go
 * through the same checks. Every failure throws the same exception from invalid(), so callers
 * never learn which check failed.
 */
package cat.jalleure.llindar;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/** Validated Llindar pairing link. */
final class PairingLink {
    /**
     * Only lowercase hex in 8-4-4-4-12 groups matches, so uppercase ids are rejected.
     */
    private static final Pattern READER = Pattern.compile(
        "[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}");
    private static final Pattern ROLE = Pattern.compile("killer|player|totem|exit|rescue|display");

    final ServerAddress target;
    final String reader;
    final String role;

    private PairingLink(ServerAddress target, String reader, String role) {
        this.target = target;
        this.reader = reader;
        this.role = role;
    }

    static PairingLink fromIntent(String uriText) throws IllegalArgumentException {
        if (uriText == null || uriText.length() > 4096) {
            throw invalid();
        }
        // URI.create throws IllegalArgumentException on malformed text, which is already this
        // method's failure type.
        URI uri = URI.create(uriText);
        if ("llindar".equals(uri.getScheme())) {
            if (!"vincular".equals(uri.getRawAuthority())
                || !uri.getRawPath().isEmpty()
                || uri.getRawFragment() != null
                || uri.getRawQuery() == null
                || !uri.getRawQuery().startsWith("enllac=")
                || uri.getRawQuery().contains("&")) {
                throw invalid();
            }
            try {
                // A decoding failure and a decoded string that is not a valid URI both become the
                // generic error.
                uri = URI.create(URLDecoder.decode(
                    uri.getRawQuery().substring("enllac=".length()), StandardCharsets.UTF_8.name()));
            } catch (Exception wrapped) {
                throw invalid();
            }
        }
        if (!"https".equals(uri.getScheme())
            || !"portal.example".equals(uri.getRawAuthority())
            || (!"/".equals(uri.getRawPath()) && !"/vincular".equals(uri.getRawPath()))
            || uri.getRawQuery() == null
            || uri.getRawFragment() == null
            || !uri.getRawFragment().matches("token=[0-9a-f]{64}")) {
            throw invalid();
        }
        String reader = null;
        String role = null;
        // The -1 limit keeps empty segments, so a doubled or trailing ampersand yields an empty
        // part that reaches the else branch and fails. Each key is accepted at most once, so a
        // repeated key also fails.
        for (String part : uri.getRawQuery().split("&", -1)) {
            if (part.startsWith("reader=") && reader == null
                && READER.matcher(part.substring("reader=".length())).matches()) {
                reader = part.substring("reader=".length());
            } else if (part.startsWith("mode=") && role == null
                && ROLE.matcher(part.substring("mode=".length())).matches()) {
                role = part.substring("mode=".length());
            } else {
                throw invalid();
            }
        }
        if (reader == null || role == null) {
            throw invalid();
        }
        // The address is rebuilt from DEFAULT_URL rather than from the incoming link, with mode
        // placed before reader and the token fragment carried over. For example,
        // reader=R&mode=totem#token=T becomes DEFAULT_URL?mode=totem&reader=R#token=T.
        ServerAddress target = ServerAddress.parse(
            ServerAddress.DEFAULT_URL + "?mode=" + role + "&reader=" + reader
                + "#" + uri.getRawFragment());
        return new PairingLink(target, reader, role);
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("L’enllaç no correspon a un lector de Llindar.");
    }
}
