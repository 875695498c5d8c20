package com.welrerio.market;

/**
 * Market相关配置
 */
public final class MarketConfig {
    /**
     * 是否是使用了mMBilling计费
     */
    public final static boolean IS_MMBILLING = true;
}
