/*
 * Checks what MainActivity shows after login and what it does with lines typed on the server
 * console. Password pushes become typed rows and notifications, system and exit notices become
 * rows, and a lost connection either logs in again or adds a loss row. Row maps are read by key
 * from the list adapter, and counts are awaited because pushes reach the app off the main looper.
 */
package com.brariren.miehb;

import static com.brariren.miehb.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brariren.miehb.bean.UserInfoBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private StandIn server;
    private MainActivity main;
    private ListAdapter rows;

    @Before
    public void setUp() throws Exception {
        server = new StandIn();
        main = server.login("咩咩", "123456").get();
        rows = ((ListView) main.findViewById(R.id.listView)).getAdapter();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private Object row(int position, String key) {
        return ((Map<String, Object>) rows.getItem(position)).get(key);
    }

    private void awaitRows(int count) throws InterruptedException {
        waitFor(() -> rows.getCount() == count);
    }

    @Test
    public void mainScreenShowsUserAndTakesNoOutsideBroadcast() {
        assertEquals("咩咩", main.getTitle().toString());
        assertEquals("3级", text(R.id.textView3));
        assertEquals("2个", text(R.id.textView4));
        assertEquals("1个", text(R.id.textView6));
        assertEquals("使用提示", row(0, "itemTitle"));
        // A global broadcast with the app's action must add no row; idle runs any delivery before
        // the count.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.brariren.miebh").putExtra("flag", 16));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows.getCount());
    }

    @Test
    public void pushedMessagesShowAsRowsAndNotifications() throws Exception {
        // An empty line is the server's heartbeat and must add no row, so the count of 2 comes
        // from the password push alone.
        server.type("");
        server.type("{\"flag\":12,\"type\":122,\"password\":\"支付宝口令888\",\"date\":\"2000-01-01\",\"time\":\"10:00:00\"}");
        awaitRows(2);
        assertEquals(R.mipmap.kl_icon, row(1, "itemImage"));
        assertEquals("支付宝", row(1, "itemType"));
        assertEquals("支付宝口令888", row(1, "itemTitle"));
        // The past date gives the already-started text rather than a start time.
        assertEquals("已经开始，快去抢吧！", row(1, "itemTime"));
        // textView4 falls from 2个 to 1个 after this type 122 push.
        assertEquals("1个", text(R.id.textView4));
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The password notification is read by id 1.
        Notification notice = shadowOf(nm).getNotification(1);
        assertEquals("支付宝", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("支付宝口令888", notice.extras.getString(Notification.EXTRA_TEXT));

        server.type("{\"flag\":12,\"type\":121,\"password\":\"天猫\",\"date\":\"2999-01-01\",\"time\":\"20:00:00\"}");
        server.type("{\"flag\":14,\"title\":\"公告\",\"content\":\"今晚发红包\"}");
        awaitRows(4);
        assertEquals(R.mipmap.tm_icon, row(2, "itemImage"));
        // Row 2's time text carries the pushed time in brackets.
        assertEquals("一分钟后开始（20:00:00）", row(2, "itemTime"));
        assertEquals("公告", row(3, "itemTitle"));
        assertEquals("今晚发红包", row(3, "itemTime"));

        server.type("{\"flag\":15,\"content\":\"服务器维护\"}");
        // The exit notice adds its own row, row 4.
        awaitRows(5);
        assertEquals("服务器强制退出", row(4, "itemTitle"));
        server.type("{\"flag\":14,\"title\":\"迟到\",\"content\":\"不再显示\"}");
        // After the exit notice later pushes must not show: the server confirms it sent the flag
        // 14 line to one user, and the sleep lets it arrive before the count of 5 is checked
        // again.
        server.await("pushed to 1");
        Thread.sleep(500);
        awaitRows(5);
    }

    @Test
    public void lostConnectionLogsInAgainOrShowsTheLoss() throws Exception {
        // The server closes the push socket on exit, and the app logs in again on its own, seen as
        // a new login line.
        UserInfoBean.sendMsgExit();
        server.await("exit 咩咩");
        server.await("login 咩咩");
        server.type("{\"flag\":14,\"title\":\"重连\",\"content\":\"又连上了\"}");
        awaitRows(2);
        server.stop();
        // With the server stopped instead, the app adds a loss row rather than logging in again.
        awaitRows(3);
        assertEquals("网络异常断开", row(2, "itemTitle"));
    }
}
