/*
 * Holds one TRecWRZ record and orders these objects by its Beginn, so lists of them sort by start
 * time. The constructor allocates the record, so Daten is never null afterwards, and the three
 * flags start false.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Disposition;

//------------------------------------------------------------------------------

public class TObjWRZ implements Comparable<TObjWRZ> {
    // Konstruktoren/Destruktoren =============================================

    public TObjWRZ() {
        this.Daten = new TRecWRZ();
    }

    // Methoden ===============================================================

    public int compareTo(TObjWRZ another) {
        // Compares instead of subtracting, so the long difference cannot overflow the int result;
        // equal starts give 0.
        return (Daten.Beginn < another.Daten.Beginn) ? -1 : (Daten.Beginn > another.Daten.Beginn) ? 1 : 0;
    }

    // Eigenschaften ==========================================================

    public TRecWRZ Daten;

    public boolean Delete;
    public boolean Ausgeglichen;
    public boolean Verkuerzt;
}
