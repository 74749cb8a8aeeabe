/*
 * Plain mutable holder for three strings, chartId, extJson and id, each read and written through a
 * matching getter and setter that store the value as given, null included.
 */
package com.pririvan.totalk.vo;

public class ImSetVO {
    private String chartId;
    private String extJson;
    private String id;

    public String getChartId() {
        return chartId;
    }

    public String getExtJson() {
        return extJson;
    }

    public String getId() {
        return id;
    }

    public void setChartId(String chartId) {
        this.chartId = chartId;
    }

    public void setExtJson(String extJson) {
        this.extJson = extJson;
    }

    public void setId(String id) {
        this.id = id;
    }
}
