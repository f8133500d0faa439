package cat.jalleure.llindar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebChromeClient;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page bridge, an NFC scan and the photo picker. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    @Test
    public void readyPageHearsTheNfcStateAndItsChanges() throws Exception {
        Phone phone = new Phone(true).start().readyPage();
        JSONObject state = lastHeard(phone);
        assertEquals("state", state.getString("type"));
        assertTrue(state.getJSONObject("detail").getBoolean("available"));
        assertTrue(state.getJSONObject("detail").getBoolean("enabled"));
        assertEquals("1.3.0", state.getJSONObject("detail").getString("version"));

        shadowOf(phone.adapter).setEnabled(false);
        phone.activity.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
        phone.settle(() -> !lastHeard(phone).optJSONObject("detail").optBoolean("enabled", true));

        phone.pageSays("{\"type\":\"settings\"}");
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(phone.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void armedScanDeliversOneTagAndUnarmedTagsReachNothing() throws Exception {
        Phone phone = new Phone(true).start().readyPage();
        int heard = phone.page().getReceivedMessages().size();
        phone.activity.onTagDiscovered(tag());
        phone.pageSays("{\"type\":\"scan\",\"value\":true}");
        phone.activity.onTagDiscovered(tag());
        phone.settle(() -> phone.page().getReceivedMessages().size() > heard);
        JSONObject scan = lastHeard(phone);
        assertEquals("scan", scan.getString("type"));
        assertEquals("04A1B2C3", scan.getJSONObject("detail").getString("uid"));
        assertEquals("Hola", scan.getJSONObject("detail").getString("text"));
        assertEquals("Text NFC llegit", phone.texts().get(1));

        phone.activity.onTagDiscovered(tag());
        phone.pageSays("{\"type\":\"scan\",\"value\":true}");
        phone.pageSays("{\"type\":\"scan\",\"value\":false}");
        phone.activity.onTagDiscovered(tag());
        Thread.sleep(200);
        phone.settle(() -> true);
        assertEquals(heard + 1, phone.page().getReceivedMessages().size());
    }

    @Test
    public void chosenPhotosReachThePageOnlyWhileItStays() throws Exception {
        Phone phone = new Phone(true).start().readyPage();
        Uri[][] answer = new Uri[1][];
        assertTrue(openChooser(phone, answer));
        Intent picker = shadowOf(phone.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        ClipData chosen = ClipData.newRawUri("", Uri.parse("content://fotos/0"));
        for (int index = 1; index < 25; index++) chosen.addItem(new ClipData.Item(Uri.parse("content://fotos/" + index)));
        Intent data = new Intent();
        data.setClipData(chosen);
        shadowOf(phone.activity).receiveResult(picker, Activity.RESULT_OK, data);
        assertEquals(20, answer[0].length);
        assertEquals(Uri.parse("content://fotos/19"), answer[0][19]);

        answer[0] = new Uri[0];
        assertTrue(openChooser(phone, answer));
        picker = shadowOf(phone.activity).getNextStartedActivityForResult().intent;
        phone.finishPage("https://portal.example/altra");
        shadowOf(phone.activity).receiveResult(picker, Activity.RESULT_OK,
            new Intent().setData(Uri.parse("content://fotos/1")));
        assertNull(answer[0]);
    }

    private static boolean openChooser(Phone phone, Uri[][] answer) {
        return shadowOf(phone.web).getWebChromeClient().onShowFileChooser(phone.web, value -> answer[0] = value,
            new WebChromeClient.FileChooserParams() {
                @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
                @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
                @Override public boolean isCaptureEnabled() { return false; }
                @Override public CharSequence getTitle() { return null; }
                @Override public String getFilenameHint() { return null; }
                @Override public Intent createIntent() { return null; }
            });
    }

    private static JSONObject lastHeard(Phone phone) {
        List<String> heard = phone.page().getReceivedMessages();
        try {
            return new JSONObject(heard.get(heard.size() - 1));
        } catch (org.json.JSONException error) {
            throw new AssertionError(error);
        }
    }

    /** A tag held to the phone: NfcA and Ndef, with one NDEF text record. */
    private static Tag tag() {
        Bundle ndef = new Bundle();
        ndef.putParcelable("ndefmsg", new NdefMessage(NdefRecord.createTextRecord("ca", "Hola")));
        ndef.putInt("ndefmaxlength", 137);
        ndef.putInt("ndefcardstate", 1);
        ndef.putInt("ndeftype", 2);
        return Tag.createMockTag(new byte[] {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3},
            new int[] {1, 6}, new Bundle[] {new Bundle(), ndef}, 0L);
    }
}
