package hr.lanlelin.n156249769.push;

import android.app.Activity;

/**
 * The page's "sePush" object. The page calls nothing on it yet.
 */
public class Push {

    public Push(Activity activity) {
    }
}
