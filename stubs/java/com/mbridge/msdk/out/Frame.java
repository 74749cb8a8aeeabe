// Stand-in for Mintegral's Frame (a group of campaigns).
package com.mbridge.msdk.out;

public class Frame {
}
