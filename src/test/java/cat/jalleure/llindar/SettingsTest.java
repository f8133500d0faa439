package cat.jalleure.llindar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Ajustos, reopening the saved (sealed) server and unpairing. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String PAIRED = "http://joc.local:3000/?reader=taula-1";

    @Test
    public void badAddressShowsItsMessageAndOpensNothing() throws Exception {
        Phone phone = new Phone(true).start();
        phone.enter("http://example.com/");
        assertTrue(phone.texts().contains("Per a un servidor d’internet cal HTTPS. HTTP només s’admet a la xarxa local."));
        assertEquals("about:blank", phone.loaded());
        assertNull(phone.saved("server"));
    }

    @Test
    public void goodAddressIsSavedOpenedAndReopenedFromBack() throws Exception {
        Phone phone = new Phone(true).start();
        phone.enter("http://192.168.1.10:3000");
        assertEquals("http://192.168.1.10:3000/", phone.loaded());
        phone.click("Ajustos");
        phone.activity.onBackPressed();
        assertEquals("http://192.168.1.10:3000/", phone.loaded());
        assertEquals("http://192.168.1.10:3000/", new Phone(true).start().loaded());
    }

    @Test
    public void nfcOffShowsHintAndOpensNfcSettings() throws Exception {
        Phone phone = new Phone(false).start();
        phone.click("Ajustos");
        assertTrue(phone.texts().contains("Activa l’NFC del mòbil abans d’escanejar."));
        phone.click("Obrir ajustos NFC");
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(phone.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void addressWithQueryIsSavedSealedAndReopened() throws Exception {
        Phone phone = new Phone(true).start();
        phone.enter(PAIRED);
        assertEquals(PAIRED, phone.loaded());
        assertEquals("http://joc.local:3000/", phone.saved("server"));
        assertFalse(phone.saved("reader_link").contains("taula-1"));

        Phone again = new Phone(true).start();
        assertEquals(PAIRED, again.loaded());
        again.click("Ajustos");
        again.controller.newIntent(Phone.view("llindar://obrir"));
        assertEquals(PAIRED, again.loaded());

        again.activity.getPreferences(Context.MODE_PRIVATE).edit().putString("reader_link", "AAAA").commit();
        assertTrue(new Phone(true).start().texts().contains(
            "No s’ha pogut recuperar la vinculació. Pots tornar-ho a provar o enganxar l’enllaç a Ajustos."));
    }

    @Test
    public void unpairIsOfferedOnlyWhilePairedAndOpensThePlainServer() throws Exception {
        Phone phone = new Phone(true).start();
        phone.click("Ajustos");
        assertFalse(phone.texts().contains("Desvincular aquest mòbil"));
        phone.enter(PAIRED);
        assertNotNull(phone.saved("reader_link"));
        phone.click("Ajustos");
        phone.click("Desvincular aquest mòbil");
        assertNull(phone.saved("reader_link"));
        assertEquals("http://joc.local:3000/", phone.loaded());
    }
}
