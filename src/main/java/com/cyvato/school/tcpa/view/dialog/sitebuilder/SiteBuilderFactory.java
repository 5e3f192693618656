/*
 * Turns a server type, given as a number or as a SiteEnum.ServerType, into a newly created
 * SiteBuilder on each call.
 */
package com.cyvato.school.tcpa.view.dialog.sitebuilder;

import com.cyvato.school.tcpa.environment.SiteEnum;

/**
 * SiteBuilderFactory is used for creating different site builder for different server type.
 */
public class SiteBuilderFactory {
    private static final int SERVER_TYPE_CYVATO = 0;
    private static final int SERVER_TYPE_USER_DEFINE = 1;

    public static SiteBuilder createSiteBuilder(int serverType) {
        SiteBuilder builder = null;
        switch (serverType) {
            case SERVER_TYPE_CYVATO:
                builder = new CyvaToSiteBuilder();
                break;
            case SERVER_TYPE_USER_DEFINE:
                builder = new UserDefineSiteBuilder();
                break;
            // Any other value leaves builder null, so callers must check the result.
            default:
                break;
        }
        return builder;
    }

    /**
     * The ordinal is matched against 0 and 1, so the order of the enum's constants decides which
     * builder is made.
     */
    public static SiteBuilder createSiteBuilder(SiteEnum.ServerType type) {
        return createSiteBuilder(type.ordinal());
    }

}
