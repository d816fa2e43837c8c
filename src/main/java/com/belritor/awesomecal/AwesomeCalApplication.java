package com.belritor.awesomecal;

import android.app.Application;

import com.belritor.awesomecal.alert.HarooJobCreator;
import com.evernote.android.job.JobManager;

/**
 * Registers the notification jobs before any component runs, also when only a receiver or the
 * background service is started.
 */
public class AwesomeCalApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        JobManager.create(this).addJobCreator(new HarooJobCreator());
    }
}
