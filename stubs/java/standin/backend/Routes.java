package standin.backend;

/**
 * The feature groups whose handler files join the backend stand-in: one line a group.
 */
final class Routes {

    static void registerAll(BackendServer server) {
        // calls
        CallHandlers.register(server);
        // chat
        ChatHandlers.register(server);
        // ads
        AdHandlers.register(server);
        // account
        AccountHandlers.register(server);
        // wallet
        WalletHandlers.register(server);
        // content
        ContentHandlers.register(server);
        // device
        DeviceHandlers.register(server);
        // older
        OlderHandlers.register(server);
    }
}
