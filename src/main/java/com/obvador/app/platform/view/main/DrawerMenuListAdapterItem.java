/*
 * Data holder for one drawer row: header and separator flags, display label, image URL, an action
 * type code, and the id of the page the row opens.
 */
package com.obvador.app.platform.view.main;

public class DrawerMenuListAdapterItem {

    public boolean isHeader;
    public String label;
    public int type;
    public int id;
    public boolean isSeperator;
    public String url;
    private boolean checked = false;

    public DrawerMenuListAdapterItem(boolean isHeader, boolean isSeperator,
                                     String label, String url, int actionType, int id){
        this.isHeader = isHeader;
        this.label = label;
        this.type = actionType;
        this.id = id;
        this.isSeperator=isSeperator;
        this.url=url;
    }
}
