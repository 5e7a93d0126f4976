/*
 * Plain data holder filled by Gson from the widget JSON; fields are set by name through
 * reflection, so a key missing from the response leaves its string or object null and showProgress
 * false.
 */
package com.evdelia.webaxn.utils;

/**
 * Home-screen widget data, read with Gson from the JSON the server returns for the widget
 * request.
 */
public class WidgetInfo {

    /**
     * Field names must match the JSON keys, since there are no setters or annotations to map them.
     */
    private String title;
    private boolean showProgress;
    // "success", "failed" or "notloggedin"
    private String resultState;
    // "prepaid" or anything else for postpaid
    private String planType;
    private String firstValue;
    private String secondValue;
    private String thirdValue;
    private String fourthValue;
    private String firstLabel;
    private String secondLabel;
    private DataPack dataPack;
    private String packLabel;
    private String postpaidInfo;
    private String action;
    private String message;

    public String getTitle() {
        return title;
    }

    /**
     * Named without "get" or "is", it is still filled because Gson reads the field, not the
     * accessor.
     */
    public boolean showProgress() {
        return showProgress;
    }

    public String getResultState() {
        return resultState;
    }

    public String getPlanType() {
        return planType;
    }

    public String getFirstValue() {
        return firstValue;
    }

    public String getSecondValue() {
        return secondValue;
    }

    public String getThirdValue() {
        return thirdValue;
    }

    public String getFourthValue() {
        return fourthValue;
    }

    public String getFirstLabel() {
        return firstLabel;
    }

    public String getSecondLabel() {
        return secondLabel;
    }

    /**
     * True only when the JSON carried a dataPack object; check it before calling
     * getDataPack().getUsageText(), which would otherwise dereference null.
     */
    public boolean hasDataPack() {
        return dataPack != null;
    }

    public DataPack getDataPack() {
        return dataPack;
    }

    public String getPackLabel() {
        return packLabel;
    }

    public String getPostpaidInfo() {
        return postpaidInfo;
    }

    public String getAction() {
        return action;
    }

    public String getMessage() {
        return message;
    }

    public static class DataPack {

        // HTML, shown with Html.fromHtml
        private String usageText;

        public String getUsageText() {
            return usageText;
        }
    }
}
