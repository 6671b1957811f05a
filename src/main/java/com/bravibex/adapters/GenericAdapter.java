package com.bravibex.adapters;

import com.bravibex.BraviBex;
import com.bravibex.BraviBexLayout;
import com.bravibex.obj.Ration;

/**
 * Shows no banner: logs a BraviBex event named by the ration's name, so the configured hooks act
 * on it, then rolls over.
 */
public class GenericAdapter extends BraviBexAdapter {

    public GenericAdapter(BraviBexLayout layout, Ration ration) {
        super(layout, ration);
    }

    @Override
    public String adapterName() {
        return "Generic";
    }

    @Override
    public void handle() {
        // Nothing is shown, so the next ration is tried right away.
        BraviBex.logEventWithName(ration.getName());
        rollover();
    }
}
