/*
 * Stand-in for the reader, a Bluetooth LE smart-card reader: a device this project cannot hold. It
 * is a paired LE device in Robolectric's Bluetooth that serves the reader's GATT service, answers
 * its protocol (key exchange, card status, working time ranges it stores, and the card commands to
 * the card in it) and notifies the card status when a card goes in or out.
 */
package de.lanbera.airid.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import de.lanbera.airiddriverandroid.CardCommandCode;
import de.lanbera.airiddriverandroid.protocol.Command;
import de.lanbera.airiddriverandroid.protocol.CommandCode;
import de.lanbera.airiddriverandroid.protocol.GattUuids;
import de.lanbera.airiddriverandroid.protocol.Response;
import de.lanbera.airiddriverandroid.protocol.ResponseStatus;
import de.lanbera.airiddriverandroid.protocol.SessionKey;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ReaderStandIn {

    /**
     * The card status bytes as CardStatus.parse reads them.
     */
    private static final byte STATUS_OUT = 1;
    private static final byte STATUS_KNOWN_IN = 6;

    private static final Map<Byte, Enum<?>> CODES = new HashMap<>();

    static {
        for (CommandCode code : CommandCode.values()) {
            CODES.put(code.createCommand(new byte[0]).code, code);
        }
        for (CardCommandCode code : CardCommandCode.values()) {
            CODES.put(code.createCommand(new byte[0]).code, code);
        }
    }

    private final BluetoothDevice device;
    private final byte[] workingTimeRanges = new byte[28];

    private boolean inRange = true;
    private EgkStandIn card;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic status;
    private SessionKey key;

    /**
     * Pairs a reader of that name with the default adapter.
     */
    public ReaderStandIn(String name) {
        Arrays.fill(workingTimeRanges, (byte) 0xff);
        device = ShadowBluetoothDevice.newInstance(String.format("02:00:00:%02X:%02X:%02X", name.hashCode() >> 16 & 0xff, name.hashCode() >> 8 & 0xff, name.hashCode() & 0xff));
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        shadow.setGattConnectionInterceptor(this::onConnect);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Out of range, the link drops and new links wait until the reader is back.
     */
    public void setInRange(boolean inRange) {
        BluetoothGatt link;
        synchronized (this) {
            this.inRange = inRange;
            link = gatt;
        }
        if (link != null && !shadowOf(link).isClosed() && inRange != shadowOf(link).isConnected()) {
            if (inRange) {
                link.connect();
            } else {
                link.disconnect();
            }
        }
    }

    public void insert(EgkStandIn card) {
        synchronized (this) {
            this.card = card;
        }
        notifyStatus(STATUS_KNOWN_IN);
    }

    public void pull() {
        synchronized (this) {
            card = null;
        }
        notifyStatus(STATUS_OUT);
    }

    private void notifyStatus(byte value) {
        BluetoothGatt link;
        synchronized (this) {
            link = gatt;
        }
        if (link != null && shadowOf(link).isConnected()) {
            status.setValue(new byte[]{value});
            app.onCharacteristicChanged(link, status, new byte[]{value});
        }
    }

    /**
     * Serves the reader's GATT service on the app's new link and passes its events on to the app.
     */
    private void onConnect(BluetoothGatt link) {
        ShadowBluetoothGatt shadow = shadowOf(link);
        final BluetoothGattCallback appCallback = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(GattUuids.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(GattUuids.COMMAND_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        final BluetoothGattCharacteristic response = new BluetoothGattCharacteristic(GattUuids.RESPONSE_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        BluetoothGattCharacteristic cardStatus = new BluetoothGattCharacteristic(GattUuids.STATUS_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        service.addCharacteristic(response);
        service.addCharacteristic(cardStatus);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(response);
        shadow.allowCharacteristicNotification(cardStatus);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                appCallback.onCharacteristicWrite(g, characteristic, status);
                byte[] answer = answer(characteristic.getValue());
                response.setValue(answer);
                appCallback.onCharacteristicChanged(g, response, answer);
            }
        });
        boolean connect;
        synchronized (this) {
            gatt = link;
            app = appCallback;
            status = cardStatus;
            key = null;
            connect = inRange;
        }
        if (connect) {
            link.connect();
        }
    }

    private synchronized byte[] answer(byte[] bytes) {
        Command command = Command.parse(bytes);
        Enum<?> code = CODES.get(command.code);
        try {
            if (code == CommandCode.ExchangeKeys) {
                KeyPair pair = SessionKey.generateKeyPair();
                key = new SessionKey(pair.getPrivate(), command.payload);
                return new Response(ResponseStatus.Success, pair.getPublic().getEncoded()).toBytes();
            }
            if (key == null) {
                return new Response(ResponseStatus.Error, new byte[0]).toBytes();
            }
            Response response = answer(code, key.decrypt(command.payload));
            return new Response(response.status, key.encrypt(response.data)).toBytes();
        } catch (GeneralSecurityException e) {
            return new Response(ResponseStatus.Error, new byte[0]).toBytes();
        }
    }

    private Response answer(Enum<?> code, byte[] payload) {
        if (code == CommandCode.GetCardStatus) {
            return success(new byte[]{card == null ? STATUS_OUT : STATUS_KNOWN_IN});
        } else if (code == CommandCode.GetWorkingTimeRanges) {
            return success(workingTimeRanges.clone());
        } else if (code == CommandCode.SetWorkingTimeRanges && payload.length == workingTimeRanges.length) {
            System.arraycopy(payload, 0, workingTimeRanges, 0, payload.length);
            return success(new byte[0]);
        } else if (code instanceof CardCommandCode && card == null) {
            return new Response(ResponseStatus.NoCard, new byte[0]);
        } else if (code == CardCommandCode.Reset) {
            return success(card.atr());
        } else if (code == CardCommandCode.Shutdown) {
            return success(new byte[0]);
        } else if (code == CardCommandCode.Transmit) {
            return success(card.transmit(payload));
        }
        return new Response(ResponseStatus.Error, new byte[0]);
    }

    private static Response success(byte[] data) {
        return new Response(ResponseStatus.Success, data);
    }
}
