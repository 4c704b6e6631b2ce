/*
 * Holds one received frame's hex text and its arrival time as public fields.
 */
package quarero.redo.ble8.readwrite2;

import java.util.Date;

/**
 * One received frame: its hex text and the time it arrived.
 */
public class Receive {

    public String content;
    public Date date;
}
