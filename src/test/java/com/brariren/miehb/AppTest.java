/*
 * Checks the app's wiring under Robolectric: the launcher entry opens LoginActivity with its name,
 * password and login views, and the manifest resolves the message-service action to MsgService.
 */
package com.brariren.miehb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void launcherOpensLoginAndManifestJoinsMsgService() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(login.findViewById(R.id.TextName));
        assertNotNull(login.findViewById(R.id.TextPassword));
        assertNotNull(login.findViewById(R.id.buttonLogin));
        PackageManager pm = login.getPackageManager();
        // getLaunchIntentForPackage finds the activity with the MAIN/LAUNCHER filter, so this
        // fails if that filter moves to another activity.
        assertEquals(LoginActivity.class.getName(),
                pm.getLaunchIntentForPackage(login.getPackageName()).getComponent().getClassName());
        // setPackage limits resolution to this app, so another app declaring the same action
        // cannot satisfy the check.
        Intent msgService = new Intent("com.brariren.miehb.msgservice").setPackage(login.getPackageName());
        assertEquals(MsgService.class.getName(), pm.resolveService(msgService, 0).serviceInfo.name);
    }
}
