package com.easefun.polyvrtmp;

/**
 * 旧版推流客户端，仅供已弃用的接口引用
 */
@Deprecated
public class RtmpClient {
}
