/*
 * Extends the HMS Result type with one String value, held in a public field that the accessors
 * also read and write.
 */
package app.push.result;

import com.huawei.hms.support.api.client.Result;

public class PushResult extends Result {

    public String value;

    public PushResult() {}

    public String getValue() {
        return this.value;
    }

    public void setValue(final String value) {
        this.value = value;
    }
}
