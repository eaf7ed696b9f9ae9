/*
 * Wraps one page's JSON object and answers every question about the page by looking up a key in
 * it. The opt* lookups return an empty string, false or null for an absent key, so no getter
 * throws on a sparse page. The has* checks differ: most test only that the key is present, while
 * hasPageText and hasOptions also need non-empty content. The input kind comes from the "type"
 * key, compared case-insensitively. Only setIsPrompt and setOptions write into the JSON; the
 * parent-page-empty flag is kept outside it.
 */
package com.pritatra.mc;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of a module, read from the JSON that LocalDatabase or the server returns. A prompt
 * page asks for input (radio options, text, number, a dialog or a confirmation); any other page
 * shows information (a text, or a list of texts, dicts or key/value groups), or a popup.
 */
public class ModulePage {

    /**
     * getData hands out this same object, so changes made through it are seen by every getter
     * here.
     */
    private JSONObject data;
    /**
     * Stays false when the JSON has no "title" key; the no-argument constructor sets it to true.
     */
    private boolean parsed;
    private boolean parentPageEmpty;

    /**
     * The empty page still counts as parsed, so a dataParsed check accepts it even though
     * getPageTitle returns "".
     */
    public ModulePage() {
        this.data = new JSONObject();
        this.parsed = true;
    }

    /**
     * Every page has a title; data without one is not a page.
     */
    public ModulePage(JSONObject data) {
        this.data = data;
        // Only the presence of the key is tested; a title of "" still marks the data as parsed.
        this.parsed = data.has("title");
    }

    public boolean dataParsed() {
        return parsed;
    }

    public JSONObject getData() {
        return data;
    }

    public String getPageTitle() {
        return data.optString("title");
    }

    public String getPageSubTitle() {
        return data.optString("subtitle");
    }

    /**
     * An absent key reads as false, as it does for isPrompt and isPopupPage.
     */
    public boolean isError() {
        return data.optBoolean("error");
    }

    public boolean isPrompt() {
        return data.optBoolean("prompt");
    }

    public void setIsPrompt() {
        put("prompt", true);
    }

    public boolean isPopupPage() {
        return data.optBoolean("popup");
    }

    /**
     * This flag is not part of the JSON, so a ModulePage rebuilt from getData() starts with it
     * false again.
     */
    public boolean parentPageIsEmpty() {
        return parentPageEmpty;
    }

    public void setParentPageEmpty() {
        parentPageEmpty = true;
    }

    public boolean isRadioInput() {
        return isType("radio");
    }

    public boolean isTextInput() {
        return isType("text");
    }

    public boolean isNumberInput() {
        return isType("number");
    }

    public boolean isDialog() {
        return isType("dialog");
    }

    public boolean isConfirm() {
        return isType("confirm");
    }

    /**
     * A match-selection prompt lists the entries that matched a search, to pick the exact one.
     */
    public boolean isMatchSelectionPrompt() {
        // The key only has to be present; its value is not read.
        return isPrompt() && data.has("total_matched");
    }

    public boolean hasPageText() {
        // A "text" of "" counts as no text, unlike hasDefaultValue, which accepts a present but
        // empty value.
        return data.optString("text").length() > 0;
    }

    public String getPageText() {
        return data.optString("text");
    }

    public boolean hasPageTexts() {
        // True even for an empty array; optJSONArray gives null when the key is absent or its
        // value is not an array.
        return data.optJSONArray("list") != null;
    }

    public JSONArray getPageTexts() {
        return data.optJSONArray("list");
    }

    public boolean listItemIsDict() {
        // An exact, case-sensitive match, unlike isType, which ignores case.
        return "dict".equals(data.optString("list_item_type"));
    }

    public boolean listItemIsList() {
        return "list".equals(data.optString("list_item_type"));
    }

    public boolean hasListItemIcon() {
        return data.has("list_icon");
    }

    public String getListItemIcon() {
        return data.optString("list_icon");
    }

    public boolean hasActions() {
        return data.optJSONArray("actions") != null;
    }

    public JSONArray getActions() {
        return data.optJSONArray("actions");
    }

    public boolean hasTopActions() {
        return data.optJSONArray("top_actions") != null;
    }

    public JSONArray getTopActions() {
        return data.optJSONArray("top_actions");
    }

    public boolean hasOptions() {
        // An empty array reports no options, unlike hasActions and hasTopActions, which accept an
        // empty array.
        JSONArray options = getOptions();
        return options != null && options.length() > 0;
    }

    public JSONArray getOptions() {
        return data.optJSONArray("options");
    }

    public void setOptions(JSONArray options) {
        put("options", options);
    }

    /**
     * Options that carry "uic" (label and icon) are the tiles of a child menu.
     */
    public boolean isChildMenu() {
        // Only the first option is looked at: [{"uic":...}, "x"] counts as a child menu, while a
        // first element that is a string gives null from optJSONObject(0) and so false.
        return hasOptions() && getOptions().optJSONObject(0) != null && getOptions().optJSONObject(0).has("uic");
    }

    public boolean hasQuestion() {
        return data.has("question");
    }

    public String getQuestion() {
        return data.optString("question");
    }

    public boolean hasSubmitButtonLabel() {
        return data.has("submit_label");
    }

    public String getSubmitButtonLabel() {
        return data.optString("submit_label");
    }

    public boolean hasMenuItemIcon() {
        return data.has("menu_item_icon");
    }

    public String getMenuItemIcon() {
        return data.optString("menu_item_icon");
    }

    public boolean hasHelpText() {
        return data.has("help_text");
    }

    public String getHelpText() {
        return data.optString("help_text");
    }

    public String getNotes() {
        return data.optString("notes");
    }

    public String getApi() {
        return data.optString("api");
    }

    public JSONArray getConfirmInputs() {
        return data.optJSONArray("confirm_inputs");
    }

    public boolean hasDefaultValue() {
        // Presence is enough, so a default of "" is still reported as a default.
        return data.has("default");
    }

    public String getDefaultValue() {
        return data.optString("default");
    }

    public boolean hasValidationError() {
        return data.has("validation_error");
    }

    public String getValidationError() {
        return data.optString("validation_error");
    }

    private boolean isType(String type) {
        // Example: "Radio" or "RADIO" makes isRadioInput true; an absent type reads as "" and
        // matches no kind.
        return type.equalsIgnoreCase(data.optString("type"));
    }

    private void put(String key, Object value) {
        // If put throws, the exception goes to Util.printException and the value is not stored.
        try {
            data.put(key, value);
        } catch (Exception e) {
            Util.printException(e);
        }
    }
}
