package com.cyvato.school.tcpa.view.dialog.sitebuilder;

import android.view.View;

import com.cyvato.school.tcpa.service.WebDAVSite;

import java.util.Map;

/**
 * SiteBuilder is an interface, used for create site_setting dialog.
 * Each server type has its own setting dialog with different views, but there are some common parts as following:
 * 1. They need a dialog, to show the site setting layout.
 * 2. They need an empty site_setting layout.
 * 3. They need an icon to show on the view (listview).
 * 4. They need to show the site setting when edit or re-edit.
 */
public interface SiteBuilder {
    /**
     * Get the site setting layout.
     *
     * @return site setting layout id.
     */
    int getDialogSetting();

    /**
     * Get the icon.
     *
     * @return the icon's res id.
     */
    int getIconRes();

    /**
     * Get the title (the site's name).
     *
     * @return the title's res id.
     */
    int getTitleRes();

    /**
     * Read site data from empty site_setting view.
     *
     * @param customView the view inflated from site_setting layout.
     */
    WebDAVSite readSiteDataFromView(View customView);


    /**
     * Set site_setting to the layout.
     *
     * @param siteSettingView the site setting view.
     * @param site            the site data
     */
    void setSiteDatatoView(View siteSettingView, Map<String, Object> site);
}
