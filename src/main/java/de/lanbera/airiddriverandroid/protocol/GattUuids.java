package de.lanbera.airiddriverandroid.protocol;

import java.util.UUID;

/**
 * The GATT service of the reader. Commands are written to COMMAND_UUID, their answers arrive as
 * notifications of RESPONSE_UUID, and card status changes as notifications of STATUS_UUID.
 */
public final class GattUuids {

    public static final UUID SERVICE_UUID = UUID.fromString("6e7a1b20-4c2f-4d8a-9a51-3f0e5c1a0001");
    public static final UUID COMMAND_UUID = UUID.fromString("6e7a1b20-4c2f-4d8a-9a51-3f0e5c1a0002");
    public static final UUID RESPONSE_UUID = UUID.fromString("6e7a1b20-4c2f-4d8a-9a51-3f0e5c1a0003");
    public static final UUID STATUS_UUID = UUID.fromString("6e7a1b20-4c2f-4d8a-9a51-3f0e5c1a0004");

    private GattUuids() {
    }
}
