package co.almenia.mar.utils;

public class StringUtils {

    /**
     * A mobile number is exactly 10 digits, with no country code, spaces or signs.
     */
    public static boolean isValidPhoneNo(final String phoneNo) {
        return phoneNo != null && phoneNo.matches("[0-9]{10}");
    }
}
