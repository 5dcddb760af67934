package co.almenia.mar.model;

/**
 * A test that can still be taken, either from the student's list (TEST_TYPE.STUDENT, due today or
 * this week) or from one batch's list (TEST_TYPE.BATCH). Filled by hand from the JSON and cached
 * in the ActiveTests table.
 */
public class ActiveTest {
    /**
     * The test id sent back as batchTestId when the test is opened.
     */
    private int id;
    private String testName;
    /**
     * UTC, "yyyy-MM-dd HH:mm:ss".
     */
    private String deadline;
    private String chapterName;
    private int subjectId;
    private String subjectName;
    private String mClass;
    private String batchName;
    private String batchId;
    private int difficulty;
    private String duration;
    /**
     * One of the TEST_TYPE names; the cache queries select by it.
     */
    private String testType;
    /**
     * One of the TEST_TIME names for student tests, "" for batch tests.
     */
    private String testTime;

    /**
     * Column names of the ActiveTests table. toString returns the column name, so a constant can
     * be used directly in string concatenation.
     */
    public enum COLUMN {
        ID("id"),
        TEST_NAME("testName"),
        DEADLINE("deadline"),
        CHAPTER_NAME("chapterName"),
        SUBJECT_ID("subjectId"),
        SUBJECT_NAME("subjectName"),
        CLASS("class"),
        BATCH_NAME("batchName"),
        BATCH_ID("batchId"),
        TEST_TIME("testTime"),
        TEST_TYPE("testType"),
        DURATION("duration"),
        DIFFICULTY("difficulty");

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

    /**
     * Which list a cached test belongs to: the student's own list or one batch's list.
     */
    public enum TEST_TYPE {
        BATCH("batch"),
        STUDENT("student");

        private String name;

        TEST_TYPE(String name) {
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

    /**
     * Which section of the student's list a test is in: "Due Today" or "Due This Week".
     */
    public enum TEST_TIME {
        TODAY("today"),
        WEEK("week");

        private String name;

        TEST_TIME(String name) {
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

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTestName() {
        return testName;
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }

    public String getDeadline() {
        return deadline;
    }

    public void setDeadline(String deadline) {
        this.deadline = deadline;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public int getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(int subjectId) {
        this.subjectId = subjectId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public String getmClass() {
        return mClass;
    }

    public void setmClass(String mClass) {
        this.mClass = mClass;
    }

    public String getBatchName() {
        return batchName;
    }

    public void setBatchName(String batchName) {
        this.batchName = batchName;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getTestType() {
        return testType;
    }

    public void setTestType(String testType) {
        this.testType = testType;
    }

    public String getTestTime() {
        return testTime;
    }

    public void setTestTime(String testTime) {
        this.testTime = testTime;
    }
}
