/*
 * Checks that a boot-completed broadcast resolves to exactly one receiver, BootReceiver, and that
 * delivering it leaves exactly one log entry under the tag read at the end.
 */
package com.dorderel.thedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class BootReceiverTest extends AppTest {

    @Test
    public void bootCompletedRunsBootReceiverThroughTheAdStandIn() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(boot, 0);
        assertEquals(1, receivers.size());
        assertEquals(BootReceiver.class.getName(), receivers.get(0).activityInfo.name);
        app.sendBroadcast(boot);
        // Runs the queued work first, so the receiver has logged before the entries are counted.
        idle();
        assertTrue(ShadowLog.getLogsForTag("Airpush").size() == 1);
    }
}
