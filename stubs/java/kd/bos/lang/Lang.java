// Stand-in for the platform's language of a request.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US
}
