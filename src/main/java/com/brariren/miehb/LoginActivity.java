/*
 * Logs a user in from the saved or typed name and password. The click listener copies the trimmed
 * input into UserInfoBean's static fields and starts LoginThread. That thread connects, sends the
 * login, reads one reply and classifies it with MsgBean.getFlag. The thread never touches views:
 * it posts a flag and text to mHandler, which runs on the main thread. A user-info reply is
 * parsed, the credentials are saved to the default preferences and MainActivity replaces this
 * screen; each failure the code detects shows a toast and calls UserInfoBean.finishUser.
 */
package com.brariren.miehb;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.brariren.miehb.bean.Cfg;
import com.brariren.miehb.bean.MsgBean;
import com.brariren.miehb.bean.UserInfoBean;

public class LoginActivity extends AppCompatActivity {
    private EditText textName,textPassword;
    private Button buttonLogin;
    SharedPreferences pre;
    private Handler mHandler;
    View.OnClickListener onClickLoginButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The trimmed strings are what the success branch later saves, so stored credentials
            // match what was checked here; a name of only spaces trims to empty and is rejected
            // below.
            UserInfoBean.uName = textName.getText().toString().trim();
            UserInfoBean.uPassWord = textPassword.getText().toString().trim();
            if(!TextUtils.isEmpty(UserInfoBean.uName)&&!TextUtils.isEmpty(UserInfoBean.uPassWord)) {
                //账号密码都不为空，进行登录操作
                new LoginThread().start();
            } else
                Toast.makeText(getApplication(), "用户名/密码不能为空", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        textName = findViewById(R.id.TextName);
        textPassword = findViewById(R.id.TextPassword);
        buttonLogin = findViewById(R.id.buttonLogin);
        //首先从SP读取保存的数据，没有则初始化
        pre = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Missing keys read as empty strings, so a first launch shows blank fields.
        textName.setText((pre.getString("name", "")));
        textPassword.setText(pre.getString("password", ""));
        //登录按钮监听
        findViewById(R.id.buttonLogin).setOnClickListener(onClickLoginButton);
        //读取过滤器开关状态，默认全部都开启
        UserInfoBean.TMflag = pre.getInt("TMflag",1);
        UserInfoBean.KLflag = pre.getInt("KLflag",1);
        UserInfoBean.MCflag = pre.getInt("MCflag",1);

        // The handler is assigned last in onCreate, but clicks are only dispatched after onCreate
        // returns, so LoginThread always finds it set; being created on the main thread, it may
        // show toasts and start activities.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only SFLAG_USER_INFO and SFLAG_LOGIN_ERR are handled; any other flag posted by
                // LoginThread is dropped.
                switch (msg.what) {
                    case MsgBean.SFLAG_USER_INFO:
                        //登录成功
                        if(UserInfoBean.setUserByJS((String) msg.obj)) {
                            //保存登录信息
                            SharedPreferences.Editor editor = pre.edit();
                            // Credentials are written only after setUserByJS accepts the reply;
                            // commit writes synchronously before the activity finishes.
                            editor.putString("name", UserInfoBean.uName);
                            editor.putString("password", UserInfoBean.uPassWord);
                            editor.commit();
                            //登录成功以后要做的操作
                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                            LoginActivity.this.finish();
                        }else {
                            Toast.makeText(getApplication(), "用户数据异常", Toast.LENGTH_LONG).show();
                            UserInfoBean.finishUser();
                        }
                        break;
                    case MsgBean.SFLAG_LOGIN_ERR://登录失败
                        Toast.makeText(getApplication(), (String) msg.obj, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };
    }
    //登录需要后台线程进行
    public class LoginThread extends Thread{
        @Override
        public void run() {
            //如果连接超时，直接就处理了这个情况
            if (UserInfoBean.connect()) {
                // The reply is read straight after sending the login, so the first message on the
                // new connection is taken as the login answer.
                UserInfoBean.sendMsgLogin();
                String contents = UserInfoBean.readMsg();
                //用于处理服务器传回的欢迎语句，具体处理过程另写函数
                int what = MsgBean.getFlag(contents);
                //防止服务器抽风
                if(what==-1){
                    // A -1 flag is treated as an unreadable reply: the raw text is logged and the
                    // user sees a generic error instead.
                    Cfg.debug(contents);
                    mHandler.obtainMessage(MsgBean.SFLAG_LOGIN_ERR, "服务器异常，请稍后重试").sendToTarget();
                    UserInfoBean.finishUser();
                }else if(what==MsgBean.SFLAG_LOGIN_ERR){
                    mHandler.obtainMessage(MsgBean.SFLAG_LOGIN_ERR, MsgBean.getContent(contents)).sendToTarget();
                    UserInfoBean.finishUser();
                }else {
                    // Any other flag is forwarded with the whole reply so the handler can parse
                    // the user data from it.
                    mHandler.obtainMessage(what, contents).sendToTarget();
                }
            }else {
                mHandler.obtainMessage(MsgBean.SFLAG_LOGIN_ERR, "服务器连接超时，请检查网络").sendToTarget();
                UserInfoBean.finishUser();
            }
        }
    }
}
