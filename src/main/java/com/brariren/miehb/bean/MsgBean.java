/*
 * Defines the integer flags of a JSON line protocol and helpers that build and read its messages.
 * Outgoing messages are JSON objects whose "flag" key carries one of the client flags. Replies are
 * read by key with helpers that return -1 or an empty string when parsing fails, rather than
 * throwing. Password message types are derived from the password flag, and getPassName and
 * getPassFlag map those types to display names and back.
 */
package com.brariren.miehb.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于处理tcp消息的格式封装。
 */
public class MsgBean {

    //客户端主功能标记部分
    public static final int CFLAG_LOGIN=1;//客户端操作标记：登陆
    /**
     * Client flags 1 to 5 sit in a range separate from the server flags 11 to 16.
     */
    public static final int CFLAG_EXIT=2;//客户端操作标记：退出
    public static final int CFLAG_MSG=3;//客户端操作标记：发送消息
    public static final int CFLAG_CHG_SET=4;//客户端操作标记：修改设置
    public static final int CFLAG_REF_INFO=5;//客户端操作标记：刷新数据


    //服务器消息类型标记部分
    public static final int SFLAG_USER_INFO=11;//服务器消息标记：用户数据
    public static final int SFLAG_PASS=12;//服务器消息标记：普通密码数据
    public static final int SFLAG_LOGIN_ERR=13;//服务器消息标记：登陆错误数据
    public static final int SFLAG_SYS_MSG=14;//服务器消息标记：系统消息类型
    public static final int SFLAG_SYS_EXIT=15;//服务器消息标记：服务器通知退出
    public static final int SFLAG_CLIENT_ERR=16;//服务端通知客户端错误消息


    //密码项特殊标记
    public static final  int FLAG_PASSREV=999;//强制字段

    //密码类型消息标记
    public static final int SFLAG_PASS_TM=SFLAG_PASS*10+1;//标记为：天猫口令
    /**
     * Password subtypes append a digit to the password flag: 12*10+2 gives 122 here, and 121, 123
     * and 124 are the other subtypes.
     */
    public static final int SFLAG_PASS_KL=SFLAG_PASS*10+2;//标记为：支付宝红包
    public static final int SFLAG_PASS_MC=SFLAG_PASS*10+3;//标记为：淘宝口令
    public static final int SFLAG_PASS_JD=SFLAG_PASS*10+4;//标记为：京东口令


    public static final String TM_NAME="天猫密令";//标记为：天猫密令
    public static final String KL_NAME="支付宝";//标记为：支付宝口令
    public static final String MC_NAME="淘口令";//标记为：淘口令
    public static final String JD_NAME="京东口令";//标记为：京东口令

    public static final String SYS_MSG_NAME="系统消息";//标记为：系统消息

    //封装编码发送消息
    public static String encodeTcpMsg(int flag,String content)
    {
        // JSON exceptions are caught and printed; the returned string then holds whatever keys
        // were put before the failure.
        JSONObject jsb=new JSONObject();
        try {
            jsb.put("flag",flag);
            jsb.put("contnet",content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsb.toString();
    }

    public static int getFlag(String msg)
    {
        // -1 is returned when the text is not JSON or has no integer "flag"; none of the flag
        // constants here is negative.
        int vl=-1;
        try {
            vl=(new JSONObject(msg)).getInt("flag");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return vl;
    }

    public static String getContent(String msg)
    {
        // An empty string marks a parse failure or a missing key, so it cannot be told apart from
        // empty content.
        String vl="";
        try {
            vl=(new JSONObject(msg)).getString("content");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return vl;
    }

    public static String getValueByJS(String jsstr,String key)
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

    public static int getIntValueByJS(String jsstr,String key)
    {
        // As with getFlag, -1 signals failure, so a stored value of -1 looks the same as a missing
        // key.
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


    public static String getPassName(int type)
    {
        // Covers the system message and the four password subtypes. Any other type, including the
        // plain password flag 12, gets the fixed unknown-type text.
        String ps="";
        switch (type)
        {
            case SFLAG_SYS_MSG:
                ps=MsgBean.SYS_MSG_NAME;
                break;

            case SFLAG_PASS_TM:
                ps=MsgBean.TM_NAME;
                break;

            case SFLAG_PASS_KL:
                ps=MsgBean.KL_NAME;
                break;

            case SFLAG_PASS_MC:
                ps=MsgBean.MC_NAME;
                break;

            case SFLAG_PASS_JD:
                ps=MsgBean.JD_NAME;
                break;

            default:
                ps="未知消息类型";
                break;
        }
        return ps;
    }

    public static int getPassFlag(String name)
    {
        // Inverse of getPassName: compares against the same five names and returns -1 for anything
        // else. name must not be null, since equals is called on it.
        if (name.equals(TM_NAME))
        {
            return MsgBean.SFLAG_PASS_TM;
        }else if (name.equals(MC_NAME))
        {
            return MsgBean.SFLAG_PASS_MC;
        }else if (name.equals(KL_NAME))
        {
            return MsgBean.SFLAG_PASS_KL;
        }else if (name.equals(JD_NAME))
        {
            return MsgBean.SFLAG_PASS_JD;
        }else if (name.equals(SYS_MSG_NAME))
        {
            return MsgBean.SFLAG_SYS_MSG;
        }else {
            return -1;
        }

    }

}
