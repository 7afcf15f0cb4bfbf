/*
 * Parses a vehicle overview record out of a raw byte array, where every field sits at a fixed
 * offset, and keeps the decoded values in a nested Overview object. read() is the only code that
 * writes these values. It checks the array length, then copies each field from its offset,
 * decoding text as ISO-8859-1 and widening each 4-byte big-endian time value to an unsigned long.
 * Callers reach the values through getOverview() and the getters. Before a successful read, every
 * getter returns an empty string or zero.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Helpers;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class VehicleHelper {
    /*
     * static constants
     */
    private final static String TAG = VehicleHelper.class.getSimpleName();
    private static final boolean D = false;
    /*
     * class: Overview
     */
    public class Overview {
        /*
         * vehicle identification number (VIN)
         */
        private String mVehicleIdentificationNumber = "";

        public String getVehicleIdentificationNumber() {
            return this.mVehicleIdentificationNumber;
        }

        /*
         * vehicle identification registration
         */
        public class VehicleIdentificationRegistration {
            /*
             * vehicle registration (VRN)
             */
            private String mVehicleRegistrationNumber = "";

            public String getVehicleRegistrationNumber() {
                return this.mVehicleRegistrationNumber;
            }
        }
        private VehicleIdentificationRegistration mVehicleIdentificationRegistration = new VehicleIdentificationRegistration();

        public VehicleIdentificationRegistration getVehicleIdentificationRegistration() {
            return this.mVehicleIdentificationRegistration;
        }

        /*
         * current date + time
         */
        private long mCurrentDateTime = 0;

        public long getCurrentDateTime() {
            return mCurrentDateTime;
        }

        /*
         * vehicle downloadable period
         */
        public class VuDownloadablePeriod {
            /**
             * Holds an unsigned 32-bit value widened into a long, so it ranges from 0 to
             * 4294967295 and is never negative.
             */
            private long mMinDownloadableTime = 0;
            private long mMaxDownloadableTime = 0;

            public long getMinDownloadableTime() {
                return mMinDownloadableTime;
            }

            public long getMaxDownloadableTime() {
                return mMaxDownloadableTime;
            }
        }
        private VuDownloadablePeriod mVuDownloadablePeriod = new VuDownloadablePeriod();

        public VuDownloadablePeriod getVuDownloadablePeriod() {
            return mVuDownloadablePeriod;
        }

        /*
         * card slots status
         */
        private byte mCardSlotsStatus = 0;

        /**
         * Returns the raw byte. Java bytes are signed, so status values of 0x80 and above come
         * back negative; mask with 0xFF to get 0..255.
         */
        public byte getCardSlotsStatus() {
            return mCardSlotsStatus;
        }

        /*
         * VuDownloadActivityData
         */
        public class VuDownloadActivityData {
            private long mDownloadingTime = 0;

            public long getDownloadingtime() {
                return mDownloadingTime;
            }
        }
        private VuDownloadActivityData mVuDownloadActivityData = new VuDownloadActivityData();

        public VuDownloadActivityData getVuDownloadActivityData() {
            return this.mVuDownloadActivityData;
        }
    }
    /**
     * Created once and never reassigned, so getOverview never returns null and a held reference
     * reflects later reads.
     */
    private Overview mOverview = new Overview();

    public Overview getOverview() {
        return this.mOverview;
    }

    /*
     * member methods
     */
    public boolean read(byte[] buffer) {
        // Returns false without touching any Overview field when the buffer is too short, and true
        // once every field has been copied.
        boolean result = false;

        // The last field starts at 435 and is 4 bytes long, so 435 + 4 = 439 bytes keep every
        // arraycopy in bounds.
        if (buffer.length < 439) return result;

        // Each field reassigns bufferPosition to an absolute offset, so the running increments
        // never carry over from one field to the next.
        int bufferPosition = 0;

        /*
         * Vehicles OverviewBlock @ 390
         */
        bufferPosition = 390;

        /*
         * VIN vehicleIdentificationNumber[17]
         */
        byte[] vehicleIdentificationNumberBuffer = new byte[17];
        // Copies bytes 390 through 406. ISO-8859-1 maps each byte to one char, so the VIN is
        // always 17 characters, padding included.
        System.arraycopy(buffer, bufferPosition, vehicleIdentificationNumberBuffer, 0, vehicleIdentificationNumberBuffer.length);
        bufferPosition += vehicleIdentificationNumberBuffer.length;
        try {
            mOverview.mVehicleIdentificationNumber = new String(vehicleIdentificationNumberBuffer, "ISO-8859-1");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        /*
         * VRN vehicleRegistrationNumber
         */
        bufferPosition = 409;
        // Starts at 409 rather than at 407, where the VIN ends, so bytes 407 and 408 are skipped.
        // The 13 bytes cover offsets 409 through 421.
        byte[] vehicleRegistrationNumberBuffer = new byte[13];
        System.arraycopy(buffer, bufferPosition, vehicleRegistrationNumberBuffer, 0, vehicleRegistrationNumberBuffer.length);
        bufferPosition += vehicleRegistrationNumberBuffer.length;
        try {
            mOverview.mVehicleIdentificationRegistration.mVehicleRegistrationNumber = new String(vehicleRegistrationNumberBuffer, "ISO-8859-1");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        /*
         * CurrentDataTime
         */
        bufferPosition = 422;
        byte[] currentDateTimeBuffer = new byte[8];
        // Copying into index 4 of a zeroed 8-byte array leaves the high four bytes zero, and
        // ByteBuffer reads big-endian by default. The result is the 4 source bytes as an unsigned
        // number: for example, bytes 80 00 00 00 become 2147483648, not a negative int.
        System.arraycopy(buffer, bufferPosition, currentDateTimeBuffer, 4, 4); // widen TimeReal (4 bytes) to an 8-byte long
        bufferPosition += 4;
        ByteBuffer currentDateTimeByteBuffer = ByteBuffer.wrap(currentDateTimeBuffer);
        mOverview.mCurrentDateTime = currentDateTimeByteBuffer.getLong();

        /*
         * VuDownloadablePeriod mMinDownloadableTime
         */
        bufferPosition = 426;
        byte[] minDownloadableTimeBuffer = new byte[8];
        // Same decoding as the current time. Offsets 426–429 hold the minimum and 430–433 the
        // maximum.
        System.arraycopy(buffer, bufferPosition, minDownloadableTimeBuffer, 4, 4); // widen TimeReal (4 bytes) to an 8-byte long
        bufferPosition += 4;
        ByteBuffer minDownloadableTimeByteBuffer = ByteBuffer.wrap(minDownloadableTimeBuffer);
        mOverview.mVuDownloadablePeriod.mMinDownloadableTime = minDownloadableTimeByteBuffer.getLong();

        /*
         * VuDownloadablePeriod mMaxDownloadableTime
         */
        bufferPosition = 430;
        byte[] maxDownloadableTimeBuffer = new byte[8];
        System.arraycopy(buffer, bufferPosition, maxDownloadableTimeBuffer, 4, 4); // widen TimeReal (4 bytes) to an 8-byte long
        bufferPosition += 4;
        ByteBuffer maxDownloadableTimeByteBuffer = ByteBuffer.wrap(maxDownloadableTimeBuffer);
        mOverview.mVuDownloadablePeriod.mMaxDownloadableTime = maxDownloadableTimeByteBuffer.getLong();

        /*
         * CardSlotsStatus
         * Tachoschacht 0-1 (Fahrerkarte / Arbeitgeberkarte)
         */
        bufferPosition = 434;
        byte cardSlotsStatus = buffer[bufferPosition];
        bufferPosition += 1;
        mOverview.mCardSlotsStatus = cardSlotsStatus;

        /*
         * VuDownloadActivityData
         */
        bufferPosition = 435;
        byte[] downloadingTimeBuffer = new byte[8];
        // Last field, at offsets 435–438; its end sets the 439-byte minimum length.
        System.arraycopy(buffer, bufferPosition, downloadingTimeBuffer, 4, 4); // widen TimeReal (4 bytes) to an 8-byte long
        bufferPosition += 4;
        ByteBuffer downloadingTimeByteBuffer = ByteBuffer.wrap(downloadingTimeBuffer);
        mOverview.mVuDownloadActivityData.mDownloadingTime = downloadingTimeByteBuffer.getLong();

        result = true;
        return result;
    }
}
