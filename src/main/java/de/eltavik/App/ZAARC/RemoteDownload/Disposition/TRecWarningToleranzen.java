/*
 * Five tolerance values that InitWarningToleranzen sets on every Init; they are 0 before that.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Disposition;

//------------------------------------------------------------------------------

public class TRecWarningToleranzen {
    public long LZB;
    public long TLZ;
    public long TRZ;
    public long WRZ;
    public long WLZ;
}
