// Stand-in for the sign-in/share service's one-step share screen
// (cn.sharesdk.onekeyshare.OnekeyShare): show() hands the image and text to Android's own share
// (an ACTION_SEND chooser titled with the chosen platform's name).
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class OnekeyShare {

    private String platform;
    private String text;
    private String imagePath;
    private String site;

    /** Sign-in is not used by Android's share, so there is nothing to disable. */
    public void disableSSOWhenAuthorize() {
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /** A comment belongs to a platform's own posting screen; Android's share has none. */
    public void setComment(String comment) {
    }

    public void setSite(String site) {
        this.site = site;
    }

    public void show(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.putExtra(Intent.EXTRA_TEXT, text);
        send.putExtra(Intent.EXTRA_SUBJECT, site);
        if (imagePath != null) {
            send.setType("image/jpeg");
            send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        } else {
            send.setType("text/plain");
        }
        context.startActivity(Intent.createChooser(send, platform));
    }
}
