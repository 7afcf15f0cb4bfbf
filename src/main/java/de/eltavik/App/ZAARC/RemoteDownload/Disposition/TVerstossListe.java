/*
 * Keeps violation records in insertion order through its two methods, clear and addVerstoss;
 * duplicates and null are stored as given.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Disposition;

import java.util.ArrayList;
import java.util.List;

public class TVerstossListe {
    private List<TRecVerstoss> internalList = new ArrayList<>();

    public void clear() {
        internalList.clear();
    }

    public void addVerstoss(TRecVerstoss aVerstoss) {
        internalList.add(aVerstoss);
    }
}
