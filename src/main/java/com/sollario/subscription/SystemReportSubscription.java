/*
 * Builds the body of the system report as an XML document. Its root carries a namespace taken from
 * a system property, followed by the report time and a fixed version 1.0. One player element then
 * holds the device uuid, the player's name and the inherited system information.
 */
package com.sollario.subscription;

import android.content.Context;
import android.text.TextUtils;

import com.sollario.common.QbicInterfaceInstance;
import com.sollario.common.QbicUtils;

/**
 * Sends a system report in XML to the remote server: the player's id and name and its system
 * information, PUT the same way as the inventory report.
 */
public class SystemReportSubscription extends InventoryReportSubscription {

    SystemReportSubscription(Context context, int id, String type, String url, String method,
            int refreshInterval, int retryInterval) {
        super(context, id, type, url, method, refreshInterval, retryInterval);
    }

    @Override
    String getXMLContents() {
        StringBuilder xmlInfo = new StringBuilder();

        xmlInfo.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // An unset or empty property falls back to the default namespace.
        String xmlns = QbicUtils.getSystemProperties(STR_REPORT_XMLNS_PROP);
        if (TextUtils.isEmpty(xmlns)) {
            xmlns = STR_REPORT_DEFAULT_XMLNS;
        }
        xmlInfo.append("<report xmlns=\"" + xmlns + "\">\n");

        xmlInfo.append(String.format("<date>%s</date>\n", QbicUtils.getReportingUtcTimeStr()));
        xmlInfo.append("<version>1.0</version>\n");

        String uuid = QbicUtils.getSystemProperties("ro.device.uuid");
        xmlInfo.append(String.format("<player id=\"%s\">\n", uuid));
        String name = QbicInterfaceInstance.getInstance(mContext).getPlayerName();
        // The name is entity-encoded because it is any string from Settings, and an unset name
        // gives an empty element.
        xmlInfo.append(String.format("<name>%s</name>\n", TextUtils.htmlEncode(name == null ? "" : name)));
        xmlInfo.append(getSystemInfos());
        xmlInfo.append("</player>\n");
        xmlInfo.append("</report>\n");

        return xmlInfo.toString();
    }
}
