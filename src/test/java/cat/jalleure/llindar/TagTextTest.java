/*
 * Checks how TagText reads NFC tags, with Robolectric supplying the android.nfc classes. It
 * decodes a text record's payload, where the status byte picks the encoding and the language
 * length. It returns the first readable text record of a message, and writes a tag UID as hex. Bad
 * or absent input gives null, or an empty string for the UID.
 */
package cat.jalleure.llindar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The NDEF text rules behind an NFC scan. */
@RunWith(RobolectricTestRunner.class)
public class TagTextTest {
    /**
     * Lays out a text record payload as one status byte, the ASCII language code, then the text
     * bytes; "ca" with five text bytes gives eight bytes.
     */
    private static byte[] payload(int status, String language, byte[] text) {
        byte[] payload = new byte[1 + language.length() + text.length];
        payload[0] = (byte) status;
        System.arraycopy(language.getBytes(StandardCharsets.US_ASCII), 0, payload, 1, language.length());
        System.arraycopy(text, 0, payload, 1 + language.length(), text.length);
        return payload;
    }

    @Test
    public void statusByteChoosesEncodingAndLanguageLength() {
        assertEquals("Tòtem", TagText.decodePayload(payload(0x02, "ca", "Tòtem".getBytes(StandardCharsets.UTF_8))));
        // Status 0x82 sets the top bit for UTF-16, and its low bits still give a language length
        // of 2.
        assertEquals("Tòtem", TagText.decodePayload(payload(0x82, "ca", "Tòtem".getBytes(StandardCharsets.UTF_16BE))));
        // Java's UTF_16 encoder writes a byte-order mark first, which must not show in the result.
        assertEquals("Tòtem", TagText.decodePayload(payload(0x82, "ca", "Tòtem".getBytes(StandardCharsets.UTF_16))));
        assertNull(TagText.decodePayload(payload(0x42, "ca", "x".getBytes(StandardCharsets.UTF_8))));
        // Status 0x05 claims five language bytes, but only two follow.
        assertNull(TagText.decodePayload(payload(0x05, "ca", new byte[0])));
        assertNull(TagText.decodePayload(null));
        assertNull(TagText.decodePayload(payload(0x02, "ca", new byte[16 * 1024])));
        // 0xC3 followed by 0x28 is not valid UTF-8, so decoding must reject it rather than replace
        // it.
        assertNull(TagText.decodePayload(payload(0x02, "ca", new byte[] {(byte) 0xC3, 0x28})));
    }

    @Test
    public void firstTextSkipsBadAndOtherRecords() {
        NdefRecord bad = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0],
            payload(0x02, "ca", new byte[] {(byte) 0xFF}));
        NdefMessage message = new NdefMessage(NdefRecord.createUri("https://portal.example/"), bad,
            NdefRecord.createTextRecord("ca", "Collar 7"), NdefRecord.createTextRecord("ca", "Segon"));
        // The URI and the undecodable record are passed over, and the earlier good text wins over
        // "Segon".
        assertEquals("Collar 7", TagText.firstText(message));
        assertNull(TagText.firstText(new NdefMessage(NdefRecord.createUri("https://portal.example/"))));
        assertNull(TagText.firstText(null));
    }

    @Test
    public void uidHexIsUppercaseHighNibbleFirst() {
        // 0x0A keeps its leading zero as "0A".
        assertEquals("04A10AFF", TagText.uidHex(new byte[] {0x04, (byte) 0xA1, 0x0A, (byte) 0xFF}));
        assertEquals("", TagText.uidHex(null));
    }
}
