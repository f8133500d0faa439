/*
 * Extracts text from NFC NDEF messages and formats tag identifiers, without any tag I/O. firstText
 * selects text records and passes each payload to decodePayload. decodePayload validates the
 * status byte and decodes strictly, returning null instead of throwing.
 */
package cat.jalleure.llindar;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Strict hardware-free NFC text decoder. */
final class TagText {
    private TagText() {}

    /** Finds the first well-known text record that decodes cleanly. */
    static String firstText(NdefMessage message) {
        if (message == null) return null;
        // A text record that fails to decode is skipped, so a later valid record can still be
        // returned.
        for (NdefRecord record : message.getRecords()) {
            if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN
                && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                String decoded = decodePayload(record.getPayload());
                if (decoded != null) return decoded;
            }
        }
        return null;
    }

    /** Validates the RTD-Text envelope before any Java string is created. */
    static String decodePayload(byte[] payload) {
        if (payload == null || payload.length == 0 || payload.length > 16 * 1024) {
            return null;
        }
        // In the status byte, bit 7 selects UTF-16 instead of UTF-8, bit 6 must be clear, and the
        // low six bits give the language code length. For example, status 0x02 followed by "en"
        // puts the text at offset 3.
        int status = payload[0] & 0xFF;
        int languageSize = status & 0x3F;
        int textOffset = 1 + languageSize;
        if ((status & 0x40) != 0 || textOffset > payload.length) {
            return null;
        }
        Charset charset = (status & 0x80) == 0
            ? StandardCharsets.UTF_8
            : StandardCharsets.UTF_16;
        try {
            // REPORT makes bad byte sequences throw instead of becoming replacement characters, so
            // malformed text returns null.
            return charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(payload, textOffset, payload.length - textOffset))
                .toString();
        } catch (CharacterCodingException invalid) {
            return null;
        }
    }

    /** Formats a tag identifier as uppercase hexadecimal. */
    static String uidHex(byte[] uid) {
        if (uid == null) return "";
        char[] hex = "0123456789ABCDEF".toCharArray();
        char[] value = new char[uid.length * 2];
        for (int index = 0; index < uid.length; index++) {
            // Masking avoids sign extension. Byte 0x0A becomes "0A", high nibble first.
            int unsigned = uid[index] & 0xFF;
            value[index * 2] = hex[unsigned >>> 4];
            value[index * 2 + 1] = hex[unsigned & 0x0F];
        }
        return new String(value);
    }
}
