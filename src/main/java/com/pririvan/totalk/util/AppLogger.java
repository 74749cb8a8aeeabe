package com.pririvan.totalk.util;

/**
 * The name most of the app logs under; AppLog holds the levels and the output.
 */
public class AppLogger extends AppLog {
}
