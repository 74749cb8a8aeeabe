package com.veldavex.sdk.server.rest;

/*
 * Stand-in for the VeldaVex SDK's offer request. sdk/WallApi only holds a field of this type and
 * sends offer requests through SurveyRequest.
 */
public class OfferRequest {
}
