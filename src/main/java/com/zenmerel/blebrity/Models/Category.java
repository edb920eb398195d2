/*
 * Holds one category, parsed from a server JSON object or built from explicit values, and decides
 * whether it is locked for the player. Locking combines the shared subscription check in
 * Categories with a stored CategoryTransaction row looked up by this category's id.
 */
package com.zenmerel.blebrity.Models;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class Category {
    public int id;
    public String name;
    public String description;
    public Boolean isMature;
    public Boolean isPremium;
    public HashMap<String,String> images;
    public String appleProductId;
    public int gameDuration;
    public int version;
    public int lastModDts;
    public String jsonString;
    public long unlockStartTime; // when freemium category will be unlocked
    public long unlockEndTime; // when freemium category will be locked

    /**
     * Lowercases the product id as the JSON path does; the unlock times are not parameters here
     * and stay 0.
     */
    public Category(int id, String name, String description, Boolean isMature, Boolean isPremium, HashMap<String,String> images, String appleProductId, int gameDuration, int version, int lastModDts, String jsonString)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.isMature = isMature;
        this.isPremium = isPremium;
        this.images = images;
        this.appleProductId = (appleProductId != null ? appleProductId.toLowerCase() : null);
        this.gameDuration = gameDuration;
        this.version = version;
        this.lastModDts = lastModDts;
        this.jsonString = jsonString;
    }

    /**
     * The images field must be a JSON object, and each of its keys is copied with its value as a
     * string. The flags are true only for the integer 1, so a missing or other value gives false;
     * a JSON null apple_product_id stays null and any other value is lowercased; game duration
     * defaults to 120 and both unlock times to 0.
     */
    public Category(JSONObject jsonObject)
    {
        JSONObject jsonObjectImages = jsonObject.optJSONObject("images");
        HashMap<String,String> images = new HashMap<>();
        for (Iterator<String> iter = jsonObjectImages.keys(); iter.hasNext();) {
            String key = iter.next();
            images.put(key, jsonObjectImages.optString(key));
        }

        Boolean isMature = jsonObject.optInt("is_mature") == 1;
        Boolean isPremium = jsonObject.optInt("is_premium") == 1;
        String appleProductId = jsonObject.isNull("apple_product_id") ? null : jsonObject.optString("apple_product_id").toLowerCase();

        this.id = jsonObject.optInt("category_id");
        this.name = jsonObject.optString("name");
        this.description = jsonObject.optString("description");
        this.isMature = isMature;
        this.isPremium = isPremium;
        this.images = images;
        this.appleProductId = appleProductId;
        this.gameDuration = jsonObject.optInt("game_duration", 120);
        this.version = jsonObject.optInt("version", 0);
        this.lastModDts = jsonObject.optInt("lastmod_dts");
        this.jsonString = jsonObject.toString();
        this.unlockStartTime = jsonObject.optLong("unlock_start_time", 0);
        this.unlockEndTime = jsonObject.optLong("unlock_end_time", 0);
    }

    public String getImageUrlString(String key)
    {
        return images.get(key);
    }

    /**
     * A live subscription unlocks everything; otherwise only premium categories can be locked, and
     * each stays locked until a purchase row exists for its id.
     */
    public Boolean isLocked()
    {
        // return false if unlimited subscription is active
        if (Categories.isUnlimitedPlaySubscribed())
            return false;

        if (isPremium) {
            return (retrieveTransaction() == null);
        }

        return false;
    }

    public void setGameDuration(int gameDuration)
    {
        this.gameDuration = gameDuration;
    }

    /**
     * Returns the first stored transaction whose category_id equals this id, or null when none is
     * found.
     */
    public CategoryTransaction retrieveTransaction()
    {
        List<CategoryTransaction> categoryTransactions = CategoryTransaction.find(CategoryTransaction.class, "category_id=?", String.valueOf(this.id));
        if (categoryTransactions.size() > 0) {
            return categoryTransactions.get(0);
        }
        return null;
    }
}
