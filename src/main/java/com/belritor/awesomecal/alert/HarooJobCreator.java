/*
 * Maps a job tag to a new instance of the matching job class, so the job library can build the
 * to-do and event notification jobs scheduled under those tags.
 */
package com.belritor.awesomecal.alert;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class HarooJobCreator implements JobCreator {
    @Nullable
    @Override
    public Job create(@NonNull String tag) {
        switch (tag){
            case JobPresentTodoNotification.TAG:
                return new JobPresentTodoNotification();
            case JobPresentEventNotification.TAG:
                return new JobPresentEventNotification();
            // Any other tag yields null, meaning this creator supplies no job for it.
            default:
                return null;
        }
    }
}
