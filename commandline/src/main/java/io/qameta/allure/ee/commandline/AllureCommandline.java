/*
 * Builds the picocli command line with the login and upload subcommands and runs it; option
 * defaults come from the process environment through DefaultValueProvider.
 */
package io.qameta.allure.ee.commandline;

import io.qameta.allure.ee.commandline.command.LoginCommand;
import io.qameta.allure.ee.commandline.command.UploadCommand;
import io.qameta.allure.ee.commandline.option.DefaultValueProvider;

import picocli.CommandLine;

/**
 * The program's start: runs the login and upload commands and exits with their code.
 */
@CommandLine.Command(
        name = "allure-commandline",
        mixinStandardHelpOptions = true,
        subcommands = {LoginCommand.class, UploadCommand.class}
)
public class AllureCommandline {

    // Tests call this to run commands in process and read the exit code, without main's
    // System.exit.
    public static CommandLine commandLine() {
        return new CommandLine(new AllureCommandline())
                .setDefaultValueProvider(new DefaultValueProvider(System.getenv()));
    }

    // Ends the JVM with the code that picocli's execute returns.
    public static void main(final String[] args) {
        System.exit(commandLine().execute(args));
    }
}
