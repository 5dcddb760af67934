/*
 * Holds the signed-in user's profile as seven String fields, with COLUMN naming the key for each,
 * and writes them to a Parcel and reads them back through CREATOR. writeToParcel and the Parcel
 * constructor walk the fields in the same order, name through school, which is what lets a copy
 * come out with each value in its own field.
 */
package co.almenia.mar.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The signed-in user's profile, kept in the Profile table. The COLUMN names are also the JSON keys
 * of the profile data. Parcelable so a pending update can wait in a Bundle while the token is
 * refreshed.
 */
public class Profile implements Parcelable {
    private String name;
    private String email;
    private String mobile;
    private String imgUrl;
    private String address;
    /**
     * Not named class, a Java keyword; its key is COLUMN.CLASS, "class", and its accessors are
     * getmClass and setmClass.
     */
    private String mClass;
    private String school;

    /**
     * toString and getName return the key string, so "" + COLUMN.IMAGE_URL gives "imgUrl", whereas
     * name() gives "IMAGE_URL".
     */
    public enum COLUMN {
        NAME("name"),
        EMAIL("email"),
        MOBILE("mobile"),
        IMAGE_URL("imgUrl"),
        ADDRESS("address"),
        CLASS("class"),
        SCHOOL("school");

        private String name;

        COLUMN(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    public Profile() {
    }

    /**
     * Read order must match writeToParcel.
     */
    protected Profile(Parcel in) {
        // Each readString takes the next value in the Parcel; swapping two lines here or in
        // writeToParcel would put, for example, the email into name without any error.
        this.name = in.readString();
        this.email = in.readString();
        this.mobile = in.readString();
        this.imgUrl = in.readString();
        this.address = in.readString();
        this.mClass = in.readString();
        this.school = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, and the matching readString returns null, so unset fields
        // survive the round trip as null.
        dest.writeString(this.name);
        dest.writeString(this.email);
        dest.writeString(this.mobile);
        dest.writeString(this.imgUrl);
        dest.writeString(this.address);
        dest.writeString(this.mClass);
        dest.writeString(this.school);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Profile> CREATOR = new Parcelable.Creator<Profile>() {
        @Override
        public Profile createFromParcel(Parcel source) {
            return new Profile(source);
        }

        @Override
        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getmClass() {
        return mClass;
    }

    public void setmClass(String mClass) {
        this.mClass = mClass;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }
}
