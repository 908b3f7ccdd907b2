/*
 * Exercises MainActivity after a full login through StandIn: rows pushed by the server, the menu,
 * the web pages behind the info area and buttons, the back key, and SetsActivity for switches and
 * exit. setUp leaves controller, main and list on the logged-in screen, and each test reaches the
 * app only through views, menu clicks, lines typed on the server console and what the server
 * prints. The app keeps user and config data in static fields, so tests set them where a new
 * process would.
 */
package com.brariren.miehb;

import static com.brariren.miehb.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.brariren.miehb.bean.Cfg;
import com.brariren.miehb.bean.UserInfoBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private StandIn server;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        server = new StandIn();
        // The controller is kept, not only the activity, so the exit test can destroy MainActivity
        // later.
        controller = server.login("咩咩", "123456");
        main = controller.get();
        // The list starts with one row, so a single password push makes the count 2.
        list = main.findViewById(R.id.listView);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private void awaitToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private SetsActivity openSettings() {
        shadowOf(main).clickMenuItem(R.id.menu_set);
        // Building SetsActivity from the intent MainActivity just started gives it the same extras
        // a real start would.
        return Robolectric.buildActivity(SetsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void tappingRowCopiesPasswordAndOpensItsApp() throws Exception {
        ComponentName alipay = new ComponentName("com.eg.android.AlipayGphone", "com.eg.android.AlipayGphone.Main");
        ShadowPackageManager pm = shadowOf(main.getPackageManager());
        // Registers a launchable activity for the pushed password's package, so the row tap has an
        // app to open; without the MAIN/LAUNCHER filter no start would be recorded.
        pm.addActivityIfNotPresent(alipay);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(alipay, launcher);
        // A type 122 push with a past date becomes row 1.
        server.type("{\"flag\":12,\"type\":122,\"password\":\"支付宝口令888\",\"date\":\"2000-01-01\",\"time\":\"10:00:00\"}");
        waitFor(() -> list.getAdapter().getCount() == 2);

        // A null convertView builds a fresh row, and the click marks that same view, which is why
        // imageView2 is checked on it.
        View row = list.getAdapter().getView(1, null, list);
        list.performItemClick(row, 1, 1);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.imageView2).getVisibility());
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("支付宝口令888", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(alipay, shadowOf(main).getNextStartedActivity().getComponent());

        // Row 0 is the initial non-password row; tapping it only shows a toast.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("系统消息", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshShowsServerDataAndIsNotRepeatedAtOnce() throws Exception {
        TextView stage = main.findViewById(R.id.textView3);
        // Clearing the stage text first proves the refresh writes it again instead of keeping the
        // login value.
        stage.setText("");
        shadowOf(main).clickMenuItem(R.id.menu_ref);
        awaitToast("用户信息刷新成功");
        // The server prints this only for a flag 5 request whose id and password it verified.
        server.await("refresh 咩咩");
        assertEquals("3级", stage.getText().toString());
        shadowOf(main).clickMenuItem(R.id.menu_ref);
        // The repeat is refused at once with no server round trip, so the toast is read without
        // waiting.
        assertEquals("请不要频繁刷新信息", ShadowToast.getTextOfLatestToast());

        server.stop();
        // A new MainActivity is built because the first one now refuses refreshes; with the server
        // stopped its connection fails.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(again).clickMenuItem(R.id.menu_ref);
        awaitToast("用户信息刷新失败");

        try (ServerSocket silent = new ServerSocket(0)) { // takes the connection and never answers
            // The connect succeeds because the OS queues it on the listener's backlog even without
            // accept, so the failure can only come from the app's own wait for a reply.
            Cfg.serverPort = silent.getLocalPort();
            // Clears the earlier failure toast, which has the same text and would otherwise end
            // awaitToast at once.
            ShadowToast.reset();
            shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).clickMenuItem(R.id.menu_ref);
            awaitToast("用户信息刷新失败");
        }
    }

    @Test
    public void infoAreaAndButtonsOpenWebPages() {
        // A password holding & and # checks that the pass parameter is encoded; unescaped they
        // would split the query or start a fragment.
        UserInfoBean.uPassWord = "12&34#5";
        int[] ids = {R.id.userInfoLayout, R.id.buttonUpload, R.id.buttonBoard};
        String[] titles = {"规则说明", "上报口令", "红包预告"};
        for (int i = 0; i < ids.length; i++) {
            // Each tap sets Cfg.webTitle and Cfg.webUrl and starts WebActivity, so after the loop
            // Cfg.webUrl is the board button's URL.
            main.findViewById(ids[i]).performClick();
            WebActivity web = Robolectric.buildActivity(WebActivity.class, shadowOf(main).getNextStartedActivity())
                    .setup().get();
            assertEquals(titles[i], web.getTitle().toString());
            // WebActivity sets a bare WebView as its content, so it is the first child of
            // android.R.id.content.
            WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(Cfg.webUrl, shadowOf(page).getLastLoadedUrl());
        }
        Uri board = Uri.parse(Cfg.webUrl);
        assertEquals("bao", board.getQueryParameter("fromUrl"));
        assertEquals("12&34#5", board.getQueryParameter("pass"));
        assertEquals("咩咩", board.getQueryParameter("user"));
    }

    @Test
    public void backKeyMovesAppToBackground() {
        // Only ACTION_DOWN is sent, so the app must react to the press without waiting for
        // ACTION_UP.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("咩红包转到后台运行", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void settingsSaveSwitchesAndSendThem() throws Exception {
        SetsActivity sets = openSettings();
        Switch tm = sets.findViewById(R.id.switchTM);
        assertTrue(tm.isChecked());
        tm.setChecked(false);
        // Unchecking the switch alone sends a flag 4 request, and the server prints the new flags.
        server.await("sets 咩咩 TM=0 KL=1 MC=1");
        // With TM off the server skips this 121 push for the user, so only the 123 push adds a row
        // and row 1 holds it.
        server.type("{\"flag\":12,\"type\":121,\"password\":\"天猫\",\"date\":\"2000-01-01\",\"time\":\"10:00:00\"}");
        server.type("{\"flag\":12,\"type\":123,\"password\":\"淘宝\",\"date\":\"2000-01-01\",\"time\":\"10:00:00\"}");
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("淘宝", ((Map<String, Object>) list.getAdapter().getItem(1)).get("itemTitle"));

        // The home item finishes SetsActivity.
        shadowOf(sets).clickMenuItem(android.R.id.home);
        assertTrue(sets.isFinishing());
        UserInfoBean.TMflag = 1; // as in a new process: LoginActivity reads the saved switch
        Robolectric.buildActivity(LoginActivity.class).setup();
        // openSettings reads the switch again, so it is unchecked only if the off state was saved
        // and reloaded by LoginActivity.
        assertFalse(((Switch) openSettings().findViewById(R.id.switchTM)).isChecked());
    }

    @Test
    public void exitEndsSessionAndClosesScreens() throws Exception {
        SetsActivity sets = openSettings();
        sets.findViewById(R.id.buttonExit).performClick();
        // Exit goes to the server as flag 2 on its own connection, and the server closes this
        // user's push socket.
        server.await("exit 咩咩");
        assertTrue(sets.isFinishing());
        assertTrue(main.isFinishing());
        // Destroying MainActivity stops MsgService, which the shadow application records as a
        // stopped service.
        controller.destroy();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.brariren.miehb.msgservice", shadowOf(app).getNextStoppedService().getAction());
        int rows = list.getAdapter().getCount();
        // A flag 16 local broadcast after destroy must add no row, so MainActivity's receiver must
        // be unregistered; idle delivers it before the count.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.brariren.miebh").putExtra("flag", 16));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(rows, list.getAdapter().getCount());
    }
}
