/*
 * Hosts a game's web pages in a WebView and lends them the phone's NFC reader through a private
 * message channel. Launch links either reopen the saved server or start a pairing, which checks a
 * reader token with the server on a background thread before sealing it into preferences and
 * loading the page. When a page of the current server finishes loading, prepareGamePage may first
 * put the reader token into sessionStorage, and attachChannel then hands the page one end of a
 * WebMessage channel. Over that channel the page arms one scan at a time, and onTagDiscovered
 * reads the tag off the main thread and posts its UID and text back. The pageGeneration and
 * scanGeneration counters are shared by every asynchronous callback: each detach or cancel bumps
 * them, so late results from an old page or an old scan drop themselves. Reader mode runs only
 * while the activity is resumed, the page has completed the handshake and setup is not showing.
 */
package cat.jalleure.llindar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class MainActivity extends Activity implements NfcAdapter.ReaderCallback {

    private static final String VERSION = "1.3.0";
    /**
     * Passed to nfc.ignore after a delivered read, so a tag left on the phone is not reported
     * again until it has been away for this many milliseconds.
     */
    private static final int TAG_REMOVAL_DEBOUNCE_MS = 850;
    private static final int INK = Color.rgb(16, 22, 19);
    private static final int PAPER = Color.rgb(234, 233, 222);
    private static final int ACCENT = Color.rgb(214, 241, 115);

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One-shot arming flag, set by the page's scan message and consumed by compareAndSet in
     * onTagDiscovered, so each arming yields at most one tag. It is atomic because the NFC
     * callback runs off the main thread.
     */
    private final AtomicBoolean scanArmed = new AtomicBoolean(false);
    /**
     * Bumped by every cancelScan; a tag read that captured an older value is discarded before it
     * reaches the page.
     */
    private final AtomicInteger scanGeneration = new AtomicInteger(0);
    /**
     * Bumped by every detachChannel, which runs on page starts, setup, errors and server changes.
     * Script results, port messages, tag reads and file picks compare their captured value with it
     * and give up on mismatch.
     */
    private final AtomicInteger pageGeneration = new AtomicInteger(0);
    /**
     * A single thread shared by pairing checks and tag reads, so those jobs run one at a time in
     * submission order. onDestroy shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private NfcAdapter nfc;
    private FrameLayout content;
    private WebView web;
    private TextView status;
    private ValueCallback<Uri[]> fileCallback;
    /**
     * The pageGeneration value when the file picker opened; onActivityResult returns no files if
     * the page changed since then.
     */
    private int fileRequestGeneration;
    private ServerAddress server;
    /**
     * Native end of the current channel; null whenever no page is attached.
     */
    private WebMessagePort nativePort;
    private boolean receiverRegistered;
    /**
     * True between onResume and onPause. It gates reader mode, keep-screen-on, arming a scan and
     * delivering a scan.
     */
    private boolean resumed;

    /**
     * Starts true, so WebView error callbacks that arrive before the first openServer are ignored.
     */
    private boolean showingSetup = true;
    /**
     * Set by showConnectionError and cleared when a page of the current server starts, so
     * onPageFinished for a failed load never attaches a channel on top of the error panel.
     */
    private boolean pageLoadFailed;
    /**
     * True only after the page script answered "ready" over the current channel; detachChannel
     * clears it.
     */
    private boolean pageReady;

    private static final int PICK_PHOTO = 410;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is a header (title, status line and settings button) above a content frame
        // whose child is swapped by replaceContent.
        super.onCreate(savedInstanceState);
        nfc = NfcAdapter.getDefaultAdapter(this);

        LinearLayout shell = new LinearLayout(this);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setBackgroundColor(INK);
        shell.setFitsSystemWindows(true);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(16), dp(3), dp(8), dp(3));

        LinearLayout brand = new LinearLayout(this);
        brand.setOrientation(LinearLayout.VERTICAL);
        TextView title = text("LLINDAR · NFC", 12, PAPER);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setLetterSpacing(0.12f);
        status = text("Lector de collars i tòtems", 11, Color.rgb(169, 180, 170));
        brand.addView(title);
        brand.addView(status);
        header.addView(brand, new LinearLayout.LayoutParams(0, dp(42), 1f));

        Button settings = new Button(this);
        settings.setText("Ajustos");
        settings.setAllCaps(false);
        settings.setTextColor(PAPER);
        settings.setBackgroundColor(Color.TRANSPARENT);
        settings.setContentDescription("Canviar el servidor de la partida");
        settings.setOnClickListener(v -> showSetup());
        header.addView(settings, new LinearLayout.LayoutParams(dp(88), dp(48)));
        shell.addView(header);

        content = new FrameLayout(this);
        // Height 0 with weight 1 lets the content frame take all height the header leaves.
        shell.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(shell);

        // The WebView must exist before handleLaunch or openSavedGame, since both end in
        // openServer or verifyPairing, which use web.
        createWebView();
        // Listens for NFC being switched on or off; from API 33 the receiver is registered as not
        // exported.
        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(nfcStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(nfcStateReceiver, filter);
        }
        // Lets onDestroy unregister only a receiver that was actually registered.
        receiverRegistered = true;

        // A handled view link starts its own flow; anything else, including an invalid pairing
        // link, opens the saved server.
        if (!handleLaunch(getIntent())) {
            openSavedGame();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An unhandled new intent reloads the saved server only from setup or a pending pairing,
        // so a running game is not reloaded by a plain relaunch.
        if (!handleLaunch(intent) && (showingSetup || pendingPairing != null)) openSavedGame();
    }

    /**
     * The pairing being verified or whose failure is on screen; retry reuses it. openSavedGame,
     * showSetup and openServer clear it, which also makes a late verification result drop itself.
     */
    private PairingLink pendingPairing;
    /**
     * Counts verifyPairing calls, so only the most recent verification may act on its result.
     */
    private int pairingAttempt;

    /**
     * Returns true when the intent was a view link it acted on: the exact open link reopens the
     * saved server, and any other link must parse as a PairingLink. The stored intent is replaced
     * even when the link turns out to be invalid.
     */
    private boolean handleLaunch(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return false;
        String link = intent.getDataString();
        // Do not keep the launch link, which may hold a reader credential, in the activity intent.
        setIntent(new Intent(this, MainActivity.class));
        if ("llindar://obrir".equals(link)) {
            openSavedGame();
            return true;
        }
        try {
            verifyPairing(PairingLink.fromIntent(link));
            return true;
        } catch (IllegalArgumentException error) {
            Toast.makeText(this, "Enllaç de vinculació no vàlid.", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Shows a progress panel, then asks the server for its state with the pairing's reader token.
     * A 401 or 403 means the link expired, any other status but 200 is a generic failure, and a
     * 200 body must name the same reader id and role as the pairing. Only then is the address
     * saved and opened.
     */
    private void verifyPairing(PairingLink pairing) {
        pendingPairing = pairing;
        // Captured for the main-thread check below; a retry increments the counter and so outdates
        // this attempt.
        int attempt = ++pairingAttempt;
        showingSetup = false;
        // The old page loses its channel and stops loading, so it cannot scan or navigate while
        // verification runs.
        detachChannel();
        web.stopLoading();
        LinearLayout panel = panel();
        panel.addView(text("Vinculant el lector…", 24, PAPER));
        replaceContent(panel);

        worker.execute(() -> {
            String problem = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(System.getProperty("llindar.readerApi", "https://reader.example/api/state")).openConnection();
                // Redirects are not followed, so a 3xx answer falls into the generic failure
                // branch.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(10000);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("X-Reader-Token", pairing.target.readerToken());
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) problem = "Aquest enllaç ha caducat o s’ha revocat. Demana un QR nou al control.";
                else if (code != HttpURLConnection.HTTP_OK) problem = "El servidor encara no ha pogut validar el lector.";
                else {
                    StringBuilder body = new StringBuilder();
                    try (InputStreamReader input = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                        char[] chunk = new char[4096];
                        int read;
                        while ((read = input.read(chunk)) != -1) {
                            // The body is capped at 2,097,152 chars: after 512 full 4096-char
                            // chunks one more read would pass the cap and throw, which the catch
                            // below turns into the generic message.
                            if (body.length() + read > 2_097_152) throw new IOException();
                            body.append(chunk, 0, read);
                        }
                    }
                    // A missing or non-object "reader" gives null and the mismatch message; a body
                    // that is not a JSON object throws and gives the connection message.
                    JSONObject reader = new JSONObject(body.toString()).optJSONObject("reader");
                    if (reader == null || !pairing.reader.equals(reader.optString("id")) || !pairing.role.equals(reader.optString("role"))) {
                        problem = "El lector que ha retornat el servidor no coincideix amb aquest QR.";
                    }
                }
            } catch (Exception error) {
                problem = "No s’ha pogut validar el lector. Comprova la connexió i torna-ho a provar.";
            } finally {
                if (connection != null) connection.disconnect();
            }
            // Copied into an effectively final local so the main-thread lambda can capture it.
            String error = problem;
            main.post(() -> {
                // Drops stale results: for example, with two taps on retry, attempt 1 finishes
                // after pairingAttempt became 2 and returns here, leaving the screen to attempt 2.
                if (isDestroyed() || isFinishing() || pendingPairing != pairing || pairingAttempt != attempt) return;
                if (error != null) {
                    showConnectionError(error);
                    return;
                }
                try {
                    // The pairing is saved before the page loads; if sealing throws, nothing is
                    // opened and the error panel keeps pendingPairing for retry.
                    saveServer(pairing.target);
                    openServer(pairing.target);
                } catch (Exception failure) {
                    showConnectionError("No s’ha pogut desar la vinculació al mòbil.");
                }
            });
        });
    }

    /**
     * Loads the saved address via ServerAddress.startup (given null when nothing is stored), then,
     * if a sealed reader link exists, opens it with the device key and the saved url. Any failure
     * there leaves the sealed link in place and shows an error whose retry calls this method
     * again.
     */
    private void openSavedGame() {
        pendingPairing = null;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        ServerAddress saved = ServerAddress.startup(prefs.getString("server", null));
        String protectedLink = prefs.getString("reader_link", null);
        if (protectedLink != null) {
            try {
                saved = ReaderLink.open(ReaderLink.deviceKey(), saved.url, protectedLink);
            } catch (Exception error) {
                // Keep the encrypted pairing and offer an explicit retry.
                server = saved;
                showingSetup = false;
                showConnectionError("No s’ha pogut recuperar la vinculació. Pots tornar-ho a provar o enganxar l’enllaç a Ajustos.");
                return;
            }
        }
        openServer(saved);
    }

    /**
     * Always stores the url; the sealed reader link is removed when url equals entryUrl and
     * written otherwise. Sealing runs before apply, so if it throws, neither key is changed.
     */
    private void saveServer(ServerAddress target) throws Exception {
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit().putString("server", target.url);
        // A paired address is stored sealed with the device key.
        if (target.url.equals(target.entryUrl)) editor.remove("reader_link");
        else editor.putString("reader_link", ReaderLink.seal(ReaderLink.deviceKey(), target));
        editor.apply();
    }

    /**
     * Builds the single WebView reused for every server: JavaScript and DOM storage on, file and
     * content access off, mixed content refused, no extra windows, first-party cookies only.
     */
    private void createWebView() {
        web = new WebView(this);
        web.setBackgroundColor(INK);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSafeBrowsingEnabled(true);
        WebView.setWebContentsDebuggingEnabled(false);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String target = request.getUrl().toString();
                if (!request.isForMainFrame()) {
                    String scheme = request.getUrl().getScheme();
                    return !("https".equals(scheme) || "http".equals(scheme) || "about".equals(scheme));
                }
                if (trusted(target) || ServerAddress.isAuthenticationUrl(target)) return false;
                openExternal(request.getUrl());
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Every page start drops the channel and bumps pageGeneration, so even a reload of
                // the same server needs a new handshake.
                detachChannel();
                // Authentication pages stay in the WebView with a hint, about:blank from showSetup
                // is left alone, and any other outside page is stopped and handed to openExternal.
                if (!trusted(url)) {
                    if (ServerAddress.isAuthenticationUrl(url)) {
                        status.setText("Inicia sessió per entrar a la partida");
                    } else if (!"about:blank".equals(url)) {
                        view.stopLoading();
                        openExternal(Uri.parse(url));
                    }
                    return;
                }
                pageLoadFailed = false;
                status.setText("Connectant amb la partida…");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // A channel is attached only when no error is showing, the WebView is on screen
                // and both the finished URL and the current URL pass trusted().
                if (!showingSetup && !pageLoadFailed && web.getParent() == content && trusted(url)
                        && trusted(view.getUrl())) prepareGamePage(url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Returning null lets every other scheme load normally.
                String scheme = request.getUrl().getScheme();
                if (!"file".equals(scheme) && !"content".equals(scheme)) return null;
                // Block local and app-private resources even if a remote page navigates
                // to or embeds them. Ordinary file-input selection remains available
                // through the system picker and FileChooserParams.
                return new WebResourceResponse(
                        "text/plain", "UTF-8", HttpURLConnection.HTTP_FORBIDDEN, "Forbidden", null,
                        new ByteArrayInputStream(new byte[0])
                );
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures replace the page; failed subresources are ignored, and
                // errors during setup are not shown.
                if (request.isForMainFrame() && !showingSetup) {
                    showConnectionError("No s’ha pogut connectar amb el servidor. Comprova l’adreça i la connexió Wi-Fi o de dades.");
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // Only 5xx main-frame responses count; the WebView shows 4xx pages as they come.
                if (request.isForMainFrame() && response.getStatusCode() >= 500 && !showingSetup) {
                    showConnectionError("El servidor no està disponible ara mateix (" + response.getStatusCode() + ").");
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every certificate error cancels the load, with no way to proceed, and shows the
                // error panel even from setup.
                handler.cancel();
                showConnectionError("No es pot verificar el certificat HTTPS del servidor. Revisa l’adreça o el certificat.");
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Declines the picker unless the page finished the handshake and the WebView is
                // still on a page that passes trusted().
                if (!pageReady || !trusted(view.getUrl())) return false;
                // Any earlier request is answered with null first, so each WebView callback gets
                // exactly one answer.
                cancelFileChooser();
                fileCallback = callback;
                fileRequestGeneration = pageGeneration.get();
                // Asks for openable images only, allowing several when the page's input requests
                // multiple files.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("image/*")
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivityForResult(intent, PICK_PHOTO);
                } catch (ActivityNotFoundException error) {
                    // With no picker installed the callback is answered with null at once, yet the
                    // request still counts as handled.
                    cancelFileChooser();
                    Toast.makeText(MainActivity.this, "No s’ha trobat un selector de fotografies.", Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });
    }

    /**
     * Abandons any pairing, drops the channel, blanks the WebView and lets the screen sleep before
     * building the settings form.
     */
    private void showSetup() {
        pendingPairing = null;
        showingSetup = true;
        detachChannel();
        if (web != null) {
            web.stopLoading();
            web.loadUrl("about:blank");
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ScrollView scroll = new ScrollView(this);
        LinearLayout panel = panel();
        panel.addView(text("Ajustos de connexió", 30, PAPER));
        paragraph(panel, "Connecta aquest mòbil al servidor de Llindar per llegir collars de supervivents i tòtems NFC.");
        paragraph(panel, "Adreça del servidor o enllaç de l’aparell");

        EditText address = new EditText(this);
        address.setTextColor(PAPER);
        address.setTextSize(15);
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        address.setSingleLine(true);
        address.setSelectAllOnFocus(true);
        address.setContentDescription("Adreça HTTPS o adreça local del servidor Llindar");
        // Prefills the current server's url, or a default address when none was opened yet.
        address.setText(server != null ? server.url : "https://reader.example/");
        panel.addView(address, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(58)));

        TextView error = text("", 14, Color.rgb(255, 168, 151));
        panel.addView(error);
        Button connect = action("Entrar a Llindar");
        // A link on the pairing origin that carries a reader token goes through verifyPairing; any
        // other input is parsed, saved and opened, and parse errors appear under the field.
        connect.setOnClickListener(v -> {
            try {
                String value = address.getText().toString().trim();
                ServerAddress parsed = ServerAddress.parse(value);
                if (parsed.origin.equals("https://portal.example") && parsed.readerToken() != null) {
                    verifyPairing(PairingLink.fromIntent(value));
                    return;
                }
                // Do not erase a pairing because the settings field briefly round-tripped
                // through the setup page.
                if (server != null && !server.url.equals(server.entryUrl)
                        && value.equals(server.url)) {
                    parsed = server;
                }
                saveServer(parsed);
                openServer(parsed);
            } catch (IllegalArgumentException invalid) {
                // IllegalArgumentException messages come from address or link parsing and are
                // shown as they are; other exceptions come from sealing.
                error.setText(invalid.getMessage());
            } catch (Exception failure) {
                error.setText("No s’ha pogut desar la vinculació en aquest mòbil.");
            }
        });
        panel.addView(connect, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(58)));
        // The unpair button appears only when a sealed link exists; its removal is visible to
        // openSavedGame at once because apply updates the in-memory preferences before writing.
        if (getPreferences(MODE_PRIVATE).contains("reader_link")) {
            Button clear = action("Desvincular aquest mòbil");
            clear.setOnClickListener(v -> {
                getPreferences(MODE_PRIVATE).edit().remove("reader_link").apply();
                openSavedGame();
            });
            panel.addView(clear);
        }
        paragraph(panel, "Per a un servidor local, connecta’t a la mateixa Wi-Fi i escriu la seva adreça. Exemple: http://192.168.1.10:3000");
        paragraph(panel, "Inicia la sessió dins de la pàgina de la partida. L’app no incorpora cap compte ni contrasenya.");
        paragraph(panel, "Pots enganxar l’enllaç d’un aparell vinculat. El mòbil conservarà la vinculació xifrada per recuperar el rol quan tornis a obrir l’app.");
        // Without an enabled adapter the form explains why scanning will not work and, if the
        // hardware exists, links to the NFC settings.
        if (!nfcEnabled()) {
            paragraph(panel, nfc == null ?
                    "Aquest mòbil no disposa de lector NFC. Pots consultar la partida, però no escanejar etiquetes." :
                    "Activa l’NFC del mòbil abans d’escanejar.");
            if (nfc != null) {
                Button settings = action("Obrir ajustos NFC");
                settings.setOnClickListener(v -> openNfcSettings());
                panel.addView(settings);
            }
        }
        paragraph(panel, "Llindar NFC · " + VERSION);
        scroll.addView(panel);
        replaceContent(scroll);
        updateStatus();
    }

    /**
     * The order matters: the channel is dropped and server set before loading, so the page's
     * callbacks are judged against the new address. Keep-screen-on is added here only when
     * resumed; otherwise onResume adds it.
     */
    private void openServer(ServerAddress target) {
        pendingPairing = null;
        detachChannel();
        server = target;
        showingSetup = false;
        replaceContent(web);
        if (resumed) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        status.setText("Connectant amb la partida…");
        // The URL comes from navigationUrl, which can differ from url for a paired address.
        web.loadUrl(server.navigationUrl());
    }

    /**
     * Replaces the content with an error panel. Setting pageLoadFailed stops a late onPageFinished
     * for the failed load from attaching a channel. Retry re-verifies a pending pairing, otherwise
     * reloads the saved server.
     */
    private void showConnectionError(String message) {
        pageLoadFailed = true;
        detachChannel();
        LinearLayout panel = panel();
        panel.addView(text("No hi ha connexió", 27, PAPER));
        paragraph(panel, message);
        // The address line is left out while a pairing is pending, since server may still be the
        // previous address.
        if (pendingPairing == null && server != null) paragraph(panel, server.url);
        Button retry = action("Tornar-ho a provar");
        retry.setOnClickListener(v -> {
            if (pendingPairing != null) {
                verifyPairing(pendingPairing);
            } else {
                openSavedGame();
            }
        });
        panel.addView(retry);
        Button change = action("Canviar adreça");
        change.setOnClickListener(v -> showSetup());
        panel.addView(change);
        replaceContent(panel);
        status.setText("Connexió pendent");
    }

    /**
     * False until a server was opened; otherwise ServerAddress.includes decides.
     */
    private boolean trusted(String url) {
        return server != null && server.includes(url);
    }

    private boolean nfcEnabled() {
        return nfc != null && nfc.isEnabled();
    }

    /**
     * Without a reader token the channel is attached at once. With one, only game-path pages
     * proceed, and an injected script makes sure sessionStorage holds the token under the reader
     * storage key and the query matches navigationUrl. On a mismatch it writes the token and
     * replaces the location, returning "reload"; that reload starts a new page, whose
     * onPageFinished runs this method again and now gets "ready".
     */
    private void prepareGamePage(String url) {
        ServerAddress target = server;
        int generation = pageGeneration.get();
        if (target.readerToken() == null) {
            attachChannel();
            return;
        }
        if (!target.atGamePath(url) || !target.atGamePath(web.getUrl())) return;
        // JSONObject.quote turns each value into an escaped string literal before it is embedded
        // in the script.
        String script = "(function(){var u=new URL(" + JSONObject.quote(target.navigationUrl())
                + ");if(window!==top||location.origin!==u.origin||location.pathname!==u.pathname)return 'skip';"
                + "var key=" + JSONObject.quote(target.readerStorageKey())
                + ",token=" + JSONObject.quote(target.readerToken())
                + ";try{if(sessionStorage.getItem(key)!==token||location.search!==u.search){"
                + "sessionStorage.setItem(key,token);location.replace(u.href);return 'reload';}"
                + "return 'ready';}catch(e){return 'failed';}})()";
        // 'skip' and 'reload' fall through without action; the reload itself brings the next call.
        web.evaluateJavascript(script, value -> {
            // evaluateJavascript hands back JSON, so string results arrive with their quotes;
            // stale results from an older page, setup or another server return early.
            if (generation != pageGeneration.get() || showingSetup || server != target || !target.atGamePath(web.getUrl())) return;
            if ("\"ready\"".equals(value)) attachChannel();
            else if ("\"failed\"".equals(value)) showConnectionError("No s’ha pogut recuperar el rol de l’aparell.");
        });
    }

    /**
     * Drops any old channel, then injects a script that waits for a message whose data is a fresh
     * random handshake id and that carries a port. Once the script has run, a new channel is
     * created, the native end is kept, and the other end is posted with that id to the server's
     * origin. The page script then defines a frozen window.LlindarNative API over its port and
     * sends "ready".
     */
    private void attachChannel() {
        detachChannel();
        if (showingSetup || !trusted(web.getUrl())) return;
        int generation = pageGeneration.get();
        String handshakeId = UUID.randomUUID().toString();
        // The script does nothing in subframes or on another origin, so no listener waits for the
        // port there.
        String script = "(function(){if(window.top!==window||location.origin!==" + JSONObject.quote(server.origin) + ")return;"
                + "var expected=" + JSONObject.quote(handshakeId) + ";"
                + "function bind(e){if(e.data!==expected||!e.ports||!e.ports[0])return;"
                + "window.removeEventListener('message',bind);var port=e.ports[0],state={available:false,enabled:false};"
                + "function send(type,detail){port.postMessage(JSON.stringify({type:type,value:detail}));}"
                + "var api=Object.freeze({isNfcAvailable:function(){return state.available;}"
                + ",isNfcEnabled:function(){return state.enabled;}"
                + ",setScanEnabled:function(value){send('scan',value===true);}"
                + ",openNfcSettings:function(){send('settings');}"
                + ",version:'" + VERSION + "'});"
                + "Object.defineProperty(window,'LlindarNative',{value:api,configurable:true,writable:false});"
                + "port.onmessage=function(event){try{var m=JSON.parse(event.data);if(m.type==='state'){state=m.detail;"
                + "window.dispatchEvent(new CustomEvent('llindar:native-ready',{detail:state}));}else if(m.type==='scan'){"
                + "window.dispatchEvent(new CustomEvent('llindar:nfc',{detail:m.detail}));}}catch(ignore){}};port.start();send('ready');}"
                + "window.addEventListener('message',bind);})();";
        web.evaluateJavascript(script, value -> {
            // The channel is created only after the listener is installed, and only if the page is
            // still the one the script ran on.
            if (generation != pageGeneration.get() || !trusted(web.getUrl()) || showingSetup) return;
            WebMessagePort[] ports = web.createWebMessageChannel();
            nativePort = ports[0];
            nativePort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                @Override
                public void onMessage(WebMessagePort port, WebMessage message) {
                    // Runs on the main handler; each message checks again that the page, server
                    // and setup state still match this channel.
                    if (generation != pageGeneration.get() || !trusted(web.getUrl()) || showingSetup) return;
                    try {
                        String data = message.getData();
                        // Non-string and oversized payloads are ignored before any JSON parsing.
                        if (data == null || data.length() > 512) return;
                        JSONObject event = new JSONObject(data);
                        String type = event.optString("type");
                        // "ready" enables reader mode and sends the NFC state, which the page
                        // script stores and announces as llindar:native-ready.
                        if (type.equals("ready")) {
                            pageReady = true;
                            updateReaderMode();
                            publishNativeState();
                            updateStatus();
                        } else if (type.equals("scan") && pageReady) {
                            // A scan request arms only while resumed with NFC on; false or any
                            // other value disarms and invalidates reads in flight.
                            if (event.optBoolean("value", false) && resumed && nfcEnabled()) scanArmed.set(true);
                            else cancelScan();
                            updateStatus();
                        } else if (type.equals("settings") && pageReady) {
                            openNfcSettings();
                        }
                    } catch (Exception ignore) {
                        // Ignore forged or malformed page messages.
                    }
                }
            }, main);
            // Delivery is limited to server.origin, and the page accepts the port only with the
            // matching handshake id.
            web.postWebMessage(new WebMessage(handshakeId, new WebMessagePort[] {ports[1]}), Uri.parse(server.origin));
        });
    }

    /**
     * Disarms scanning, clears pageReady and bumps pageGeneration, which invalidates every
     * callback of the old page; updateReaderMode then turns reader mode off because pageReady is
     * now false.
     */
    private void detachChannel() {
        cancelScan();
        pageReady = false;
        pageGeneration.incrementAndGet();
        if (nativePort != null) {
            try { nativePort.close(); } catch (Exception ignored) {}
            nativePort = null;
        }
        updateReaderMode();
    }

    /**
     * The page script stores this detail as its state for isNfcAvailable and isNfcEnabled.
     * sendToPage drops it when no channel is ready, so callers may call it at any time.
     */
    private void publishNativeState() {
        try {
            sendToPage("state", new JSONObject()
                    .put("available", nfc != null)
                    .put("enabled", nfcEnabled())
                    .put("version", VERSION));
        } catch (Exception ignored) {}
    }

    /**
     * Wraps messages as {type, detail}, the shape the page script parses. A failing post disarms
     * scanning and refreshes the status line.
     */
    private void sendToPage(String type, JSONObject detail) {
        if (!pageReady || nativePort == null || showingSetup || !trusted(web.getUrl())) return;
        try {
            nativePort.postMessage(new WebMessage(new JSONObject()
                    .put("type", type)
                    .put("detail", detail)
                    .toString()));
        } catch (Exception ignored) {
            cancelScan();
            updateStatus();
        }
    }

    /**
     * Bumping scanGeneration makes a tag read already in progress drop its result when it returns
     * to the main thread.
     */
    private void cancelScan() {
        scanArmed.set(false);
        scanGeneration.incrementAndGet();
    }

    /**
     * Called by reader mode off the main thread. The arming flag is consumed first, so a second
     * tag arriving before the next arming is ignored. The NDEF read runs on worker, and its
     * result is posted only if neither the page nor the scan was invalidated meanwhile.
     */
    @Override
    public void onTagDiscovered(Tag tag) {
        // Captured before the flag is consumed, so a cancelScan from any later point makes the
        // posted result drop itself.
        int generation = scanGeneration.get();
        if (!scanArmed.compareAndSet(true, false)) return;
        int pageToken = pageGeneration.get();
        String uid = TagText.uidHex(tag.getId());
        worker.execute(() -> {
            String text = null;
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {
                try {
                    // The cached message is used when present; otherwise the tag is connected and
                    // read directly.
                    NdefMessage message = ndef.getCachedNdefMessage();
                    if (message == null) {
                        ndef.connect();
                        message = ndef.getNdefMessage();
                    }
                    text = TagText.firstText(message);
                } catch (Exception ignored) {
                    // An unreadable tag is still reported by its UID.
                } finally {
                    try { ndef.close(); } catch (Exception ignored) {}
                }
            }
            String value = text;
            main.post(() -> {
                if (pageToken != pageGeneration.get() || generation != scanGeneration.get()
                        || !resumed || !pageReady || !trusted(web.getUrl())) return;
                try {
                    // Stops reporting this same tag until it has been away for the debounce time;
                    // any failure here is ignored.
                    nfc.ignore(tag, TAG_REMOVAL_DEBOUNCE_MS, null, main);
                } catch (RuntimeException ignored) {}
                try {
                    sendToPage("scan", new JSONObject()
                            .put("uid", uid)
                            .put("text", value == null ? JSONObject.NULL : value));
                    // CONFIRM is used from API 30, older devices get a keyboard tap.
                    web.performHapticFeedback(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ?
                            HapticFeedbackConstants.CONFIRM :
                            HapticFeedbackConstants.KEYBOARD_TAP);
                    status.setText(value == null ? "UID llegit · sense text NDEF" : "Text NFC llegit");
                } catch (Exception error) {
                    // If sending fails, the status line goes back to its normal state.
                    updateStatus();
                }
            });
        });
    }

    /**
     * Does nothing while paused, since onPause turns reader mode off itself. Otherwise reader mode
     * for NFC-A, B, F and V runs only while the page is ready, setup is hidden and NFC is on, with
     * a 250 ms presence check delay; any failure disarms scanning.
     */
    private void updateReaderMode() {
        if (nfc == null || !resumed) return;
        try {
            if (pageReady && !showingSetup && nfcEnabled()) {
                Bundle options = new Bundle();
                options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);
                nfc.enableReaderMode(this, this,
                        NfcAdapter.FLAG_READER_NFC_A
                        | NfcAdapter.FLAG_READER_NFC_B
                        | NfcAdapter.FLAG_READER_NFC_F
                        | NfcAdapter.FLAG_READER_NFC_V,
                        options);
            } else {
                nfc.disableReaderMode(this);
            }
        } catch (Exception error) {
            cancelScan();
        }
    }

    /**
     * Picks the first matching state: no hardware, NFC off, armed, page ready, then the idle
     * subtitle.
     */
    private void updateStatus() {
        if (status == null) return;
        if (nfc == null) status.setText("Aquest mòbil no té NFC");
        else if (!nfcEnabled()) status.setText("NFC desactivat");
        else if (scanArmed.get()) status.setText("Preparat per escanejar");
        else if (pageReady) status.setText("NFC en espera");
        else status.setText("Lector de collars i tòtems");
    }

    /**
     * On an adapter state change, a disabled adapter disarms scanning, reader mode is re-evaluated
     * and the page gets the new state.
     */
    private final BroadcastReceiver nfcStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!nfcEnabled()) cancelScan();
            updateReaderMode();
            publishNativeState();
            updateStatus();
        }
    };

    /**
     * Scanning is disarmed before leaving; if the NFC settings screen does not exist, general
     * wireless settings open instead.
     */
    private void openNfcSettings() {
        cancelScan();
        try {
            startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        } catch (ActivityNotFoundException ignored) {
            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

    /**
     * Only http, https, mailto and tel links leave the app, as browsable view intents; other
     * schemes are ignored.
     */
    private void openExternal(Uri url) {
        String scheme = url.getScheme();
        if (!"https".equals(scheme) && !"http".equals(scheme) && !"mailto".equals(scheme) && !"tel".equals(scheme)) return;
        cancelScan();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, url).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException error) {
            Toast.makeText(this, "No s’ha pogut obrir aquest enllaç.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_PHOTO || fileCallback == null) return;
        ValueCallback<Uri[]> callback = fileCallback;
        fileCallback = null;
        Uri[] result = null;
        if (resultCode == RESULT_OK && data != null && pageReady
                && trusted(web.getUrl()) && fileRequestGeneration == pageGeneration.get()) {
            ArrayList<Uri> values = new ArrayList<>();
            if (data.getClipData() != null) {
                // For example, picking 25 images from ClipData returns the first 20 content URIs.
                for (int index = 0; index < data.getClipData().getItemCount() && values.size() < 20; index++) {
                    Uri uri = data.getClipData().getItemAt(index).getUri();
                    if (uri != null && "content".equals(uri.getScheme())) values.add(uri);
                }
            } else if (data.getData() != null && "content".equals(data.getData().getScheme())) {
                values.add(data.getData());
            }
            if (!values.isEmpty()) result = values.toArray(new Uri[0]);
        }
        callback.onReceiveValue(result);
    }

    /**
     * Answers a waiting page with null, meaning no files were chosen.
     */
    private void cancelFileChooser() {
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (web != null) web.onResume();
        if (!showingSetup) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        updateReaderMode();
        publishNativeState();
        updateStatus();
    }

    @Override
    protected void onPause() {
        // Scanning is disarmed before resumed is cleared, and reader mode is turned off directly
        // because updateReaderMode returns early once resumed is false. Cookies are flushed so
        // sign-ins survive the app being stopped.
        cancelScan();
        resumed = false;
        if (nfc != null) {
            try { nfc.disableReaderMode(this); } catch (Exception ignored) {}
        }
        if (web != null) web.onPause();
        CookieManager.getInstance().flush();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        if (!showingSetup && web != null && web.canGoBack()) {
            WebBackForwardList history = web.copyBackForwardList();
            int previous = history.getCurrentIndex() - 1;
            if (previous >= 0
                    && (trusted(history.getItemAtIndex(previous).getUrl())
                    || ServerAddress.isAuthenticationUrl(history.getItemAtIndex(previous).getUrl()))) {
                web.goBack();
                return;
            }
        }
        if (showingSetup) openSavedGame();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        detachChannel();
        cancelFileChooser();
        if (receiverRegistered) unregisterReceiver(nfcStateReceiver);
        worker.shutdownNow();
        if (web != null) {
            if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web);
            web.destroy();
        }
        super.onDestroy();
    }

    /**
     * Converts dp to pixels; for example 16 dp at density 2.625 gives 42 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int spSize, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(spSize);
        view.setTextColor(color);
        return view;
    }

    private LinearLayout panel() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(24), dp(36), dp(24), dp(24));
        panel.setBackgroundColor(INK);
        return panel;
    }

    private void paragraph(LinearLayout parent, String value) {
        TextView view = text(value, 15, Color.rgb(186, 195, 185));
        view.setLineSpacing(dp(4), 1f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(16), 0, dp(12));
        parent.addView(view, params);
    }

    private Button action(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(INK);
        button.setBackgroundTintList(ColorStateList.valueOf(ACCENT));
        return button;
    }

    /**
     * A view can have only one parent, so the reused WebView or panel is detached first before the
     * frame's children are replaced.
     */
    private void replaceContent(View view) {
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        content.removeAllViews();
        content.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }
}
