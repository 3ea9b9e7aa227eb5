/*
 * Stand-in for FFmpegKit's return code (see FFmpegKit): the ffmpeg process's exit value.
 */
package com.arthenica.ffmpegkit;

public final class ReturnCode {

    static final int SUCCESS = 0;

    static final int FAILURE = 1;

    static final int CANCEL = 255;

    private final int value;

    ReturnCode(final int value) {

        this.value = value;

    }

    public static boolean isSuccess(final ReturnCode code) {

        return code != null && code.value == SUCCESS;

    }

}
