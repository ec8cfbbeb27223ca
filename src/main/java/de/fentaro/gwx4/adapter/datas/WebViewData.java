/*
 * A title/value row of type WEBVIEW whose value holds HTML, shown with list_item_webview.
 */
package de.fentaro.gwx4.adapter.datas;

import de.fentaro.gwx4.field.Field;

public class WebViewData extends TitleValueData {

     public WebViewData(int itemType, String label, String html, Field field) {
        super(Types.Data.WEBVIEW, itemType, label, html, field);
    }
}
