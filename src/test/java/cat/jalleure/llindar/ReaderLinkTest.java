package cat.jalleure.llindar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.SecretKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The seal that keeps a pairing on the phone. */
@RunWith(RobolectricTestRunner.class)
public class ReaderLinkTest {
    @Test
    public void sealOpensOnlyWithTheSameBaseUrlAndUnchangedBytes() throws Exception {
        DeviceKeyStore.register();
        SecretKey key = ReaderLink.deviceKey();
        assertEquals(key, ReaderLink.deviceKey());
        ServerAddress paired = ServerAddress.parse("http://joc.local:3000/?reader=taula-1");
        String sealed = ReaderLink.seal(key, paired);
        assertEquals(paired.entryUrl, ReaderLink.open(key, paired.url, sealed).entryUrl);

        assertThrows(GeneralSecurityException.class, () -> ReaderLink.open(key, "http://joc.local:3001/", sealed));
        byte[] blob = Base64.getDecoder().decode(sealed);
        blob[blob.length - 1] ^= 1;
        String changed = Base64.getEncoder().encodeToString(blob);
        assertThrows(GeneralSecurityException.class, () -> ReaderLink.open(key, paired.url, changed));
        assertThrows(GeneralSecurityException.class, () -> ReaderLink.open(key, paired.url, "AAAA"));
    }
}
