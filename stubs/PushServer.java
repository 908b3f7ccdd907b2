/*
 * Stand-in for 咩红包's push server, not the real one: a small TCP server for tests and tries on this machine,
 * written from what the app's UserInfoBean, MsgService and MainActivity send and read.
 * Start: java stubs/PushServer.java [port] [accounts file]   (9518 and stubs/accounts.txt by default)
 * One JSON object a line, GBK. Login (1) keeps the connection for pushes; settings (4), refresh (5) and exit (2)
 * come on connections of their own. Each line typed on the console is pushed: a password (12) to the users whose
 * switch for its type is on, counted against their quota; a system message (14) and an exit notice (15) to all;
 * an empty line is the server's heartbeat. The client's heartbeat, a TCP urgent byte, is dropped by the socket.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

public class PushServer {
    static class Account {
        int id;
        String name, password, stage;
        int[] num = new int[6];    // TMnumDay, TMnumExt, KLnumDay, KLnumExt, MCnumDay, MCnumExt
        int[] flags = {1, 1, 1};   // TMflag, KLflag, MCflag
        Socket socket;             // the push connection while logged in
        PrintWriter out;
    }

    static final Map<Integer, Account> accounts = new LinkedHashMap<>();
    static final String[] FLAGS = {"TMflag", "KLflag", "MCflag"};
    static final PrintStream console = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9518;
        for (String line : Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/accounts.txt"))) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 10 || f[0].startsWith("#")) continue;
            Account a = new Account();
            a.id = Integer.parseInt(f[0]);
            a.name = f[1];
            a.password = f[2];
            a.stage = f[3];
            for (int i = 0; i < 6; i++) a.num[i] = Integer.parseInt(f[4 + i]);
            accounts.put(a.id, a);
        }
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        console.println("PushServer listening on " + port + " with " + accounts.size() + " accounts");
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) push(line.trim());
    }

    static void serve(Socket s) {
        Account a = null;
        try (Socket socket = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "GBK"));
            PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "GBK"), true);
            String line = in.readLine();
            if (line == null) return;
            a = handle(line, s, out);
            if (a != null) while (in.readLine() != null) ; // the push connection stays open until the client closes it
        } catch (IOException e) {
            // the connection was closed
        } finally {
            if (a != null) synchronized (accounts) {
                if (a.socket == s) {
                    a.socket = null;
                    a.out = null;
                    console.println("closed " + a.name);
                }
            }
        }
    }

    // returns the account that the connection now pushes to, or null when it is done
    static Account handle(String line, Socket s, PrintWriter out) throws IOException {
        int flag = num(line, "flag");
        synchronized (accounts) {
            if (flag == 1) {
                for (Account a : accounts.values()) {
                    if (a.name.equals(str(line, "uName")) && a.password.equals(str(line, "uPassWord"))) {
                        if (a.socket != null) a.socket.close();
                        a.socket = s;
                        a.out = out;
                        setFlags(a, line);
                        out.println(userData(a));
                        console.println("login " + a.name + " " + flagText(a));
                        return a;
                    }
                }
                out.println("{\"flag\":13,\"content\":\"用户名或密码错误\"}");
                console.println("login refused " + str(line, "uName"));
                return null;
            }
            Account a = accounts.get(num(line, "uId"));
            if (a == null || !a.password.equals(str(line, "uPassWord"))) {
                out.println("{\"flag\":13,\"content\":\"用户验证失败\"}");
                console.println("refused " + line);
            } else if (flag == 4) {
                setFlags(a, line);
                console.println("sets " + a.name + " " + flagText(a));
            } else if (flag == 5) {
                out.println(userData(a));
                console.println("refresh " + a.name);
            } else if (flag == 2) {
                if (a.socket != null) a.socket.close();
                console.println("exit " + a.name);
            } else {
                console.println("unknown flag " + line);
            }
            return null;
        }
    }

    static void push(String line) {
        int flag = line.isEmpty() ? 0 : num(line, "flag");
        int type = flag == 12 ? num(line, "type") - 121 : -1;   // 0 天猫, 1 支付宝, 2 淘口令, 3 京东
        if (flag != 0 && flag != 14 && flag != 15 && !(flag == 12 && type >= 0 && type <= 3)) {
            console.println("not pushed: type an empty line or a JSON object with flag 12 (type 121-124), 14 or 15");
            return;
        }
        int sent = 0;
        synchronized (accounts) {
            for (Account a : accounts.values()) {
                if (a.out == null || (flag == 12 && type < 3 && a.flags[type] != 1)) continue;
                if (flag == 12 && type < 3) {
                    if (a.num[2 * type] > 0) a.num[2 * type]--;
                    else a.num[2 * type + 1]--;
                }
                a.out.println(line);
                sent++;
            }
        }
        console.println("pushed to " + sent + (flag == 0 ? " (heartbeat)" : ""));
    }

    static void setFlags(Account a, String line) {
        for (int i = 0; i < 3; i++) a.flags[i] = num(line, FLAGS[i]) == 1 ? 1 : 0;
    }

    static String flagText(Account a) {
        return "TM=" + a.flags[0] + " KL=" + a.flags[1] + " MC=" + a.flags[2];
    }

    static String userData(Account a) {
        return "{\"flag\":11,\"uId\":" + a.id + ",\"uName\":" + quote(a.name) + ",\"uStage\":" + quote(a.stage)
                + ",\"TMnumDay\":" + a.num[0] + ",\"TMnumExt\":" + a.num[1] + ",\"KLnumDay\":" + a.num[2]
                + ",\"KLnumExt\":" + a.num[3] + ",\"MCnumDay\":" + a.num[4] + ",\"MCnumExt\":" + a.num[5] + "}";
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // the value of a key in a flat JSON object: a string, unescaped, or a number; null when it is missing
    static String str(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))").matcher(json);
        if (!m.find()) return null;
        return m.group(1) != null ? m.group(1).replaceAll("\\\\(.)", "$1") : m.group(2);
    }

    static int num(String json, String key) {
        try {
            return Integer.parseInt(str(json, key));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
