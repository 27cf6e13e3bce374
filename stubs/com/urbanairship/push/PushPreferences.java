/*
 * Stand-in for the Urban Airship push SDK (not served by any registry): notification settings.
 */
package com.urbanairship.push;

public class PushPreferences {
    private boolean soundEnabled;
    private boolean vibrateEnabled;

    public void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    public void setVibrateEnabled(boolean enabled) {
        vibrateEnabled = enabled;
    }
}
