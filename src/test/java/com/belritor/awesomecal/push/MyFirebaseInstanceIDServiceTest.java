/*
 * Checks that the package manager resolves the com.google.firebase.INSTANCE_ID_EVENT action,
 * limited to the app's package, to MyFirebaseInstanceIDService. It then checks that starting that
 * service with the intent makes the newest log entry under its tag read "Refreshed token: "
 * followed by the token FirebaseInstanceId reports.
 */
package com.belritor.awesomecal.push;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.belritor.awesomecal.AppTestBase;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class MyFirebaseInstanceIDServiceTest extends AppTestBase {
    @Test
    public void instanceIdEventLogsTheRefreshedToken() {
        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName());
        ResolveInfo service = app.getPackageManager().resolveService(event, 0);
        assertEquals(MyFirebaseInstanceIDService.class.getName(), service.serviceInfo.name);

        Robolectric.buildService(MyFirebaseInstanceIDService.class, event).create().startCommand(0, 1);
        // Only the last entry is compared, so earlier messages under the same tag don't affect the
        // result.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MyFirebaseInstanceIDService");
        assertEquals("Refreshed token: " + FirebaseInstanceId.getInstance().getToken(),
                logs.get(logs.size() - 1).msg);
    }
}
