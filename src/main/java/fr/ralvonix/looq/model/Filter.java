/*
 * Holds the fixed catalogue of filters and decides whether one can be used. One static list is
 * built when the class loads: the original entry, then twenty-four style slots whose order field,
 * 0 to 23, picks the style in StylizeActivity's model input. That list and a shared sku-to-price
 * map are reached both through the static getters and through the Companion instance. Availability
 * is read from the app preferences, and drawables are looked up by name at run time from
 * filterResource.
 */
package fr.ralvonix.looq.model;

import android.content.Context;
import android.content.SharedPreferences;

import fr.ralvonix.looq.R;
import fr.ralvonix.looq.common.PreferenceStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * One entry of the filter list: the original picture, or a style slot of the style transfer
 * model. A filter with a sku is paid; the premium sku unlocks every paid filter.
 */
public final class Filter {

    /**
     * The single Companion object, since its constructor is private; it hands out the same list
     * and map as the static getters.
     */
    public static final Companion companion = new Companion();

    /**
     * Each entry's order equals its list index minus one, so Ink at index 1 has order 0 and Sage
     * at index 24 has order 23; Original uses -1 and is never sent to the model. The first eight
     * style slots have an empty sku, while each of the last sixteen carries its own sku.
     */
    private static final ArrayList<Filter> allFilters = new ArrayList<>(Arrays.asList(
            new Filter("Original", "", "", true, "", -1, "original"),
            new Filter("Ink", "ink", "", false, "#37474F", 0, "filter_ink"),
            new Filter("Ember", "ember", "", false, "#BF360C", 1, "filter_ember"),
            new Filter("Moss", "moss", "", false, "#33691E", 2, "filter_moss"),
            new Filter("Tide", "tide", "", false, "#01579B", 3, "filter_tide"),
            new Filter("Plum", "plum", "", false, "#4A148C", 4, "filter_plum"),
            new Filter("Rust", "rust", "", false, "#8D4E10", 5, "filter_rust"),
            new Filter("Dusk", "dusk", "", false, "#311B92", 6, "filter_dusk"),
            new Filter("Fern", "fern", "", false, "#1B5E20", 7, "filter_fern"),
            new Filter("Coral", "coral", "fr.ralvonix.looq.coral", false, "#C62828", 8, "filter_coral"),
            new Filter("Slate", "slate", "fr.ralvonix.looq.slate", false, "#455A64", 9, "filter_slate"),
            new Filter("Amber", "amber", "fr.ralvonix.looq.amber", false, "#A65C00", 10, "filter_amber"),
            new Filter("Lagoon", "lagoon", "fr.ralvonix.looq.lagoon", false, "#00695C", 11, "filter_lagoon"),
            new Filter("Orchid", "orchid", "fr.ralvonix.looq.orchid", false, "#880E4F", 12, "filter_orchid"),
            new Filter("Storm", "storm", "fr.ralvonix.looq.storm", false, "#263238", 13, "filter_storm"),
            new Filter("Cobalt", "cobalt", "fr.ralvonix.looq.cobalt", false, "#0D47A1", 14, "filter_cobalt"),
            new Filter("Olive", "olive", "fr.ralvonix.looq.olive", false, "#556B2F", 15, "filter_olive"),
            new Filter("Brick", "brick", "fr.ralvonix.looq.brick", false, "#8B2500", 16, "filter_brick"),
            new Filter("Indigo", "indigo", "fr.ralvonix.looq.indigo", false, "#1A237E", 17, "filter_indigo"),
            new Filter("Pine", "pine", "fr.ralvonix.looq.pine", false, "#004D40", 18, "filter_pine"),
            new Filter("Wine", "wine", "fr.ralvonix.looq.wine", false, "#6D1B3B", 19, "filter_wine"),
            new Filter("Smoke", "smoke", "fr.ralvonix.looq.smoke", false, "#424242", 20, "filter_smoke"),
            new Filter("Copper", "copper", "fr.ralvonix.looq.copper", false, "#7F4A1E", 21, "filter_copper"),
            new Filter("Night", "night", "fr.ralvonix.looq.night", false, "#1C1C3A", 22, "filter_night"),
            new Filter("Sage", "sage", "fr.ralvonix.looq.sage", false, "#4E6B4E", 23, "filter_sage")));

    // Prices by sku, filled in by BillingActivity.querySkuDetails
    private static final HashMap<String, String> skuPrices = new HashMap<>();

    private final String name;
    private final String filterId;
    private final String sku;
    private final boolean isOriginal;
    private final String backgroundColor;
    private final int order;
    private final String filterResource;
    // Label colour found by the palette of the original picture
    private Integer labelColor;

    public Filter(String name, String filterId, String sku, boolean isOriginal, String backgroundColor, int order, String filterResource) {
        this.name = name;
        this.filterId = filterId;
        this.sku = sku;
        this.isOriginal = isOriginal;
        this.backgroundColor = backgroundColor;
        this.order = order;
        this.filterResource = filterResource;
    }

    /**
     * Returns the shared list itself rather than a copy, so a change made through one caller, such
     * as setLabelColor on an entry, is seen by every other caller.
     */
    public static ArrayList<Filter> getAllFiltersLazy() {
        return allFilters;
    }

    /**
     * The same map object as Companion.getSkuPrices, typed here as a plain Map.
     */
    public static Map<String, String> skuLabels() {
        return skuPrices;
    }

    public String getName() {
        return name;
    }

    public String getFilterId() {
        return filterId;
    }

    public String getSku() {
        return sku;
    }

    public boolean isOriginal() {
        return isOriginal;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public int getOrder() {
        return order;
    }

    public String getFilterResource() {
        return filterResource;
    }

    public Integer getLabelColor() {
        return labelColor;
    }

    public void setLabelColor(Integer labelColor) {
        this.labelColor = labelColor;
    }

    /**
     * getIdentifier finds the drawable whose name is filterResource, so "filter_ink" resolves to
     * R.drawable.filter_ink; it yields 0 when no drawable has that name.
     */
    public int getDrawableId(Context context) {
        return context.getResources().getIdentifier(filterResource, "drawable", context.getPackageName());
    }

    /**
     * Appends "_premium" to the name, so Coral looks up "filter_coral_premium"; this also yields 0
     * when that drawable is absent.
     */
    public int getPremiumDrawableId(Context context) {
        return context.getResources().getIdentifier(filterResource + "_premium", "drawable", context.getPackageName());
    }

    /**
     * Ignores both the context and the filter, so every entry gets the same premium_original
     * drawable.
     */
    public int getPremiumOriginalDrawableId(Context context) {
        return R.drawable.premium_original;
    }

    // Free, or bought alone, or unlocked by the premium purchase
    public boolean isAvailable(Context context) {
        SharedPreferences preferences = PreferenceStore.instance.getPreferences(context);
        // Only the presence of a key counts, not its stored value. For example, Coral passes when
        // the preferences hold "fr.ralvonix.looq.coral" or the premium key, while Ink passes on
        // its empty sku alone.
        return sku.length() == 0 || preferences.contains(sku) || preferences.contains("fr.ralvonix.looq.premium");
    }

    public static final class Companion {
        private Companion() {
        }

        public ArrayList<Filter> getAllFilters() {
            return allFilters;
        }

        public HashMap<String, String> getSkuPrices() {
            return skuPrices;
        }
    }
}
