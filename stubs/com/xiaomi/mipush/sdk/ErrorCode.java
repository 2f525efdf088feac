// Stand-in for the Xiaomi push service's result codes (not served).
package com.xiaomi.mipush.sdk;

public class ErrorCode {
    public static final int SUCCESS = 0;
}
