// Stand-in for the sign-in/share service's Wechat platform (cn.sharesdk.wechat.friends.Wechat);
// only its name is used.
package cn.sharesdk.wechat.friends;

public class Wechat {

    public static final String NAME = "Wechat";
}
