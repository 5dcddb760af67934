package co.almenia.mar.model;

/**
 * A batch the student belongs to. The COLUMN names are also the JSON keys of student/batches
 * (PayFeeFragment reads them through COLUMN). Gson writes it inside FeeModel to keep a pending
 * payment, so it holds plain fields only.
 */
public class Batch {
    /**
     * Used as the key of every per-batch cache query, so it must be set before those calls.
     */
    private String id;
    private String name;
    private String subject;
    private String mClass;
    private int subjectId;
    private String tutor;
    private int tutorId;
    private int userId;

    public enum COLUMN {
        ID("id"),
        NAME("name"),
        SUBJECT_ID("subjectId"),
        SUBJECT("subject"),
        CLASS("class"),
        TUTOR("tutor");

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

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public int getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(int subjectId) {
        this.subjectId = subjectId;
    }

    public String getTutor() {
        return tutor;
    }

    public void setTutor(String tutor) {
        this.tutor = tutor;
    }

    public void setTutorId(int tutorId) {
        this.tutorId = tutorId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
