/*
 * Reply with code 0x07: the device id and its parameter ids, each read as an unsigned 16-bit
 * number.
 */
package rk.netDevice.sdk.p2;

import java.util.List;

public class ParamIdsData extends IData {

    private List<Integer> paramIds;

    public ParamIdsData(int deviceId, List<Integer> paramIds) {
        super(deviceId);
        this.paramIds = paramIds;
    }

    public List<Integer> getParamIds() {
        return paramIds;
    }
}
