package de.lanbera.airiddriverandroid;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import de.lanbera.airiddriverandroid.protocol.Command;
import de.lanbera.airiddriverandroid.protocol.CommandCode;
import de.lanbera.airiddriverandroid.protocol.GattUuids;
import de.lanbera.airiddriverandroid.protocol.Response;
import de.lanbera.airiddriverandroid.protocol.ResponseStatus;
import de.lanbera.airiddriverandroid.protocol.SessionKey;
import de.lanbera.airiddriverandroid.smartcardio.CardException;
import de.lanbera.airiddriverandroid.utility.FutureValue;
import de.lanbera.airiddriverandroid.utility.Lock;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The GATT link to one reader. Commands go one at a time: each is written to COMMAND_UUID and its
 * answer arrives as a RESPONSE_UUID notification. Once keys are exchanged, payloads and answers
 * are sealed with the {@link SessionKey}. A released connection does not open again.
 */
public class AirIdConnection {

    private static final String TAG = AirIdConnection.class.getSimpleName();

    /**
     * How long a command waits for its answer.
     */
    private static final long RESPONSE_TIMEOUT_MILLIS = 10000;

    private final Context context;
    private final BluetoothDevice device;
    private final AirIdCardTerminal terminal;
    private final Lock sendLock = new Lock(true);

    /**
     * The fields below are guarded by this instance; the futures are volatile because the GATT
     * callback may run while open() holds the monitor on another thread.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic commandCharacteristic;
    private SessionKey sessionKey;
    private boolean released;
    private volatile FutureValue<Boolean> connected;
    private volatile FutureValue<Boolean> discovered;
    private volatile FutureValue<byte[]> pending;

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected.set(true);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "disconnected: " + device.getAddress());
                close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                discovered.set(true);
            } else {
                discovered.cancel(false);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            if (GattUuids.RESPONSE_UUID.equals(characteristic.getUuid())) {
                FutureValue<byte[]> answer = pending;
                if (answer != null) {
                    answer.set(value);
                }
            } else if (GattUuids.STATUS_UUID.equals(characteristic.getUuid()) && value.length > 0) {
                terminal.onCardStatus(CardStatus.parse(value[0]));
            }
        }
    };

    AirIdConnection(Context context, BluetoothDevice device, AirIdCardTerminal terminal) {
        this.context = context;
        this.device = device;
        this.terminal = terminal;
    }

    public synchronized boolean isReleased() {
        return released;
    }

    synchronized boolean isOpen() {
        return gatt != null;
    }

    /**
     * Connects, discovers the reader's service and enables its notifications.
     *
     * @param timeoutMillis limit for each step, 0 for none
     * @throws CardException when a step fails, times out or the connection closes meanwhile
     */
    void open(int timeoutMillis) throws CardException {
        BluetoothGatt g;
        synchronized (this) {
            if (released) {
                throw new CardException("Terminal released");
            }
            if (gatt != null) {
                throw new CardException("Connection already open");
            }
            connected = new FutureValue<>(null);
            discovered = new FutureValue<>(null);
            g = gatt = device.connectGatt(context, false, callback);
        }
        await(connected, timeoutMillis, "Connect");
        if (!g.discoverServices()) {
            throw new CardException("Service discovery failed");
        }
        await(discovered, timeoutMillis, "Service discovery");
        BluetoothGattService service = g.getService(GattUuids.SERVICE_UUID);
        if (service == null) {
            throw new CardException("Reader service missing");
        }
        if (!g.setCharacteristicNotification(service.getCharacteristic(GattUuids.RESPONSE_UUID), true)
                || !g.setCharacteristicNotification(service.getCharacteristic(GattUuids.STATUS_UUID), true)) {
            throw new CardException("Enabling notifications failed");
        }
        synchronized (this) {
            commandCharacteristic = service.getCharacteristic(GattUuids.COMMAND_UUID);
        }
    }

    private static void await(Future<Boolean> step, int timeoutMillis, String name) throws CardException {
        try {
            if (timeoutMillis == 0) {
                step.get();
            } else {
                step.get(timeoutMillis, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CardException(name + " interrupted");
        } catch (Exception e) {
            throw new CardException(name + " failed");
        }
    }

    /**
     * Sends this side's public key and derives the session key from the reader's.
     *
     * @return true when every later command is sealed with the new key
     */
    boolean exchangeKeys() {
        try {
            KeyPair pair = SessionKey.generateKeyPair();
            Response response = send(CommandCode.ExchangeKeys.createCommand(pair.getPublic().getEncoded()));
            if (response == null || response.status != ResponseStatus.Success) {
                return false;
            }
            SessionKey key = new SessionKey(pair.getPrivate(), response.data);
            synchronized (this) {
                sessionKey = key;
            }
            return true;
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Key exchange failed", e);
            return false;
        }
    }

    public Response sendCommand(CardCommandCode code, byte[] payload) {
        return send(code.createCommand(payload));
    }

    /**
     * Sends a command and waits for its answer; other senders wait for their turn.
     *
     * @return the answer, or null when the connection is not open, closes meanwhile, the answer
     * does not come in time or the thread is interrupted
     */
    public Response send(Command command) {
        sendLock.lock();
        try {
            BluetoothGatt g;
            BluetoothGattCharacteristic characteristic;
            SessionKey key;
            synchronized (this) {
                if (gatt == null || commandCharacteristic == null) {
                    return null;
                }
                g = gatt;
                characteristic = commandCharacteristic;
                key = sessionKey;
            }
            FutureValue<byte[]> answer = new FutureValue<>(null);
            pending = answer;
            characteristic.setValue(new Command(command.code, key == null ? command.payload : key.encrypt(command.payload)).toBytes());
            if (!isOpen() || !g.writeCharacteristic(characteristic)) {
                return null;
            }
            Response response = Response.parse(answer.get(RESPONSE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS));
            return key == null ? response : new Response(response.status, key.decrypt(response.data));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            Log.w(TAG, "No answer to command " + command.code, e);
            return null;
        } finally {
            pending = null;
            sendLock.unlock();
        }
    }

    /**
     * Disconnects; waiting commands get null and waiting card calls a CardException.
     */
    void close() {
        BluetoothGatt g;
        synchronized (this) {
            g = gatt;
            gatt = null;
            commandCharacteristic = null;
            sessionKey = null;
        }
        for (Future<?> future : new Future<?>[]{connected, discovered, pending}) {
            if (future != null) {
                future.cancel(true);
            }
        }
        if (g != null) {
            g.disconnect();
            g.close();
        }
        terminal.onConnectionClosed();
    }

    /**
     * Keeps the connection from opening again. An open link stays: the factory's finalizer
     * releases its terminals while the connector may still use one.
     */
    synchronized void release() {
        released = true;
    }
}
