// Stand-in for the Google AdMob SDK's AdRequest (not the real SDK): holds the targeting the
// caller sets so AdView can log it.
package com.google.ads;

import android.location.Location;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class AdRequest {

    public enum Gender {
        MALE, FEMALE
    }

    /**
     * Only INVALID_REQUEST exists here; the SDK's ErrorCode also has NO_FILL, NETWORK_ERROR and
     * INTERNAL_ERROR.
     */
    public enum ErrorCode {
        INVALID_REQUEST
    }

    private final List<String> testDevices = new ArrayList<String>();
    private Gender gender;
    private Date birthday;
    private Location location;
    private Set<String> keywords;

    public void addTestDevice(String deviceId) {
        testDevices.add(deviceId);
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setKeywords(Set<String> keywords) {
        this.keywords = keywords;
    }

    @Override
    public String toString() {
        return "AdRequest[testDevices=" + testDevices + ", gender=" + gender + ", birthday="
                + birthday + ", location=" + location + ", keywords=" + keywords + "]";
    }
}
