/*
 * Copies six view ids from the generated R.id class into static int fields of the nested Ids
 * class, each holding the same value as its R.id entry.
 */
package fr.ralvonix.looq;

// The ids of layout_filter, as FilterAdapter reads them
public final class ViewIds {
    public static final class Ids {
        public static final int filterCardView = R.id.filterCardView;
        public static final int filterImage = R.id.filterImage;
        public static final int filterName = R.id.filterName;
        public static final int selected = R.id.selected;
        public static final int progressBar = R.id.progressBar;
        public static final int premiumLayout = R.id.premiumLayout;
    }
}
