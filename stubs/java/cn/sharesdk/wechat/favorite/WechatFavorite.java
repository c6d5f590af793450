// Stand-in for the sign-in/share service's WechatFavorite platform (cn.sharesdk.wechat.favorite.WechatFavorite);
// only its name is used.
package cn.sharesdk.wechat.favorite;

public class WechatFavorite {

    public static final String NAME = "WechatFavorite";
}
