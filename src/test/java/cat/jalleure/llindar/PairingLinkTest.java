package cat.jalleure.llindar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The pairing link rules behind pairing by link and by pasting. */
public class PairingLinkTest {
    private static final String READER = "4d7c1e2a-9b3f-4c5d-8e6f-0a1b2c3d4e5f";
    private static final String TOKEN = "0123456789abcdef".repeat(4);

    @Test
    public void bothFormsGiveTheSameTarget() {
        String inner = "https://portal.example/vincular?reader=" + READER + "&mode=totem#token=" + TOKEN;
        for (String text : new String[] {inner,
                "llindar://vincular?enllac=" + URLEncoder.encode(inner, StandardCharsets.UTF_8)}) {
            PairingLink link = PairingLink.fromIntent(text);
            assertEquals(READER, link.reader);
            assertEquals("totem", link.role);
            assertEquals("https://portal.example/?mode=totem&reader=" + READER + "#token=" + TOKEN, link.target.entryUrl);
        }
        assertEquals("exit", PairingLink.fromIntent("https://portal.example/?mode=exit&reader=" + READER + "#token=" + TOKEN).role);
    }

    @Test
    public void everyOtherLinkIsRefused() {
        String query = "?reader=" + READER + "&mode=totem";
        String[] refused = {
            null,
            "https://reader.example/vincular" + query + "#token=" + TOKEN,
            "http://portal.example/vincular" + query + "#token=" + TOKEN,
            "https://portal.example/altra" + query + "#token=" + TOKEN,
            "https://portal.example/vincular?reader=" + READER.toUpperCase() + "&mode=totem#token=" + TOKEN,
            "https://portal.example/vincular" + query + "&reader=" + READER + "#token=" + TOKEN,
            "https://portal.example/vincular" + query + "&mode=totem#token=" + TOKEN,
            "https://portal.example/vincular" + query + "&extra=1#token=" + TOKEN,
            "https://portal.example/vincular" + query + "&#token=" + TOKEN,
            "https://portal.example/vincular?reader=" + READER + "&mode=boss#token=" + TOKEN,
            "https://portal.example/vincular?reader=" + READER + "#token=" + TOKEN,
            "https://portal.example/vincular" + query,
            "https://portal.example/vincular" + query + "#token=" + TOKEN.substring(2),
            "llindar://vincular?enllac=x",
            "llindar://vincular?enllac=" + URLEncoder.encode("https://portal.example/vincular" + query, StandardCharsets.UTF_8) + "&b=1",
            "llindar://obrir?enllac=x",
        };
        for (String text : refused) {
            assertEquals(text, "L’enllaç no correspon a un lector de Llindar.",
                assertThrows(IllegalArgumentException.class, () -> PairingLink.fromIntent(text)).getMessage());
        }
    }
}
