package de.eltavik.App.ZAARC.RemoteDownload.Disposition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helper class for a weekly rest period list.
 *
 */
public class TWRZListe {

	private List<TObjWRZ> internalList = new ArrayList<TObjWRZ>();
	
	/**
	 * Clears the internal list.
	 */
	public void clear() {
		internalList.clear();
	}
	
	/**
	 * Returns the number of entries in the internal list.
	 * 
	 * @return the number of entries in the internal list
	 */
	public int size() {
		return internalList.size();
	}
	
	/**
	 * Returns a weekly rest period (WRZ) instance at the specified position in the internal list.
	 * 
	 * @param index - the index of the weekly rest period (WRZ) instance to return
	 * @return a weekly rest period (WRZ) instance at the specified index in the internal list
	 */
	public TObjWRZ getWRZAtIndex(int index) {
		
		if (index < 0 || index > internalList.size() - 1) {
			return null;
		}
		
		return internalList.get(index);
	}
	
	/**
	 * Returns the weekly rest period (WRZ) instance from the internal list with the given begin value.
	 * 
	 * @param aBeginn - the begin value to search for
	 * @return a weekly rest period (WRZ) instance with the given begin value, or null if none was found
	 */
	public TObjWRZ getWRZ(long aBeginn) {
		TObjWRZ wrz = null;

		for (TObjWRZ o : internalList) {
			
			if (o.Daten.Beginn == aBeginn) {
				wrz = o;
				break;
			}
		}
		
		return wrz;
	}
	
	/**
	 * Adds the specified weekly rest period (WRZ) instance to the internal list.
	 * 
	 * @param aWRZ - the weekly rest period (WRZ) instance to add to the list
	 */
	public void addWRZ(TObjWRZ aWRZ) {
		addWRZ(aWRZ.Daten.Beginn, aWRZ);
	}

	/**
	 * Adds the given weekly rest period (WRZ) instance to the internal list
	 * unless an entry with the specified begin value already exists.
	 * 
	 * @param aBeginn - the begin value of the weekly rest period (WRZ)
	 * @param aWRZ - the weekly rest period (WRZ) instance
	 */
	public void addWRZ(long aBeginn, TObjWRZ aWRZ) {
		
		if (getWRZ(aBeginn) == null) {
			internalList.add(aWRZ);
			Collections.sort(internalList);
		}
	}
	
	/**
	 * Deletes the weekly rest period (WRZ) instance at the given position in the internal list.
	 * 
	 * @param index - the index of the entry to be deleted
	 */
	public void deleteAtIndex(int index) {
		
		if (index >= 0 && index <= internalList.size() - 1) {
			internalList.remove(index);
		}
	}
}
