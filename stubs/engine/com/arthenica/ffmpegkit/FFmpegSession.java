/*
 * Stand-in for FFmpegKit's session (see FFmpegKit): holds the finished run's return code.
 */
package com.arthenica.ffmpegkit;

public final class FFmpegSession {

    private final ReturnCode returnCode;

    FFmpegSession(final ReturnCode returnCode) {

        this.returnCode = returnCode;

    }

    public ReturnCode getReturnCode() {

        return returnCode;

    }

}
