/*
 * Sends each command APDU to the card over the terminal's connection as one Transmit command and
 * wraps the answer's data as the response APDU.
 */
package de.lanbera.airiddriverandroid;

import de.lanbera.airiddriverandroid.protocol.Response;
import de.lanbera.airiddriverandroid.protocol.ResponseStatus;
import de.lanbera.airiddriverandroid.smartcardio.CardChannel;
import de.lanbera.airiddriverandroid.smartcardio.CardException;
import de.lanbera.airiddriverandroid.smartcardio.CommandAPDU;
import de.lanbera.airiddriverandroid.smartcardio.ResponseAPDU;

/**
 * The basic channel of an {@link AirIdCard}: each APDU travels in one Transmit command.
 */
class AirIdCardChannel extends CardChannel {

    private final AirIdCard card;

    AirIdCardChannel(AirIdCard card) {
        this.card = card;
    }

    @Override
    public ResponseAPDU transmit(CommandAPDU command) throws CardException {
        Response response = card.getTerminal().getConnection().sendCommand(CardCommandCode.Transmit, command.getBytes());
        // The send returns null when the link is closed, the answer times out or the thread is
        // interrupted; that and any non-Success status both become a CardException.
        if (response == null || response.status != ResponseStatus.Success) {
            throw new CardException("Transmit failed: " + (response == null ? "no response" : response.status));
        }
        return new ResponseAPDU(response.data);
    }
}
