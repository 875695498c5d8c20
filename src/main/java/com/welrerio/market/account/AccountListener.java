package com.welrerio.market.account;

/**
 * 账号状态监听
 */
public interface AccountListener {
    /**
     * 登录成功
     */
    void onLogin();

    /**
     * 退出成功
     */
    void onLogout();

    /**
     * 取消登录
     */
    void onCancelLogin();
}
