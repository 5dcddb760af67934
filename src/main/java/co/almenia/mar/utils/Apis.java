/*
 * Holds the server endpoint addresses as string constants, each made by appending a path to
 * baseApiV2. Interface fields are implicitly public static final, and since every piece is a
 * literal the joins are compile-time constants. Most entries are complete addresses, but a few end
 * in a slash or an open query parameter and need a value appended.
 */
package co.almenia.mar.utils;

public interface Apis {
    /**
     * Ends in a slash, so each path below is appended without a leading one.
     */
    String baseApiV2 = "https://api.tutorapp.example/v2/";

    /*
     * Student Api's
     */
    String student_register = baseApiV2 + "student/register";

    String parent_register = baseApiV2 + "parent/addStudent";

    String parent_profileUpdate = baseApiV2 + "parent/profileUpdate";

    String student_oauth_register = baseApiV2 + "student/oauthregister";

    String student_login = baseApiV2 + "login";

    String student_oauthlogin = baseApiV2 + "oauthlogin";

    String student_profile = baseApiV2 + "profile";

    String student_profileUpdate = baseApiV2 + "student/profileUpdate";

    String student_sendRequest = baseApiV2 + "student/sendRequest";

    String student_batches = baseApiV2 + "student/batches";

    String student_student_activeTests = baseApiV2 + "student/activeTests";

    String student_pastTest = baseApiV2 + "student/pastTests";

    String student_giveTest = baseApiV2 + "student/giveTest";

    String student_reports = baseApiV2 + "student/reports";

    /*
     * Device APi's
     */
    String device_generate_otp = baseApiV2 + "generateOTP";

    String device_verify_otp = baseApiV2 + "verifyOTP";

    String changePasswordByOtp = baseApiV2 + "changePasswordByOtp";

    String deviceRegister = baseApiV2 + "registerDevice";

    String deviceRemove = baseApiV2 + "removeDevice";

    String refresh_token = baseApiV2 + "refreshAccessToken";

    /*
     *Contact upload
     */
    String contactUpload = baseApiV2 + "contactUpload";
    /*
     * Does Student exists
     */
    String does_student_exists = baseApiV2 + "searchStudent";

    /*
     *  is User/User Email exist
     */
    String is_user_exit = baseApiV2 + "isUserExists";
    String is_user_email_exit = baseApiV2 + "isUserEmailExists";

    /*
     * fee handling and pay
     */
    String payFee = baseApiV2 + "student/payFee";

    String feeHistory = baseApiV2 + "student/feeHistory";

    /**
     * Ends in a slash, so a path segment must be appended before use.
     */
    String handlingFee = baseApiV2 + "calculateFee/";

    /**
     * Ends with the batchId parameter left open, so the caller appends the id value; for example
     * 42 gives attendanceHistory?batchId=42 after the base.
     */
    String attendanceHistory = baseApiV2 + "student/attendanceHistory?batchId=";

    //Batch timings
    String batchTimings = baseApiV2 + "student/batchTimings";

    //Specific batch
    String batch = baseApiV2 + "batch/";

    /**
     * These suffixes are relative and carry no base, so a full address is batch + id + suffix; for
     * example id 42 with this suffix gives batch/42/details after the base.
     */
    String batchDetailsSuffix = "/details";
    String batchAnnouncementsSuffix = "/announcements";
    String batchActiveTestsSuffix = "/activeTests";

    //Test deadlines
    String testDeadlines = baseApiV2 + "student/testDeadlines";
}
