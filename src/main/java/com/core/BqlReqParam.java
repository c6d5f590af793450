/*
 * Holds a request's data and url strings as public fields; native SendReq takes it as its
 * argument.
 */
package com.core;

public class BqlReqParam {
    public String data;
    public String url;
}
