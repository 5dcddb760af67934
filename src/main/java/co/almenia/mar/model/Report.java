/*
 * Holds one test result as plain fields with getters and setters, and lists in COLUMN the column
 * name for each of its fourteen fields. The COLUMN strings match the field names except CLASS,
 * which is "class" for the field mClass.
 */
package co.almenia.mar.model;

/**
 * The result of one attempted test, from student/reports, cached in the Reports table.
 */
public class Report {
    /**
     * marks, maxMarks, correct and totalQuestions are ints and start at 0; a ratio from them, say
     * 7 correct of 10, needs a cast before dividing, since 7 / 10 in int arithmetic is 0.
     */
    private int marks;
    private int maxMarks;
    private int correct;
    private int totalQuestions;
    /**
     * Stored as a String, unlike marks and maxMarks, so it cannot be compared or summed without
     * parsing.
     */
    private String percentage;
    /**
     * UTC, "yyyy-MM-dd HH:mm:ss".
     */
    private String attempted;
    /**
     * Kept as a String in whatever form it arrives; nothing here parses it.
     */
    private String duration;
    private String testName;
    private String chapterName;
    private String batchName;
    private String subject;
    private String mClass;
    private String grade;
    /**
     * A primitive int, so it reads 0 until set.
     */
    private int subjectId;

    /**
     * Column names of the Reports table.
     */
    public enum COLUMN {
        /**
         * Declared in another order than the fields: ATTEMPTED and PERCENTAGE come before CORRECT,
         * and SUBJECT_ID and GRADE are swapped, so values() order does not follow the field order.
         */
        MARKS("marks"),
        MAX_MARKS("maxMarks"),
        ATTEMPTED("attempted"),
        PERCENTAGE("percentage"),
        CORRECT("correct"),
        TOTAL_QUESTIONS("totalQuestions"),
        DURATION("duration"),
        TEST_NAME("testName"),
        CHAPTER_NAME("chapterName"),
        BATCH_NAME("batchName"),
        SUBJECT("subject"),
        CLASS("class"),
        SUBJECT_ID("subjectId"),
        GRADE("grade");

        private String name;

        COLUMN(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns the column name, so "" + COLUMN.TEST_NAME gives "testName", whereas name() gives
         * "TEST_NAME".
         */
        @Override
        public String toString() {
            return this.name;
        }
    }

    public int getMarks() {
        return marks;
    }

    public void setMarks(int marks) {
        this.marks = marks;
    }

    public int getMaxMarks() {
        return maxMarks;
    }

    public void setMaxMarks(int maxMarks) {
        this.maxMarks = maxMarks;
    }

    public int getCorrect() {
        return correct;
    }

    public void setCorrect(int correct) {
        this.correct = correct;
    }

    public int getTotalQuestions() {
        return totalQuestions;
    }

    public void setTotalQuestions(int totalQuestions) {
        this.totalQuestions = totalQuestions;
    }

    public String getPercentage() {
        return percentage;
    }

    public void setPercentage(String percentage) {
        this.percentage = percentage;
    }

    public String getAttempted() {
        return attempted;
    }

    public void setAttempted(String attempted) {
        this.attempted = attempted;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getTestName() {
        return testName;
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public String getBatchName() {
        return batchName;
    }

    public void setBatchName(String batchName) {
        this.batchName = batchName;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getmClass() {
        return mClass;
    }

    public void setmClass(String mClass) {
        this.mClass = mClass;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public int getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(int subjectId) {
        this.subjectId = subjectId;
    }
}
