/*
 * Fixes the SDK's server endpoint to Endpoint.PROD at compile time.
 */
package ly.persona.sdk;

final class SdkConfig {

    static final Endpoint ENDPOINT = Endpoint.PROD;
}
