package com.elvenor.advlib.__remote__.core.proto.response;

import com.elvenor.advlib.__remote__.core.proto.universe.MaterialImpl;

/**
 * An ad of a response: the slot it fills and when its view started rendering (0 when it has not).
 */
public class AdsObject extends MaterialImpl {
    private final String adslotId;
    /**
     * Both fields are final, so a rendered ad needs a new AdsObject.
     */
    private final long renderViewTime;

    public AdsObject(String searchID, String adslotId, long renderViewTime) {
        super(searchID);
        this.adslotId = adslotId;
        this.renderViewTime = renderViewTime;
    }

    public String getAdslotId() {
        return adslotId;
    }

    public long getRenderViewTime() {
        return renderViewTime;
    }
}
