/*
 * One parameter as an id and value text. The text is decimal for int and float types and hex
 * otherwise, and toString prints id=value.
 */
package rk.netDevice.sdk.p2;

public class ParamItem {

    private int paramId;

    private String value;

    public ParamItem(int paramId, String value) {
        this.paramId = paramId;
        this.value = value;
    }

    public int getParamId() {
        return paramId;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return paramId + "=" + value;
    }
}
