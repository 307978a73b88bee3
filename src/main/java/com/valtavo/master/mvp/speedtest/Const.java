/*
 * User-facing error text plus Handler message codes; the presenter starts the upload phase on
 * DOWNLOADCOMPLETED.
 */
package com.valtavo.master.mvp.speedtest;

public class Const {
    public static final String NOHOST ="Please check your network connection";
    public static final String CHECKYOURCONNECTION ="Please check your network connection";

     public static final int PINGCOMPLETED =12121212;
     public static final int DOWNLOADCOMPLETED =111112;
     public static final int UPLOADCOMPLETED =111113;

}
