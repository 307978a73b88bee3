/*
 * Measures TCP connect latency to each URL's host on port 80 using ten worker threads, and reports
 * the results sorted by latency. Workers pull hosts through the synchronized getHost, which
 * removes each one, so the list passed in is drained. Successful measurements go into sortedHost,
 * while failed or timed-out hosts are only logged. When the last worker finds the list empty,
 * getHost sorts the results and calls onCompleted on that worker thread.
 */
package com.valtavo.master.mvp.speedtest;

import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Connect {
    List<URL> urls;
    private PingManagerCallBack pingManagerCallBack;
    private int workCount = 0;
    private int threadSize = 10;
    private ConnectObject fastestHost = new ConnectObject();
    private List<ConnectObject> sortedHost = new ArrayList<>();
    private boolean forceStop = false;

    public Connect(List<URL> urls, PingManagerCallBack pingManagerCallBack) {
        this.urls = urls;
        this.pingManagerCallBack = pingManagerCallBack;
        pingManagerCallBack.onStart();
        // The threads start right away in the constructor, after onStart has run on the caller's
        // thread.
        for (int i = 0; i < threadSize; i++) {
            Thread connectThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    while (true) {
                        URL host = getHost();
                        if (host == null) {
                            Log.d("nhatnhat", "brea: ");
                            break;
                        }
                        try {
                            // Measures the TCP connect time to port 80 as the ping
                            long timeBefore = System.currentTimeMillis();
                            Socket sock = new Socket();
                            try {
                                // A 1500 ms connect timeout bounds each probe; the measured time
                                // also includes closing the socket.
                                sock.connect(new InetSocketAddress(host.getHost(), 80), 1500);
                            } finally {
                                sock.close();
                            }
                            long timeAfter = System.currentTimeMillis();
                            long ping = timeAfter - timeBefore;
                            ConnectObject connectObject = new ConnectObject();
                            connectObject.setHost(host.getHost());
                            connectObject.setPing((int) ping);
                            setFastestHost(connectObject);
                            Log.d("nhatnhat", "host: " + host.getHost() + "  ping: " + ping);
                        } catch (Exception e) {
                            Log.d("nhatnhat", "host: " + host.getHost() + e.toString());
                        }
                    }


                }
            });
            connectThread.start();
        }
    }

    synchronized URL getHost() {

        // After StopAll, workers exit here without counting, so onCompleted is not called.
        if (forceStop) {
            return null;
        }
        // Each worker increments workCount once, on the call where it gets null and exits. Only
        // the worker that brings the count to threadSize sorts and reports, and by then every
        // other worker has already exited.
        if (urls.isEmpty()) {
            workCount++;
            if (workCount == threadSize) {
                Collections.sort(sortedHost, new Comparator<ConnectObject>() {
                    @Override
                    public int compare(ConnectObject o1, ConnectObject o2) {
                        // Sorts by ascending ping: results of 40, 12 and 90 ms come out as 12, 40,
                        // 90.
                        return o1.ping == o2.ping ? 0 : o1.ping < o2.ping ? -1 : 1;
                    }
                });
                Log.d("nhatnhat", "COMPLETE????????????????????????????????????????????: ");
                pingManagerCallBack.onCompleted(sortedHost);

            }

            return null;
        }
        URL url = urls.get(0);
        urls.remove(0);
        return url;
    }

    synchronized void setFastestHost(ConnectObject connectObject) {
        sortedHost.add(connectObject);

    }

    synchronized ConnectObject getFastestHost() {
        return fastestHost;
    }

    public void StopAll() {
        forceStop = true;
    }

    public interface PingManagerCallBack {
        public void onCompleted(List<ConnectObject> fastestHosts);

        public void onStart();
    }
}
