/*
 * Runs an Android started service that, for each bonded Bluetooth device the helper reports as
 * compatible, opens a TCP connection to a server and identifies itself with that device's type and
 * normalized id. It then pulls client parameters and jobs whenever the server's update timestamp
 * is newer than the one stored locally, and uploads the log messages stored for the device.
 * onStartCommand only posts a message carrying the start id, and ServiceHandler.handleMessage does
 * all the work on a background HandlerThread, so runs never overlap. All helper methods share the
 * single connection in mReq and the data sources, which stay open only for the length of one
 * handleMessage run. For each device the steps run in this order: openSocket, loginRequest,
 * sendLoginId, receiveJobsAndClientParameters, sendTransferResults, logoutRequest, closeSocket.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Schedulers;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import de.eltavik.App.ZAARC.RemoteDownload.Data.ClientParameter;
import de.eltavik.App.ZAARC.RemoteDownload.Data.ClientParametersDataSource;
import de.eltavik.App.ZAARC.RemoteDownload.Data.Job;
import de.eltavik.App.ZAARC.RemoteDownload.Data.JobsDataSource;
import de.eltavik.App.ZAARC.RemoteDownload.Data.LogMessage;
import de.eltavik.App.ZAARC.RemoteDownload.Data.LogMessageField;
import de.eltavik.App.ZAARC.RemoteDownload.Data.LogMessageFieldsDataSource;
import de.eltavik.App.ZAARC.RemoteDownload.Data.LogMessagesDataSource;
import de.eltavik.App.ZAARC.RemoteDownload.Data.Synchronisation;
import de.eltavik.App.ZAARC.RemoteDownload.Data.SynchronisationsDataSource;
import de.eltavik.App.ZAARC.RemoteDownload.Helpers.BluetoothDeviceHelper;
import de.eltavik.App.ZAARC.RemoteDownload.Helpers.ByteHelper;
import de.eltavik.App.ZAARC.RemoteDownload.Helpers.IntHelper;
import de.eltavik.App.ZAARC.RemoteDownload.Telematik.TZLogMsgItemTypes;
import de.eltavik.App.ZAARC.RemoteDownload.Telematik.TZSvcSimpleRequestClass;
import de.eltavik.App.ZAARC.RemoteDownload.Telematik.TZSvcSimpleRequestTypes;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;

public class JobSynchronizationScheduler extends Service {
	/**
	 * Compile-time switch that gates every debug log call in this class; setting it to false
	 * removes the logging but changes no behaviour.
	 */
	public static final boolean D = true;
	public static final String TAG = JobSynchronizationScheduler.class.getName();
	private ServiceHandler mServiceHandler;
	private BluetoothDeviceHelper mBluetoothDeviceHelper;
	/**
	 * Current server connection, shared by all ServiceHandler helpers; openSocket replaces it for
	 * each device, and it is only usable between openSocket and closeSocket.
	 */
	private TZSvcSimpleRequestClass mReq;
	private SynchronisationsDataSource mSynchronisationsDataSource;
	private ClientParametersDataSource mClientParametersDataSource;
	private JobsDataSource mJobsDataSource;
	private LogMessagesDataSource mLogMessagesDataSource;
	private LogMessageFieldsDataSource mLogMessageFieldsDataSource;

	@Override
	public void onCreate() {	
		if(D) Log.d(TAG, "onCreate");	
		
		mBluetoothDeviceHelper = new BluetoothDeviceHelper();
		mSynchronisationsDataSource = new SynchronisationsDataSource( this );
		mClientParametersDataSource = new ClientParametersDataSource( this );
		mJobsDataSource = new JobsDataSource( this );
		mLogMessagesDataSource = new LogMessagesDataSource( this );
		mLogMessageFieldsDataSource = new LogMessageFieldsDataSource( this );
		
		// A dedicated background-priority looper thread keeps the blocking socket and database
		// work off the main thread, which runs onStartCommand.
		HandlerThread thread = new HandlerThread( "JobSynchronizationServiceHandlerThread", Process.THREAD_PRIORITY_BACKGROUND );
		thread.start();
		
		Looper serviceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(serviceLooper);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(D) Log.d(TAG, "onStartCommand");
		
		// The start id travels in arg1 so that handleMessage can pass it to stopSelf when its run
		// is finished.
		Message msg = mServiceHandler.obtainMessage();
		msg.arg1 = startId;
		mServiceHandler.sendMessage(msg);
		
		// START_STICKY asks the system to recreate the service if it is killed while started.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		if(D) Log.d(TAG, "onDestroy");
		// Quitting the looper ends the handler thread; any queued start messages not yet handled
		// are discarded.
		mServiceHandler.getLooper().quit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private final class ServiceHandler extends Handler {
		
		public ServiceHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// The original Bluetooth state is remembered so it can be restored at the end;
			// Bluetooth is switched on only if it was off.
			boolean bluetoothIsEnabled = mBluetoothDeviceHelper.isBluetoothEnabled();
			
			if( !bluetoothIsEnabled) mBluetoothDeviceHelper.enableBluetooth();
			
			List<BluetoothDevice> bluetoothDevices = mBluetoothDeviceHelper.getCompatibleBondedDevices();
			byte bluetoothDeviceType;
			String bluetoothDeviceId;
			
			// The data sources are opened once for all devices and closed below in reverse order,
			// so every helper can assume they are open.
			mSynchronisationsDataSource.open();
			mClientParametersDataSource.open();
			mJobsDataSource.open();
			mLogMessagesDataSource.open();
			mLogMessageFieldsDataSource.open();
			
			for( BluetoothDevice bluetoothDevice : bluetoothDevices ) {
				bluetoothDeviceType = BluetoothDeviceHelper.getBluetoothDeviceTypByName( bluetoothDevice.getName() );
				bluetoothDeviceId = BluetoothDeviceHelper.getNormalizedBluetoothDeviceId( bluetoothDevice.getAddress() );
				
				// If the connection fails, this device is skipped entirely and the loop moves on
				// to the next one.
				if( openSocket( "sync.example",  9005 )) {
					loginRequest();
				
					// Short-circuit order matters: jobs are requested only after the server
					// accepts the login id, and log messages are uploaded only if the job exchange
					// also succeeded.
					if( sendLoginId( bluetoothDeviceType, bluetoothDeviceId ) &&
						receiveJobsAndClientParameters( bluetoothDeviceType, bluetoothDeviceId )) {
						sendTransferResults( bluetoothDeviceType, bluetoothDeviceId );
					}
					
					// Logout and close run whenever the socket was opened, even when login or the
					// exchange failed.
					logoutRequest();
				
					closeSocket();
				}
			}
			
			mLogMessageFieldsDataSource.close();
			mLogMessagesDataSource.close();
			mJobsDataSource.close();
			mClientParametersDataSource.close();
			mSynchronisationsDataSource.close();
			
			// Bluetooth is switched off again only if this run switched it on.
			if ( ! bluetoothIsEnabled ) mBluetoothDeviceHelper.disableBluetooth();
			
			// stopSelf with this start id stops the service only if no newer start request has
			// arrived since; otherwise the service keeps running for the queued message.
			stopSelf(msg.arg1);
		}
		
		
		/**
		 * Returns true only when a socket was created; a connect IOException is printed and the
		 * result stays false.
		 */
		private boolean openSocket( String address, int port ) {
			if(D) Log.d(TAG, "openSocket");
			Socket socket = null;
			boolean result = false;
			
			try {
				socket = new Socket( address, port );
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if( socket != null ) {
				try {
					// Sets a 10000 ms read timeout so that a silent server cannot block the
					// handler thread indefinitely on a read.
					socket.setSoTimeout(10000);
				} catch (SocketException e) {
					e.printStackTrace();
				}
				
				// A fresh request object wraps each new socket, so state from the previous
				// device's connection is not reused.
				mReq = new TZSvcSimpleRequestClass();
				mReq.setSocket(socket);
	
				result = true;
			}
			
			if(D) Log.d(TAG, String.format("openSocket: result=%s", result));
			return result;
		}

		private boolean closeSocket()
		{
			if(D) Log.d(TAG, "closeSocket");
			boolean result = false;
			
			// The null check only matters before the first successful open, because mReq keeps its
			// last value after close.
			if( mReq != null ) {
				mReq.close();
				
				result = true;
			}
			
			if(D) Log.d(TAG, String.format("closeSocket: result=%s", result));
			return result;
		}
		
		private void loginRequest()
		{
			if(D) Log.d(TAG, "loginRequest");
			mReq.loginRequest(0, 0);
		}

		private void logoutRequest()
		{
			if(D) Log.d(TAG, "logoutRequest");
			mReq.logoutRequest();
		}

		/**
		 * Sends a packet made of the login-id method byte, the device type byte and the device id
		 * string, then reads one reply byte; the method returns true only if that byte equals the
		 * OK result code, and a failed read also yields false.
		 */
		private boolean sendLoginId(final byte bluetoothDeviceType, final String bluetoothDeviceId )
		{
			if(D) Log.d(TAG, "sendLoginId");
			boolean result = false;
	    	
	    	mReq.beginPacket();
	    	mReq.sendByte( IntHelper.toByte(TZSvcSimpleRequestTypes.cSRSMethodLoginID) );								// PacketID = 7
	    	mReq.sendByte( bluetoothDeviceType );
	    	mReq.sendString( bluetoothDeviceId );
	    	mReq.finishPacket();
	    	
	    	TZSvcSimpleRequestClass.ByteWrapper byteWrapper = new TZSvcSimpleRequestClass.ByteWrapper();

	    	if ( mReq.getByte( byteWrapper ) ) {
	    		if ( byteWrapper.getBuffer() == IntHelper.toByte( TZSvcSimpleRequestTypes.cSRCResultOK ) ) {
	    			result = true;
	    		}
	    	}
	    	
	    	if(D) Log.d(TAG, String.format("sendLoginId: %s", result));
	    	return result;
		}
		
		/**
		 * Asks the server for its update timestamp and downloads parameters and jobs only when
		 * that timestamp is newer than the stored one. For example, with a stored value of 100, a
		 * server value of 150 starts the download, while 100 skips it and still returns true. A
		 * general-fail reply to the timestamp request also counts as success, so the upload can
		 * still run.
		 */
		private boolean receiveJobsAndClientParameters( final byte bluetoothDeviceType, final String bluetoothDeviceId )
		{
			if(D) Log.d(TAG, "receiveJobsAndClientParameters");
	    	boolean result = false;
			Synchronisation synchronisation = mSynchronisationsDataSource.readSynchronisation( bluetoothDeviceType, bluetoothDeviceId );

			// With no stored row for this device, a new Synchronisation is built in memory and is
			// saved only after a successful download.
			if ( synchronisation == null ) {
				synchronisation = new Synchronisation();

				synchronisation.setBluetoothDeviceType( bluetoothDeviceType );
				synchronisation.setBluetoothDeviceId( bluetoothDeviceId );
			}

	    	TZSvcSimpleRequestClass.ByteWrapper byteWrapper = new TZSvcSimpleRequestClass.ByteWrapper();
	    	TZSvcSimpleRequestClass.LongWrapper longWrapper = new TZSvcSimpleRequestClass.LongWrapper();
	
	    	mReq.beginPacket();
	    	mReq.sendByte( IntHelper.toByte(TZSvcSimpleRequestTypes.cSRSMethodGetUpdateTimestamp) );								// PacketID = 3
	    	mReq.finishPacket();
	    	
	    	if ( mReq.getByte( byteWrapper ) ) {
		    	if ( byteWrapper.getBuffer() == IntHelper.toByte(TZSvcSimpleRequestTypes.cSRCResultOK) ) {
		    		long timestamp; 
		    		
		    		if ( mReq.getLong( longWrapper ) ) {
		    			timestamp = longWrapper.getBuffer();
		
		    			// The new timestamp is stored only after both receiveClientParameters and
		    			// receiveJobs succeed, so a download that stops partway is retried on the
		    			// next run.
		    			if ( timestamp > synchronisation.getTimestamp() ) {
		    				mReq.beginPacket();
		    				mReq.sendByte( IntHelper.toByte( TZSvcSimpleRequestTypes.cSRSMethodGetJobsAndClientParams ) );				// PacketID = 1
		    				mReq.finishPacket();
		
		    				if ( mReq.getByte( byteWrapper ) ) {
		    					if ( byteWrapper.getBuffer() == IntHelper.toByte( TZSvcSimpleRequestTypes.cSRCResultOK ) ) {
		    		    			// The server sends the parameters first and the jobs after
		    		    			// them on the same stream, so these two calls must keep this
		    		    			// order.
		    		    			if ( receiveClientParameters( bluetoothDeviceType, bluetoothDeviceId ) && receiveJobs( bluetoothDeviceType, bluetoothDeviceId ) ) {
		    		    				synchronisation.setTimestamp( timestamp );
		    		    				
		    		    				mSynchronisationsDataSource.createOrUpdateSynchronisation( synchronisation );
		    						
		    		    				result = true;
		    		    			}
		    					}
		    				}
		    			}
		    			else {
		    				result = true;
		    			}
		    		}
		    	} else {
		    		if ( byteWrapper.getBuffer() == IntHelper.toByte( TZSvcSimpleRequestTypes.cSRCResultGeneralFail ) ) {
		    			result = true;
		    		}
		    	}
	    	}

	    	if(D) Log.d(TAG, String.format("receiveJobsAndClientParameters: %s", result));
	    	return result;
		}
		
		/**
		 * Reads four values in a fixed order (name string, mode byte, address string, port string)
		 * into the stored or new ClientParameter for this device, and saves it only if all four
		 * reads succeed.
		 */
		private boolean receiveClientParameters( final byte bluetoothDeviceType, final String bluetoothDeviceId )
		{
			if(D) Log.d(TAG, "receiveClientParameters");
	    	boolean result = false;
	    	TZSvcSimpleRequestClass.StringWrapper stringWrapper = new TZSvcSimpleRequestClass.StringWrapper();
	    	TZSvcSimpleRequestClass.ByteWrapper byteWrapper = new TZSvcSimpleRequestClass.ByteWrapper();
	    	ClientParameter clientParameter = mClientParametersDataSource.readClientParameter( bluetoothDeviceType, bluetoothDeviceId );
	    	
	    	if ( clientParameter == null ) {
	    		clientParameter = new ClientParameter();
	    		
	    		clientParameter.setBluetoothDeviceType( bluetoothDeviceType );
	    		clientParameter.setBluetoothDeviceId( bluetoothDeviceId );
	    	}
	    	
	    	if ( mReq.getString( stringWrapper ) ) {
	    		clientParameter.setName( stringWrapper.getBuffer() );
	    		
		    	if ( mReq.getByte( byteWrapper ) ) {
		    		clientParameter.setMode( byteWrapper.getBuffer() );
		    		
			    	if ( mReq.getString( stringWrapper ) ) {
			    		clientParameter.setAddress( stringWrapper.getBuffer() );
		
			    		if ( mReq.getString( stringWrapper ) ) {
			    			// The port arrives as text and is converted with Integer.parseInt.
			    			clientParameter.setPort( Integer.parseInt( stringWrapper.getBuffer() ) );
		
			    			result = true;
			    		}
			    	}	    		
		    	}	    		
		    }

	    	if( result ) {
	    		// The returned object replaces the local one, so the logged id below comes from
	    		// the stored row.
	    		clientParameter = mClientParametersDataSource.createOrUpdateClientParameter( clientParameter );
	    		
				if(D) Log.d(TAG, String.format(
					"Client parameter\n" +
					"id: %d\n" +
					"bluetoothDeviceType: %d\n" +
					"bluetoothDeviceId: %s\n" +
					"name: %s\n" +
					"mode: %d\n" +
					"address: %s\n" +
					"port: %d",
					clientParameter.getId(),
					clientParameter.getBluetoothDeviceType(),
					clientParameter.getBluetoothDeviceId(),
					clientParameter.getName(),
					clientParameter.getMode(),
					clientParameter.getAddress(),
					clientParameter.getPort()));
	    	}
	    	
			if(D) Log.d(TAG, String.format("receiveClientParameters: %s", result));
	    	return result;
		}

		/**
		 * Marks all stored jobs of this device for deletion, then reads a count byte and that many
		 * job records, clearing the mark on each job it receives. When every record is read, jobs
		 * still marked (those the server no longer lists) are deleted; otherwise all marks are
		 * cleared and nothing is deleted. With a count of 0, result stays true and every stored
		 * job of the device is removed.
		 */
		private boolean receiveJobs( final byte bluetoothDeviceType, final String bluetoothDeviceId )
		{
			if(D) Log.d(TAG, "receiveJobs");
	    	boolean result = false;
	    	TZSvcSimpleRequestClass.ByteWrapper byteWrapper = new TZSvcSimpleRequestClass.ByteWrapper();
	    	TZSvcSimpleRequestClass.LongWrapper longWrapper = new TZSvcSimpleRequestClass.LongWrapper();
	    	
	    	mJobsDataSource.setDeleteMark(bluetoothDeviceType, bluetoothDeviceId);
	    	
	    	if ( mReq.getByte( byteWrapper ) ) {
				result = true;

				for ( int count = ByteHelper.toInt( byteWrapper.getBuffer() ); count > 0; count-- ) {
		    		Job job = null;
		    		long jobId;

		    		// Each iteration starts out as a failure and becomes true only when its last
		    		// field is read, so a short read ends the loop through the break below.
		    		result = false;

		    		if ( mReq.getLong( longWrapper ) ) {
		    			jobId = longWrapper.getBuffer();
			    		job = mJobsDataSource.readJob(bluetoothDeviceType, bluetoothDeviceId, jobId);

			    		if ( job == null ) {
		    				job = new Job();
		    				
		    				job.setBluetoothDeviceType(bluetoothDeviceType);
		    				job.setBluetoothDeviceId(bluetoothDeviceId);
		    				job.setJobId(jobId);
		    			}

			    		job.setDeleteMark(false);
		    			
		    			if ( mReq.getByte( byteWrapper ) ) {
		    				job.setJobMode( byteWrapper.getBuffer() );

		    				if ( mReq.getLong( longWrapper ) ) {
		    					job.setJobExecTime1( longWrapper.getBuffer() );

		    					if ( mReq.getLong( longWrapper ) ) {
			    					job.setJobExecTime2( longWrapper.getBuffer() );

			    					if ( mReq.getLong( longWrapper ) ) {
				    					job.setJobExecTime3( longWrapper.getBuffer() );

				    					if ( mReq.getLong( longWrapper ) ) {
					    					job.setJobExecTime4( longWrapper.getBuffer() );

					    					if ( mReq.getByte( byteWrapper ) ) {
					    						byte jobType = byteWrapper.getBuffer();

					    						job.setJobType( jobType );

					    						if ( mReq.getByte( byteWrapper ) ) {
					    							job.setJobState( byteWrapper.getBuffer() );

					    							// Case order does not matter in a Java switch: type
					    							// 1 reads its additional transfer fields, and every
					    							// other type is complete after the job state.
					    							switch ( jobType ) {
					    								case 0:
						    								result = true;
					    									break;
					    								default:
						    								result = true;
					    									break;
					    								case 1:
						    								if ( mReq.getByte( byteWrapper ) ) {
						    									job.setJobTransferOverview( ByteHelper.toBoolean( byteWrapper.getBuffer() ) );

						    									if ( mReq.getByte( byteWrapper ) ) {
							    									job.setJobTransferActivities( ByteHelper.toBoolean( byteWrapper.getBuffer() ) );

							    									if ( mReq.getLong( longWrapper ) ) {
								    									job.setJobTransferActivitiesFrom( longWrapper.getBuffer() );

								    									if ( mReq.getLong( longWrapper ) ) {
									    									job.setJobTransferActivitiesTo( longWrapper.getBuffer() );

									    									if ( mReq.getByte( byteWrapper ) ) {
											    								job.setJobTransferEventsAndFaults( ByteHelper.toBoolean( byteWrapper.getBuffer() ) );
						
											    								if ( mReq.getByte( byteWrapper ) ) {
												    								job.setJobTransferDetailedSpeed( ByteHelper.toBoolean( byteWrapper.getBuffer() ) );
						
												    								if ( mReq.getByte( byteWrapper ) ) {
													    								job.setJobTransferTechnicalData( ByteHelper.toBoolean( byteWrapper.getBuffer() ) );

													    								if ( mReq.getByte( byteWrapper ) ) {
														    								job.setJobTransferCard( ByteHelper.toBoolean( byteWrapper.getBuffer() ) );

														    								if ( mReq.getByte( byteWrapper ) ) {
														    									// Unlike its neighbours, this field is stored as the
														    									// raw byte rather than converted to a boolean.
														    									job.setJobTransferSystemData( byteWrapper.getBuffer() );

														    									if ( mReq.getByte( byteWrapper ) ) {
														    		    									job.setJobRemoteAuthorisation( ByteHelper.toBoolean( byteWrapper.getBuffer() ) );

														    		    									result = true;
														    									}
														    								}
														    							}
													    							}
												    							}
											    							}
									    									}
									    								}
							    								}
						    								}
						    								break;
					    							}
				    							}
					    					}
				    					}
			    					}
		    					}
		    				}
		    			}
		    		}

		    		if ( result ) {
		    			// Each fully read job is saved, and a log message is recorded for it with
		    			// three fields: the current time in seconds, the job-received code and the
		    			// job id.
		    			job = mJobsDataSource.createOrUpdateJob(job);
		    			
		    			LogMessage logMessage = new LogMessage();
		    			
		    			logMessage.setBluetoothDeviceType(bluetoothDeviceType);
		    			logMessage.setBluetoothDeviceId(bluetoothDeviceId);
		    			logMessage.setLogMsgType(IntHelper.toByte(TZLogMsgItemTypes.cLogMsgs_MsgType_DTCOTransRes));
		    			
		    			logMessage = mLogMessagesDataSource.createLogMessage(logMessage);

		    			LogMessageField logMessageField = new LogMessageField();
		    			
		    			// Dividing milliseconds by 1000L gives seconds, for example 1700000000123
		    			// ms becomes 1700000000.
		    			logMessageField.setAsLong(System.currentTimeMillis() / 1000L);
		    			logMessageField.setLogMessageId(logMessage.getId());
		    			
		    			mLogMessageFieldsDataSource.createLogMessageField(logMessageField);

		    			logMessageField = new LogMessageField();
		    			
		    			logMessageField.setAsByte(IntHelper.toByte(TZLogMsgItemTypes.cLogMsg_Msg_Transfer_JobReceived));
		    			logMessageField.setLogMessageId(logMessage.getId());

		    			mLogMessageFieldsDataSource.createLogMessageField(logMessageField);

		    			logMessageField = new LogMessageField();
		    			
		    			logMessageField.setAsLong(job.getJobId());
		    			logMessageField.setLogMessageId(logMessage.getId());

		    			mLogMessageFieldsDataSource.createLogMessageField(logMessageField);

		    			if(D) Log.d(TAG, String.format(
		    					"Job\n" +
		    					"id: %d\n" +
		    					"bluetoothDeviceType: %d\n" +
		    					"bluetoothDeviceId: %s\n" +
		    					"jobId: %d\n" +
		    					"jobMode: %d\n" +
		    					"jobExecTime1: %d\n" +
		    					"jobExecTime2: %d\n" +
		    					"jobExecTime3: %d\n" +
		    					"jobExecTime4: %d\n" +
		    					"jobType: %d\n" +
		    					"jobState: %d\n" +
		    					"jobTransferOverview: %b\n" +
		    					"jobTransferActivities: %b\n" +
		    					"jobTransferActivitiesFrom: %d\n" +
		    					"jobTransferActivitiesTo: %d\n" +
		    					"jobTransferEventsAndFaults: %b\n" +
		    					"jobTransferDetailedSpeed: %b\n" +
		    					"jobTransferTechnicalData: %b\n" +
		    					"jobTransferCard: %b\n" +
		    					"jobTransferSystemData: %d\n" +
		    					"jobRemoteAuthorisation: %b\n" +
		    					"deleteMark: %b",
		    					job.getId(),
		    					job.getBluetoothDeviceType(),
		    					job.getBluetoothDeviceId(),
		    					job.getJobId(),
		    					job.getJobMode(),
		    					job.getJobExecTime1(),
		    					job.getJobExecTime2(),
		    					job.getJobExecTime3(),
		    					job.getJobExecTime4(),
		    					job.getJobType(),
		    					job.getJobState(),
		    					job.getJobTransferOverview(),
		    					job.getJobTransferActivities(),
		    					job.getJobTransferActivitiesFrom(),
		    					job.getJobTransferActivitiesTo(),
		    					job.getJobTransferEventsAndFaults(),
		    					job.getJobTransferDetailedSpeed(),
		    					job.getJobTransferTechnicalData(),
		    					job.getJobTransferCard(),
		    					job.getJobTransferSystemData(),
		    					job.getJobRemoteAuthorisation(),
		    					job.getDeleteMark()));
		    		}

		    		// Stopping at the first failed job avoids reading later records from a stream
		    		// that is no longer aligned.
		    		if (!result ) break;
		    	}
		    }
	    	
	    	if ( result ) {
	    		mJobsDataSource.deleteJobsWithDeleteMark(bluetoothDeviceType, bluetoothDeviceId);
	    	}
			else {
				mJobsDataSource.unsetDeleteMark(bluetoothDeviceType, bluetoothDeviceId);
			}
	    	
			if(D) Log.d(TAG, String.format("receiveJobs: %s", result));
	    	return result;
		}

		/**
		 * Uploads all stored log messages for this device in one packet. The packet holds the
		 * method byte, then for each message its type byte, a type byte and value for each field,
		 * and a 0 byte after the message, with a final 0 byte after the last message. The messages
		 * are deleted locally only if the server replies OK; otherwise they are kept for the next
		 * run. With no messages nothing is sent and the result is true.
		 */
		private boolean sendTransferResults( final byte bluetoothDeviceType, final String bluetoothDeviceId )
		{
			if(D) Log.d(TAG, "sendTransferResults");
	    	boolean result = false;
	    	TZSvcSimpleRequestClass.ByteWrapper byteWrapper = new TZSvcSimpleRequestClass.ByteWrapper();
	    	List<LogMessage> logMessages = mLogMessagesDataSource.readLogMessages( bluetoothDeviceType, bluetoothDeviceId );
	    	
	    	if (logMessages.size() > 0 ) {
	    		mReq.beginPacket();
	    		mReq.sendByte( IntHelper.toByte( TZSvcSimpleRequestTypes.cSRSMethodSendLogMsgs ) );								// PacketID = 13
	
	    		for ( LogMessage logMessage : logMessages ) {
	    			mReq.sendByte( logMessage.getLogMsgType() );
	
	    			List<LogMessageField> logMessageFields = mLogMessageFieldsDataSource.readLogMessageFields( logMessage.getId() );
	    			
	    			int logMessageFieldType;
	    			
	    			for ( LogMessageField logMessageField : logMessageFields ) {
	    				logMessageFieldType = logMessageField.getLogMessageFieldType();
	    				
	    				mReq.sendByte( IntHelper.toByte( logMessageFieldType ) );
	    				
	    				// Only byte and long fields carry a value; a field of any other type sends
	    				// just its type byte.
	    				switch ( logMessageFieldType ) {
	    					case LogMessageField.eLogMessageFieldTypeByte:
	    						mReq.sendByte( logMessageField.getAsByte() );
	    						break;
	    					case LogMessageField.eLogMessageFieldTypeLong:
	    						mReq.sendLong( logMessageField.getAsLong() );
	    						break;
	    				}
	    			}
	        		
	    			// The 0 type byte ends the field list of the current message, which is why no
	    			// field type can be 0 without cutting a message short.
	    			mReq.sendByte( IntHelper.toByte( 0 ) );									// LogMsgEnd
	    		}
	    		
	    		mReq.sendByte( IntHelper.toByte( 0 ) );									// EOF
	    		mReq.finishPacket();
	    		
	    		if ( mReq.getByte( byteWrapper ) ) {
	    			if ( byteWrapper.getBuffer() == IntHelper.toByte( TZSvcSimpleRequestTypes.cSRCResultOK ) ) {
	    				// Fields are deleted before their parent message so that no field is left
	    				// pointing at a removed message.
	    				for ( LogMessage logMessage : logMessages ) {
	    					mLogMessageFieldsDataSource.deleteLogMessageFields( logMessage );
	    					mLogMessagesDataSource.deleteLogMessage(logMessage);
	    				}
	    				
	    				result = true;
	    			}
	    		}
	    	}
	    	else {
	    		result = true;
	    	}

			if(D) Log.d(TAG, String.format("sendTransferResults: %s", result));
	    	return result;
		}
	}
}
