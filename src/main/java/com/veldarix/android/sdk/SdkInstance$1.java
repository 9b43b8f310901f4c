package com.veldarix.android.sdk;

import com.veldarix.android.sdk.core.fetch.AdFetcher;
import com.veldarix.android.sdk.core.fetch.AdSlot;
import com.veldarix.android.sdk.ui.ad.AdPresenter;

import java.util.List;

public final class SdkInstance$1 implements AdFetcher.Listener {
    final SdkInstance sdkInstance;

    public SdkInstance$1(SdkInstance sdkInstance) {
        this.sdkInstance = sdkInstance;
    }

    @Override
    public final void onSlotsLoaded(List<AdSlot> slots) {
        // An empty list presents nothing. Otherwise only the first slot is presented and the rest
        // are ignored.
        if (!(slots.size() > 0)) {
            return;
        }

        AdPresenter.getInstance().present(slots.get(0));
    }
}
