/*
 * The start: under Robolectric, which is the phone here, it plays the phone's part and no more.
 * NFC hardware is present and switched on, the device key store and reader API stand-ins are in
 * place, and MainActivity starts as the home screen starts it (MAIN) or, with -Dlink=…, with that
 * VIEW link. It runs the main looper until the screen settles and prints what the screen shows.
 * Run it with: mvn -q test -Dtest=Launcher [-Dlink=llindar://obrir]
 */
package cat.jalleure.llindar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public final class Launcher {
    @Test
    public void start() throws Exception {
        phone(true);
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
            ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        // The app works on a background thread too: the screen has settled once it stays the same
        // for a second, and the wait ends after ten seconds in any case.
        String screen = "";
        for (int same = 0, round = 0; same < 10 && round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            String now = describe(activity.getWindow().getDecorView(), new StringBuilder()).toString();
            same = now.equals(screen) ? same + 1 : 0;
            screen = now;
            Thread.sleep(100);
        }
        System.out.print(screen);
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** The phone's part, for the tests too: the stand-ins in place and NFC hardware present. */
    static NfcAdapter phone(boolean nfcOn) throws Exception {
        DeviceKeyStore.register();
        ReaderApi.start();
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        shadowOf(adapter).setEnabled(nfcOn);
        return adapter;
    }

    private static StringBuilder describe(View screen, StringBuilder out) {
        for (View view : all(screen, View.class, new ArrayList<>())) {
            if (view instanceof WebView) {
                out.append("WebView: ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
            } else if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                if (text.length() > 0) out.append(view.getClass().getSimpleName()).append(": ").append(text).append('\n');
            }
        }
        return out;
    }

    /** Every view of the given type under view, in screen order; the tests look views up with it too. */
    static <T> List<T> all(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                all(((ViewGroup) view).getChildAt(index), type, found);
            }
        }
        return found;
    }
}
