/*
 * Integer codes for log messages, grouped into a message type, update kinds and transfer outcomes.
 * Values repeat across groups, with 1 appearing in all three, so a code only has meaning together
 * with its group.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Telematik;

public class TZLogMsgItemTypes {
    // *****************************************************************************
    // eLogTyp X
    // *****************************************************************************
    public static final int cLogMsgs_MsgType_DTCOTransRes = 1;

    // *****************************************************************************
    // cLogMsgUpdate X1-X5
    // *****************************************************************************
    public static final int cLogMsgUpdate_RCopy = 1;
    public static final int cLogMsgUpdate_Shutdown = 2;

    // *****************************************************************************
    // cLogMsg_Msg_Transfer X0-X6
    // *****************************************************************************
    public static final int cLogMsg_Msg_Transfer_OK = 0;
    public static final int cLogMsg_Msg_Transfer_Error = 1;
    public static final int cLogMsg_Msg_Transfer_CopyFile = 2;
    public static final int cLogMsg_Msg_Transfer_CheckPort = 3;
    public static final int cLogMsg_Msg_Transfer_ClientParams = 4;
    public static final int cLogMsg_Msg_Transfer_JobReceived = 5;
    /**
     * 99 stands apart from the consecutive transfer codes 0 through 5, of which 0 is the only
     * success value.
     */
    public static final int cLogMsg_Msg_Transfer_Exception = 99;
}
