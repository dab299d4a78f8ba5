/*
 * Declares two callbacks: need() takes no arguments, and onError receives a list of PrintPage.
 */
package com.melbebex.www.jcprintersdk.callback;

import com.melbebex.www.jcprintersdk.PrintPage;

import java.util.ArrayList;

public interface NeedDataCallBack {
    void need();
    void onError(ArrayList<PrintPage> pages);
}
