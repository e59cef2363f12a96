/*
 * Collects achievements and categories, which classes in its package fill through the adders,
 * since the constructor is package-private too. The getters return new lists in HashMap order, so
 * callers can change them without touching the maps.
 */
package com.obbetec.wordflow.data2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds categories and achievements, each keyed by its SKU (getSku()); adding a second entry with the
 * same id replaces the first.
 */
public class Catalog {
    Map<String, SkuDetails> categories = new HashMap<String, SkuDetails>();
    Map<String, Achievement> achievements = new HashMap<String, Achievement>();

    Catalog() {
    }

    public Achievement getAchievement(String sku) {
        return achievements.get(sku);
    }

    public List<Achievement> getAchievements() {
        return new ArrayList<Achievement>(achievements.values());
    }

    void addAchievement(Achievement achievement) {
        achievements.put(achievement.getSku(), achievement);
    }

    void addCategory(SkuDetails category) {
        categories.put(category.getSku(), category);
    }

    public List<SkuDetails> getCategories() {
        return new ArrayList<SkuDetails>(categories.values());
    }

    /**
     * Scans every achievement and keeps the SKUs whose category equals the argument; equals is
     * called on each achievement's category, so that must not be null, and no match gives an empty
     * list.
     */
    List<String> getAchievementIds(String category) {
        List<String> list = new ArrayList<>();
        for(Achievement achievement:achievements.values()) {
            if (achievement.getCategory().equals(category))
                list.add(achievement.getSku());
        }
        return list;
    }
}
