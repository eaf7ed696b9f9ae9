/*
 * Builds a list of DashboardItem objects from a JSON array of menu objects. Both constructors
 * store the array and parse it straight away, so menuItems is filled before the constructor
 * returns.
 */
package com.pritatra.mc;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Dashboard {

    private String name;
    private int version;
    private JSONArray menu;
    private ArrayList<DashboardItem> menuItems;

    public Dashboard(String name, int version, int language, JSONArray jsonArray){
        this.name = name;
        this.version = version;
        this.menu = jsonArray;
        menuItems = new ArrayList<>();
        parseData();
    }

    public Dashboard(JSONArray jsonArray){
        this.name = "";
        this.version = 0;
        this.menu = jsonArray;
        menuItems = new ArrayList<>();
        parseData();
    }


    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    public boolean hasMenuItems(){  return menuItems.size() > 0; }

    public ArrayList<DashboardItem> getMenuItems() {
        return menuItems;
    }

    public void parseData(){
        JSONObject currentObject;
        try {
            for (int i = 0; i < menu.length(); i++) {
                currentObject = menu.getJSONObject(i);

                // An element without a "display" key is shown, and one with "display": false is
                // skipped. So [{"display":false},{}] yields one item.
                if (currentObject.has("display")?currentObject.getBoolean("display"):true) {
                    menuItems.add(new DashboardItem(currentObject));
                }
            }
        }catch (Exception e){
            Util.printException(e);
        }

    }
}
