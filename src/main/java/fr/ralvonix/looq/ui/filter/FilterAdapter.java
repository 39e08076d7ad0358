package fr.ralvonix.looq.ui.filter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import fr.ralvonix.looq.R;
import fr.ralvonix.looq.ViewIds.Ids;
import fr.ralvonix.looq.common.ViewUtilsKt;
import fr.ralvonix.looq.model.Filter;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows filters in a RecyclerView. It tracks at most one highlighted row and one selected filter
 * id. A position of -1 means no row.
 */
public final class FilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final Companion Companion = new Companion(null);
    private ArrayList<Filter> filters;
    private Bitmap placeholderBitmap;
    private String selectedFilterId;
    private final Function2<Integer, Filter, Unit> action;
    private int highlightedPosition;
    private int selectedPosition;

    @SuppressWarnings("unchecked")
    public FilterAdapter(@NotNull ArrayList<Filter> filters, @Nullable Bitmap placeholderBitmap, @Nullable String selectedFilterId, @NotNull Function2<? super Integer, ? super Filter, Unit> action) {
        super();
        Intrinsics.checkParameterIsNotNull(filters, "filters");
        Intrinsics.checkParameterIsNotNull(action, "action");
        this.filters = filters;
        this.placeholderBitmap = placeholderBitmap;
        this.selectedFilterId = selectedFilterId;
        this.action = (Function2<Integer, Filter, Unit>) action;
        this.highlightedPosition = -1;
        this.selectedPosition = -1;
    }

    @NotNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        return this.createFilterViewHolder(parent, viewType);
    }

    /**
     * A non-null id replaces the selection, and notifyItemChanged is called with the old selectedPosition; passing
     * null keeps the current selection. Any earlier highlight is dropped, its row redrawn, and a
     * new one is set only when isSelected.
     */
    public final void updateSelection(int position, boolean isSelected, @Nullable String selectedFilterId) {
        if (selectedFilterId != null) {
            this.selectedFilterId = selectedFilterId;
            notifyItemChanged(this.selectedPosition);
        }
        if (this.highlightedPosition != -1 && this.highlightedPosition != position) {
            notifyItemChanged(this.highlightedPosition);
        }
        this.highlightedPosition = -1;
        if (isSelected) {
            this.highlightedPosition = position;
        }
        notifyItemChanged(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((FilterAdapter.FilterViewHolder) viewHolder, position);
    }

    public FilterAdapter.FilterViewHolder createFilterViewHolder(@NotNull ViewGroup parent, int viewType) {
        Intrinsics.checkParameterIsNotNull(parent, "parent");
        // Only view type 100 exists, matching getItemViewType. Any other type is rejected at once.
        if (viewType != 100) {
            throw new IllegalStateException("Need to implement type " + viewType + " in PlaceSearchAdapter");
        }
        return new FilterViewHolder(ViewUtilsKt.inflate(parent, R.layout.layout_filter, false));
    }

    public void bindItem(@NotNull FilterAdapter.FilterViewHolder holder, int position) {
        Intrinsics.checkParameterIsNotNull(holder, "holder");
        Object obj = this.filters.get(position);
        Intrinsics.checkExpressionValueIsNotNull(obj, "filters[position]");
        // isHigh is true only for the row at highlightedPosition.
        holder.bind((Filter) obj, this.placeholderBitmap, this.highlightedPosition == position, this.selectedFilterId, this.action);
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the single type accepted by createFilterViewHolder.
        return 100;
    }

    @Override
    public int getItemCount() {
        return this.filters.size();
    }

    public final void onFilterIdChanged(String filterId) {
    }

    public final class FilterViewHolder extends RecyclerView.ViewHolder {
        public FilterViewHolder(@NotNull View itemView) {
            super(itemView);
            Intrinsics.checkParameterIsNotNull(itemView, "itemView");
        }

        /**
         * Binds one row: name, selection mark, thumbnail and label colour, premium badge,
         * highlight state and click handling.
         */
        public final void bind(@NotNull final Filter filter, @Nullable Bitmap bitmap, boolean isHigh, @Nullable String selectedFilterId, @NotNull final Function2<? super Integer, ? super Filter, Unit> action2) {
            // 0 is View.VISIBLE. It is switched to View.GONE (8) below unless the filter is paid
            // and not yet available.
            int premiumVisibility = 0;
            RequestBuilder<Drawable> builder;

            Intrinsics.checkParameterIsNotNull(filter, "filter");
            Intrinsics.checkParameterIsNotNull(action2, "action");
            View itemView = this.itemView;
            Intrinsics.checkExpressionValueIsNotNull(itemView, "itemView");
            final Context context = itemView.getContext();
            AppCompatTextView textView = (AppCompatTextView) this.itemView.findViewById(Ids.filterName);
            Intrinsics.checkExpressionValueIsNotNull(textView, "itemView.filterName");
            textView.setText(filter.getName());
            // A null or empty selectedFilterId selects nothing, even a filter whose id is empty.
            if (selectedFilterId != null && selectedFilterId.length() != 0 && Intrinsics.areEqual((Object) filter.getFilterId(), (Object) selectedFilterId)) {
                ImageView imageView = (ImageView) this.itemView.findViewById(Ids.selected);
                Intrinsics.checkExpressionValueIsNotNull(imageView, "itemView.selected");
                // 0 and 8 are View.VISIBLE and View.GONE.
                imageView.setVisibility(0);
                // Stores this row's getAdapterPosition() in the adapter, so updateSelection can pass it
                // to notifyItemChanged when the selection later changes.
                selectedPosition = this.getAdapterPosition();
            } else {
                ImageView imageView2 = (ImageView) this.itemView.findViewById(Ids.selected);
                Intrinsics.checkExpressionValueIsNotNull(imageView2, "itemView.selected");
                imageView2.setVisibility(8);
            }

            // The original filter takes its label colour from the bitmap. getPosition holds the
            // colour stored by applyPaletteColor, not a list index.
            if (filter.isOriginal()) {
                // A colour stored by an earlier palette pass is applied at once, without waiting
                // for the palette below.
                if (filter.getPosition() != null) {
                    AppCompatTextView textView2 = (AppCompatTextView) this.itemView.findViewById(Ids.filterName);
                    Integer position = filter.getPosition();
                    if (position == null) {
                        Intrinsics.throwNpe();
                    }
                    textView2.setBackgroundColor(position.intValue());
                    AppCompatTextView textView3 = (AppCompatTextView) this.itemView.findViewById(Ids.filterName);
                    Intrinsics.checkExpressionValueIsNotNull(textView3, "itemView.filterName");
                    textView3.setAlpha(1f);
                }
                if (bitmap != null) {
                    // The palette result arrives later through the listener and is stored on the
                    // filter for the next bind.
                    Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                        @Override
                        public final void onGenerated(Palette palette) {
                            Intrinsics.checkParameterIsNotNull(palette, "palette");
                            View itemView2 = FilterViewHolder.this.itemView;
                            Intrinsics.checkExpressionValueIsNotNull((Object) itemView2, "itemView");
                            AppCompatTextView textView2 = (AppCompatTextView) itemView2.findViewById(Ids.filterName);
                            Intrinsics.checkExpressionValueIsNotNull((Object) textView2, "itemView.filterName");
                            // The holder may have been reused for another filter meanwhile.
                            if (getAdapterPosition() != RecyclerView.NO_POSITION && filters.get(getAdapterPosition()) == filter) {
                                applyPaletteColor(filter, palette, textView2);
                            }
                        }
                    });
                    builder = Glide.with(context).load(bitmap).transition(DrawableTransitionOptions.withCrossFade());
                    View itemView2 = this.itemView;
                    Intrinsics.checkExpressionValueIsNotNull(itemView2, "itemView");
                    builder.into((ImageView) itemView2.findViewById(Ids.filterImage));
                }
            } else {
                builder = Glide.with(context).load(Integer.valueOf(filter.getDrawableId(context))).transition(DrawableTransitionOptions.withCrossFade());
                View itemView3 = this.itemView;
                Intrinsics.checkExpressionValueIsNotNull(itemView3, "itemView");
                builder.into((ImageView) itemView3.findViewById(Ids.filterImage));
                // An empty background colour leaves the progress tint and label background as they
                // were.
                if (!(((CharSequence) filter.getBackgroundColor()).length() == 0)) {
                    // Color.parseColor throws IllegalArgumentException on a malformed string. The
                    // first parse fails before anything is applied, so all three changes are
                    // skipped together.
                    try {
                        View itemView4 = this.itemView;
                        Intrinsics.checkExpressionValueIsNotNull(itemView4, "itemView");
                        ProgressBar progressBar = (ProgressBar) itemView4.findViewById(Ids.progressBar);
                        Intrinsics.checkExpressionValueIsNotNull(progressBar, "itemView.progressBar");
                        progressBar.setIndeterminateTintList(ColorStateList.valueOf(Color.parseColor(filter.getBackgroundColor())));
                        AppCompatTextView textView4 = (AppCompatTextView) this.itemView.findViewById(Ids.filterName);
                        String backgroundColor2 = filter.getBackgroundColor();
                        textView4.setBackgroundColor(Color.parseColor(backgroundColor2));
                        View itemView5 = this.itemView;
                        Intrinsics.checkExpressionValueIsNotNull(itemView5, "itemView");
                        AppCompatTextView textView5 = (AppCompatTextView) itemView5.findViewById(Ids.filterName);
                        Intrinsics.checkExpressionValueIsNotNull((Object) textView5, "itemView.filterName");
                        textView5.setAlpha(1f);
                    } catch (Exception e) {
                    }
                }
            }
            FrameLayout frameLayout = (FrameLayout) this.itemView.findViewById(Ids.premiumLayout);
            Intrinsics.checkExpressionValueIsNotNull((Object) frameLayout, "itemView.premiumLayout");

            // The premium badge shows only for paid filters that are not available yet.
            if (((CharSequence) filter.getSku()).length() > 0) {
                if (filter.isAvailable(context)) {
                    premiumVisibility = 8;
                }
            } else {
                premiumVisibility = 8;
            }
            frameLayout.setVisibility(premiumVisibility);
            View itemView5 = this.itemView;
            Intrinsics.checkExpressionValueIsNotNull(itemView5, "itemView");
            ProgressBar progressBar2 = (ProgressBar) itemView5.findViewById(Ids.progressBar);
            float f = 0f;
            // The highlighted row fades its progress bar in to 1 and dims the thumbnail to 0.5.
            // Other rows fade the progress bar to 0 and restore the thumbnail to 1. This runs on
            // every bind, including reused holders.
            if (isHigh) {
                f = 1f;
            }
            progressBar2.animate().alpha(f).start();
            View itemView6 = this.itemView;
            Intrinsics.checkExpressionValueIsNotNull(itemView6, "itemView");
            ImageView imageView = (ImageView) itemView6.findViewById(Ids.filterImage);
            float f2 = 1f;
            if (isHigh) {
                f2 = 0.5f;
            }
            imageView.animate().alpha(f2).start();
            View itemView7 = this.itemView;
            Intrinsics.checkExpressionValueIsNotNull(itemView7, "itemView");
            CardView cardView = (CardView) itemView7.findViewById(Ids.filterCardView);
            // action receives the getAdapterPosition() taken when the click happens, not when the row was
            // bound, together with this row's filter.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    action2.invoke(FilterViewHolder.this.getAdapterPosition(), filter);
                }
            });
        }

        /**
         * Uses the first non-null of three swatches, checked in order. If all three are null, the
         * label keeps its colour and nothing is stored. The label fades to full opacity either
         * way.
         */
        private void applyPaletteColor(Filter filter, Palette palette, AppCompatTextView textView) {
            Palette.Swatch firstSwatch = palette.getDarkVibrantSwatch();
            Palette.Swatch secondSwatch = palette.getDarkMutedSwatch();
            if (firstSwatch != null) {
                textView.setBackgroundColor(firstSwatch.getRgb());
                // Stored on the filter so a later bind can apply the colour without waiting for a
                // new palette.
                filter.setPosition(Integer.valueOf(firstSwatch.getRgb()));
            } else if (secondSwatch != null) {
                textView.setBackgroundColor(secondSwatch.getRgb());
                filter.setPosition(Integer.valueOf(secondSwatch.getRgb()));
            } else {
                Palette.Swatch thirdSwatch = palette.getMutedSwatch();
                if (thirdSwatch != null) {
                    textView.setBackgroundColor(thirdSwatch.getRgb());
                    filter.setPosition(Integer.valueOf(thirdSwatch.getRgb()));
                }
            }
            textView.animate().alpha(1f).start();
        }

    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

}
