/*
 * Holds a fixed code and message plus a mutable extras Bundle for the operation's data. isSuccess
 * is true only for code 0, and toString prints "null" when there is no message.
 */
package org.galvivo.iap.googleplay;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The code of a billing operation (0 is success), its message and the data it carries.
 */
public class IapResult {
    private final int code;
    @Nullable
    private final String message;
    /**
     * getExtras returns this same Bundle every time, so callers add data to the result by writing
     * into it.
     */
    private final Bundle extras = new Bundle();

    public IapResult(int code) {
        this(code, null);
    }

    public IapResult(int code, @Nullable String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    @NonNull
    public Bundle getExtras() {
        return extras;
    }

    @Override
    public String toString() {
        return "IapResult: code " + code + ", message: " + message;
    }
}
