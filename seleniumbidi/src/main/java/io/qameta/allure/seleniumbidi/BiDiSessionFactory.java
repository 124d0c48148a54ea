package io.qameta.allure.seleniumbidi;

import java.util.function.Consumer;

import org.openqa.selenium.WebDriver;

/**
 * Starts a BiDi recording session for a driver, passing log and network events to the given listeners.
 */
@FunctionalInterface
interface BiDiSessionFactory {

    /**
     * Caller owns the returned session and ends recording by calling its close method.
     */
    RecordingSession start(
            WebDriver driver,
            BiDiConfiguration configuration,
            Consumer<BiDiLogEvent> logListener,
            Consumer<BiDiNetworkEvent> networkListener
    );
}
