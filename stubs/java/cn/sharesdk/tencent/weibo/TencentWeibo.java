// Stand-in for the sign-in/share service's TencentWeibo platform (cn.sharesdk.tencent.weibo.TencentWeibo);
// only its name is used.
package cn.sharesdk.tencent.weibo;

public class TencentWeibo {

    public static final String NAME = "TencentWeibo";
}
