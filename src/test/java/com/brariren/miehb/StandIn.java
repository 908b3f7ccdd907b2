package com.brariren.miehb;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.brariren.miehb.bean.Cfg;
import com.brariren.miehb.bean.UserInfoBean;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Test helper: the push server's stand-in started as the README starts it, on a free port that Cfg points at. */
class StandIn {
    private final Process process;
    private final PrintWriter console;
    private final BlockingQueue<String> printed = new LinkedBlockingQueue<>();

    StandIn() throws Exception {
        // a test is a new process for the app: no receiver of an earlier test's screens stays registered
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PushServer.java", "" + port)
                .redirectErrorStream(true).start();
        console = new PrintWriter(new OutputStreamWriter(process.getOutputStream(), UTF_8), true);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) printed.add(line);
            } catch (Exception e) {
                // the stand-in stopped
            }
        });
        reader.setDaemon(true);
        reader.start();
        await("listening");
        Cfg.serverIP = "127.0.0.1";
        Cfg.serverPort = port;
    }

    /** Types a line on the stand-in's console. */
    void type(String line) {
        console.println(line);
    }

    /** Waits for the stand-in to print a line holding the text. */
    void await(String text) throws InterruptedException {
        for (String line; (line = printed.poll(30, TimeUnit.SECONDS)) != null; ) {
            if (line.contains(text)) return;
        }
        throw new AssertionError("the stand-in never printed " + text);
    }

    void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    /** After a test: ends the app's push loop and connection, then the stand-in. */
    void close() throws InterruptedException {
        Cfg.RunFlag = false;
        if (UserInfoBean.uSocket != null) UserInfoBean.finishUser();
        stop();
    }

    /** Logs in from LoginActivity as a user does, then starts MsgService from the intent that MainActivity sends. */
    ActivityController<MainActivity> login(String name, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.TextName)).setText(name);
        ((EditText) login.findViewById(R.id.TextPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        ActivityController<MainActivity> main =
                Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(MsgService.class, service).create().startCommand(0, 1);
        await("login " + name);
        return main;
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("the app never got there");
    }
}
