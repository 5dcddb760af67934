/*
 * Holds one fee payment as plain fields with getters and setters, and names in KEYS the string to
 * read each value by. Every key string equals the name of the field it fills, so adding a field
 * means adding a KEYS constant with the same spelling.
 */
package co.almenia.mar.model;

/**
 * One fee payment from student/feeHistory. KEYS holds the JSON keys it is read with.
 */
public class FeeHistoryItem {
    /**
     * An int, so a fractional amount cannot be held here.
     */
    private int amount;
    /**
     * A String, unlike the int paymentId and tutorId, so compare it with equals rather than ==.
     */
    private String batchId;
    /**
     * Null when the server sends none.
     */
    private String remarks;
    private String batchName;
    /**
     * Indian time, "yyyy-MM-dd HH:mm:ss" (converted from the UTC value of the response).
     */
    private String createdAt;
    /**
     * A primitive int, so it reads 0 until set.
     */
    private int paymentId;
    private String paymentMode;
    private int tutorId;
    private String tutorName;
    /**
     * Must not be null; "" shows the tutor's initial instead of a picture.
     */
    private String tutorImgUrl;

    /**
     * JSON keys of a student/feeHistory item.
     */
    public enum KEYS {
        AMOUNT("amount"),
        BATCH_ID("batchId"),
        REMARKS("remarks"),
        BATCH_NAME("batchName"),
        CREATED_AT("createdAt"),
        PAYMENT_ID("paymentId"),
        PAYMENT_MODE("paymentMode"),
        TUTOR_ID("tutorId"),
        TUTOR_NAME("tutorName"),
        TUTOR_IMAGE_URL("tutorImgUrl");

        /**
         * getName and toString both return this key, while the inherited name() returns the
         * constant's Java name: TUTOR_IMAGE_URL.name() is "TUTOR_IMAGE_URL" but its toString is
         * "tutorImgUrl", so KEYS.valueOf cannot look a constant up by its key.
         */
        private String name;

        KEYS(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Lets a constant stand in string concatenation as its key, e.g. "" + KEYS.CREATED_AT
         * gives "createdAt".
         */
        @Override
        public String toString() {
            return this.name;
        }
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getBatchName() {
        return batchName;
    }

    public void setBatchName(String batchName) {
        this.batchName = batchName;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public int getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(int paymentId) {
        this.paymentId = paymentId;
    }

    public String getPaymentMode() {
        return paymentMode;
    }

    public void setPaymentMode(String paymentMode) {
        this.paymentMode = paymentMode;
    }

    public int getTutorId() {
        return tutorId;
    }

    public void setTutorId(int tutorId) {
        this.tutorId = tutorId;
    }

    public String getTutorName() {
        return tutorName;
    }

    public void setTutorName(String tutorName) {
        this.tutorName = tutorName;
    }

    public String getTutorImgUrl() {
        return tutorImgUrl;
    }

    public void setTutorImgUrl(String tutorImgUrl) {
        this.tutorImgUrl = tutorImgUrl;
    }
}
