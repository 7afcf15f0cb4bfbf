/*
 * Both setters have empty bodies; calling them stores or changes nothing.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Telematik;

public class TZLogMsgFieldClass {
    public void setAsByte(int value) {
    }

    public void setAsLong(long value) {
    }
}
