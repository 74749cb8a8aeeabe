package standin.backend;

/**
 * The feature groups whose handler files join the backend stand-in: one line a group.
 */
final class Routes {

    static void registerAll(BackendServer server) {
        // calls
        CallHandlers.register(server);
        // chat
        // ads
        // account
        // wallet
        // content
        // device
        // older
    }
}
