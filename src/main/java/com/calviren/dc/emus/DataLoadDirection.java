/*
 * Integer codes that tell a refresh load apart from loading more data.
 */
package com.calviren.dc.emus;

/**
 * 数据加载方向
 */
public class DataLoadDirection {
    public static final int Refresh = 1;
    public static final int LoadMore = 2;
}
