package co.almenia.mar.model;

/**
 * A fee about to be paid: the amount typed, the handling fee the server quoted for it and the
 * tutor's batch. It is kept as Gson JSON in the preferences until the payment is confirmed, so it
 * holds plain fields only.
 */
public class FeeModel {
    private int amount;
    private double handlingFee;
    private Batch batch;

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public double getHandlingFee() {
        return handlingFee;
    }

    public void setHandlingFee(double handlingFee) {
        this.handlingFee = handlingFee;
    }

    public Batch getBatch() {
        return batch;
    }

    public void setBatch(Batch batch) {
        this.batch = batch;
    }
}
