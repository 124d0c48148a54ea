package io.qameta.allure.ee.commandline;

/**
 * The process exit codes of the commands.
 */
public enum ExitCode {

    NO_ERROR(0),
    GENERIC_ERROR(1);

    private final int code;

    ExitCode(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
