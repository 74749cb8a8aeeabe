package com.pririvan.totalk.cfg;

/**
 * The API domain every ApiUrls getter builds on: the stored app_domain preference when one is set
 * (AppConfig's, else CommonConfig's, which a log-out keeps), else ApiConfig's domain.
 */
public class ApiDomain {

    public static String getTotalkDomain() {
        return AppConfig.getInstance().getAppDomain();
    }
}
