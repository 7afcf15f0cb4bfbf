/*
 * Declares an empty class with no fields, constructors or methods.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Telematik;

public class TZLogMsgItemClass {
}
