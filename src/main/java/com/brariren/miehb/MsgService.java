/*
 * Keeps the server connection alive in a foreground IntentService. onCreate posts a persistent
 * notification and calls startForeground; onHandleIntent then runs on the service's worker thread,
 * starting a heartbeat thread and reading messages until Cfg.RunFlag is cleared. A null read
 * counts as a lost connection: the session is reset, reconnected and logged in again with a fresh
 * heartbeat thread, or the loop ends with an error broadcast. Empty reads are server heartbeats;
 * any other message is relayed to MainActivity by local broadcast and also shown as a
 * notification.
 */
package com.brariren.miehb;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.brariren.miehb.bean.Cfg;
import com.brariren.miehb.bean.MsgBean;
import com.brariren.miehb.bean.UserInfoBean;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

public class MsgService extends IntentService {
    private Intent msgIntent;
    private PrintWriter out;
    /**
     * Shared by the foreground notification and every message notice, so each new notice replaces
     * the previous one.
     */
    private static final int NOTICE_ID = 1;
    public MsgService() {
        super("MsgService");
    }

    @Override
    public void onCreate() {

        Cfg.debug("消息服务:onCreate");
        super.onCreate();
        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setTicker("咩红包");
        builder.setContentTitle("咩红包");
        builder.setContentText("咩红包程序已启动");
        builder.setWhen(System.currentTimeMillis());
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setAutoCancel(false);      //用户触摸之后通知不消失
        Intent intent = new Intent(this,MainActivity.class);
        //点击通知打开MainActivity
        PendingIntent pendingIntent = PendingIntent.getActivity(this,0,intent, 0);
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build(); //仅API16以上适用
        //把前台服务的进程提高，运行时间更长
        startForeground(NOTICE_ID,notification);
    }

    /**
     * These lifecycle overrides only log and defer to IntentService, which queues each intent for
     * onHandleIntent on its worker thread.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        Cfg.debug("消息服务:onStart");
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Cfg.debug("消息服务:onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void setIntentRedelivery(boolean enabled) {
        super.setIntentRedelivery(enabled);
        Cfg.debug("消息服务:setIntentRedelivery");
    }

    //执行耗时操作，宛若主线程
    @Override
    protected void onHandleIntent(Intent intent) {
        String contents = null;
        //启动后台发送心跳包线程
        new HeartbeatThread().start();
        while (Cfg.RunFlag){
            contents = UserInfoBean.readMsg();
            // RunFlag is checked again after the blocking read so a message that arrives after a
            // stop is not handled.
            if(!Cfg.RunFlag)
                break;
            if(contents == null){
                Cfg.debug("服务器异常断开");
                //重连
                UserInfoBean.finishUser();
                if(!UserInfoBean.connect()){
                    Cfg.debug("服务器无法连接！");
                    //给出错误提示,然后停止后台服务
                    sendBroadcastToMain(MsgBean.SFLAG_CLIENT_ERR,
                                    "无法连接服务器！请重启程序");
                    // Leaving the loop returns from onHandleIntent, after which IntentService
                    // stops itself once no other intents are queued.
                    break;
                }
                //然后重新登录
                UserInfoBean.sendMsgLogin();
                // The first reply after the new login is passed straight to setUserByJS to refresh
                // the user fields.
                UserInfoBean.setUserByJS(UserInfoBean.readMsg());
                //重连以后重新发送心跳线程
                new HeartbeatThread().start();
            }else if(contents.length()==0){
                Cfg.debug("收到服务器心跳包");
            }else{
                //分析消息类型之后发送广播，由主程序显示，解决上下文的问题
                sendBroadcastToMain(MsgBean.getFlag(contents),contents);
                sendNoticeToBar(MsgBean.getFlag(contents), contents);
            }
        }
    }
    //处理不同消息类型所发送的通知类型
    public void sendNoticeToBar(int flag, String contents) {
        // A pass shows its type name and password, a system message its title and content; any
        // other flag, including exit notices, uses a generic title with the content field.
        if(flag==MsgBean.SFLAG_PASS){
            sendNotice(MsgBean.getPassName(MsgBean.getIntValueByJS(contents, "type")),
                                MsgBean.getValueByJS(contents, "password"));
        }else if(flag==MsgBean.SFLAG_SYS_MSG) {
            sendNotice(MsgBean.getValueByJS(contents, "title"),
                                MsgBean.getValueByJS(contents, "content"));
        }else
            sendNotice("系统消息", MsgBean.getValueByJS(contents, "content"));
    }
    public void sendBroadcastToMain(int flag, String contents) {
        //通过标志位把消息传回主程序
        msgIntent = new Intent();
        // Must equal the action MainActivity's receiver is registered for.
        msgIntent.setAction("com.brariren.miebh");
        msgIntent.putExtra("flag",flag);
        msgIntent.putExtra("contents",contents);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msgIntent);
    }
    //停止后台服务时使用
    @Override
    public void onDestroy() {
        Cfg.debug("消息服务:onDestroy");
        // Clearing RunFlag here also stops the heartbeat thread at its next check.
        Cfg.RunFlag = false;
        UserInfoBean.finishUser();
        stopForeground(true);
        super.onDestroy();
    }
    //发送通知到通知栏，声音/振动默认都打开
    public void sendNotice(String title, String text) {
        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setTicker("咩红包");
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setWhen(System.currentTimeMillis());
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setAutoCancel(false);      //用户触摸之后通知不消失
        Intent intent = new Intent(this,MainActivity.class);
        //点击通知打开MainActivity
        PendingIntent pendingIntent = PendingIntent.getActivity(this,0,intent, 0);
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build(); //仅API16以上适用
        //发送一条系统通知
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        //标识ID与前台服务的通知相同
        notificationManager.notify(NOTICE_ID, notification);
    }
    //发送心跳包的线程
    public class HeartbeatThread extends Thread{
        private Socket socket = UserInfoBean.uSocket;//只给启动时的连接发心跳包，重连后旧线程随旧连接退出
        @Override
        public void run() {
            Cfg.debug("心跳包线程启动");
            //循环一次，休眠一次
            while (Cfg.RunFlag) {
                try {
                    Cfg.debug("向服务器发送心跳包");
                    // sendUrgentData sends one byte of TCP urgent data; an IOException, as on a
                    // closed socket, ends this thread.
                    socket.sendUrgentData(0);
                } catch (IOException e) {
                    Cfg.debug("网络异常断开，无法发送心跳包");
                    e.printStackTrace();
                    break;
                }
                try {
                    // Waits Cfg.heart_time seconds between beats; an interrupt only cuts one wait
                    // short.
                    Thread.sleep(Cfg.heart_time*1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Cfg.debug("心跳包线程退出");
        }
    }
}
