// Stand-in for the Jumptap SDK's JtAdWidgetSettingsFactory (not the real SDK): hands out empty
// widget settings.
package com.jumptap.adtag;

public class JtAdWidgetSettingsFactory {
    public static JtAdWidgetSettings createWidgetSettings() {
        return new JtAdWidgetSettings();
    }
}
