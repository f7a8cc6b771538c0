package unnamed;

import javax.microedition.media.Manager;

public final class Sound {

    public static boolean enabled = true;

    /**
     * A short tone, only while enabled. A phone without a tone generator stays silent.
     */
    public static final void play() {
        if (!enabled) {
            return;
        }
        try {
            Manager.playTone(76, 150, 80);
        } catch (Exception e) {
        }
    }
}
