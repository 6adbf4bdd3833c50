/*
 * Operations for talking to a card terminal: status, sequenced commands, raw bytes, display
 * messages, indicator, beep, reset and disconnect.
 */
package de.lanbera.airiddriverandroid.protocol;

public interface CardTerminalProtocol {

    void sendStatus(int status);

    void sendCommand(Command command, byte seq, byte param);

    void displayMessage(String message);

    void setIndicator(boolean success);

    void sendBytes(byte[] bytes);

    void reset();

    void disconnect();

    void beep();
}
