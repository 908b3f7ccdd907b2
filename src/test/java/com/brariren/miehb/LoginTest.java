/*
 * Drives LoginActivity against the local push server that StandIn starts. A saved account fills
 * the form and logs in to MainActivity, and each failure must show its own toast and leave the
 * screen open. The error test repoints Cfg.serverPort at one-shot listeners that send a chosen
 * reply, so each click reaches a different server. setUp creates the server before any activity,
 * so Cfg already points at it when LoginActivity starts.
 */
package com.brariren.miehb;

import static com.brariren.miehb.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.brariren.miehb.bean.Cfg;
import com.brariren.miehb.bean.UserInfoBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StandIn server;
    private SharedPreferences pre;

    @Before
    public void setUp() throws Exception {
        server = new StandIn();
        // The tests write the saved name and password here before start(), because the first test
        // checks that the fields are already filled when the activity is created.
        pre = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        // close ends the app's push loop and connection before stopping the server process.
        server.close();
    }

    private LoginActivity start() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void login(LoginActivity login, String password, String toast) throws InterruptedException {
        ((EditText) login.findViewById(R.id.TextPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        // Matches on the latest toast text, not on a new toast, so consecutive calls need
        // different texts or the wait would pass at once on the old toast.
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void savedUserLogsInAndOpensMainScreen() throws Exception {
        pre.edit().putString("name", "咩咩").putString("password", "123456").commit();
        LoginActivity login = start();
        assertEquals("咩咩", ((EditText) login.findViewById(R.id.TextName)).getText().toString());
        assertEquals("123456", ((EditText) login.findViewById(R.id.TextPassword)).getText().toString());
        login.findViewById(R.id.buttonLogin).performClick();
        // waitFor idles the main looper until the login result makes the activity finish.
        waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, UserInfoBean.uId);
        assertEquals("3", UserInfoBean.uStage);
        // The server prints this only after accepting the name and password, so it confirms a real
        // login on its side.
        server.await("login 咩咩");
    }

    @Test
    public void loginErrorsShowTheirText() throws Exception {
        pre.edit().putString("name", "咩咩").commit();
        LoginActivity login = start();
        login(login, "", "用户名/密码不能为空");
        login(login, "wrong", "用户名或密码错误");
        // The one-shot server replies with a line that is not JSON, which the app reports as a
        // server error.
        Cfg.serverPort = answerOnce("not json");
        login(login, "123456", "服务器异常，请稍后重试");
        // Flag 11 is the success reply, but with only uId it gives the user-data error instead of
        // opening MainActivity.
        Cfg.serverPort = answerOnce("{\"flag\":11,\"uId\":1}");
        login(login, "123457", "用户数据异常");
        // Cfg.serverPort still names the one-shot listener, closed after its reply, so nothing
        // listens on it; stopping the main server leaves no port answering at all.
        server.stop();
        login(login, "123456", "服务器连接超时，请检查网络");
        // None of the failures may start MainActivity, so the screen stays open.
        assertFalse(login.isFinishing());
    }

    /** A server on this machine that answers one login with the given line. */
    private static int answerOnce(String reply) throws Exception {
        // Port 0 lets the OS pick a free port, and binding before returning means the app's
        // connection never comes before the listener exists.
        ServerSocket listener = new ServerSocket(0);
        new Thread(() -> {
            // Both sockets close after one exchange, so a second login on this port is refused.
            try (ServerSocket s = listener; Socket client = s.accept()) {
                new BufferedReader(new InputStreamReader(client.getInputStream(), "GBK")).readLine();
                client.getOutputStream().write((reply + "\n").getBytes("GBK"));
            } catch (Exception e) {
                // the test fails on the missing toast
            }
        }).start();
        return listener.getLocalPort();
    }
}
