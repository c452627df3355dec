/*
 * Extends the common error fields with the operator and a list of nested Option entries, which
 * Gson builds from the "options" array.
 */
package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of POST /cashout/operators for a phone number: the operator serving it and what can be cashed out to it.
 */
public class CashOutOperatorResponse extends MgBaseResponse {
    @SerializedName("operator_id")
    private int mOperatorId;

    @SerializedName("operator_name")
    private String mOperatorName;

    @SerializedName("options")
    private List<Option> mOptions;

    public int getOperatorId() {
        return mOperatorId;
    }

    public String getOperatorName() {
        return mOperatorName;
    }

    /**
     * Null, not empty, when the JSON has no "options" key.
     */
    public List<Option> getOptions() {
        return mOptions;
    }

    /**
     * Static so Gson can create it without an enclosing response instance.
     */
    public static class Option {
        @SerializedName("sku")
        private String mSku;

        @SerializedName("name")
        private String mName;

        /**
         * A double, so fractional amounts parse; the currency field gives the unit it is in.
         */
        @SerializedName("amount")
        private double mAmount;

        @SerializedName("currency")
        private String mCurrency;

        public String getSku() {
            return mSku;
        }

        public String getName() {
            return mName;
        }

        public double getAmount() {
            return mAmount;
        }

        public String getCurrency() {
            return mCurrency;
        }

        /** Spinner text. */
        @Override
        public String toString() {
            return mName;
        }
    }
}
