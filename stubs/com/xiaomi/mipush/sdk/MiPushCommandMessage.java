// Stand-in for the Xiaomi push service's command result (not served).
package com.xiaomi.mipush.sdk;

import java.util.List;

/**
 * Holds a command result, set once by its package-private constructor.
 */
public class MiPushCommandMessage {
    private final String mCommand;
    private final long mResultCode;
    private final List<String> mArguments;

    MiPushCommandMessage(String command, long resultCode, List<String> arguments) {
        mCommand = command;
        mResultCode = resultCode;
        mArguments = arguments;
    }

    public String getCommand() {
        return mCommand;
    }

    public long getResultCode() {
        return mResultCode;
    }

    public List<String> getCommandArguments() {
        return mArguments;
    }
}
