/*
 * Supplies the settings dialog for a server the user describes, with four text fields for display
 * name, URL, user name and password. readSiteDataFromView copies all four into a new WebDAVSite
 * tagged USER_DEFINE with this builder's icon. setSiteDatatoView goes the other way from a map,
 * using the same four field ids.
 */
package com.cyvato.school.tcpa.view.dialog.sitebuilder;

import android.view.View;
import android.widget.EditText;

import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.environment.SiteEnum;
import com.cyvato.school.tcpa.service.WebDAVSite;

import java.util.Map;

public class UserDefineSiteBuilder implements SiteBuilder {
    @Override
    public int getIconRes() {
        return R.drawable.anywebdav;
    }

    @Override
    public int getTitleRes() {
        return R.string.anywebdav_title;
    }

    @Override
    public int getDialogSetting() {
        return R.layout.site_setting_anywebdav;
    }

    @Override
    public WebDAVSite readSiteDataFromView(View customView) {
        EditText displayName = (EditText) customView.findViewById(R.id.display_name_anywebdav);
        EditText password = (EditText) customView.findViewById(R.id.password_anywebdav);
        EditText username = (EditText) customView.findViewById(R.id.user_id_anywebdav);
        EditText url = (EditText) customView.findViewById(R.id.url_anywebdav);

        WebDAVSite site = new WebDAVSite();

        site.setDisplayName(displayName.getText().toString());
        site.setPassword(password.getText().toString());
        site.setUsername(username.getText().toString());
        // Unlike the fixed server type, the URL is whatever the user typed, and its form is not
        // checked here.
        site.setUrl(url.getText().toString());
        site.setType(SiteEnum.ServerType.USER_DEFINE);
        site.setSiteIcon(getIconRes());

        return site;
    }

    @Override
    public void setSiteDatatoView(View view, Map<String, Object> site) {

        // The map must hold non-null values under DisplayName, Url, Username and Password; a
        // missing key makes toString() throw NullPointerException before any field is changed.
        String displayname = site.get("DisplayName").toString();
        String url = site.get("Url").toString();
        String userid = site.get("Username").toString();
        String password = site.get("Password").toString();

        EditText EdisplayNameElement = (EditText) view.findViewById(R.id.display_name_anywebdav);
        EditText EurlElement = (EditText) view.findViewById(R.id.url_anywebdav);
        EditText EuserIDElement = (EditText) view.findViewById(R.id.user_id_anywebdav);
        EditText EpasswordElement = (EditText) view.findViewById(R.id.password_anywebdav);

        // put the site information into the view
        EdisplayNameElement.setText(displayname);
        EurlElement.setText(url);
        EuserIDElement.setText(userid);
        EpasswordElement.setText(password);
    }
}
