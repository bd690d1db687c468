/*
 * Holds the version-file URLs that UpdateChecker tries in array order.
 */
package com.quanetro.appointmentmanager.Dashboard.updates;

public class UpdateConfig {

    public static final String[] VERSION_URLS = {

                "https://appvendor.example/updates/version.json",

    };

}
