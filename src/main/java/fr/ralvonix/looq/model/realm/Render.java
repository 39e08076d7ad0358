/*
 * Realm model for one photo render: its id, the paths of its original, transformed and exported
 * JPEG files, alpha, ratio, output size and applied filter id. The constructor fills in defaults.
 * The public accessors route through the realmGet$/realmSet$ methods, which a Realm proxy can
 * override. Helper methods derive file names, pick the file to show, step through four output
 * sizes and map the size to string and drawable resources.
 */
package fr.ralvonix.looq.model.realm;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import fr.ralvonix.looq.R;

import io.realm.RealmObject;
import io.realm.fr_ralvonix_looq_model_realm_RenderRealmProxyInterface;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

import java.io.File;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("EqualsAndHashcode, HashCodeToString")
public class Render extends RealmObject implements fr_ralvonix_looq_model_realm_RenderRealmProxyInterface {

    public static final Companion Companion = new Companion(null);
    /**
     * Output sizes in the order increaseDefinition steps through them; SIZE_2 is the default.
     */
    public static final int SIZE_1 = 384;
    public static final int SIZE_2 = 512;
    public static final int SIZE_3 = 768;
    public static final int SIZE_4 = 1024;

    /**
     * Primary key, so RenderRepository.save replaces any stored Render that has the same id.
     */
    @PrimaryKey
    private long id;
    private String originalFilePath;
    private String transformedFilePath;
    private String exportedFilePath;
    private float alpha;
    private float ratio;
    private int size;
    private String filterId;

    public Render() {
        // For a Realm proxy instance the object context is injected before the setters below run.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Paths start empty, which getRenderFilePath reads as "file not produced yet".
        setOriginalFilePath("");
        setTransformedFilePath("");
        setExportedFilePath("");
        realmSet$alpha(1f);
        realmSet$ratio(1f);
        setSize(SIZE_2);
        setFilterId("");
    }

    public final String getOriginalFileName() {
        // Names depend only on id: id 42 gives "looq_42.jpg", "looq_42_transformed.jpg" and
        // "looq_42_exported.jpg".
        return "looq_" + getId() + ".jpg";
    }

    public final String getTransformedFileName() {
        return "looq_" + getId() + "_transformed.jpg";
    }

    public final String getExportedFileName() {
        return "looq_" + getId() + "_exported.jpg";
    }

    // Falls back from the exported file to the transformed one, then to the original.
    @NotNull
    public final String getRenderFilePath() {
        // Example: exported "" and transformed "/x/t.jpg" give "/x/t.jpg"; if all three are empty,
        // the empty original path is returned.
        String path = getExportedFilePath();
        if (path.length() == 0) {
            path = getTransformedFilePath();
            if (path.length() == 0) {
                path = getOriginalFilePath();
            }
        }
        return path;
    }

    public final int increaseDefinition() {
        // Cycles 384 → 512 → 768 → 1024 → 384; any other stored value, such as 0, restarts at 384.
        // Returns the new size.
        switch (getSize()) {
            case SIZE_1:
                setSize(SIZE_2);
                break;
            case SIZE_2:
                setSize(SIZE_3);
                break;
            case SIZE_3:
                setSize(SIZE_4);
                break;
            default:
                setSize(SIZE_1);
                break;
        }
        return getSize();
    }

    @StringRes
    public final int getDefinitionMessage() {
        // SIZE_1 and any unknown size share definition_1.
        switch (getSize()) {
            case SIZE_2:
                return R.string.definition_2;
            case SIZE_3:
                return R.string.definition_3;
            case SIZE_4:
                return R.string.definition_4;
            default:
                return R.string.definition_1;
        }
    }

    @DrawableRes
    public final int getDefinitionResource() {
        // SIZE_1 and any unknown size share ic_size_1.
        switch (getSize()) {
            case SIZE_2:
                return R.drawable.ic_size_2;
            case SIZE_3:
                return R.drawable.ic_size_3;
            case SIZE_4:
                return R.drawable.ic_size_4;
            default:
                return R.drawable.ic_size_1;
        }
    }

    /**
     * Deletes whichever of the three files exist and ignores the result of each delete; the Realm
     * record itself is left in place.
     */
    public final void deleteAllFiles() {
        File it = new File(getExportedFilePath());
        if (it.exists()) {
            it.delete();
        }
        File it2 = new File(getTransformedFilePath());
        if (it2.exists()) {
            it2.delete();
        }
        File it3 = new File(getOriginalFilePath());
        if (it3.exists()) {
            it3.delete();
        }
    }

    @NotNull
    @Override
    public String toString() {
        return "Render(id=" + getId() + ", originalFilePath='" + getOriginalFilePath() + "', transformedFilePath='" + getTransformedFilePath() + "', exportedFilePath='" + getExportedFilePath() + "', alpha=" + getAlpha() + ", ratio=" + getRatio() + ", size=" + getSize() + ", filterId=" + getFilterId() + ")";
    }

    public final long getId() {
        // Accessors read and write through realmGet$/realmSet$ instead of the fields, so on a
        // proxy the overriding methods are the ones used.
        return realmGet$id();
    }

    public final void setId(long j) {
        realmSet$id(j);
    }

    public final String getOriginalFilePath() {
        return realmGet$originalFilePath();
    }

    public final void setOriginalFilePath(String str) {
        // The path setters throw on null, which keeps the length() calls in getRenderFilePath from
        // seeing null; setFilterId has no such check.
        Intrinsics.checkParameterIsNotNull(str, "<set-?>");
        realmSet$originalFilePath(str);
    }

    public final String getTransformedFilePath() {
        return realmGet$transformedFilePath();
    }

    public final void setTransformedFilePath(String str) {
        Intrinsics.checkParameterIsNotNull(str, "<set-?>");
        realmSet$transformedFilePath(str);
    }

    public final String getExportedFilePath() {
        return realmGet$exportedFilePath();
    }

    public final void setExportedFilePath(String str) {
        Intrinsics.checkParameterIsNotNull(str, "<set-?>");
        realmSet$exportedFilePath(str);
    }

    public final float getAlpha() {
        return realmGet$alpha();
    }

    public final void setAlpha(float f) {
        realmSet$alpha(f);
    }

    public final float getRatio() {
        return realmGet$ratio();
    }

    public final void setRatio(float f) {
        realmSet$ratio(f);
    }

    public final int getSize() {
        return realmGet$size();
    }

    public final void setSize(int i) {
        realmSet$size(i);
    }

    public final String getFilterId() {
        return realmGet$filterId();
    }

    public final void setFilterId(String str) {
        realmSet$filterId(str);
    }

    @NotNull
    public String realmGet$originalFilePath() {
        return this.originalFilePath;
    }

    public void realmSet$originalFilePath(@NotNull String str) {
        this.originalFilePath = str;
    }

    @NotNull
    public String realmGet$transformedFilePath() {
        return this.transformedFilePath;
    }

    public void realmSet$transformedFilePath(@NotNull String str) {
        this.transformedFilePath = str;
    }

    @NotNull
    public String realmGet$exportedFilePath() {
        return this.exportedFilePath;
    }

    public void realmSet$exportedFilePath(@NotNull String str) {
        this.exportedFilePath = str;
    }

    public String realmGet$filterId() {
        return this.filterId;
    }

    public void realmSet$filterId(String str) {
        this.filterId = str;
    }

    public long realmGet$id() {
        return this.id;
    }

    public void realmSet$id(long j) {
        this.id = j;
    }

    public float realmGet$alpha() {
        return this.alpha;
    }

    public void realmSet$alpha(float f) {
        this.alpha = f;
    }

    public float realmGet$ratio() {
        return this.ratio;
    }

    public void realmSet$ratio(float f) {
        this.ratio = f;
    }

    public int realmGet$size() {
        return this.size;
    }

    public void realmSet$size(int i) {
        this.size = i;
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
