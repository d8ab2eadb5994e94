/*
 * Carries the data for one registration, taken by either the phone route (phone number plus code)
 * or the social route (a SocialInfo), and the constructor used sets type to match. The checks
 * build on each other: isBirthdayAndGenderValid needs isPhoneAndVerifyCodeValid, which on the
 * social route also needs the socialInfo match. setGenderAndAgeLabelInfo fills gender and ageLabel
 * from stored preferences. writeToParcel and the Parcel constructor must read and write the fields
 * in the same order.
 */
package com.weltezo.android.polo;

import android.os.Parcel;
import android.os.Parcelable;

import com.weltezo.android.util.InputValidator;
import com.weltezo.android.util.PreferenceUtils;
import com.draratro.android.app.AppGlobals;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RegisterInfo implements Parcelable {
    public String phone;
    public String code;
    public int gender;
    public int maskId;
    public int ageLabel;

    public SocialInfo socialInfo;
    /**
     * Holds Type.SOCIAL or Type.PHONE when set by a public constructor; after unparceling it holds
     * whatever int was written.
     */
    public int type;
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        public static final int SOCIAL = 1;
        public static final int PHONE = 2;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface AgeLabel {
        public static final int YEAR_00 = 6;
        public static final int YEAR_70 = 2;
        public static final int YEAR_80 = 3;
        public static final int YEAR_90 = 4;
        public static final int YEAR_95 = 5;
        public static final int YEAR_BEFORE_70 = 1;
    }

    public RegisterInfo(String phone, String code) {
        this.phone = phone;
        this.code = code;
        this.type = Type.PHONE;
    }

    public RegisterInfo(SocialInfo info) {
        this.type = Type.SOCIAL;
        socialInfo = info;
    }

    /**
     * True only on the social route with a non-null socialInfo whose isDataMatch passes; phone and
     * code are not checked here.
     */
    public boolean isSocialInfoValid() {
        return Type.SOCIAL == type && socialInfo != null && socialInfo.isDataMatch();
    }

    /**
     * On the social route a phone number and a six-digit code are still required on top of the
     * socialInfo match. Any type other than SOCIAL, including 0, takes the phone-only branch.
     */
    public boolean isPhoneAndVerifyCodeValid() {
        if (Type.SOCIAL == type) {
            return socialInfo != null && socialInfo.isDataMatch() && InputValidator.isPhoneNumber(phone) && InputValidator.isSixDigitCode(this.code);
        } else {
            return InputValidator.isPhoneNumber(phone) && InputValidator.isSixDigitCode(this.code);
        }
    }

    public boolean isBirthdayAndGenderValid() {
        // Zero counts as unset, so both ageLabel and gender must be non-zero in addition to a
        // valid phone and code.
        return isPhoneAndVerifyCodeValid() && ageLabel != 0 && gender != 0;
    }

    public void setGenderAndAgeLabelInfo() {
        // Both reads pass 1 as the fallback value, so when a key has never been stored, ageLabel
        // becomes 1 (YEAR_BEFORE_70) and gender becomes 1.
        ageLabel = PreferenceUtils.getIntOrDefault(AppGlobals.getAppContext(), "key_age_label", 1);
        gender = PreferenceUtils.getIntOrDefault(AppGlobals.getAppContext(), "key_gender", 1);
    }

    @Override
    public String toString() {
        return "RegisterInfo{" +
                "phone='" + phone + '\'' +
                ", code='" + code + '\'' +
                ", gender=" + gender +
                ", maskId=" + maskId +
                ", ageLabel=" + ageLabel +
                ", socialInfo=" + socialInfo +
                ", type=" + type +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor exactly, so a new field must go in the
        // same position in both.
        dest.writeString(this.phone);
        dest.writeString(this.code);
        dest.writeInt(this.gender);
        dest.writeInt(this.maskId);
        dest.writeInt(this.ageLabel);
        dest.writeParcelable(this.socialInfo, flags);
        dest.writeInt(this.type);
    }

    protected RegisterInfo(Parcel in) {
        this.phone = in.readString();
        this.code = in.readString();
        this.gender = in.readInt();
        this.maskId = in.readInt();
        this.ageLabel = in.readInt();
        // socialInfo is written with writeParcelable, which allows null, and is read back with
        // SocialInfo's class loader.
        this.socialInfo = in.readParcelable(SocialInfo.class.getClassLoader());
        this.type = in.readInt();
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild RegisterInfo objects and
     * arrays from a Parcel.
     */
    public static final Creator<RegisterInfo> CREATOR = new Creator<RegisterInfo>() {
        @Override
        public RegisterInfo createFromParcel(Parcel source) {
            return new RegisterInfo(source);
        }

        @Override
        public RegisterInfo[] newArray(int size) {
            return new RegisterInfo[size];
        }
    };
}
