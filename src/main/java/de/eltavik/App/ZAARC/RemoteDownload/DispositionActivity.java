/*
 * Reads a driver card file whose path arrives in the "cardFilePath" intent extra, parses it with
 * DDDDataSource and fills the layout's text views with the holder's name, card number, last
 * vehicle and computed driving and rest times. onCreate holds the whole pipeline: the file bytes
 * feed the parser, each daily activity record is cut into timed events added to a
 * TObjZeitdispositionInfos, TObjZeitdisposition.Check() evaluates them, and getDispoZeiten()
 * supplies the displayed values. Times are Unix seconds throughout and become text through the two
 * formatting helpers, which honour the UTC preference read at start. A missing intent, extra, path
 * or file, or a read error, ends in a modal dialog that closes the activity.
 */
package de.eltavik.App.ZAARC.RemoteDownload;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.TextView;

import de.eltavik.App.ZAARC.RemoteDownload.Disposition.TObjZeitdisposition;
import de.eltavik.App.ZAARC.RemoteDownload.Disposition.TObjZeitdispositionInfos;
import de.eltavik.App.ZAARC.RemoteDownload.Disposition.TRecDispozeiten;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import org.opendtacho.DDDQuery.DDDDataSource;
import org.opendtacho.DDDQuery.internalData.DataTypes.ActivityChangeInfo;
import org.opendtacho.DDDQuery.internalData.DataTypes.CardActivityDailyRecord;
import org.opendtacho.DDDQuery.internalData.DataTypes.CardVehicleRecord;

public class DispositionActivity extends Activity {
    private final static String TAG = "DispositionActivity";
    private final static boolean D = false;

    private SharedPreferences mSharedPreferences;

    /**
     * Read once in onCreate; when true, date-time strings are formatted in UTC, otherwise in the
     * device's default zone. Durations are not affected.
     */
    private boolean mTimeInUTC;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_disposition);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to false when the preference has never been stored.
        mTimeInUTC = mSharedPreferences.getBoolean("preference_key_dispositionSettings_timeInUTC", false);

        // Set up the action bar.
        setupActionBar();

        // Get the cardfilePath from the extras
        Intent intent = getIntent();
        // Each of the four nested checks falls through to showFileNotFoundDialog, so a missing
        // intent, bundle, path or file all show the same message.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String filePath = extras.getString("cardFilePath");
                if (filePath != null) {
                    File cardFile = new File(filePath);
                    if (cardFile.exists()) {
                        // Read the file into a fileinputstream

                        FileInputStream fis = null;
                        try {
                            fis = new FileInputStream(cardFile);
                            byte[] cardFileArray = new byte[(int)cardFile.length()]; // Meh int Cast, no can do
                                                                                     // better
                            fis.read(cardFileArray);
                            // Source type 0 with the raw file bytes; processSource must succeed
                            // before any getCardData call below.
                            DDDDataSource ddd = new DDDDataSource();
                            ddd.setSrcType((short)0);
                            ddd.setSource(cardFileArray);
                            
                            // When parsing fails no dialog is shown and the views keep their
                            // layout defaults.
                            if (ddd.processSource()) {
                            	TextView driverNameTextView = findViewById(R.id.driverNameTextView);
                            	// Shown as "surname, first names", each trimmed of padding.
                            	driverNameTextView.setText(String.format("%s, %s",
                            							   ddd.getCardData().getEF_Identification().getDriverCardHolderIdentification().getCardHolderName().getHolderSurname().getNameString().trim(),
                            							   ddd.getCardData().getEF_Identification().getDriverCardHolderIdentification().getCardHolderName().getHolderFirstNames().getNameString().trim()));

                            	TextView driverCardNumberTextView = findViewById(R.id.driverCardNumberTextView);
                            	driverCardNumberTextView.setText(ddd.getCardData().getEF_Identification().getCardIdentification().getCardNumber().getDriverIdentification());

                            	// With an empty vector the vehicle view is left untouched.
                            	int noOfCardVehicleRecords = ddd.getCardData().getEF_Vehicles_Used().getCardVehiclesUsed().getCardVehicleRecords().size();
                            	if (noOfCardVehicleRecords > 0) {
                            		// The last element of the vector is the one displayed.
                            		CardVehicleRecord cvr = ddd.getCardData().getEF_Vehicles_Used().getCardVehiclesUsed().getCardVehicleRecords().elementAt(noOfCardVehicleRecords - 1);
                            		
                            		TextView vehicleRegistrationIdentificationTextView = findViewById(R.id.vehicleRegistrationIdentificationTextView);
                            		vehicleRegistrationIdentificationTextView.setText(cvr.getVehicleRegistration().getVehicleRegistrationNumber().getVehicleRegNumberString().trim());
                            	}

                            	TObjZeitdispositionInfos objZeitdispositionInfos = new TObjZeitdispositionInfos();
                            	Vector<CardActivityDailyRecord> cardActivityDailyRecords = ddd.getCardData().getEF_Driver_Activity_Data().getCardDriverActivity().getActivityDailyRecords();
                            	// The outer index i is also used below to tell whether a day is
                            	// the final record.
                            	for (int i = 0; i < cardActivityDailyRecords.size(); i++) {
                            		CardActivityDailyRecord cardActivityDailyRecord = cardActivityDailyRecords.get(i);
                            		
                            		// Start of the record's day in seconds; the change times below
                            		// are minute offsets from it.
                            		long activityRecordTime = cardActivityDailyRecord.getActivityRecordDate().getTimeReal();
                            		
                            		Vector<ActivityChangeInfo> activityChangeInfos = cardActivityDailyRecord.getActivityChangeInfo();
                            		for (int j = 0; j < activityChangeInfos.size(); j++) {
                            			ActivityChangeInfo aci = activityChangeInfos.get(j);
                            			ActivityChangeInfo nextAci = null;
                            			// nextAci stays null for the last change of a day.
                            			if (j < activityChangeInfos.size() - 1) {
                            				nextAci = activityChangeInfos.get(j + 1);
                            			}
                            			// Example: with day start T, a change at 480 min begins at
                            			// T + 28,800 s; if the next change is at 600 min, it ends
                            			// at T + 36,000 s.
                            			long eventBegin = activityRecordTime + aci.getTime() * 60;
                            			long eventEnd;
                            			if (nextAci == null) {
                            				// The last change of any day except the final record
                            				// runs until T + 86,400, the next midnight; on the
                            				// final record it becomes a zero-length event with end
                            				// equal to begin.
                            				if (i < cardActivityDailyRecords.size() - 1) {
                            					eventEnd = activityRecordTime + 24 * 60 * 60;
                            				} else {
                            					eventEnd = eventBegin;
                            				}
                            			} else {
                            				eventEnd = activityRecordTime + nextAci.getTime() * 60;
                            			}
                            			// Events are added in card order, day by day, as signed
                            			// data.
                            			objZeitdispositionInfos.AddEvent(eventBegin, eventEnd, aci.getActivity(), aci.getDrivingStatus(), TObjZeitdispositionInfos.TzdspHerkunft_Signiert);
                            		}
                            	}

                            	// The collected events are evaluated by Check(), and
                            	// getDispoZeiten() is read only after that call.
                            	TObjZeitdisposition zeitdisposition = new TObjZeitdisposition(objZeitdispositionInfos);
                            	zeitdisposition.Check();
                            	TRecDispozeiten dispoZeiten = zeitdisposition.getDispoZeiten();

                            	// A Typ of -1 is treated as no last activity, so the "activities
                            	// until" view is left as is.
                            	if (dispoZeiten.LtzTaetigkeit.Typ != -1) {
                            		TextView activitiesUntilTextView = findViewById(R.id.activitiesUntilTextView);
                            		activitiesUntilTextView.setText(unixTimeToDateTimeString(dispoZeiten.LtzTaetigkeit.Ende));
                            	}

                            	// Begin and duration of the current drive time section are shown
                            	// only while it is active.
                            	if (dispoZeiten.LZBDaten.Aktiv) {
                            		TextView driveTimeSectionBeginTextView = findViewById(R.id.driveTimeSectionBeginTextView);
                            		driveTimeSectionBeginTextView.setText(unixTimeToDateTimeString(dispoZeiten.LZBDaten.Beginn));
                            		
                            		TextView driveTimeSectionDurationTextView = findViewById(R.id.driveTimeSectionDurationTextView);
                            		// Durations go through unixTimeToTimeString, points in time
                            		// through unixTimeToDateTimeString.
                            		driveTimeSectionDurationTextView.setText(unixTimeToTimeString(dispoZeiten.LZBDaten.Dauer));
                            	}
                            	// The remaining drive time is shown whether or not a section is
                            	// active, unlike its begin, duration and minimum break.
                            	TextView driveTimeSectionTimeLeftTextView = findViewById(R.id.driveTimeSectionTimeLeftTextView);
                        		driveTimeSectionTimeLeftTextView.setText(unixTimeToTimeString(dispoZeiten.LZBDaten.RestLZ));
                        		if (dispoZeiten.LZBDaten.Aktiv) {
                        			TextView driveTimeSectionMinimumPauseTextView = findViewById(R.id.driveTimeSectionMinimumPauseTextView);
                        			driveTimeSectionMinimumPauseTextView.setText(unixTimeToTimeString(dispoZeiten.LZBDaten.MinDauerUB));
                        		}

                        		if (dispoZeiten.TLZDaten.Aktiv) {
                        			TextView dailyDriveTimeBeginTextView = findViewById(R.id.dailyDriveTimeBeginTextView);
                        			dailyDriveTimeBeginTextView.setText(unixTimeToDateTimeString(dispoZeiten.TLZDaten.Beginn));
                        		}
                        		TextView dailyDriveTimeLeftTextView = findViewById(R.id.dailyDriveTimeLeftTextView);
                        		// Daily drive time follows the same pattern: the remainder always,
                        		// the begin and permitted maximum only while active.
                        		dailyDriveTimeLeftTextView.setText(unixTimeToTimeString(dispoZeiten.TLZDaten.RestLZ));
                        		if (dispoZeiten.TLZDaten.Aktiv) {
                        			TextView dailyDriveTimeMaxDurationTextView = findViewById(R.id.dailyDriveTimeMaxDurationTextView);
                        			dailyDriveTimeMaxDurationTextView.setText(unixTimeToTimeString(dispoZeiten.TLZDaten.LZZulaessig));
                        		}

                        		TextView weeklyDriveTimeActualTextView = findViewById(R.id.weeklyDriveTimeActualTextView);
                        		// The weekly figures for the current week, the double week and the
                        		// remainder are all shown unconditionally.
                        		weeklyDriveTimeActualTextView.setText(unixTimeToTimeString(dispoZeiten.WLZDaten.LZAktWoche));

                        		TextView twoWeekDriveTimeActualTextView = findViewById(R.id.twoWeekDriveTimeActualTextView);
                        		twoWeekDriveTimeActualTextView.setText(unixTimeToTimeString(dispoZeiten.WLZDaten.LZDoppelwoche));

                        		TextView weeklyDriveTimeLeftTextView = findViewById(R.id.weeklyDriveTimeLeftTextView);
                        		weeklyDriveTimeLeftTextView.setText(unixTimeToTimeString(dispoZeiten.WLZDaten.RestLZ));

                        		// The six daily rest views are filled only when a last daily rest
                        		// exists.
                        		if (dispoZeiten.TRZDaten.LtzRZVorhanden) {
                        			TextView lastDailyRestTimeBeginTextView = findViewById(R.id.lastDailyRestTimeBeginTextView);
                        			lastDailyRestTimeBeginTextView.setText(unixTimeToDateTimeString(dispoZeiten.TRZDaten.LtzRZBeginn));

                        			TextView lastDailyRestTimeEndTextView = findViewById(R.id.lastDailyRestTimeEndTextView);
                        			lastDailyRestTimeEndTextView.setText(unixTimeToDateTimeString(dispoZeiten.TRZDaten.LtzRZEnde));

                        			TextView lastDailyRestTimeDurationTextView = findViewById(R.id.lastDailyRestTimeDurationTextView);
                        			lastDailyRestTimeDurationTextView.setText(unixTimeToTimeString(dispoZeiten.TRZDaten.LtzRZDauer));

                        			TextView nextDailyRestTimeLatestBeginTextView = findViewById(R.id.nextDailyRestTimeLatestBeginTextView);
                        			nextDailyRestTimeLatestBeginTextView.setText(unixTimeToDateTimeString(dispoZeiten.TRZDaten.NaechsteRZBis));

                        			TextView nextDailyRestTimeMinimumDurationTextView = findViewById(R.id.nextDailyRestTimeMinimumDurationTextView);
                        			nextDailyRestTimeMinimumDurationTextView.setText(unixTimeToTimeString(dispoZeiten.TRZDaten.NaechsteRZDauer));

                        			TextView nextDailyRestTimeDifferenceTextView = findViewById(R.id.nextDailyRestTimeDifferenceTextView);
                        			// The gap in seconds between the end of the last activity and
                        			// the latest start of the next daily rest; for example, 7,200
                        			// s shows as 02:00.
                        			nextDailyRestTimeDifferenceTextView.setText(unixTimeToTimeString(dispoZeiten.TRZDaten.NaechsteRZBis - dispoZeiten.LtzTaetigkeit.Ende)); 
                        		}

                        		// The last weekly rest's begin, end and duration are shown only
                        		// while the weekly rest data is active.
                        		if (dispoZeiten.WRZDaten.Aktiv) {
                        			TextView lastWeeklyRestTimeBeginTextView = findViewById(R.id.lastWeeklyRestTimeBeginTextView);
                        			lastWeeklyRestTimeBeginTextView.setText(unixTimeToDateTimeString(dispoZeiten.WRZDaten.LtzRZBeginn));

                        			TextView lastWeeklyRestTimeEndTextView = findViewById(R.id.lastWeeklyRestTimeEndTextView);
                        			lastWeeklyRestTimeEndTextView.setText(unixTimeToDateTimeString(dispoZeiten.WRZDaten.LtzRZEnde));

                        			TextView lastWeeklyRestTimeDurationTextView = findViewById(R.id.lastWeeklyRestTimeDurationTextView);
                        			lastWeeklyRestTimeDurationTextView.setText(unixTimeToTimeString(dispoZeiten.WRZDaten.LtzRZDauer));                       			
                        		}
                            }
                        } catch (FileNotFoundException e) {
                            // A vanished file and a read error lead to the same dialog.
                            e.printStackTrace();
                            showFileNotFoundDialog();
                        } catch (IOException e) {
                            e.printStackTrace();
                            showFileNotFoundDialog();
                        } finally {
                            // Runs on every path once the stream was opened; a failure while
                            // closing is only logged.
                            if (fis != null) {
                                try {
                                    fis.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        showFileNotFoundDialog();
                    }
                } else {
                    showFileNotFoundDialog();
                }
            } else {
                showFileNotFoundDialog();
            }
        } else {
            showFileNotFoundDialog();
        }
    }

    private void showFileNotFoundDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("Fehler");
        dialogBuilder
                .setMessage("Die Fahrerkartendatei wurde nicht gefunden");
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        Dialog fileNotFoundDialog = dialogBuilder.create();
        // Neither the back key nor a touch outside dismisses the dialog; only OK, which finishes
        // the activity, closes it.
        fileNotFoundDialog.setCancelable(false);
        fileNotFoundDialog.setCanceledOnTouchOutside(false);

        fileNotFoundDialog.show();
    }

    /**
     * Set up the {@link android.app.ActionBar}.
     */
    private void setupActionBar() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity in the task to the front
                // and removes the activities above it, including this one, instead of stacking a
                // new copy.
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @SuppressLint("SimpleDateFormat")
    private String unixTimeToDateTimeString(long unixTime) {
        // Date expects milliseconds, so the seconds are multiplied by 1000.
        Date date = new Date(unixTime * 1000);
        // Two-digit day, month and year, then the time in 24-hour form.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy HH:mm");
        if (mTimeInUTC) {
        	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return sdf.format(date);
    }
    
    private String unixTimeToTimeString(long unixTime) {
        // Treats the value as a duration split into hours and minutes, and leftover seconds are
        // dropped; for example, 5,430 s gives hours 1 and minutes (5,430 - 3,600) / 60 = 30.
        int hours = (int)(unixTime / 3600);
        int minutes = (int)((unixTime - hours * 3600) / 60);
        // %2s pads to width two with spaces that then become zeros, so 1 and 30 give "01:30";
        // hours of three or more digits, such as 100, print unpadded.
        return String.format("%2s:%2s", hours, minutes).replace(' ', '0');
    }
}
