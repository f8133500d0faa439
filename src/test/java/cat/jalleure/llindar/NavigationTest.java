package cat.jalleure.llindar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Links, back and connection errors. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    @Test
    public void outsideLinksLeaveSameOriginStaysAndLocalFilesAreRefused() throws Exception {
        Phone phone = new Phone(true).start();
        WebViewClient client = shadowOf(phone.web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(phone.web, Phone.request("https://portal.example/partida", true)));
        assertFalse(client.shouldOverrideUrlLoading(phone.web, Phone.request("https://auth.openai.com/login", true)));
        assertNull(shadowOf(phone.activity).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(phone.web, Phone.request("https://altre.example/", true)));
        Intent outside = shadowOf(phone.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://altre.example/", outside.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(phone.web, Phone.request("tel:+34600000000", true)));
        assertEquals("tel:+34600000000", shadowOf(phone.activity).getNextStartedActivity().getDataString());

        WebResourceResponse file = client.shouldInterceptRequest(phone.web, Phone.request("file:///sdcard/a.jpg", false));
        assertEquals(403, file.getStatusCode());
        assertNull(client.shouldInterceptRequest(phone.web, Phone.request("https://portal.example/a.js", false)));
    }

    @Test
    public void backWalksOnlyTheTrustedHistory() throws Exception {
        Phone phone = new Phone(true).start();
        shadowOf(phone.web).pushEntryToHistory("https://portal.example/");
        phone.finishPage("https://portal.example/partida");
        phone.activity.onBackPressed();
        assertEquals("https://portal.example/", phone.web.getOriginalUrl());
        assertFalse(phone.activity.isFinishing());

        Phone outside = new Phone(true).start();
        shadowOf(outside.web).pushEntryToHistory("https://altre.example/");
        outside.finishPage("https://portal.example/partida");
        outside.activity.onBackPressed();
        assertEquals(0, shadowOf(outside.web).getGoBackInvocations());
        assertTrue(outside.activity.isFinishing());
    }

    @Test
    public void mainFrameErrorsShowTheRetryPanel() throws Exception {
        Phone phone = new Phone(true).start();
        WebViewClient client = shadowOf(phone.web).getWebViewClient();
        client.onReceivedError(phone.web, Phone.request("https://portal.example/a.png", false), null);
        assertTrue(phone.web.isAttachedToWindow());

        client.onReceivedError(phone.web, Phone.request("https://portal.example/", true), null);
        List<String> texts = phone.texts();
        assertTrue(texts.contains("No hi ha connexió"));
        assertTrue(texts.contains("No s’ha pogut connectar amb el servidor. Comprova l’adreça i la connexió Wi-Fi o de dades."));
        assertTrue(texts.contains("https://portal.example/"));
        assertTrue(texts.contains("Canviar adreça"));
        phone.click("Tornar-ho a provar");
        assertEquals("Connectant amb la partida…", phone.texts().get(1));
        assertTrue(phone.web.isAttachedToWindow());

        client.onReceivedHttpError(phone.web, Phone.request("https://portal.example/", true),
            new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", null, new ByteArrayInputStream(new byte[0])));
        assertTrue(phone.texts().contains("El servidor no està disponible ara mateix (503)."));
    }
}
