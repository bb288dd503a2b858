/*
 * Holds four optional click-stream strings and turns them into string data points on request. It
 * implements both the platform click-stream interface and the framework usage info type, so the
 * same object serves either side.
 */
package com.amazon.client.metrics.platform.clickstream;

import com.amazon.client.metrics.platform.DataPoint;
import com.amazon.client.metrics.platform.DataPointType;

import java.util.ArrayList;
import java.util.List;

/**
 * Where an engagement happened. Each field that is set becomes one data point.
 */
public class UsageInfo implements ClickStreamInfo, com.amazon.android.metrics.UsageInfo {
    private final String mPageType;
    private final String mHitType;
    private final String mTeamName;
    private final String mSiteVariant;

    public UsageInfo(String pageType, String hitType, String teamName, String siteVariant) {
        mPageType = pageType;
        mHitType = hitType;
        mTeamName = teamName;
        mSiteVariant = siteVariant;
    }

    @Override
    public List<DataPoint> getDataPoints() {
        // Fields are read in a fixed order: page type, hit type, team name, then site variant.
        // Each becomes one sample.
        List<DataPoint> dataPoints = new ArrayList<>();
        add(dataPoints, ClickStreamData.PAGE_TYPE, mPageType);
        add(dataPoints, ClickStreamData.HIT_TYPE, mHitType);
        add(dataPoints, ClickStreamData.TEAM_NAME, mTeamName);
        add(dataPoints, ClickStreamData.SITE_VARIANT, mSiteVariant);
        return dataPoints;
    }

    private static void add(List<DataPoint> dataPoints, ClickStreamData name, String value) {
        // A null field yields no data point. With only pageType "home" and teamName "t" set, the
        // list holds two points: pageType=home and teamName=t.
        if (value != null) {
            dataPoints.add(new DataPoint(name.getName(), value, 1, DataPointType.DV));
        }
    }
}
