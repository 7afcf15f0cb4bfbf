/*
 * Integer codes for three telematik device types: Trak 9, Klif 10 and Android 6.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Telematik;

public class TZTelematikDeviceTypes
{
    public static final int cTelematikDeviceTypeTrak = 9;
    public static final int cTelematikDeviceTypeKlif = 10;
    public static final int cTelematikDeviceTypeAndroid = 6; // DT 1.5m ...

}
