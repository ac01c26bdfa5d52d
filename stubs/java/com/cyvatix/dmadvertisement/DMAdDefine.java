// Stand-in for the maker's ad library's DMAdDefine (com.cyvatix.dmadvertisement, not available):
// the ad callbacks the screens implement.
package com.cyvatix.dmadvertisement;

import com.cyvatix.dmadvertisement.model.DMAdUnit;

public class DMAdDefine {

    /** Result of showing an ad. */
    public interface AdvertiseListener {
        void successBlock(DMAdUnit unit);

        void failureBlock(String errorMsg);
    }

    /** Called when an ad has loaded. */
    public interface AdvertiseLoadListener {
        void successBlock();
    }
}
