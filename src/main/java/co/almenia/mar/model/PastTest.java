/*
 * Pairs plain fields with COLUMN, whose toString gives the column name each field is stored under;
 * getName returns the same string.
 */
package co.almenia.mar.model;

/**
 * A test the student has already attempted, from student/pastTests, cached in the PastTests
 * table. Note the accessors getMclass/setMclass, unlike getmClass on the other models.
 */
public class PastTest {
    /**
     * A primitive int, so it reads 0 until set.
     */
    private int subjectId;
    private String name;
    private String chapter;
    private String subject;
    /**
     * Named mclass because class is a Java keyword; its column is COLUMN.CLASS, "class".
     */
    private String mclass;
    /**
     * UTC, "yyyy-MM-dd HH:mm:ss".
     */
    private String attempted;

    /**
     * Column names of the PastTests table.
     */
    public enum COLUMN {
        /**
         * Declared in a different order from the fields (SUBJECT_ID third here, first above), so
         * ordinal or values() order does not follow the field order.
         */
        NAME("name"),
        CHAPTER("chapter"),
        SUBJECT_ID("subjectId"),
        SUBJECT("subject"),
        CLASS("class"),
        ATTEMPTED("attempted");

        private String name;

        COLUMN(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns the column name, so "" + COLUMN.SUBJECT_ID gives "subjectId" while name() gives
         * "SUBJECT_ID".
         */
        @Override
        public String toString() {
            return this.name;
        }
    }

    public int getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(int subjectId) {
        this.subjectId = subjectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getChapter() {
        return chapter;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMclass() {
        return mclass;
    }

    public void setMclass(String mclass) {
        this.mclass = mclass;
    }

    public String getAttempted() {
        return attempted;
    }

    public void setAttempted(String attempted) {
        this.attempted = attempted;
    }
}
