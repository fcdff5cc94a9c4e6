/*
 * A WorkManager worker that does its polling through a static Timer rather than inside doWork, so
 * the downloads continue on the timer's own thread after doWork has returned. Each tick walks the
 * shared static attachmentList and downloads every due entry through the Retrofit ApiInterface
 * built from the source and password input data. Each body is streamed into a folder for its
 * record under the app's multimedia path. The static timer and attachmentWorkerUUID let
 * stopAttachmentWorker and isWorkerRunning be called from anywhere, and a new run cancels the
 * previous one before starting its own timer.
 */
package com.valvotec.main;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.WorkManager;
import androidx.work.Worker;

import com.valvotec.util.AttachmentInfo;
import com.valvotec.util.SharedPrefUtil;
import com.valvotec.util.retrofit.ApiInterface;
import com.valvotec.util.retrofit.BackgroundServiceGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * This service fetches pending attachments from the server on an interval of
 * 10 seconds. An item is removed from the list once it has been downloaded,
 * after more than 5 attempts, or when the server responds with a code within
 * 400 to 404.
 */
public class AttachmentService extends Worker {

	ApiInterface apiInterface;
	/**
	 * Static, so every worker instance and any other caller share one queue; downloadAttachments
	 * reads entries by index and removes them from it.
	 */
	public static Vector<AttachmentInfo> attachmentList = new Vector<AttachmentInfo>();
	public static final String TAG = "AttachmentService";
	/**
	 * Set when polling starts and set back to null by each cancel in this class; isWorkerRunning
	 * reads it.
	 */
	public static Timer timer;
	String source = "", password = "";
	String filePath = "";
	Context context;
	/**
	 * Id of the most recent worker run, kept so a later run or stopAttachmentWorker can cancel it
	 * by id.
	 */
	public static UUID attachmentWorkerUUID;
	
	@NonNull
	@Override
	public Result doWork() {
		
		// When the saved isAppKilled setting is "true", polling is torn down and the unique work
		// under TAG is cancelled instead of a timer being started; SUCCESS is still reported.
		if (SharedPrefUtil.getSetting(getApplicationContext(), "isAppKilled", "false").equals("true")) {
			stopAttachmentWorker();
			WorkManager.getInstance().cancelUniqueWork(TAG);
			return Result.SUCCESS;
		}

        /*ensure only one instance Created*/
        if (attachmentWorkerUUID != null) {
            // A previous run's id means its timer may still be polling, so it is cancelled before
            // this run replaces the id and starts a fresh timer.
            stopAttachmentWorker();
        }

		// Save uuid of this worker instance
		attachmentWorkerUUID = getId();
		Log.d("Attachment Worker Start", "UUID -> " + attachmentWorkerUUID);

		Log.d("Attachment service", "Attachment setvice started");
		context = getApplicationContext();
		filePath = ((GlobalData) context.getApplicationContext())
				.getMultiMediaFilePath();
		// Either value may be absent from the input data; the tick below then skips the download,
		// so the timer runs but does nothing.
		source = getInputData().getString("source");
		password = getInputData().getString("password");
		apiInterface = BackgroundServiceGenerator.getInstance(context)
				.createService(ApiInterface.class, source, password);

		timer = new Timer();
		// The task runs on the Timer's background thread, first after 3 s and then every 10 s, so
		// the blocking call.execute inside downloadAttachments does not run on the worker thread.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (!TextUtils.isEmpty(source)
						&& !TextUtils.isEmpty(password)) {
					downloadAttachments(context, apiInterface);
				}
			}
		}, 3000, 10000L); // 3 sec timer for starting and 10 sec for interval
		// doWork returns at once; the downloads continue only through the timer started above.
		return Result.SUCCESS;
	}

	// stop timer and corresponding attachment worker
	public static void stopAttachmentWorker() {
		// Cancelling the timer stops further ticks; a tick already running still finishes its
		// current pass.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

        if (attachmentWorkerUUID != null) {
            WorkManager.getInstance().cancelWorkById(attachmentWorkerUUID);
            Log.d("Attachment Worker Stop", "UUID -> "+attachmentWorkerUUID);
        }
	}
	
	// check if timer already running or not
	public static boolean isWorkerRunning() {
		return timer != null;
	}
	
	/**
	 * Cancels only the timer; unlike stopAttachmentWorker it leaves attachmentWorkerUUID set.
	 */
	@Override
	public void onStopped(boolean cancelled) {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * Synchronized on this worker instance, so ticks of its timer never overlap; each call makes
	 * one pass over the list.
	 */
	private synchronized void downloadAttachments(Context context,
			ApiInterface apiInterface) {
		for (int i = 0; i < attachmentList.size(); i++) {

			AttachmentInfo attachmentInfo = attachmentList.get(i);

			Log.i("AttachmentInfo", "Filename : "
					+ attachmentInfo.getFilename() + " | RecordId : "
					+ attachmentInfo.getRecordUuid() + " | Content_type : "
					+ attachmentInfo.getContentType());

			// An item that failed in the previous tick is skipped once and its flag cleared, so a
			// retried item is attempted every other tick, roughly every 20 seconds.
			if (attachmentInfo.isDelayedFetch()) { // Skip one round when the fetch was delayed

				Log.d("AttachmentInfo",
						"Fetching delayed so skipping this time");
				attachmentInfo.setDelayedFetch(false);
				continue;
			}

			int retryCount = attachmentInfo.getRetryCount();

			// The count is raised before the request, so it counts attempts including this one:
			// after six failed attempts the count is 6, which exceeds RETRY_COUNT and removes the
			// item.
			attachmentInfo.setRetryCount(retryCount + 1);

			try {
				String filename = attachmentInfo.getFilename();
				Call<ResponseBody> call = apiInterface.downloadAttachment(attachmentInfo.getRecordUuid(), filename);
				// Synchronous request on the timer thread; a network exception jumps to the outer
				// catch, leaving the item in the list with its count raised and no delay flag, so
				// it is tried again on the next tick.
				Response<ResponseBody> response = call.execute();
				int responseCode = response.code();
				
				Log.d("AttachmentInfo", "Response code : " + responseCode
						+ " | Retry Count : " + (retryCount + 1));

				Log.d("AttachmentInfo", "Request url : "
						+ call.request().url().toString());
				
				if (response.isSuccessful()) {
					// write the attachment to file
					boolean writeFailed = false;
					
					try {
						// The record UUID is appended directly to filePath and used as the folder
						// that holds the file.
						File file = new File(filePath+attachmentInfo.getRecordUuid());
						boolean validNames = isSinglePathName(attachmentInfo.getRecordUuid())
								&& isSinglePathName(attachmentInfo.getFilename());
						
						// With an unsafe name the folder is not created and nothing is written
						// below, yet writeFailed stays false, so the item is removed as if done.
						if (!validNames) {
							Log.d("AttachmentInfo", "Invalid attachment path, skipping write");
						} else if (!file.exists()) {
							file.mkdirs();
						}
						 
						InputStream inputStream = null;
				        OutputStream outputStream = null;
				        
				        try {
				        	File outputFile = null;
				            byte[] fileReader = null;
				            long fileSize;
				            
				            // Only these three content types get an output file, e.g. "audio/mp3"
				            // becomes filename + ".3gp"; any other type leaves outputFile null,
				            // nothing is written and the item is removed. A null content type
				            // throws here and is caught below as a failed write.
				            if (attachmentInfo.getContentType().equals("audio/mp3")) {
								outputFile = new File(file, attachmentInfo.getFilename()+".3gp");
							} else if (attachmentInfo.getContentType().equals("video/mp4")) {
								outputFile = new File(file, attachmentInfo.getFilename()+".mp4");
							} else if (attachmentInfo.getContentType().equals("image/jpg")) {
								outputFile = new File(file, attachmentInfo.getFilename()+".png");
							}
				
				            if (validNames && outputFile != null
				            		&& !outputFile.getPath().equals("")) {
				            	
					            // Used only for the progress log; it may be -1 when the length is
					            // unknown.
					            fileSize = response.body().contentLength();
					            // fixed-size buffer, the content length may be 0 or unknown (-1)
				            	fileReader = new byte[4096];
					            long fileSizeDownloaded = 0;
					            
					            inputStream = response.body().byteStream();
					            outputStream = new FileOutputStream(outputFile);
				
					            while (true) {
					                int read = inputStream.read(fileReader);
					
					                if (read == -1) {
					                    break;
					                }
					
					                outputStream.write(fileReader, 0, read);
					
					                fileSizeDownloaded += read;
					
					                System.out.println("Attachment file download: " + fileSizeDownloaded + " of " + fileSize);
					            }
					
					            outputStream.flush();
				            }
				            
				        } catch (Exception e) {
				            e.printStackTrace();
				            writeFailed = true;
				        } finally {
				            // Closing can throw IOException, which the outer catch below also
				            // turns into a failed write.
				            if (inputStream != null) {
				                inputStream.close();
				            }
				
				            if (outputStream != null) {
				                outputStream.close();
				            }
				        }
						
					} catch (IOException e) {
						e.printStackTrace();
						writeFailed = true;
					}

					// Reached after a successful response; a failed write is retried like a server
					// error until the retry count is exceeded, while a skipped write is not retried.
					if (writeFailed && attachmentInfo.getRetryCount() <= RETRY_COUNT) {
						attachmentInfo.setDelayedFetch(true);
					} else {
						attachmentList.remove(i);
					}

				} else if (responseCode >= 400 && responseCode <= 404) {
					Log.d("AttachmentInfo", "Response code is " + responseCode
							+ ". So removing this item from download list.");
					attachmentList.remove(i);
				} else if (attachmentInfo.getRetryCount() > RETRY_COUNT) {
					Log.d("AttachmentInfo",
							"Retry count exceeded removing the attachment from download list");
					attachmentList.remove(i);
				} else {
					// Any other failure before the limit waits one tick via the delayed flag.
					attachmentInfo.setDelayedFetch(true);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Attempt limit compared against the count raised before each request: counts 1 to 5 may
	 * retry, count 6 removes the item.
	 */
	private static final int RETRY_COUNT = 5;

	// a name must denote a single entry within its folder
	private static boolean isSinglePathName(String name) {
		// Null passes, so only names containing a separator or equal to "." or ".." are rejected;
		// this keeps each name inside the record's folder.
		if (name == null) {
			return true;
		}
		return name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0
				&& !name.equals(".") && !name.equals("..");
	}

	
}
