package com.taldario.push;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.taldario.common.CommonData;
import com.taldario.workers.SyncWorker;

import java.util.concurrent.TimeUnit;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	
	// This method is triggered whenever there is receieved push from FCM.
    @Override
	public void onMessageReceived(@NonNull RemoteMessage msg)
    {
    	try
    	{

	    	String messageText = "";
	    	String messageMedia = "";
	    	// Only data messages are handled. Notification-only payloads with no data keys are
	    	// ignored here.
	    	if (msg.getData().size() > 0)
	    	{
	    		if (msg.getData().containsKey("message"))
	    			messageText = msg.getData().get("message");
				if (msg.getData().containsKey("media"))
					messageMedia = msg.getData().get("media");

			   	SharedPreferences prefs = getSharedPreferences("preferenze", Context.MODE_PRIVATE);
				// A nonzero push_notification preference suppresses showing the notification, but
				// the jobId is still recorded.
				int pushNotification = prefs.getInt("push_notification",0);
				try {

					if (msg.getData().containsKey("jobId")) {
						String jobId = msg.getData().get("jobId");
						// Deduplicates on the last jobId only. A repeat of the immediately
						// previous jobId is dropped, while an older one would be shown again.
						if (jobId!=null && !jobId.isEmpty()) {
							String storedJobId = prefs.getString("@FirebaseMessagingMessageId","");
							if (storedJobId!=null && storedJobId.equals(jobId))
							    // Message ID uguale a quello inviato per cui è già stato inviato
								return;

							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("@FirebaseMessagingMessageId",jobId);
							editor.apply();
						}
					}
				}
				catch (Exception e) {

				}

				if (pushNotification == 0 )
	    		{
	    			if (messageText != null)
	    			{
	                    CommonData.showNotification(getApplicationContext(), messageText, messageMedia);
	    			}
	    		}
			}
    	}
    	catch (Exception ex)
    	{
		}
    }
   
    /***
     * Called when a new FCM token is generated; schedules a one-time sync
     * carrying the refreshed token.
     */
    @Override
    public void onNewToken(@NonNull String token) {
        // The sync runs only once a network connection is available.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(SyncWorker.class)
                .addTag("SyncWorkerOneTime")
                .setInputData(
                        new Data.Builder().putBoolean("token",true).putString("refreshedToken",token).build()
                )
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .build();
        // REPLACE puts the new token in place of a sync of this name that is still pending, so
        // the newest token is the one sent.
        WorkManager.getInstance(this)
                .beginUniqueWork("SyncWorkerOneTime", ExistingWorkPolicy.REPLACE, work)
                .enqueue();

    }


}
