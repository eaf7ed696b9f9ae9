/*
 * Builds a menu page model from a JSON object. The constructor stores the code and data, then
 * reads name, title and explanation into the titles and turns the options array into MenuOption
 * entries of number and label.
 */
package com.pritatra.mc;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemMenu {

    private JSONObject data;
    private String code;
    private String toolBarTitle;
    private String contentTitle;
    private String explanation;
    private ArrayList<MenuOption> menuOptions;

    public SystemMenu(String code, JSONObject data) {
        this.code = code;
        this.data = data;
        menuOptions = new ArrayList<>();
        // Parsing runs in the constructor, so the getters return parsed values as soon as the
        // object exists.
        this.setPageContent();
    }

    private void setPageContent() {
        // A missing key or a non-string value stops parsing at that point and is only logged.
        // Fields and options read before it stay set; the rest stay null or absent.
        try {

            this.setToolBarTitle((String) data.get("name"));
            this.setContentTitle((String) data.get("title"));
            this.setExplanation((String) data.get("explanation"));

            //  add menu options
            JSONArray options = data.getJSONArray("options");
            for (int i = 0;i < options.length();i++) {
                JSONObject item = options.getJSONObject(i);
                menuOptions.add(new MenuOption(item.getInt("number"), item.getString("label")));
            }

        } catch (Exception e) {
            Util.debug(e.getMessage());
        }

    }

    public void setToolBarTitle(String toolBarTitle) {
        this.toolBarTitle = toolBarTitle;
    }
    public String getToolBarTitle() {
        return this.toolBarTitle;
    }

    public void setContentTitle(String contentTitle) {
        this.contentTitle = contentTitle;
    }
    public String getContentTitle() {
        return this.contentTitle;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }
    public String getExplanation() {
        return this.explanation;
    }

    public String getCode() {
        return this.code;
    }

    public JSONObject getData() {
        return this.data;
    }

    public String getDataString() {
        return this.data.toString();
    }

    public ArrayList<MenuOption> getMenuOptions() {
        // The list itself is returned, so changes made by a caller alter this menu's options.
        return this.menuOptions;
    }
}
