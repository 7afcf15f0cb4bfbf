/*
 * Integer codes for the SimpleRequest exchange: result codes, client IP modes and the numbered
 * methods a request can name. Method values run from 0 to 29, with no constant using 15. They are
 * not declared in numeric order: 17 comes before 16.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Telematik;

public class TZSvcSimpleRequestTypes {
    // *****************************************************************************
    // OpalInfo
    // *****************************************************************************

    /*
     * Executive Directives
     */
    public static final int cSRCResultOK = 0;
    /**
     * 0 signals success and 255, the largest value one unsigned byte can hold, signals general
     * failure; no result codes lie between them.
     */
    public static final int cSRCResultGeneralFail = 255;

    /**
     * Client IP modes are consecutive from 0 to 3, with 0 reserved for an unknown mode.
     */
    public static final int eSvcClientIPModeUnknown = 0;
    public static final int eSvcClientIPModeFix = 1;
    public static final int eSvcClientIPModeVariable = 2;
    public static final int eSvcClientIPModeRedirect = 3;

    /*
     * Set of enumerated Methods (Functions) valid for SimpleRequest
     */
    public static final int cSRSMethodEndSession = 0;
    /**
     * Method codes 0 through 14 are contiguous, and 0 ends the session rather than naming an
     * operation.
     */
    public static final int cSRSMethodGetJobsAndClientParams = 1; // (1)
    public static final int cSRSMethodGetClientParams = 2; // (1)
    public static final int cSRSMethodGetUpdateTimestamp = 3;
    public static final int cSRSMethodOpenCardReader = 4; // (1)
    public static final int cSRSMethodSendToCardReader = 5; // (1)
    public static final int cSRSMethodCloseCardReader = 6; // (1)
    public static final int cSRSMethodLoginID = 7; // (1)




    public static final int cSRSMethodSendDTCData = 8; // (1) - (Behandlungen + Friends + Events)
    public static final int cSRSMethodSendGPS = 9; // (1)
    public static final int cSRSMethodSendIO = 10; // (1) - TZCoIODataFilesClass.SaveIO_24aFormatLog => (Behandlungen + Friends + Events + GPS)
    public static final int cSRSMethodSendDTCFile = 11; // (1)
    public static final int cSRSMethodSendLogText = 12; // (1)
    public static final int cSRSMethodSendLogMsgs = 13; // (1) - (Behandlungen + Friends + Events + GPS)




    public static final int cSRSMethodPing = 14; // (1)
    /**
     * Declared ahead of 16, so the list in order reads 14, 17, 16, 18. A lookup must go by value,
     * not position.
     */
    public static final int cSRSMethodTeleDataExt = 17; // (1)
    public static final int cSRSMethodSendTeleDataBundle = 16; // (1) - (Daten) - lesen bis Bundle leer
    public static final int cSRSMethodRequestMsgs = 18; // (1)
    public static final int cSRSMethodAckMsgs = 19; // (1) - TZCoIODataFilesClass.ACKIO_24aFormatLog => (Behandlungen + Friends + Events + GPS)
    public static final int cSRSMethodSendMsgs = 20; // (1)




    /**
     * From here the trailing tags change from (1) to (2.0), (2.1) and later, while values climb by
     * one without gaps up to 29.
     */
    public static final int cSRSMethodLogout = 21; // (2.0) - UserName / Password / ClientIP (VarChar) => TUserDeviceID (Integer)
    public static final int cSRSMethodSendCAN = 22; // (2.0) - ClientID (TUserDeviceID) / CAN Daten (VARCHAR(2048))
    public static final int cSRSMethodSendCurrentValues = 23; // (2.0) - ClientID (TUserDeviceID) / Stamp (LongInt) / GPS Daten (VARCHAR(256)) / IO Daten (VARCHAR(2048))




    public static final int cSRSMethodRequestDateTime = 24; // (2.1)
    public static final int cSRSMethodRequestUpdateVersion = 25; // (2.1)
    public static final int cSRSMethodRequestUpdateScript = 26; // (2.1)
    public static final int cSRSMethodRequestUpdateFile = 27; // (2.1)




    public static final int cSRSMethodRequestClientName = 28; // (2.2)




    public static final int cSRSMethodSendStatData = 29; // (2.3)
}
