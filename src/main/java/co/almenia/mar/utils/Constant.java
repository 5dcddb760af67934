/*
 * Holds app-wide constants: preference file and key names, account type codes, store link
 * prefixes, tab titles, timing values, keys for passing alert data, event label strings, and an
 * enum of months. Nothing is computed at run time except SEVEN_DAY_MILLIS. It multiplies in int
 * arithmetic to 604,800,000, which fits in an int before being widened to long.
 */
package co.almenia.mar.utils;

public class Constant {
    // Development build flag
    public static final boolean IS_DEV = false;

    //SharedPreferences related constants
    public static final String SHARED_PREF = "almenia_student";
    /**
     * A second preferences file name, separate from SHARED_PREF and from the file that
     * SharedPreferencesData uses.
     */
    public static final String SHARED_PREF_UNCLEAR = "almenia_student_unclear";
    public static final String PREF_VIBRATION = "vibration";
    public static final String PREF_SILENT = "silent";
    public static final String PREF_ACCOUNT_TYPE = "account_type";
    public static final String FIRST_TIME_SETTINGS = "first_time_settings";
    public static final String PREF_CLASS_REMINDER = "offline_class";
    public static final String PREF_TEST_REMINDER = "offline_test";

    //Account Type constants
    public static final int ACCOUNT_STUDENT = 1;
    /**
     * Distinct codes for the two account kinds, so stored or passed account types should be
     * compared against these names, not raw numbers.
     */
    public static final int ACCOUNT_PARENT = 2;

    //PlayStore Link constants
    public static final String PLAYSTORE_URL = "https://play.google.com/store/apps/details?id=";
    /**
     * Both store prefixes end in id=, so the app package name is appended directly.
     */
    public static final String PLAYSTORE_MOBILE_URL = "market://details?id=";
    /**
     * Package name of the Play Store app, which can be used to point an intent at that app.
     */
    public static final String PLAYSTORE_PACKAGE = "com.android.vending";

    public static final String STR_REPORTS = "Reports";
    public static final String STR_TESTS = "Tests";
    public static final String STR_BATCHES = "Batches";
    /**
     * Tab titles in index order: 0 is Tests, 1 is Reports and 2 is Batches, so reordering the
     * array changes which index each title has.
     */
    public static final String[] STR_MAIN_TABS = {STR_TESTS, STR_REPORTS, STR_BATCHES};

    public static final String TXT_NA = "NA";

    //Tutor Data
    public static final int TUTOR_WL_1 = 20812;
    public static final int TUTOR_WL_2 = 0;
    public static final int TUTOR_WL_3 = 0;

    //Bundle sms code intent constant
    public static final String  BUNDLE_SMS_CODE = "code";

    //Volley related urls and requests
    public static final int VOLLEY_TIMEOUT = 10000;
    public static final String TEST_COMPLETION_URL = "https://www.proprofs.com/quiz-school/quizreport.php?";

    //Token refresh time
    public static final int TOKEN_REFRESH_TIMEOUT = 15000;

    //Data transfer constants for Alerts and notifications
    public static final String PARAM_TEST_DEADLINES = "testDeadlines";
    /**
     * Keys come in pairs: the test deadline key goes with this alert time key, and the class
     * reminder key goes with the class alert time key below.
     */
    public static final String PARAM_TEST_DEADLINES_TIME = "alert_time_test";
    public static final String PARAM_CLASS_REMINDER = "classReminder";
    public static final String PARAM_CLASS_DEADLINES_TIME = "alert_time_class";

    public static final String PAYMENT_PARAMS_FEEMODEL = "FeeModel";

    //Time constants (millis)
    public static final long SEVEN_DAY_MILLIS = 1000 * 60 * 60 * 24 * 7;

    /**
     * Each constant carries its full English month name, which both toString and getName return.
     * The inherited name() still returns the constant itself, so JUN.name() is JUN while
     * JUN.toString() is June.
     */
    public enum MONTHS {
        JAN("January"), FEB("February"), MAR("March"), APR("April"), MAY("May"), JUN(
                "June"), JUL("July"), AUG("August"), SEP("September"), OCT("October"), NOV(
                "November"), DEC("December");

        private String name;

        /**
         * Runs once per constant when the enum is loaded, storing the full name passed in the
         * constant list.
         */
        MONTHS(final String s) {
            this.name = s;
        }

        @Override
        public String toString() {
            return this.name;
        }

        public String getName() {
            return name;
        }
    }

    //Student Batch API status String
    public static final String STUDENT_BATCHES_API = "Student_Batches_API";
    /**
     * Three distinct tag strings, one for each named student API call, so they must stay unique.
     */
    public static final String STUDENT_PAY_FEE_API = "Student_Pay_Fee_API";
    public static final String STUDENT_FEE_HISTORY_API = "Student_Fee_History_API";


    //Constants for Cloudinary Account Params

    public static final String CLOUDINARY_PARAM_CLOUD_NAME = "cloud_name";
    public static final String CLOUDINARY_CLOUD_NAME = "YOUR_CLOUD_NAME";
    public static final String CLOUDINARY_UNSIGNED_KEY = "YOUR_UNSIGNED_UPLOAD_PRESET";

    //Answers Constants
    public static final String ANSWERS_TEST_ID = "Test Id";
    public static final String ANSWERS_BATCH_ID = "Batch Id";
    public static final String ANSWERS_TEST_SUBMIT = "Test Submitted";
    public static final String ANSWERS_ROLE = "Role";
    public static final String ANSWERS_TEST_GIVE = "Test Give";
    public static final String ANSWERS_STUDENT = "Student";
    public static final String ANSWERS_PARENT = "Parent";
    public static final String ANSWERS_BATCH_EVENT = "Add Batch Request";

    /**
     * Pay fee labels: Success and Failure are separate from the two status labels, so they can be
     * combined with either one.
     */
    public static final String ANSWERS_PAY_FEE = "Pay Fee";
    public static final String ANSWERS_PAY_FEE_STATUS_RAZOR = "Pay Fee Status Razor";
    public static final String ANSWERS_PAY_FEE_STATUS_ALMENIA = "Pay Fee Status Almenia";
    public static final String ANSWERS_PAY_FEE_SUCCESS = "Success";
    public static final String ANSWERS_PAY_FEE_FAILURE = "Failure";
}
