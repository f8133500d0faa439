package cat.jalleure.llindar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Pairing by link and by pasting, checked with the reader API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private static final String PAIRED = "https://portal.example/?mode=totem&reader=" + Phone.READER;
    private static final String EXPIRED = "Aquest enllaç ha caducat o s’ha revocat. Demana un QR nou al control.";

    @Test
    public void wrappedLinkAtStartPairsAndHandsTheTokenToThePage() throws Exception {
        Phone phone = new Phone(true).start(Phone.view("llindar://vincular?enllac="
            + URLEncoder.encode(Phone.link(Phone.TOKEN), StandardCharsets.UTF_8)));
        phone.settle(() -> PAIRED.equals(phone.loaded()));
        assertFalse(phone.saved("reader_link").contains(Phone.TOKEN));

        phone.finishPage(PAIRED);
        String script = shadowOf(phone.web).getLastEvaluatedJavascript();
        assertTrue(script.contains(Phone.TOKEN) && script.contains("llindar.reader." + Phone.READER));
        phone.answerScript("\"ready\"");
        assertTrue(shadowOf(phone.web).getLastEvaluatedJavascript().contains("LlindarNative"));
        phone.answerScript(null);
        assertEquals(1, shadowOf(phone.web).getCreatedPorts().size());
    }

    @Test
    public void linkWhileRunningPairs() throws Exception {
        Phone phone = new Phone(true).start();
        phone.controller.newIntent(Phone.view(Phone.link(Phone.TOKEN)));
        assertTrue(phone.texts().contains("Vinculant el lector…"));
        phone.settle(() -> PAIRED.equals(phone.loaded()));
        assertNotNull(phone.saved("reader_link"));
    }

    @Test
    public void serverAnswersGiveTheirMessagesAndRetryChecksAgain() throws Exception {
        Phone phone = new Phone(true).start(Phone.view(Phone.link("0" + Phone.TOKEN.substring(1))));
        phone.settle(() -> phone.texts().contains(EXPIRED));
        assertTrue(phone.texts().contains("Canviar adreça"));

        String mismatch = "El lector que ha retornat el servidor no coincideix amb aquest QR.";
        phone.controller.newIntent(Phone.view(Phone.link(Phone.OTHER_ROLE_TOKEN)));
        phone.settle(() -> phone.texts().contains(mismatch));
        phone.click("Tornar-ho a provar");
        assertTrue(phone.texts().contains("Vinculant el lector…"));
        phone.settle(() -> phone.texts().contains(mismatch));
        assertNull(phone.saved("reader_link"));

        String api = System.getProperty("llindar.readerApi");
        int closed;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        System.setProperty("llindar.readerApi", api.replaceFirst(":[0-9]+/", ":" + closed + "/"));
        try {
            phone.click("Tornar-ho a provar");
            phone.settle(() -> phone.texts().contains("No s’ha pogut validar el lector. Comprova la connexió i torna-ho a provar."));
        } finally {
            System.setProperty("llindar.readerApi", api);
        }
    }

    @Test
    public void pastedLinkGoesThroughTheSameCheck() throws Exception {
        Phone phone = new Phone(true).start();
        phone.enter(Phone.link("0" + Phone.TOKEN.substring(1)));
        phone.settle(() -> phone.texts().contains(EXPIRED));
        assertNull(phone.saved("reader_link"));
    }

    @Test
    public void badLinkShowsToastAndOpensSavedServer() throws Exception {
        Phone phone = new Phone(true).start(Phone.view("llindar://vincular?enllac=x"));
        assertEquals("Enllaç de vinculació no vàlid.", ShadowToast.getTextOfLatestToast());
        assertEquals("https://portal.example/", phone.loaded());
    }
}
