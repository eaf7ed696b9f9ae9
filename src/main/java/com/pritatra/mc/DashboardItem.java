/*
 * Holds one dashboard menu entry built from its JSON object: id, icon and label, plus the optional
 * "click" object that DashboardActivity reads to decide what a tap does. The whole object is also
 * kept, so the tile's item can be sent on as JSON text.
 */
package com.pritatra.mc;

import org.json.JSONObject;

public class DashboardItem {
    private int id;
    private String label;
    private String icon;
    private JSONObject click;

    private JSONObject item;
    /**
     * Keys are read in the order id, icon, label. A missing key throws and is logged, and every
     * later field keeps its default. With no "icon", for example, icon, label and click all stay
     * null. click is also null when the object has no "click".
     */
    public DashboardItem(JSONObject item){
        this.item = item;
        try {
            this.id = item.getInt("id");
            this.icon = item.getString("icon");
            this.label = item.getString("label");

            if(item.has("click")) {
                this.click = item.getJSONObject("click");
            }
            else {
                android.util.Log.d(this.getLogPrefix(), "Item "+this.label+" ("+this.icon+") has no 'click'");
            }
        } catch(Exception e){
            android.util.Log.e(this.getLogPrefix(), ""+e);
        }
    }

    public int getId(){
        return this.id;
    }
    public String getLabel(){
        return this.label;
    }
    public String getIcon(){
        return this.icon;
    }
    public JSONObject getClick(){
        return this.click;
    }

    public JSONObject getItem(){
        return this.item;
    }

    private String getLogPrefix(){
        return "MOC.DashboardItem";
    }
}
