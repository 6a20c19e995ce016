/*
 * A pair of hooks for work at Spring context refresh and at shutdown.
 */
package com.fennolor.bi.util.spring;

/**
 * Spring容器事件回调: 容器刷新完成时调用onRefresh, 容器关闭时调用onStop
 */
public interface SpringAppCallback {

    void onRefresh();

    void onStop();
}
