package de.lanbera.airiddriverandroid;

/**
 * The descriptor of a reader, as reported to
 * {@link AirIdCardTerminalListener#onDeviceDescriptorReceived(DeviceDescriptor)}. This reader
 * protocol reports none.
 */
public final class DeviceDescriptor {

    private DeviceDescriptor() {
    }
}
