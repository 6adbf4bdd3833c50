package de.lanbera.airiddriverandroid.protocol;

/**
 * The commands of the reader itself. The card's commands are in CardCommandCode.
 */
public enum CommandCode {
    /**
     * Payload: the driver's EC P-256 public key (X.509). Data: the reader's. Sent unencrypted.
     */
    ExchangeKeys(0x01),
    /**
     * Data: one CardStatus byte.
     */
    GetCardStatus(0x02),
    /**
     * Data: 28 bytes as WorkingTimeRanges.parse reads them.
     */
    GetWorkingTimeRanges(0x03),
    /**
     * Payload: 28 bytes as WorkingTimeRanges.parse reads them.
     */
    SetWorkingTimeRanges(0x04);

    private final byte code;

    CommandCode(int code) {
        this.code = (byte) code;
    }

    public Command createCommand(byte[] payload) {
        return new Command(code, payload);
    }
}
