/*
 * Builds and parses a fixed-layout text message: a "@" start mark, a single-digit flag, a "|"
 * separator, then the content. Parsing relies on character positions rather than searching for the
 * separator, so it only works when the flag is one digit. It also wraps single key-value pairs in
 * JSON and reads values back, returning -1 or an empty string on failure.
 */
package com.brariren.miehb.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于处理tcp消息的格式封装。
 */
public class TcpMessageBean {
    public static final String START="@";
    public static final String INTERVAL="|";

    //客户端主功能标记部分
    public static final int CFLAG_LOGIN=1;
    public static final int CFLAG_EXIT=2;
    public static final int CFLAG_MSG=3;


    //消息类型标记部分
    public static final int SFLAG_USER_INFO=0;
    public static final int SFLAG_PASS_TM=1;//标记为：天猫将令
    public static final int SFLAG_PASS_KL=2;//标记为：支付宝红包
    public static final int SFLAG_PASS_MC=3;//标记为：淘宝将令
    public static final int SFLAG_LOGIN_ERR=4;
    public static final int SFLAG_SYS_MSG=5;


    //强制字段
    public static final  int FLAG_PASSREV=9;


    //密码类型消息标记
    public static final int SFLAG_PASSWORD=6;

    //封装编码发送消息
    public static String encodeTcpMessage(int flag,String content)
    {
        // Flag 3 with content "hi" gives "@3|hi". A flag of 10 or more would take two digits and
        // shift every later position.
        return START+flag+INTERVAL+content;
    }


    public static int getFlag(String msg)
    {
        // Reads only the character after "@", which for "@3|hi" is "3". A non-digit there throws
        // NumberFormatException, and a string shorter than two characters makes substring throw.
        return Integer.parseInt(msg.substring(1,2));
    }

    public static String getContent(String msg)
    {
        // Skips the fixed three-character header, so "@3|hi" yields "hi".
        return msg.substring(3);
    }

    public static String getJsonString(String key,int value)
    {
        // The result is a one-key object such as {"uId":7}.
        JSONObject jsb=new JSONObject();
        try {
            jsb.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsb.toString();
    }

    public static String getJsonString(String key,String value)
    {
        JSONObject jsb=new JSONObject();
        try {
            jsb.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsb.toString();
    }


    public static String getValueByJsonString(String jsstr,String key)
    {
        String vl="";
        try {
            JSONObject obj= new JSONObject(jsstr);
            vl=obj.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return vl;
    }

    public static int getIntValueByJsonString(String jsstr,String key)
    {
        int vl=-1;
        try
        {
            JSONObject obj= new JSONObject(jsstr);
            vl=obj.getInt(key);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return vl;
    }


}
