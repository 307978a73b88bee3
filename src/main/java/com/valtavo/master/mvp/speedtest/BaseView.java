/*
 * Callbacks a screen implements for errors, messages and loading indicators.
 */
package com.valtavo.master.mvp.speedtest;

public interface BaseView {
    void onError(String message);

    void hideLoading();

    void showLoading();

    void onMessage(String message);

}
