/*
 * Extends the common answer with a list of nested Country entries that Gson builds from the
 * "countries" array.
 */
package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of POST /cashout/countrycodes: the countries cash out is offered in.
 */
public class SupportedDialingCodeResponse extends MgBaseResponse {
    @SerializedName("countries")
    private List<Country> mCountries;

    public List<Country> getCountries() {
        return mCountries;
    }

    public static class Country {
        @SerializedName("dialing_code")
        private String mDialingCode;

        @SerializedName("name")
        private String mName;

        public String getDialingCode() {
            return mDialingCode;
        }

        public String getName() {
            return mName;
        }

        /** Spinner text. */
        @Override
        public String toString() {
            // Adds the plus sign itself: "62" and "Indonesia" give "+62 Indonesia", a code already
            // holding "+" shows it twice, and a missing code shows "+null".
            return "+" + mDialingCode + " " + mName;
        }
    }
}
