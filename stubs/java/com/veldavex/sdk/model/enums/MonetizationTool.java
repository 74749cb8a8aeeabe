package com.veldavex.sdk.model.enums;

/*
 * Stand-in for the VeldaVex SDK's monetization tool enum: the two tools sdk/OfferWall and
 * sdk/WallApi switch on.
 */
public enum MonetizationTool {
    SDK_WALL,
    SURVEYS
}
