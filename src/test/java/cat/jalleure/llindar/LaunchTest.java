package cat.jalleure.llindar;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home screen starts the app on the saved server. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void homeScreenLoadsDefaultServerUnderHeader() throws Exception {
        Phone phone = new Phone(false).start();
        assertEquals("https://portal.example/", phone.loaded());
        List<String> texts = phone.texts();
        assertEquals("LLINDAR · NFC", texts.get(0));
        assertEquals("NFC desactivat", texts.get(1));
    }
}
