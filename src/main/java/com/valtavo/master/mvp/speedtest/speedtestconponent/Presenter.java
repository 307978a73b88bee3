/*
 * Runs a download test and then an upload test against the head of a host list, feeding live
 * speeds to an attached view. onGoClick stores the list and starts the download thread. When the
 * download completes, the host is put back at the head, and a DOWNLOADCOMPLETED message makes the
 * Handler start the upload against that same host. A SpeedTestSocket error retries the current
 * phase, chosen by isDownloading, with the next host, since each attempt removes its host from the
 * list. When the list runs out, the view gets an error and uploadFinished.
 */
package com.valtavo.master.mvp.speedtest.speedtestconponent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.valtavo.master.mvp.speedtest.ConnectObject;
import com.valtavo.master.mvp.speedtest.Const;
import com.valtavo.master.mvp.speedtest.TestPoint;

import fr.bmartel.speedtest.SpeedTestReport;
import fr.bmartel.speedtest.SpeedTestSocket;
import fr.bmartel.speedtest.inter.IRepeatListener;
import fr.bmartel.speedtest.inter.ISpeedTestListener;
import fr.bmartel.speedtest.model.SpeedTestError;
import fr.bmartel.speedtest.model.SpeedTestMode;

import java.util.List;

public class Presenter implements Imp.Presenter {
    Context context;
    Imp.View mView;
    SpeedTestSocket speedTestSocket;
    Thread downloadThread;
    Thread uploadThread;
    /**
     * Written by the phase threads and read by the socket error callback to pick which phase to
     * retry.
     */
    private boolean isDownloading =false;


    public Presenter(Context context) {
        this.context = context;

        speedTestSocket = new SpeedTestSocket();
        speedTestSocket.addSpeedTestListener(new ISpeedTestListener() {
            @Override
            public void onCompletion(SpeedTestReport report) {

            }

            @Override
            public void onError(SpeedTestError speedTestError, String errorMessage) {
                // Retry the current phase with the next host
                if(isDownloading){
                    startDownload();
                }
                else {
                    startUpload();
                }

            }

            @Override
            public void onProgress(float percent, SpeedTestReport report) {
                // The view may be detached while a test still runs
                if (mView == null) return;
                // Converts bit/s to Mbit/s after truncating to an integer: 8,388,608 bit/s shows
                // as 8.0.
                double speed =report.getTransferRateBit().intValue()/1024.0/1024.0;
                if(report.getSpeedTestMode().equals(SpeedTestMode.UPLOAD)){
                    mView.showUpload(speed);
                }
               else {mView.showDownload(speed);}
            }
        });
        // The no-argument Handler binds to the constructing thread's Looper, so the presenter must
        // be built on a thread that has one, such as the main thread.
        handler =new Handler(){
            @SuppressLint("HandlerLeak")
            @Override
            public void handleMessage(@NonNull Message msg) {
              if(msg.what ==Const.DOWNLOADCOMPLETED){
                  startUpload();
              }
            }
        };
    }

    @Override
    public void attachView(Imp.View view) {
        mView = view;
    }

    @Override
    public void detachView() {
        mView = null;
    }

    /**
     * This is the list passed to onGoClick itself; both phases remove and insert entries in it in
     * place.
     */
    private List<ConnectObject> fastest;
    private Handler handler;

    private void startDownload() {
        downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (fastest.size() >0) {
                    try {

                        ConnectObject connectObject = fastest.get(0);
                        fastest.remove(0);
                        isDownloading =true;
                        TestPoint testPoint = new TestPoint("", connectObject.host, "");
                        Log.d("nhatnhat", "onGoClick: "+testPoint.getTestPointDownload());
                        // Stops any transfer still running on the shared socket, so a retry
                        // doesn't overlap it.
                        speedTestSocket.forceStopTask();
                        // Repeats downloads over a 10000 ms window before onCompletion fires.
                        speedTestSocket.startDownloadRepeat(testPoint.getTestPointDownload(), 10000, new IRepeatListener() {
                            @Override
                            public void onCompletion(SpeedTestReport report) {
                                // Restores the host removed above, so the upload phase picks the
                                // same host.
                                fastest.add(0, connectObject);
                                if (mView != null) mView.updateMeter();
                                Message message = Message.obtain();
                                message.what = Const.DOWNLOADCOMPLETED;
                                handler.sendMessage(message);
                            }

                            @Override
                            public void onReport(SpeedTestReport report) {

                            }
                        });
                    } catch (Exception e) {
                        mView.onError(Const.CHECKYOURCONNECTION);
                        mView.uploadFinished();
                    }
                } else {
                    // No hosts are left, either from the start or after failed retries.
                    mView.onError(Const.CHECKYOURCONNECTION);
                    mView.uploadFinished();
                }
            }

        });
        downloadThread.start();
    }

    @Override
    public void onGoClick(List<ConnectObject> fastest) {
         this.fastest =fastest;
         startDownload();

    }

    private void startUpload() {
        uploadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (fastest.size() >0) {
                    try {

                        ConnectObject connectObject = fastest.get(0);
                        fastest.remove(0);
                        isDownloading =false;
                        speedTestSocket.forceStopTask();
                        TestPoint testPoint = new TestPoint("", connectObject.host, "");
                        speedTestSocket.startUploadRepeat(testPoint.getTestPointUpload(),10000 , 30000000, new IRepeatListener() {
                            @Override
                            public void onCompletion(SpeedTestReport report) {
                                // The upload completing ends the whole test.
                                if (mView != null) mView.uploadFinished();
                            }

                            @Override
                            public void onReport(SpeedTestReport report) {

                            }
                        });
                    } catch (Exception e) {
                        mView.onError(Const.CHECKYOURCONNECTION);
                        mView.uploadFinished();
                    }
                } else {
                    mView.onError(Const.CHECKYOURCONNECTION);
                    mView.uploadFinished();
                }
            }
        });
        uploadThread.start();
    }

    @Override
    public void stopAll() {
        // Stops only the transfer running now; the host list is left as it is.
        speedTestSocket.forceStopTask();
    }
}
