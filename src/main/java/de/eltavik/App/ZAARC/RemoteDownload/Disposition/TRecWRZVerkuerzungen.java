package de.eltavik.App.ZAARC.RemoteDownload.Disposition;

import java.util.ArrayList;
import java.util.List;

//------------------------------------------------------------------------------

public class TRecWRZVerkuerzungen {
    /**
     * The number of slots InitDispozeiten fills; nothing here stops the list from growing past 5.
     */
    public static final int cMaxWRZVerkuerzungen = 5;

    /**
     * Kept separately from Daten.size(), so the code that fills the list must keep the two in
     * step.
     */
    public int Anzahl;
    public List<TRecWRZ> Daten;

    // Konstruktoren/Destruktoren =============================================

    public TRecWRZVerkuerzungen() {

        Daten = new ArrayList<TRecWRZ>(cMaxWRZVerkuerzungen);
    }
}
