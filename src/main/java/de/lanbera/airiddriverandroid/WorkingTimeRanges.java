package de.lanbera.airiddriverandroid;

import android.util.Log;

import de.lanbera.airiddriverandroid.protocol.CommandCode;
import de.lanbera.airiddriverandroid.protocol.Response;
import de.lanbera.airiddriverandroid.protocol.ResponseStatus;

public class WorkingTimeRanges {
    private static final String TAG = WorkingTimeRanges.class.getSimpleName();

    public enum DayOfWeek {
        Monday,
        Tuesday,
        Wednesday,
        Thursday,
        Friday,
        Saturday,
        Sunday
    }

    private final AirIdCardTerminal terminal;
    /**
     * Per day {start, end} in minutes since midnight, with -1 meaning unset. The row is
     * DayOfWeek.ordinal(), so the enum order must stay Monday to Sunday.
     */
    private int[][] data = new int[][] {
            { -1, -1 }, // Monday
            { -1, -1 }, // Tuesday
            { -1, -1 }, // Wednesday
            { -1, -1 }, // Thursday
            { -1, -1 }, // Friday
            { -1, -1 }, // Saturday
            { -1, -1 }, // Sunday
    };

    protected WorkingTimeRanges(AirIdCardTerminal terminal) {
        this.terminal = terminal;
    }

    /**
     *
     * @param data 4 bytes for each day of the week (Monday to Sunday). For each day first two bytes are interpreted as
     *             start, last two bytes as stop. All values are unsigned big-endian (most significant byte first).
     *             Values are interpreted as minutes since midnight. 0xffff is used to indicate an unset value.
     * @return true if the data could be parsed, false otherwise
     */
    protected boolean parse(byte[] data) {
        if (data.length != 7 * 4)
            return false;
        int[][] tmp = new int[7][2];
        for (int a=0; a<7; a++) {
            for (int b=0; b<2; b++) {
                // Big-endian 16 bits. Example: bytes 0x01 0xE0 give 1*256 + 224 = 480, which is
                // 08:00.
                tmp[a][b] = (data[a * 4 + b * 2] & 0xff) * 256 + (data[a * 4 + b * 2 + 1] & 0xff);
                // 0xffff is mapped to -1 before the range check, so an unset value passes it.
                if (tmp[a][b] == 0xffff)
                    tmp[a][b] = -1;
                // 1440 (24:00) is accepted. A larger value rejects the whole buffer and leaves the
                // current data unchanged.
                if (tmp[a][b] > 24*60) {
                    Log.e(TAG, "parsed invalid value for "+a+" "+tmp[a][b]);
                    return false;
                }
            }
        }
        // Replaced only after all 14 values are valid.
        this.data = tmp;
        return true;
    }

    private byte[] toData() {
        byte[] tmp = new byte[7 * 4];
        for (int a=0; a<7; a++) {
            for (int b=0; b<2; b++) {
                if (data[a][b] == -1) {
                    tmp[a * 4 + b * 2] = (byte) 0xff;
                    tmp[a * 4 + b * 2 + 1] = (byte) 0xff;
                } else {
                    // Inverse of parse. Example: 480 gives 0x01 and 0xE0.
                    tmp[a * 4 + b * 2] = (byte) (data[a][b] / 256);
                    tmp[a * 4 + b * 2 + 1] = (byte) (data[a][b] % 256);
                }
            }
        }
        return tmp;
    }

    private boolean update() {
        Response response = terminal.sendCommand(CommandCode.SetWorkingTimeRanges, toData());
        // Success requires a non-null response with status Success.
        if (response == null || response.status != ResponseStatus.Success) {
            Log.e(TAG, "failed to set workingtimeranges: "+(response == null ? "null" : response.status));
            return false;
        } else {
            return true;
        }
    }

    /**
     * @return Number of minutes since midnight
     */
    public int getStart(DayOfWeek day) {
        // An unset value reads as 0, the same as midnight.
        return data[day.ordinal()][0] == -1 ? 0 : data[day.ordinal()][0];
    }

    /**
     * @return Number of minutes since midnight
     */
    public int getEnd(DayOfWeek day) {
        return data[day.ordinal()][1] == -1 ? 0 : data[day.ordinal()][1];
    }

    public Editor edit() {
        return new Editor();
    }

    public class Editor {
        /**
         * Starts fully unset. commit() fills every slot not set here from the current data.
         */
        final int[][] tmp = new int[][] {
                { -1, -1 }, // Monday
                { -1, -1 }, // Tuesday
                { -1, -1 }, // Wednesday
                { -1, -1 }, // Thursday
                { -1, -1 }, // Friday
                { -1, -1 }, // Saturday
                { -1, -1 }, // Sunday
        };

        public void setStart(DayOfWeek day, int hour, int minute) {
            setValue(day, false, hour, minute);
        }

        public void setEnd(DayOfWeek day, int hour, int minute) {
            setValue(day, true, hour, minute);
        }

        private void setValue(DayOfWeek day, boolean end, int hour, int minute) {
            // The highest value an edit can produce is 23*60+59 = 1439; 1440 comes only from
            // parse.
            if (hour < 0 || hour >= 24 || minute < 0 || minute >= 60)
                throw new IllegalArgumentException();
            tmp[day.ordinal()][end ? 1 : 0] = hour * 60 + minute;
        }

        public boolean commit() {
            for (DayOfWeek day : DayOfWeek.values()) {
                for (int a=0; a<2; a++) {
                    if (tmp[day.ordinal()][a] == -1)
                        tmp[day.ordinal()][a] = data[day.ordinal()][a];
                }
                // Checked after merging, so a new start is compared with the existing end. A day
                // with a start set and the end unset (-1) fails.
                if (tmp[day.ordinal()][0] > tmp[day.ordinal()][1])
                    throw new IllegalStateException("Stop is before Start on "+day);
            }
            // Local values are replaced before sending and stay replaced when update() returns
            // false.
            data = tmp;
            return update();
        }
    }
}
