/*
 * Keeps the logged-in user's state in static fields shared by the whole app and talks to the
 * server over TCP in GBK-encoded lines of JSON. Login and reading use one long-lived socket that
 * connect opens and finishUser closes. connect must succeed before sendMsg or readMsg, which use
 * its writer and reader. Settings changes and exit instead open a short-lived socket that sends
 * one line and closes. refreshUserInfoOnServer sends one line on such a socket, waits for one
 * reply line and loads it into the fields through setUserByJS.
 */
package com.brariren.miehb.bean;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoBean implements Serializable{

    public static int uId;

    public static String uName;

    public static String uPassWord;

    public static String uStage;//用户阶段，VIP1....

    /**
     * The day and extra counts for each type are filled from the server reply by setUserByJS;
     * nothing in this class changes them otherwise.
     */
    public static int TMnumDay;//当日次数

    public static int TMnumExt;//额外次数

    public static int KLnumDay;

    public static int KLnumExt;

    public static int MCnumDay;

    public static int MCnumExt;

    /**
     * The three flags use 1 for on and 0 for off, matching intToBoolean. They are sent with login,
     * settings and refresh messages.
     */
    public static int KLflag;//口令开关标记

    public static int TMflag;//天猫开关标记

    public static int MCflag;//淘口令开关标记

    /**
     * Set by connect; out and in wrap this socket's streams.
     */
    public static Socket uSocket;

    public static PrintWriter out;

    public static BufferedReader in;


    public static boolean setUserByJS(String jsstr)
    {
        boolean flag=false;
        // A null input, such as a reply line that never arrived, returns false without touching
        // any field.
        if (jsstr!=null)
        {
            try
            {
                JSONObject obj= new JSONObject(jsstr);
                // Fields are assigned in order, so if a later key is missing, the earlier fields
                // keep their new values and false is returned.
                uId=obj.getInt("uId");
                uName=obj.getString("uName");
                uStage=obj.getString("uStage");
                KLnumDay=obj.getInt("KLnumDay");
                KLnumExt=obj.getInt("KLnumExt");
                TMnumDay=obj.getInt("TMnumDay");
                TMnumExt=obj.getInt("TMnumExt");
                MCnumDay=obj.getInt("MCnumDay");
                MCnumExt=obj.getInt("MCnumExt");
                flag= true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return flag;
    }


    public static boolean sendMsg(String str)
    {
        if (str==null)
        {
            return false;
        }else
        {
            // The writer was created with autoflush, so this flush pushes the same line again. No
            // IOException surfaces here, because PrintWriter records errors instead of throwing.
            out.println(str);
            out.flush();
            Cfg.debug("发送数据：" + str);
            return true;
        }
    }



    public static boolean sendMsgNewConnect(String str)
    {
        // A fresh socket is opened for each message, independent of uSocket, so this works even
        // when no long-lived connection is open.
        Socket temp_socket=new Socket();
        try {
            temp_socket.connect(new InetSocketAddress(Cfg.serverIP, Cfg.serverPort), Cfg.C_TIMEOUT*1000);
            PrintWriter temp_out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(temp_socket.getOutputStream(),"GBK")), true);
            temp_out.println(str);
            temp_out.flush();
            // The socket is closed right after writing, without waiting for a reply. Any
            // IOException, including a connect timeout, returns false.
            temp_socket.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        Cfg.debug("临时链接发送数据：" + str);
        return true;

    }


    //发送登陆数据
    public static boolean sendMsgLogin( )
    {
        JSONObject jsb = new JSONObject();
        try {
            jsb.put("flag", MsgBean.CFLAG_LOGIN);
            jsb.put("Version", Cfg.version);
            jsb.put("uName",uName);
            jsb.put("uPassWord",uPassWord);
            jsb.put("TMflag", TMflag);
            jsb.put("KLflag", KLflag);
            jsb.put("MCflag", MCflag);
        } catch (JSONException e)
        {
            e.printStackTrace();
            return false;
        }
        return sendMsg(jsb.toString());
    }

    //发送设置数据
    public static boolean sendMsgSets( )
    {
        JSONObject jsb = new JSONObject();
        try {
            jsb.put("flag", MsgBean.CFLAG_CHG_SET);
            jsb.put("uId",uId);
            jsb.put("uPassWord",uPassWord);
            jsb.put("TMflag", TMflag);
            jsb.put("KLflag", KLflag);
            jsb.put("MCflag", MCflag);
        } catch (JSONException e)
        {
            e.printStackTrace();
            return false;
        }
        return sendMsgNewConnect(jsb.toString());
    }

    //发送退出数据
    public static boolean sendMsgExit( )
    {
        JSONObject jsb = new JSONObject();
        try {
            jsb.put("flag", MsgBean.CFLAG_EXIT);
            jsb.put("uId",uId);
            jsb.put("uPassWord",uPassWord);
        } catch (JSONException e)
        {
            e.printStackTrace();
            return false;
        }
        return sendMsgNewConnect(jsb.toString());
    }


    //发送获取服务器数据
    public static String getInfoNewConnect(String str)
    {
        Socket temp_socket=new Socket();
        BufferedReader temp_in = null;
        PrintWriter temp_out = null;
        // Stays empty when the connect or the I/O fails. readLine returns null if the server
        // closes before sending a full line.
        String info="";//默认错误信息

        try {
            temp_socket.connect(new InetSocketAddress(Cfg.serverIP, Cfg.serverPort), Cfg.C_TIMEOUT*1000);
            // The read timeout matches the connect timeout, so with the default setting a silent
            // server makes readLine throw after 5 seconds, leaving info empty.
            temp_socket.setSoTimeout(Cfg.C_TIMEOUT*1000);
            temp_out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(temp_socket.getOutputStream(),"GBK")), true);
            temp_in= new BufferedReader(new InputStreamReader(temp_socket.getInputStream(),"GBK"));

            temp_out.println(str);
            temp_out.flush();

            info= temp_in.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing in finally releases the socket on success, timeout and error alike.
                temp_socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Cfg.debug(info);

        return info;
    }


    //服务器刷新用户数据
    public static boolean refreshUserInfoOnServer() {
        JSONObject jsb = new JSONObject();
        try {
            jsb.put("flag", MsgBean.CFLAG_REF_INFO);
            jsb.put("uId", uId);
            jsb.put("uName", uName);
            jsb.put("uPassWord", uPassWord);
            jsb.put("TMflag", TMflag);
            jsb.put("KLflag", KLflag);
            jsb.put("MCflag", MCflag);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        // An empty or null reply makes setUserByJS return false, so false covers both network and
        // parse failures.
        String uinfo = getInfoNewConnect(jsb.toString());
        return UserInfoBean.setUserByJS(uinfo);
    }


    //读入消息
    public static String readMsg( )
    {
        String msg = null;
        try {
            // Blocks until a full line arrives. Returns null at end of stream, and also when an
            // IOException is caught.
            msg = in.readLine();
            Cfg.debug("收到数据：" + msg);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return msg;
    }

    public static boolean intToBoolean(int flag)
    {
        // Only 1 is true; 0, negative numbers and any other value give false.
        if (flag==1)
        {
            return true;
        }else
        {
            return false;
        }
    }

    public static boolean connect()
    {
        try  {
            // Each call builds a new socket and replaces uSocket, out and in.
            uSocket=new Socket();
            //timeout
            uSocket.connect(new InetSocketAddress(Cfg.serverIP,Cfg.serverPort), Cfg.C_TIMEOUT*1000);
            //实例化两个对象,一个用于读,一个用于写
            out=new PrintWriter(new BufferedWriter(new OutputStreamWriter(uSocket.getOutputStream(), "GBK")), true);
            in=new BufferedReader(new InputStreamReader(uSocket.getInputStream(), "GBK"));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void finishUser()
    {
        try {
            // Requires connect to have been called first; otherwise uSocket is null.
            uSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
