package cat.jalleure.llindar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;

/** Plays the phone's and the page's parts around MainActivity. */
final class Phone {
    static final String READER = "4d7c1e2a-9b3f-4c5d-8e6f-0a1b2c3d4e5f";
    /** Tokens from stubs/readers.tsv: the first is the totem, the second names the killer role. */
    static final String TOKEN = "1f0c9a7e3b5d2c4a6e8f0a1b2c3d4e5f6a7b8c9d0e1f2a3b4c5d6e7f8091a2b3";
    static final String OTHER_ROLE_TOKEN = "9e8d7c6b5a4f3e2d1c0b9a8f7e6d5c4b3a2f1e0d9c8b7a6f5e4d3c2b1a0f9e8d";

    final NfcAdapter adapter;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;

    Phone(boolean nfcOn) throws Exception {
        adapter = Launcher.phone(nfcOn);
    }

    static String link(String token) {
        return "https://portal.example/vincular?reader=" + READER + "&mode=totem#token=" + token;
    }

    static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    Phone start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = null;
        loaded();
        return this;
    }

    Phone start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Runs the main looper until the condition holds; the app also works on a background thread. */
    void settle(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the screen did not settle: " + texts(), condition.getAsBoolean());
    }

    /** What the WebView was last asked to load; it is found once the app has shown it. */
    String loaded() {
        if (web == null) {
            List<WebView> shown = Launcher.all(activity.getWindow().getDecorView(), WebView.class, new ArrayList<>());
            if (shown.isEmpty()) return null;
            web = shown.get(0);
        }
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Every text on screen, header first. */
    List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (TextView view : textViews()) texts.add(view.getText().toString());
        return texts;
    }

    void click(String label) {
        List<TextView> views = new ArrayList<>();
        for (TextView view : textViews()) if (label.equals(view.getText().toString())) views.add(view);
        assertTrue("no single " + label + " in " + texts(), views.size() == 1);
        views.get(0).performClick();
    }

    /** Types an address into Ajustos and presses "Entrar a Llindar". */
    void enter(String address) {
        click("Ajustos");
        Launcher.all(activity.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText(address);
        click("Entrar a Llindar");
    }

    String saved(String key) {
        return activity.getPreferences(Context.MODE_PRIVATE).getString(key, null);
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** The engine starts and finishes the page, as the WebView would. */
    void finishPage(String url) {
        if (!url.equals(web.getUrl())) shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    /** Answers the last injected script as the page would. */
    void answerScript(String value) {
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page end of the latest channel. */
    RoboWebMessagePort page() {
        List<RoboWebMessagePort[]> ports = shadowOf(web).getCreatedPorts();
        return ports.get(ports.size() - 1)[1];
    }

    void pageSays(String message) {
        page().postMessage(new WebMessage(message));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A plain server's page finishes loading, runs the channel script and says "ready". */
    Phone readyPage() {
        finishPage(loaded());
        answerScript(null);
        pageSays("{\"type\":\"ready\"}");
        return this;
    }

    private List<TextView> textViews() {
        return Launcher.all(activity.getWindow().getDecorView(), TextView.class, new ArrayList<>());
    }
}
