/*
 * Contract between the speed test screen and its presenter. The view shows download and upload
 * speeds and phase changes, while the presenter runs tests over a host list.
 */
package com.valtavo.master.mvp.speedtest.speedtestconponent;

import com.valtavo.master.mvp.speedtest.BaseView;
import com.valtavo.master.mvp.speedtest.ConnectObject;

import java.util.List;

public class Imp {
    
    interface View extends BaseView{
        void showDownload(Double  speed);
        void showUpload(Double  speed);
        void updateMeter();
        void uploadFinished();
    }

    interface Presenter{
        void attachView(View view);
        void detachView();
        void onGoClick(List<ConnectObject> connectObjects);
        void stopAll();
        

    }

}
