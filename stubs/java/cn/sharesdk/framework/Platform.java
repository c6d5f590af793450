// Stand-in for the sign-in/share service's platform base class (cn.sharesdk.framework.Platform):
// one share target, usable only through its own client app.
package cn.sharesdk.framework;

import android.content.Context;

public class Platform {

    protected final Context context;

    public Platform(Context context) {
        this.context = context;
    }

    /**
     * true only when the platform's client app is installed. No client app of these platforms is
     * installed in this build's setting, so the answer is false.
     */
    public boolean isClientValid() {
        return false;
    }
}
