/*
 * Implements the picocli "login" subcommand, which tests the connection settings by asking the
 * server for the current account. Credentials are checked before any client is built, so a missing
 * token or username/password pair fails fast with GENERIC_ERROR. A null account is reported as a
 * failed connection and also returns GENERIC_ERROR; otherwise the command returns NO_ERROR.
 */
package io.qameta.allure.ee.commandline.command;

import com.ixriza.client.ServerClient;
import com.ixriza.client.dto.Account;
import io.qameta.allure.ee.commandline.ExitCode;
import io.qameta.allure.ee.commandline.option.ConnectionOptions;
import io.qameta.allure.ee.uploader.util.ConnectionUtils;

import java.util.Objects;
import java.util.concurrent.Callable;

import picocli.CommandLine;

import static io.qameta.allure.ee.commandline.option.ConnectionOptions.NO_CREDENTIALS;

@CommandLine.Command(
        name = "login",
        mixinStandardHelpOptions = true,
        description = "Test a connection to Allure server."
)
public class LoginCommand implements Callable<Integer> {

    /**
     * validate = false lets picocli accept any subset of the grouped options;
     * validateCredentialsExist below does the real check.
     */
    @CommandLine.ArgGroup(validate = false, heading = "Connection options")
    private final ConnectionOptions connectionOptions = new ConnectionOptions();

    @Override
    public Integer call() {
        if (!connectionOptions.validateCredentialsExist()) {
            System.out.println(NO_CREDENTIALS);
            return ExitCode.GENERIC_ERROR.getCode();
        }

        ServerClient serverClient = ConnectionUtils.createServerClient(
                connectionOptions.getEndpoint(),
                connectionOptions.getUsername(),
                connectionOptions.getPassword(),
                connectionOptions.getToken(),
                connectionOptions.shouldValidateSsl()
        );

        // Only a null result counts as failure here; an exception thrown by getAccount is not
        // caught in this method.
        Account account = serverClient.getAccount();
        if (Objects.isNull(account)) {
            System.out.println("Could not connect to Allure server.");
            return ExitCode.GENERIC_ERROR.getCode();
        }

        System.out.println("Connection to Allure server was successful.");
        return ExitCode.NO_ERROR.getCode();
    }

    public ConnectionOptions getConnectionOptions() {
        return connectionOptions;
    }
}
