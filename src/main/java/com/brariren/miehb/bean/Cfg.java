/*
 * Holds process-wide constants and mutable settings as static fields, plus debug logging that
 * prints to standard output only while the private flag is on.
 */
package com.brariren.miehb.bean;

/**
 * 配置文件类包括常量和部分设置
 */
public class Cfg {
    public static int version = 1;//更新标记


    /**
     * The interval is in seconds, so 5*60 gives 300.
     */
    public static int heart_time=5*60;//心跳包间隔时间（秒）

    public static String serverIP="server.example";//服务器域名或IP地址
    public static int serverPort=9518;//tcp端口号



    public static boolean RunFlag=true;//程序运行标记

    /**
     * Given in seconds; callers multiply by 1000 for the socket APIs, so 5 becomes 5000 ms.
     */
    public static int C_TIMEOUT=5;//socket连接及等待服务器回复的超时时间（秒）


    public static String webUrl="server.example";//WebActivity打开的网页地址

    public static String webTitle="浏览器";


    /**
     * While this is false, every debug overload prints nothing.
     */
    private static boolean DEBUG_FLAG=false;

    public static void debug(String msg)
    {

        if (DEBUG_FLAG)
        {
            System.out.println("[调试]" + msg);
        }
    }

    public static void debug(int  msg)
    {
        if (DEBUG_FLAG)
        {
            System.out.println("[调试]" + msg);
        }
    }

    public static void debug(boolean msg)
    {
        if (DEBUG_FLAG)
        {
            System.out.println("[调试]" + msg);
        }
    }

}
