package com.valtavo.master.mvp.speedtest;

// One pinged speed test host: its host name and the ping (TCP connect time) in milliseconds
public class ConnectObject {
    public String host;
    public int ping;

    public void setHost(String host) {
        this.host = host;
    }

    public void setPing(int ping) {
        this.ping = ping;
    }
}
