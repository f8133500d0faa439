package cat.jalleure.llindar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The address rules behind Ajustos, pairing and navigation. */
public class ServerAddressTest {
    private static final String TOKEN = "ab".repeat(32);

    private static String refused(String text) {
        return assertThrows(IllegalArgumentException.class, () -> ServerAddress.parse(text)).getMessage();
    }

    @Test
    public void parseNormalisesAndRefusesEachBadAddress() {
        ServerAddress address = ServerAddress.parse(" HTTPS://Portal.Example:443/joc?mode=totem#x ");
        assertEquals("https://portal.example", address.origin);
        assertEquals("https://portal.example/joc", address.url);
        assertEquals("https://portal.example/joc?mode=totem#x", address.entryUrl);
        assertEquals("http://192.168.1.10:3000/", ServerAddress.parse("http://192.168.1.10:3000").url);
        assertEquals("http://[fd00::1]/", ServerAddress.parse("http://[fd00::1]").url);
        for (String local : new String[] {"localhost", "joc.local", "casa.lan", "taula", "10.0.0.2", "127.0.0.1", "172.31.0.1", "169.254.1.1"}) {
            ServerAddress.parse("http://" + local + "/");
        }

        assertEquals("L’adreça ha de començar per https:// o http://.", refused("ftp://portal.example/"));
        String internet = "Per a un servidor d’internet cal HTTPS. HTTP només s’admet a la xarxa local.";
        for (String host : new String[] {"example.com", "172.32.0.1", "8.8.8.8", "[2001:db8::1]"}) {
            assertEquals(internet, refused("http://" + host + "/"));
        }
        assertEquals("Escriu una adreça de servidor sense usuari ni contrasenya incrustats.", refused("https://user:pass@portal.example/"));
        assertEquals("El port no és vàlid.", refused("https://portal.example:0/"));
        assertEquals("L’adreça del servidor no és vàlida.", refused("https://portal example/"));
    }

    @Test
    public void startupFallsBackToTheDefaultServer() {
        assertEquals(ServerAddress.DEFAULT_URL, ServerAddress.startup(null).url);
        assertEquals(ServerAddress.DEFAULT_URL, ServerAddress.startup(" ").url);
        assertEquals(ServerAddress.DEFAULT_URL, ServerAddress.startup("http://example.com/").url);
        assertEquals("http://joc.local/", ServerAddress.startup("http://joc.local").url);
    }

    @Test
    public void readerTokenAndStorageKeyComeFromTheEntry() {
        ServerAddress paired = ServerAddress.parse("https://portal.example/?mode=totem&reader=r-1#x=1&token=" + TOKEN);
        assertEquals(TOKEN, paired.readerToken());
        assertEquals("https://portal.example/?mode=totem&reader=r-1", paired.navigationUrl());
        assertEquals("llindar.reader.r-1", paired.readerStorageKey());
        assertNull(ServerAddress.parse("https://portal.example/#token=" + TOKEN.toUpperCase()).readerToken());
        assertNull(ServerAddress.parse("https://portal.example/#token=abc").readerToken());
        assertEquals("https://portal.example/#token=abc", ServerAddress.parse("https://portal.example/#token=abc").navigationUrl());
        assertEquals("llindar.reader.totem", ServerAddress.parse("https://portal.example/?mode=totem").readerStorageKey());
        assertEquals("llindar.reader.default", ServerAddress.parse("https://portal.example/").readerStorageKey());
    }

    @Test
    public void includesAndGamePathCompareOriginAndPath() {
        ServerAddress address = ServerAddress.parse("http://joc.local:3000/partida?mode=totem");
        assertTrue(address.includes("http://JOC.local:3000/altra"));
        assertFalse(address.includes("http://joc.local/partida"));
        assertFalse(address.includes("https://joc.local:3000/partida"));
        assertFalse(address.includes("http://user@joc.local:3000/partida"));
        assertFalse(address.includes(null));
        assertFalse(address.includes("no es una url"));
        assertTrue(address.atGamePath("http://joc.local:3000/partida?reader=x"));
        assertFalse(address.atGamePath("http://joc.local:3000/altra"));
        assertTrue(ServerAddress.parse("https://portal.example").atGamePath("https://portal.example"));
    }

    @Test
    public void authenticationPagesAreOnlyTheSignInHostsOverHttps() {
        assertTrue(ServerAddress.isAuthenticationUrl("https://auth.openai.com/log-in"));
        assertTrue(ServerAddress.isAuthenticationUrl("https://CHATGPT.com:443/"));
        assertFalse(ServerAddress.isAuthenticationUrl("http://auth.openai.com/"));
        assertFalse(ServerAddress.isAuthenticationUrl("https://auth.openai.com:8443/"));
        assertFalse(ServerAddress.isAuthenticationUrl("https://x@auth.openai.com/"));
        assertFalse(ServerAddress.isAuthenticationUrl("https://evil.chatgpt.com/"));
    }
}
