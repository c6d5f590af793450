// Stand-in for the sign-in/share service's QZone platform (cn.sharesdk.tencent.qzone.QZone);
// only its name is used.
package cn.sharesdk.tencent.qzone;

public class QZone {

    public static final String NAME = "QZone";
}
