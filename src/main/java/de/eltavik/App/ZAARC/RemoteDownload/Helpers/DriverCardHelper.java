package de.eltavik.App.ZAARC.RemoteDownload.Helpers;

import java.io.UnsupportedEncodingException;

/**
 * Helper class for a driver card.
 *
 */
public class DriverCardHelper {
	
	private Identification mIdentification;
	
	/**
	 * Initializes the class members and instantiates internal variables.
	 */
	public DriverCardHelper() {
		
		mIdentification = new Identification();
	}
	
	/**
	 * Returns driver card identification data.
	 * 
	 * @return the driver card identification data
	 */
	public Identification getIdentification() {
		
		return mIdentification;
	}
	
	/**
	 * Returns true if the buffer was read from a valid driver card, false otherwise.
	 * 
	 * @param buffer - the raw data read from the driver card
	 * @return true if the buffer was read from a valid driver card, false otherwise
	 */
	public boolean read(byte[] buffer) {
		return read(buffer, false);
	}
	
	/**
	 * Returns true if the buffer was read from a valid driver card, false otherwise.
	 * 
	 * @param buffer - the raw data read from the driver card
	 * @param readActivities - currently unused
	 * @return true if the buffer was read from a valid driver card, false otherwise
	 */
	public boolean read(byte[] buffer, boolean readActivities) {
		boolean result = false;
		
		if (buffer.length >= 472) {
			byte[] cardNumberBuffer;
			byte[] cardHolderSurnameBuffer;
			byte[] cardHolderFirstNamesBuffer;
			
			int index = 197;
			cardNumberBuffer = new byte[16];
			System.arraycopy(buffer, index, cardNumberBuffer, 0, cardNumberBuffer.length);
			
			try {
				mIdentification.mCardIdentification.mCardNumber = new String(cardNumberBuffer, "ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			index = 262;
			cardHolderSurnameBuffer = new byte[35];
			System.arraycopy(buffer, index, cardHolderSurnameBuffer, 0, cardHolderSurnameBuffer.length);
			
			try {
				mIdentification.mDriverCardHolderIdentification.mCardHolderName.mHolderSurname = new String(cardHolderSurnameBuffer, "ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			index = 298;
			cardHolderFirstNamesBuffer = new byte[35];
			System.arraycopy(buffer, index, cardHolderFirstNamesBuffer, 0, cardHolderFirstNamesBuffer.length);
			
			try {
				mIdentification.mDriverCardHolderIdentification.mCardHolderName.mHolderFirstNames = new String(cardHolderFirstNamesBuffer, "ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Identification data of a driver card.
	 */
	public class Identification {
		private CardIdentification mCardIdentification;
		private DriverCardHolderIdentification mDriverCardHolderIdentification;
		
		public Identification() {
			mCardIdentification = new CardIdentification();
			mDriverCardHolderIdentification = new DriverCardHolderIdentification();
		}
		
		public CardIdentification getCardIdentification() {
			return mCardIdentification;
		}
		
		public DriverCardHolderIdentification getDriverCardHolderIdentification() {
			return mDriverCardHolderIdentification;
		}
		
		/**
		 * Card identification data (card number).
		 */
		public class CardIdentification {
			private String mCardNumber;
			
			public CardIdentification() {
				mCardNumber = "";
			}

			public String getCardNumber() {
				return mCardNumber;
			}
		}
		
		/**
		 * Identification data of the card holder.
		 */
		public class DriverCardHolderIdentification {
			private CardHolderName mCardHolderName;
			
			public DriverCardHolderIdentification() {
				mCardHolderName = new CardHolderName();
			}
			
			public CardHolderName getCardHolderName() {
				return mCardHolderName;
			}
			
			/**
			 * Returns the card holder name formatted as "surname, first names".
			 */
			public String getCardHolderNameString() {
				return String.format("%s, %s", mCardHolderName.getHolderSurname(), mCardHolderName.getHolderFirstNames());
			}
			
			/**
			 * Surname and first names of the card holder.
			 */
			public class CardHolderName {
				private String mHolderSurname;
				private String mHolderFirstNames;
				
				public CardHolderName() {
					mHolderSurname = "";
					mHolderFirstNames = "";
				}

				public String getHolderSurname() {
					return mHolderSurname;
				}
				
				public String getHolderFirstNames() {
					return mHolderFirstNames;
				}
			}
		}
	}
}
