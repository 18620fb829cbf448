/*
 * Reply to a parameter read (code 0x08): the device id plus each returned parameter as an id and
 * value text.
 */
package rk.netDevice.sdk.p2;

import java.util.List;

public class ParamData extends IData {

    private List<ParamItem> parameters;

    public ParamData(int deviceId, List<ParamItem> parameters) {
        super(deviceId);
        this.parameters = parameters;
    }

    public List<ParamItem> getParameters() {
        return parameters;
    }
}
