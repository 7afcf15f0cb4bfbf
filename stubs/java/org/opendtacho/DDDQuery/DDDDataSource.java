/*
 * Stand-in for the card-file reader of org.opendtacho.DDDQuery, which no registry serves: own
 * code written from DispositionActivity's calls. It reads a driver card download, a sequence of
 * EF blocks "FID(2) type(1) length(2) data" (type 0 data, 1 signature), of which it keeps
 * EF Identification (0x0520), EF Driver_Activity_Data (0x0504) and EF Vehicles_Used (0x0505).
 */
package org.opendtacho.DDDQuery;

import org.opendtacho.DDDQuery.internalData.CardData;

public class DDDDataSource {
	private static final int FID_DRIVER_ACTIVITY_DATA = 0x0504;
	private static final int FID_VEHICLES_USED = 0x0505;
	private static final int FID_IDENTIFICATION = 0x0520;

	private short mSrcType;
	private byte[] mSource;
	private CardData mCardData;

	/** 0: a driver card file (the only source type this reader knows) */
	public void setSrcType(short srcType) {
		mSrcType = srcType;
	}

	public void setSource(byte[] source) {
		mSource = source;
	}

	public CardData getCardData() {
		return mCardData;
	}

	/**
	 * @return true when the source is a whole driver card file with its identification
	 */
	public boolean processSource() {
		mCardData = null;
		if (mSrcType != 0 || mSource == null) return false;

		CardData cardData = new CardData();
		boolean identification = false;
		int position = 0;
		while (position + 5 <= mSource.length) {
			int fid = CardData.u16(mSource, position);
			int type = mSource[position + 2];
			int length = CardData.u16(mSource, position + 3);
			position += 5;
			if (position + length > mSource.length) return false;
			if (type == 0) {
				if (fid == FID_IDENTIFICATION) {
					identification = cardData.getEF_Identification().read(mSource, position, length);
				} else if (fid == FID_DRIVER_ACTIVITY_DATA) {
					cardData.getEF_Driver_Activity_Data().getCardDriverActivity().read(mSource, position, length);
				} else if (fid == FID_VEHICLES_USED) {
					cardData.getEF_Vehicles_Used().getCardVehiclesUsed().read(mSource, position, length);
				}
			}
			position += length;
		}
		if (!identification || position != mSource.length) return false;

		mCardData = cardData;
		return true;
	}
}
