// Stand-in for the InMobi SDK's IMAdRequest (not the real SDK): holds the targeting the caller
// sets so IMAdInterstitial can log it.
package com.inmobi.androidsdk;

public class IMAdRequest {

    public enum GenderType {
        NONE, MALE, FEMALE
    }

    public enum ErrorCode {
        INVALID_REQUEST
    }

    private int age;
    private GenderType gender;
    private boolean testMode;
    private String keywords;
    private String postalCode;

    public void setAge(int age) {
        this.age = age;
    }

    public void setGender(GenderType gender) {
        this.gender = gender;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    @Override
    public String toString() {
        return "IMAdRequest[age=" + age + ", gender=" + gender + ", testMode=" + testMode
                + ", keywords=" + keywords + ", postalCode=" + postalCode + "]";
    }
}
