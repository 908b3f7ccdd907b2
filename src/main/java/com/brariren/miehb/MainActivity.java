/*
 * Runs the main screen, showing the user's stage and quota counts held in UserInfoBean and a list
 * of messages built from row maps. onCreate registers MsgReceiver for a local broadcast action,
 * sets Cfg.RunFlag and only then starts the message service; onDestroy undoes these steps. Each
 * broadcast carries a flag and raw text: pass messages are parsed, charged against the quotas and
 * added as rows, system notices become rows, and a forced exit clears RunFlag. Tapping a row
 * copies its pass text and opens the app for its type. The menu refreshes user info on a worker
 * thread and blocks another refresh until five seconds after the result.
 */
package com.brariren.miehb;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brariren.miehb.bean.Cfg;
import com.brariren.miehb.bean.MsgBean;
import com.brariren.miehb.bean.UserInfoBean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Set in onCreate to the newest instance of this activity.
     */
    public static MainActivity Maininstance = null;
    private TextView textUserQuota,textUserStage, textUserQuotaAward;
    private MsgReceiver receiver;
    private ListView mListView;
    private Intent msgService;
    private SimpleAdapter mAdapter;
    /**
     * Written by the refresh worker and read on the main thread, hence volatile; true means a
     * refresh may start.
     */
    private volatile boolean refreshFlag = true;
    /**
     * SimpleDateFormat is not thread-safe; these formatters are only used from main-thread
     * callbacks, onCreate and the local broadcast receiver.
     */
    private SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm:ss");
    private SimpleDateFormat fullFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd");
    private ArrayList<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
    /**
     * mFrom and mTo are parallel: the key at each index is bound to the view id at the same index,
     * so both must keep the same order and length.
     */
    private String mFrom[] = { "itemType", "itemTitle", "itemTime", "itemImage","itemNow" };
    private int mTo[] = { R.id.itemType, R.id.itemTitle, R.id.itemTime, R.id.itemImage, R.id.itemNow};
    /**
     * Created during field initialisation on the main thread, so results posted by the refresh
     * worker are handled there and may update views.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MsgBean.CFLAG_REF_INFO:
                    //用户信息刷新结束，更新界面并弹出结果
                    ShowUserInfo();
                    Toast.makeText(getApplication(), (String) msg.obj, Toast.LENGTH_LONG).show();
                    findViewById(R.id.userInfoLayout).setEnabled(true);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MainActivity.Maininstance = this;
        setTitle(UserInfoBean.uName);
        //界面初始化
        textUserStage = findViewById(R.id.textView3);
        textUserQuota = findViewById(R.id.textView4);
        textUserQuotaAward = findViewById(R.id.textView6);
        mListView = findViewById(R.id.listView);
        // The adapter wraps mList itself, so rows are added to mList and then announced with
        // notifyDataSetChanged.
        mAdapter = new SimpleAdapter(this, mList, R.layout.activity_main_list, mFrom, mTo);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new OnItemClickListenerListView());
        //注册监听
        findViewById(R.id.buttonUpload).setOnClickListener(this);
        findViewById(R.id.buttonBoard).setOnClickListener(this);
        findViewById(R.id.userInfoLayout).setOnClickListener(this);
        //显示用户信息
        ShowUserInfo();
        //加载消息列表的第一行
        addItemToListView(R.mipmap.myh_icon,"系统消息","使用提示",
                "点击口令消息，可以自动复制口令并打开APP");
        //开启消息接收广播，先注册
        receiver = new MsgReceiver();
        IntentFilter filter = new IntentFilter();
        // This action must equal the one MsgService broadcasts with; it is spelled differently
        // from the package name and the service action.
        filter.addAction("com.brariren.miebh");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,filter);
        //然后开启后台服务
        Cfg.RunFlag = true;
        msgService = new Intent();
        msgService.setAction("com.brariren.miehb.msgservice");
        // Naming the package makes the service intent explicit, which newer Android versions
        // require for startService.
        msgService.setPackage(getPackageName());
        startService(msgService);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    //当用户按下返回键是触发
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never reaches super.onKeyDown, so the task is moved to the background rather than
        // the activity being finished; other keys keep their default handling.
        boolean flag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK){
            //不退出，转到后台运行
            Toast.makeText(getApplication(), "咩红包转到后台运行", Toast.LENGTH_LONG).show();
            moveTaskToBack(true);
        }
        else
            flag = super.onKeyDown(keyCode, event);
        return flag;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.menu_ref:
                if (!refreshFlag)
                    Toast.makeText(getApplication(), "请不要频繁刷新信息", Toast.LENGTH_LONG).show();
                else {
                    // Cleared on the main thread before the worker starts, so a second tap during
                    // a refresh shows the warning instead of starting another one.
                    refreshFlag = false;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (UserInfoBean.refreshUserInfoOnServer())
                                mHandler.obtainMessage(MsgBean.CFLAG_REF_INFO, "用户信息刷新成功").sendToTarget();
                            else
                                mHandler.obtainMessage(MsgBean.CFLAG_REF_INFO, "用户信息刷新失败").sendToTarget();
                            // The flag is reset only after a 5000 ms pause following the result;
                            // an interrupt ends the pause early but the flag is still reset.
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            refreshFlag = true;
                        }
                    }).start();
                }
                break;
            case R.id.menu_set:
                //切换到设置页面
                startActivity(new Intent(MainActivity.this, SetsActivity.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // RunFlag goes false first so the service's read loop and heartbeat thread stop at their
        // next check, then the service and receiver are released.
        Cfg.RunFlag = false;
        stopService(msgService);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
        Cfg.debug("主程序:onDestroy");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.userInfoLayout:
                // WebActivity receives its title and URL through the static Cfg fields, so both
                // are set before each startActivity.
                Cfg.webTitle = "规则说明";
                Cfg.webUrl = "http://www.packetapp.example/bao/rule.php";
                startActivity(new Intent(MainActivity.this, WebActivity.class));
                break;
            case R.id.buttonUpload:
                Cfg.webTitle = "上报口令";
                // Uri.encode percent-encodes the name and password so characters such as & or
                // spaces cannot split the query string.
                Cfg.webUrl = "http://www.packetapp.example/app_foward.php?fromUrl=bao/report.php&" +
                        "pass="+ Uri.encode(UserInfoBean.uPassWord) + "&user=" + Uri.encode(UserInfoBean.uName);
                startActivity(new Intent(MainActivity.this, WebActivity.class));
                break;
            case R.id.buttonBoard:
                Cfg.webTitle = "红包预告";
                Cfg.webUrl = "http://www.packetapp.example/app_foward.php?fromUrl=bao&" +
                        "pass="+ Uri.encode(UserInfoBean.uPassWord) + "&user=" + Uri.encode(UserInfoBean.uName);
                startActivity(new Intent(MainActivity.this, WebActivity.class));
                break;
        }
    }

    public void ShowUserInfo() {
        // Only the KL day and extra counts appear; the TM and MC counts changed in
        // addPassToListView are not displayed here.
        textUserStage.setText(UserInfoBean.uStage+ "级");
        textUserQuota.setText(UserInfoBean.KLnumDay + "个");
        textUserQuotaAward.setText(UserInfoBean.KLnumExt + "个");
    }
    //在消息列表中添加新行的函数
    public void addItemToListView(int imageResource, String TypeString, String TitleString, String TimeString){
        // itemNow records the wall-clock time the row was added, while itemTime holds the caller's
        // text.
        String nowstr = timeFmt.format(new Date());
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("itemType", TypeString);
        map.put("itemTitle", TitleString);
        map.put("itemTime", TimeString);
        map.put("itemNow", nowstr);
        map.put("itemImage", imageResource);
        // This appends to the list the adapter reads, so it has to run on the main thread,
        // followed by notifyDataSetChanged.
        mList.add(map);
        mAdapter.notifyDataSetChanged();
    }
    //处理口令消息
    public void addPassToListView(String contents) {
        //先把几个相关数据取出来
        int PassFlag = MsgBean.getIntValueByJS(contents, "type");
        // The type value picks the icon, the quota to charge and the display name stored in
        // itemType.
        String TimeString = MsgBean.getValueByJS(contents, "time");
        String DateStr = MsgBean.getValueByJS(contents, "date");
        String PassWord = MsgBean.getValueByJS(contents, "password");
        String TypeString = MsgBean.getPassName(PassFlag);
        int image;
        //下面判断时间
        try {
            // Date and time are joined into the fullFmt pattern; for time 12:00:00 on a date still
            // ahead of now the row says it starts in one minute with 12:00:00 in brackets, and
            // once that moment has passed it says the pass has started. If parsing fails,
            // TimeString keeps the raw time value.
            Date RunTime = fullFmt.parse(DateStr+" "+TimeString);
            Date NowTime = new Date();
            if(RunTime.before(NowTime))
                TimeString = "已经开始，快去抢吧！";
            else
                TimeString = "一分钟后开始（"+TimeString+"）";
        } catch (ParseException e) {
            e.printStackTrace();
        }
        switch (PassFlag){
            case MsgBean.SFLAG_PASS_TM:
                image = R.mipmap.tm_icon;
                // The daily count is spent first and the extra count only once the daily one is 0
                // or less; for example day 0 and extra 3 leaves extra 2.
                if(UserInfoBean.TMnumDay>0)
                    UserInfoBean.TMnumDay--;
                else
                    UserInfoBean.TMnumExt--;
                ShowUserInfo();
                break;
            case MsgBean.SFLAG_PASS_KL:
                image = R.mipmap.kl_icon;
                if(UserInfoBean.KLnumDay>0)
                    UserInfoBean.KLnumDay--;
                else
                    UserInfoBean.KLnumExt--;
                ShowUserInfo();
                break;
            case MsgBean.SFLAG_PASS_MC:
                image = R.mipmap.mc_icon;
                if(UserInfoBean.MCnumDay>0)
                    UserInfoBean.MCnumDay--;
                else
                    UserInfoBean.MCnumExt--;
                ShowUserInfo();
                break;
            // SFLAG_PASS_JD rows get an icon but charge no quota.
            case MsgBean.SFLAG_PASS_JD:
                image = R.mipmap.jd_icon;
                break;
            // An unknown type is only logged and no row is added.
            default:
                Cfg.debug("不明标志");
                return;
        }
        //然后添加到列表中显示
        addItemToListView(image,TypeString,PassWord, TimeString);
    }
    //点击某一项->复制口令并打开对应APP
    private class OnItemClickListenerListView implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // getItem returns the row map stored in mList at this position.
            Map<String, Object> map = (Map<String, Object>) mAdapter.getItem(position);
            //获取listView的标题和口令字段
            String Type = (String) map.get("itemType");
            // itemType holds the display name written by addPassToListView, and getPassFlag maps
            // it back to a flag below.
            String PassWord = (String) map.get("itemTitle");
            //每次点击把新消息提示隐藏
            ImageView img = view.findViewById(R.id.imageView2);
            img.setVisibility(View.INVISIBLE);
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // The text is copied before the type is checked, so it reaches the clipboard even when
            // no app is opened.
            ClipData clipData = ClipData.newPlainText(null, PassWord);
            clipboardManager.setPrimaryClip(clipData);
            //按口令类型打开对应的APP
            switch (MsgBean.getPassFlag(Type)){
                case MsgBean.SFLAG_PASS_TM:
                    Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.tmall.wireless");
                    // getLaunchIntentForPackage returns null when the package is not installed,
                    // and then nothing is launched.
                    if (LaunchIntent != null)
                        startActivity(LaunchIntent);
                    break;
                case MsgBean.SFLAG_PASS_KL:
                    Intent LaunchIntent1 = getPackageManager().getLaunchIntentForPackage("com.eg.android.AlipayGphone");
                    if (LaunchIntent1 != null)
                        startActivity(LaunchIntent1);
                    break;
                case MsgBean.SFLAG_PASS_MC:
                    Intent LaunchIntent2 = getPackageManager().getLaunchIntentForPackage("com.taobao.taobao");
                    if (LaunchIntent2 != null)
                        startActivity(LaunchIntent2);
                    break;
                case MsgBean.SFLAG_PASS_JD:
                    Intent LaunchIntent3 = getPackageManager().getLaunchIntentForPackage("com.jingdong.app.mall");
                    if (LaunchIntent3 != null)
                        startActivity(LaunchIntent3);
                    break;
                default:
                    Toast.makeText(getApplication(), Type, Toast.LENGTH_SHORT).show();
            }
        }
    }
    //定义广播接收类
    public class MsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag defaults to 0 when the extra is missing; an unmatched flag is only logged.
            String contents = intent.getStringExtra("contents");
            int flag = intent.getIntExtra("flag", 0);
            switch (flag){
                case MsgBean.SFLAG_PASS:
                    addPassToListView(contents);
                    break;
                case MsgBean.SFLAG_SYS_MSG:
                    addItemToListView(R.mipmap.ic_launcher,"系统消息",
                            MsgBean.getValueByJS(contents, "title"),
                            MsgBean.getValueByJS(contents, "content"));
                    break;
                case MsgBean.SFLAG_SYS_EXIT:
                    //服务器强制退出
                    addItemToListView(R.mipmap.ic_launcher,"系统消息","服务器强制退出",
                                                    MsgBean.getValueByJS(contents, "content"));
                    // Only the run flag is cleared; the service loop and heartbeat thread stop at
                    // their next check while this screen stays open.
                    Cfg.RunFlag = false;
                    break;
                case MsgBean.SFLAG_CLIENT_ERR:
                    // For this flag the service sends plain text rather than a field-based
                    // message, so contents is shown as is.
                    addItemToListView(R.mipmap.ic_launcher,"系统消息","网络异常断开",contents);
                    break;
                default:
                    Cfg.debug("不明标志");
                    break;
            }
        }
    }
}
