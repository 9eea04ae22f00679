/*
 * Drives ConnectActivity under Robolectric with a fake Bluetooth LE peer and a fake Wi-Fi scan
 * list. Each test stages the device with advertise and the air with the scan results passed to
 * open, then builds the activity. connect waits for the app's own GATT connection and swaps the
 * app's callback for a wrapper that hands read and write answers to the radio thread later,
 * counting reads and recording writes. Assertions wait through ServiceStub.await because answers
 * arrive off the main thread, and the main looper is idled before views are read. close tears down
 * both the activity and the radio so no delayed answer reaches the next test.
 */
package com.calsalix.vola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** ConnectActivity with the host's stand-ins playing the device over Bluetooth LE and the Wi-Fi air. */
@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {
    /**
     * The Robolectric application; the shared preferences and system services set through it are
     * what the activity reads while it is being built.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /** The device's radio: it answers reads and writes later, from its own thread, as a real stack does. */
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
    /** What the device was written, as "characteristic digit=value", in order. */
    private final List<String> written = new CopyOnWriteArrayList<>();
    /**
     * Set by open; text, shown, wifiList and row all reach the current activity through it, so
     * open must run before any of them.
     */
    private ActivityController<ConnectActivity> controller;
    /**
     * Made by advertise and needed by connect, so advertise must come first in any test that
     * connects.
     */
    private BluetoothDevice device;
    private BluetoothGattService service;
    /**
     * Counted on the radio thread; one full read of the service is five answers, so 10 means the
     * first read plus one read-back after a write round.
     */
    private final AtomicInteger reads = new AtomicInteger();

    /**
     * Skips destroy when the test has already destroyed the activity itself, as
     * closingTheScreenEndsItsReaderThreadAndWifiReceiver does; shutdownNow drops pending delayed
     * answers so they cannot reach a later test's activity.
     */
    @After
    public void close() {
        if (!controller.get().isDestroyed()) {
            controller.destroy();
        }
        radio.shutdownNow();
    }

    /**
     * Locale and scan results are stored before setup because the activity reads them during
     * creation; the expected texts follow that locale, for example connected_en for "en". The mac
     * extra is lower case, and the screen is expected to show it upper-cased.
     */
    private ConnectActivity open(String locale, String typeName, android.net.wifi.ScanResult... air) {
        context.getSharedPreferences("calsalix_prefs", Context.MODE_PRIVATE).edit().putString("localeCd", locale).commit();
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(air));
        Intent intent = new Intent(context, ConnectActivity.class).putExtra("mac", "a1b2c3d4e5f6")
                .putExtra("sessionId", "JSESSIONID=s").putExtra("deviceTypeCd", "T10").putExtra("deviceTypeName", typeName);
        controller = Robolectric.buildActivity(ConnectActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * The characteristic UUIDs differ only in their eighth character, the digit; each is both
     * readable and writable so the app can show a value and also change it.
     */
    private static BluetoothGattCharacteristic characteristic(int digit, String value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.fromString("d56a4ae" + digit + "-3ae9-491c-91a4-265faf42e530"),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(value);
        return characteristic;
    }

    /** The device comes into range under the name, with a service holding these values. */
    private void advertise(String name, String ssid, String auth, String pw, String eapId, String eapPw) {
        service = new BluetoothGattService(
                UUID.fromString("d56a4ae1-3ae9-491c-91a4-265faf42e530"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Ordered so that values[digit - 4] puts the SSID on digit 4, the password on 5, the auth
        // code on 6, the EAP id on 7 and the EAP password on 8; write expectations such as "6=1"
        // use the same digits.
        String[] values = {ssid, pw, auth, eapId, eapPw};
        for (int digit = 4; digit <= 8; digit++) {
            service.addCharacteristic(characteristic(digit, values[digit - 4]));
        }
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // One advertising structure: a length byte that counts the type byte plus the name, type
        // 0x09 for the complete local name, then the name itself; "T10_a1b2c3d4e5f6" is 16 bytes,
        // so the record is 17, 0x09 and those 16 bytes.
        byte[] localName = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[localName.length + 2];
        record[0] = (byte) (localName.length + 1);
        record[1] = 0x09;
        System.arraycopy(localName, 0, record, 2, localName.length);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0));
    }

    /** The app's connection comes up, and it reads the device's values onto the screen. */
    private void connect() throws Exception {
        // The app opens its GATT connection on its own after it sees the scan result, so the first
        // GATT object exists only once it has done so.
        ServiceStub.await(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        // Added before the connection is reported so that the app's service discovery finds the
        // five characteristics.
        shadowGatt.addDiscoverableService(service);
        BluetoothGattCallback app = shadowGatt.getGattCallback();
        // Wraps the app's own callback: state changes and discovery pass straight through, while
        // read and write answers are handed to the radio thread, so what gets exercised is the
        // app's handling of late answers from another thread.
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                radio.schedule(() -> {
                    app.onCharacteristicRead(gatt, characteristic, status);
                    // Counted only after the app has handled the answer, so awaitReads never sees
                    // a count that runs ahead of the app's state.
                    reads.incrementAndGet();
                }, 20, TimeUnit.MILLISECONDS);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Recorded when the stack reports the write, before the app hears of it; charAt(7)
                // is the digit, so characteristic d56a4ae4-... holding Cafe is recorded as
                // "4=Cafe".
                written.add(characteristic.getUuid().toString().charAt(7) + "=" + characteristic.getStringValue(0));
                // Write answers come 500 ms later, against 20 ms for reads, so any screen change
                // that follows a write appears well after the write itself.
                radio.schedule(() -> app.onCharacteristicWrite(gatt, characteristic, status), 500, TimeUnit.MILLISECONDS);
            }
        });
        // Reporting the connection sets off the app's discovery and then its reads of the five
        // values; awaitReads(5) returns once all five have been answered.
        shadowGatt.notifyConnection(device.getAddress());
        awaitReads(5);
    }

    private static android.net.wifi.ScanResult network(String ssid, int frequency, int level, String capabilities) {
        android.net.wifi.ScanResult result = new android.net.wifi.ScanResult();
        result.SSID = ssid;
        // Gives each name its own last octet from 10 to 99, for example 00:00:00:00:00:NN, so
        // networks with different names usually get different BSSIDs.
        result.BSSID = "00:00:00:00:00:" + (10 + Math.abs(ssid.hashCode()) % 90);
        result.frequency = frequency;
        result.level = level;
        result.capabilities = capabilities;
        return result;
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return controller.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Waits until the device has answered that many reads in all, and the screen has shown them. */
    private void awaitReads(int count) throws Exception {
        ServiceStub.await(() -> reads.get() >= count);
        // Running the main looper's queue lets UI work posted from the radio thread happen before
        // the caller reads any view.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitText(int id, String expected) throws Exception {
        // Polls rather than idling once, for screen changes that follow slower answers such as the
        // 500 ms write replies.
        ServiceStub.await(() -> text(id).equals(expected));
    }

    private ListAdapter wifiList() {
        return ((ListView) controller.get().findViewById(R.id.list_wifi_list)).getAdapter();
    }

    private View row(int position) {
        // A null convertView makes the adapter build a fresh row on every call, so each row
        // reflects the adapter's current data.
        return wifiList().getView(position, null, controller.get().findViewById(R.id.list_wifi_list));
    }

    private static int image(View row, int id) {
        // Compares by the resource id the drawable was created from, which the tests match against
        // R.drawable constants.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void connectsToTheNamedDeviceAndShowsItsValues() throws Exception {
        // Auth "2" with an EAP id and password; the advertised name is the type name "T10_"
        // followed by the mac.
        advertise("T10_a1b2c3d4e5f6", "Office", "2", "", "kim", "secret");
        open("en", "T10_");
        assertEquals("A1B2C3D4E5F6", text(R.id.txt_device_name));
        // The progress layout stays up until the device's values have been read.
        assertTrue(shown(R.id.layout_progress));
        connect();

        assertEquals(context.getString(R.string.connected_en), text(R.id.txt_connect_status));
        assertTrue(shown(R.id.layout_connect) && !shown(R.id.layout_progress));
        assertEquals("Office", text(R.id.txt_ssid));
        assertEquals("802.1x EAP", text(R.id.txt_auth_type));
        assertEquals("kim", text(R.id.txt_inserted_eap_id));
        assertTrue(shown(R.id.layout_inserted_eap_id) && shown(R.id.layout_inserted_eap_pw) && !shown(R.id.layout_inserted_pw));

        // Dropping the link from the device side must turn the status text to the disconnect
        // string.
        shadowOf(shadowOf(device).getBluetoothGatts().get(0)).notifyDisconnection(device.getAddress());
        awaitText(R.id.txt_connect_status, context.getString(R.string.disconnect_en));
    }

    @Test
    public void withoutTypeNameTheDeviceIsLookedForAsT10() throws Exception {
        advertise("T10_a1b2c3d4e5f6", "Home", "1", "pw", "", "");
        // With a null deviceTypeName the device advertised as T10_a1b2c3d4e5f6 is still found,
        // here under the "ko" locale.
        open("ko", null);
        connect();
        assertEquals("WEP/WPA", text(R.id.txt_auth_type));
        assertEquals("pw", text(R.id.txt_inserted_wifi_pw));
        assertTrue(shown(R.id.layout_inserted_pw) && !shown(R.id.layout_inserted_eap_id));
    }

    @Test
    public void twentySecondsWithoutTheDeviceCloseTheScreen() throws Exception {
        ConnectActivity activity = open("en", "T10_");
        // Cleared so that the toast checked below can only come from this test.
        ShadowToast.reset();
        // No device is ever advertised, so the activity is expected to give up on its own and
        // finish.
        ServiceStub.await(activity::isFinishing);
        ServiceStub.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context.getString(R.string.device_connect_failed_en), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wifiListShowsNamed24GHzNetworksWithSignalAndLock() throws Exception {
        // Six networks, of which the expected list keeps four in scan order: Fast at 5180 MHz and
        // the one with an empty SSID are left out.
        open("en", "T10_", network("Home", 2437, -45, "[WPA2-PSK-CCMP][ESS]"), network("Cafe", 2412, -75, "[ESS]"),
                network("Fast", 5180, -40, "[ESS]"), network("", 2462, -40, "[ESS]"),
                network("Lab", 2462, -65, "[WEP]"), network("Office", 2472, -90, "[WPA2-EAP-CCMP]"));
        ServiceStub.await(() -> wifiList() != null);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < wifiList().getCount(); i++) {
            names.add(((TextView) row(i).findViewById(R.id.txt_wifi_ap)).getText().toString());
        }
        assertEquals(Arrays.asList("Home", "Cafe", "Lab", "Office"), names);
        // Expected per row by signal level: Home at -45 gets ic_wifi03, Cafe at -75 ic_wifi01, Lab
        // at -65 ic_wifi02 and Office at -90 ic_wifi00; only Cafe, whose capabilities name no
        // security, gets the blank lock.
        int[] signal = {R.drawable.ic_wifi03, R.drawable.ic_wifi01, R.drawable.ic_wifi02, R.drawable.ic_wifi00};
        int[] lock = {R.drawable.ic_wifi_lock, R.drawable.bg_blank, R.drawable.ic_wifi_lock, R.drawable.ic_wifi_lock};
        for (int i = 0; i < 4; i++) {
            assertEquals(names.get(i), signal[i], image(row(i), R.id.img_wifi_str));
            assertEquals(names.get(i), lock[i], image(row(i), R.id.img_wifi_lock));
        }

        // New scan results followed by a tap on refresh must replace the list, not add to it.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
                .setScanResults(Arrays.asList(network("Cafe", 2412, -75, "[ESS]")));
        controller.get().findViewById(R.id.img_wifi_refresh).performClick();
        ServiceStub.await(() -> wifiList().getCount() == 1);
    }

    private void awaitWritten(String... values) throws Exception {
        // Waits for at least that many writes and then requires an exact match, so an extra or
        // reordered write fails the test.
        ServiceStub.await(() -> written.size() >= values.length);
        assertEquals(Arrays.asList(values), written);
    }

    /**
     * Taps accept while a required field is still empty: the given toast must appear and the
     * dialog must stay open.
     */
    private static void accept(Dialog dialog, String toast) {
        dialog.findViewById(R.id.layout_accept).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void tappingAnOpenNetworkWritesItAndReadsItBack() throws Exception {
        // Auth "1" and password oldpw here, so the Cafe and OPEN values shown after the write
        // round can only come from the read-back.
        advertise("T10_a1b2c3d4e5f6", "Old", "1", "oldpw", "", "");
        open("ja", "T10_", network("Cafe", 2412, -75, "[ESS]"));
        assertEquals(context.getString(R.string.wait_connect_device_ja), text(R.id.txt_wait_connect_device));
        connect();
        ServiceStub.await(() -> wifiList() != null);

        // the stack refuses writes for a while, as it does while another operation is pending
        ShadowBluetoothGatt gatt = shadowOf(shadowOf(device).getBluetoothGatts().get(0));
        // While failure is set no write goes through, and the test expects the app to keep trying
        // until the result turns to success 300 ms later.
        gatt.setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        row(0).performClick();
        awaitText(R.id.txt_connect_status, context.getString(R.string.trans_data_ja));
        // During the transfer the register button is replaced by its disabled form, and it is
        // swapped back once the transfer completes.
        assertTrue(shown(R.id.layout_next_disabled) && !shown(R.id.layout_next_register));
        Thread.sleep(300);
        gatt.setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
        awaitText(R.id.txt_connect_status, context.getString(R.string.trans_complete_ja));
        assertTrue(shown(R.id.layout_next_register) && !shown(R.id.layout_next_disabled));
        // An open network writes only the SSID and auth type 0.
        awaitWritten("4=Cafe", "6=0");
        // Ten reads are the first five plus one read-back of all five after the writes.
        awaitReads(10);
        assertEquals("Cafe", text(R.id.txt_ssid));
        assertEquals("OPEN", text(R.id.txt_auth_type));

        // the round is read back once
        Thread.sleep(2000);
        // Three more seconds must pass with the count still at ten, so the values are read back
        // only once per write round.
        awaitReads(10);
        Thread.sleep(1000);
        assertEquals(10, reads.get());
    }

    @Test
    public void closingTheScreenEndsItsReaderThreadAndWifiReceiver() throws Exception {
        ConnectActivity activity = open("en", "T10_");
        // rThread is private, so it is reached by reflection in order to watch it end after
        // destroy.
        java.lang.reflect.Field field = ConnectActivity.class.getDeclaredField("rThread");
        field.setAccessible(true);
        Thread reader = (Thread) field.get(activity);
        controller.destroy();
        // Waits up to three seconds for the thread to stop; a thread still alive after that fails
        // the test.
        reader.join(3000);
        assertTrue(!reader.isAlive());
        // Destroy must also unregister the receiver for Wi-Fi scan results.
        assertTrue(!shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(
                new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
    }

    @Test
    public void securedNetworkGoesThroughTheAuthDialog() throws Exception {
        advertise("T10_a1b2c3d4e5f6", "Old", "0", "", "", "");
        open("en", "T10_", network("Home", 2437, -45, "[WPA2-PSK-CCMP]"), network("Office", 2472, -60, "[WPA2-EAP-CCMP]"));
        connect();
        ServiceStub.await(() -> wifiList() != null);

        // Row 1 is Office, a WPA2-EAP network, so its dialog hides the plain password field.
        row(1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.txt_wifi_pw).getVisibility());
        // With the id empty the dialog asks for the id first; once an id is set but no password,
        // it asks for the password.
        accept(dialog, context.getString(R.string.insert_id_en));
        ((EditText) dialog.findViewById(R.id.txt_wifi_eap_id)).setText("kim");
        accept(dialog, context.getString(R.string.insert_password_en));
        // Cancel closes the dialog, and nothing is written to the device.
        dialog.findViewById(R.id.layout_cancel).performClick();
        assertTrue(!dialog.isShowing() && written.isEmpty());

        row(0).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Home", ((TextView) dialog.findViewById(R.id.txt_wifi_ssid)).getText().toString());
        // For a WPA2-PSK network the EAP id field is hidden, and only the password is asked for.
        assertEquals(View.GONE, dialog.findViewById(R.id.txt_wifi_eap_id).getVisibility());
        accept(dialog, context.getString(R.string.insert_password_en));
        ((EditText) dialog.findViewById(R.id.txt_wifi_pw)).setText("pw123");
        dialog.findViewById(R.id.layout_accept).performClick();
        assertTrue(!dialog.isShowing());
        // A password network writes all five characteristics: the SSID, auth type 1, the password,
        // then an empty EAP id and EAP password.
        awaitWritten("4=Home", "6=1", "5=pw123", "7=", "8=");
        awaitReads(10);
        assertEquals("WEP/WPA", text(R.id.txt_auth_type));
        assertEquals("pw123", text(R.id.txt_inserted_wifi_pw));
    }

    @Test
    public void networkAddedByHandShowsTheFieldsItsAuthNeedsAndIsChecked() throws Exception {
        advertise("T10_a1b2c3d4e5f6", "Old", "0", "", "", "");
        open("en", "T10_");
        connect();
        controller.get().findViewById(R.id.txt_add_wifi).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The spinner position becomes the auth code that is written; position 2 ends as "6=2" and
        // is shown as 802.1x EAP.
        Spinner auth = dialog.findViewById(R.id.spin_wifi_auth);
        int[] fields = {R.id.layout_insert_wifi_info, R.id.txt_insert_wifi_pw, R.id.txt_insert_wifi_eap_id, R.id.txt_insert_wifi_eap_pw};
        // for each choice after OPEN, whether each field shows (Y) or not (N)
        String[] shownFor = {"-", "YYNN", "YNYY"};
        // Position 0 hides the whole info layout, so only fields[0] is checked there, and
        // shownFor[0] is a placeholder the inner loop never reads; for position 2, "YNYY" means
        // the password field is hidden and both EAP fields are shown.
        for (int position = 0; position < 3; position++) {
            auth.setSelection(position);
            // The selection reaches the spinner's listener through the main looper, so the looper
            // is idled before visibility is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(position > 0, dialog.findViewById(fields[0]).isShown());
            for (int i = 1; position > 0 && i < fields.length; i++) {
                assertEquals(shownFor[position].charAt(i) == 'Y', dialog.findViewById(fields[i]).isShown());
            }
        }

        ((EditText) dialog.findViewById(R.id.txt_insert_wifi_ssid)).setText("Lab");
        accept(dialog, context.getString(R.string.insert_id_en));
        ((EditText) dialog.findViewById(R.id.txt_insert_wifi_eap_id)).setText("kim");
        accept(dialog, context.getString(R.string.insert_password_en));
        ((EditText) dialog.findViewById(R.id.txt_insert_wifi_eap_pw)).setText("secret");
        dialog.findViewById(R.id.layout_accept).performClick();
        assertTrue(!dialog.isShowing());
        // An EAP network writes an empty password on digit 5 and puts the id and password on
        // digits 7 and 8.
        awaitWritten("4=Lab", "6=2", "5=", "7=kim", "8=secret");
        awaitReads(10);
        assertEquals("802.1x EAP", text(R.id.txt_auth_type));
        assertEquals("kim", text(R.id.txt_inserted_eap_id));
    }
}
