// Stand-in for Pollfish's SurveyInfo.
package com.pollfish.callback;

public class SurveyInfo {
    private final Integer surveyCPA;
    private final Integer surveyLOI;

    public SurveyInfo(Integer surveyCPA, Integer surveyLOI) {
        this.surveyCPA = surveyCPA;
        this.surveyLOI = surveyLOI;
    }

    public Integer getSurveyCPA() {
        return surveyCPA;
    }

    public Integer getSurveyLOI() {
        return surveyLOI;
    }
}
