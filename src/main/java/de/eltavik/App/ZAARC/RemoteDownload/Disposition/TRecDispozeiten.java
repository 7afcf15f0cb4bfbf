/*
 * Groups the result records of one evaluation. Each sub-record is created with the object, so
 * callers can fill them in place without null checks.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Disposition;

//------------------------------------------------------------------------------

public class TRecDispozeiten {

    public TRecTaetigkeit LtzTaetigkeit = new TRecTaetigkeit();

    public long PrognoseBis;

    public TRecLZBDaten LZBDaten = new TRecLZBDaten();
    public TRecTRZDaten TRZDaten = new TRecTRZDaten();
    public TRecTLZDaten TLZDaten = new TRecTLZDaten();
    public TRecWRZDaten WRZDaten = new TRecWRZDaten();
    public TRecWLZDaten WLZDaten = new TRecWLZDaten();

    public TRecWRZVerkuerzungen WRZVerkuerzungen = new TRecWRZVerkuerzungen();
}
