/*
 * RecyclerView adapter that shows a list of Filter items as cards, each with a name label, a
 * preview image, a selected mark, a premium badge and a progress bar. bindItem passes each
 * FilterViewHolder its filter, the shared placeholder bitmap, whether the row is highlighted and
 * the selected filter id. The holder records the selected row's position in selectedPosition and
 * reports clicks to the action callback. Callers then use updateSelection to move the highlight
 * and selection and redraw the affected rows.
 */
package fr.ralvonix.looq.ui.filter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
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

public final class FilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final Companion Companion = new Companion(null);
    private ArrayList<Filter> filters;
    private Bitmap placeholderBitmap;
    /**
     * The row whose filter id equals this value shows the selected mark; null or empty marks none.
     */
    private String selectedFilterId;
    private final Function2<Integer, Filter, Unit> action;
    /**
     * Row showing the progress bar over a dimmed image; -1 means none.
     */
    private int highlightedPosition;
    /**
     * Written by FilterViewHolder.bind when it binds the selected row; -1 until then.
     */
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
        // The old highlighted row is redrawn only when it differs from position, since position is
        // redrawn at the end anyway; highlight on 2 then updateSelection(5, true, null) redraws 2
        // and 5.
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
        // The cast holds because getItemViewType gives every row type 100, the only type
        // createFilterViewHolder builds.
        bindItem((FilterAdapter.FilterViewHolder) viewHolder, position);
    }

    public FilterAdapter.FilterViewHolder createFilterViewHolder(@NotNull ViewGroup parent, int viewType) {
        Intrinsics.checkParameterIsNotNull(parent, "parent");
        // Any type other than 100 throws, so a new view type must be handled here too.
        if (viewType != 100) {
            throw new IllegalStateException("Need to implement type " + viewType + " in FilterAdapter");
        }
        return new FilterViewHolder(ViewUtilsKt.inflate(parent, R.layout.layout_filter, false));
    }

    public void bindItem(@NotNull FilterAdapter.FilterViewHolder holder, int position) {
        Intrinsics.checkParameterIsNotNull(holder, "holder");
        holder.bind(this.filters.get(position), this.placeholderBitmap, this.highlightedPosition == position, this.selectedFilterId, this.action);
    }

    @Override
    public int getItemViewType(int position) {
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

        public final void bind(@NotNull final Filter filter, @Nullable Bitmap bitmap, boolean isHigh, @Nullable String selectedFilterId, @NotNull final Function2<? super Integer, ? super Filter, Unit> action) {
            // It is switched to View.GONE below unless the filter is paid and not yet available.
            int premiumVisibility = View.VISIBLE;

            Intrinsics.checkParameterIsNotNull(filter, "filter");
            Intrinsics.checkParameterIsNotNull(action, "action");
            final Context context = this.itemView.getContext();
            AppCompatTextView textView = this.itemView.findViewById(Ids.filterName);
            textView.setText(filter.getName());
            ImageView selectedImageView = this.itemView.findViewById(Ids.selected);
            // equals is called on getFilterId(), so a filter id of null would throw here once a
            // selection is set.
            if (selectedFilterId != null && selectedFilterId.length() != 0 && filter.getFilterId().equals(selectedFilterId)) {
                selectedImageView.setVisibility(View.VISIBLE);
                // Stores this row's getAdapterPosition() in the adapter, so updateSelection can pass it
                // to notifyItemChanged when the selection later changes.
                selectedPosition = this.getAdapterPosition();
            } else {
                selectedImageView.setVisibility(View.GONE);
            }

            // The original filter takes its label colour from the bitmap, as stored by
            // applyPaletteColor.
            if (filter.isOriginal()) {
                // A colour stored by an earlier palette pass is applied at once, before the new
                // pass below finishes.
                if (filter.getLabelColor() != null) {
                    textView.setBackgroundColor(filter.getLabelColor());
                    textView.setAlpha(1f);
                }
                if (bitmap != null) {
                    // generate with a listener returns at once and calls onGenerated later, which
                    // is why the position is checked again there.
                    Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                        @Override
                        public final void onGenerated(Palette palette) {
                            Intrinsics.checkParameterIsNotNull(palette, "palette");
                            // The holder may have been reused for another filter meanwhile.
                            if (getAdapterPosition() != RecyclerView.NO_POSITION && filters.get(getAdapterPosition()) == filter) {
                                applyPaletteColor(filter, palette, itemView.findViewById(Ids.filterName));
                            }
                        }
                    });
                    // The preview image is loaded only when a bitmap is given.
                    Glide.with(context).load(bitmap).transition(DrawableTransitionOptions.withCrossFade())
                            .into((ImageView) this.itemView.findViewById(Ids.filterImage));
                }
            } else {
                Glide.with(context).load(filter.getDrawableId(context)).transition(DrawableTransitionOptions.withCrossFade())
                        .into((ImageView) this.itemView.findViewById(Ids.filterImage));
                // The colour string goes to Color.parseColor, for example "#FF8800"; an unparsable
                // value throws, is caught, and leaves the progress bar tint and label as they
                // were.
                if (filter.getBackgroundColor().length() != 0) {
                    try {
                        ProgressBar progressBar = this.itemView.findViewById(Ids.progressBar);
                        progressBar.setIndeterminateTintList(ColorStateList.valueOf(Color.parseColor(filter.getBackgroundColor())));
                        textView.setBackgroundColor(Color.parseColor(filter.getBackgroundColor()));
                        textView.setAlpha(1f);
                    } catch (Exception e) {
                    }
                }
            }
            FrameLayout frameLayout = this.itemView.findViewById(Ids.premiumLayout);

            // The premium badge shows only for paid filters that are not available yet.
            if (filter.getSku().length() > 0) {
                if (filter.isAvailable(context)) {
                    premiumVisibility = View.GONE;
                }
            } else {
                premiumVisibility = View.GONE;
            }
            frameLayout.setVisibility(premiumVisibility);
            ProgressBar progressBar = this.itemView.findViewById(Ids.progressBar);
            // Highlighted: progress bar fades in and image drops to half opacity; otherwise bar
            // hidden and image fully opaque.
            progressBar.animate().alpha(isHigh ? 1f : 0f).start();
            ImageView imageView = this.itemView.findViewById(Ids.filterImage);
            imageView.animate().alpha(isHigh ? 0.5f : 1f).start();
            CardView cardView = this.itemView.findViewById(Ids.filterCardView);
            // action receives the getAdapterPosition() taken when the click happens, not when the row was
            // bound, together with this row's filter.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    action.invoke(FilterViewHolder.this.getAdapterPosition(), filter);
                }
            });
        }

        /**
         * Tries the dark vibrant, then the dark muted, then the muted swatch, and stores the
         * chosen colour in the filter for later binds. If none exists the colour is unchanged, but
         * the label still fades to full opacity.
         */
        private void applyPaletteColor(Filter filter, Palette palette, AppCompatTextView textView) {
            Palette.Swatch firstSwatch = palette.getDarkVibrantSwatch();
            Palette.Swatch secondSwatch = palette.getDarkMutedSwatch();
            if (firstSwatch != null) {
                textView.setBackgroundColor(firstSwatch.getRgb());
                filter.setLabelColor(firstSwatch.getRgb());
            } else if (secondSwatch != null) {
                textView.setBackgroundColor(secondSwatch.getRgb());
                filter.setLabelColor(secondSwatch.getRgb());
            } else {
                Palette.Swatch thirdSwatch = palette.getMutedSwatch();
                if (thirdSwatch != null) {
                    textView.setBackgroundColor(thirdSwatch.getRgb());
                    filter.setLabelColor(thirdSwatch.getRgb());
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
