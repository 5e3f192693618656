/*
 * Supplies the settings dialog for the fixed server type: the layout, icon and title resources,
 * and the mapping in both directions between the dialog's two text fields and a WebDAVSite.
 * Reading builds a new site from the fields and adds a constant URL, the server type and the icon.
 * Writing fills the same two fields from a site map.
 */
package com.cyvato.school.tcpa.view.dialog.sitebuilder;

import android.view.View;
import android.widget.EditText;

import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.environment.SiteEnum;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.service.WebDAVSite;

import java.util.Map;

public class CyvaToSiteBuilder implements SiteBuilder {
    @Override
    public int getIconRes() {
        return R.drawable.cyvato;
    }

    @Override
    public int getTitleRes() {
        return R.string.app_name;
    }

    @Override
    public int getDialogSetting() {
        return R.layout.site_setting;
    }

    @Override
    public WebDAVSite readSiteDataFromView(View customView) {

        // The text of the phone_num field becomes the site's display name, and no user name is set
        // on the site.
        EditText disPlayName = (EditText) customView.findViewById(R.id.phone_num);
        EditText password = (EditText) customView.findViewById(R.id.password);
        WebDAVSite site = new WebDAVSite();
        site.setDisplayName(disPlayName.getText().toString());
        site.setPassword(password.getText().toString());
        // The URL is never taken from the dialog; it is always the constant from CyvaToEnv.
        site.setUrl(CyvaToEnv.CYVATO_URL);
        site.setType(SiteEnum.ServerType.CYVATO);
        site.setSiteIcon(getIconRes());
        return site;
    }

    @Override
    public void setSiteDatatoView(View siteSettingView, Map<String, Object> site) {
        EditText disPlayName = (EditText) siteSettingView.findViewById(R.id.phone_num);
        EditText password = (EditText) siteSettingView.findViewById(R.id.password);

        // Both keys must map to non-null values, since calling toString() on a missing key's null
        // throws NullPointerException.
        disPlayName.setText(site.get("DisplayName").toString());
        password.setText(site.get("Password").toString());
    }
}
