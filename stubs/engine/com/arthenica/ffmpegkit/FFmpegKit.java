/*
 * Stand-in for the FFmpegKit Android library, which no registry here serves: only the member
 * ProductRenderer calls. It hands the argument list to the machine's ffmpeg program (Debian's
 * ffmpeg) and waits for it to finish.
 */
package com.arthenica.ffmpegkit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FFmpegKit {

    private FFmpegKit() {
    }

    /** Runs ffmpeg with the arguments and returns the finished session. */
    public static FFmpegSession executeWithArguments(final String[] arguments) {

        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(arguments));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            return new FFmpegSession(new ReturnCode(process.waitFor()));
        } catch (IOException error) {
            return new FFmpegSession(new ReturnCode(ReturnCode.FAILURE));
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            return new FFmpegSession(new ReturnCode(ReturnCode.CANCEL));
        }

    }

}
