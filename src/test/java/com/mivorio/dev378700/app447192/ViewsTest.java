/*
 * Checks custom view and library setup under Robolectric: AspectRatioImageView measuring,
 * DetachingRecyclerView detach behaviour, and the Glide module declared in the manifest. The
 * imageView helper builds each view from XML-style attributes and gives it a 200×100 drawable.
 * That fixes a 2:1 ratio, from which every expected size in the measuring tests follows.
 */
package com.mivorio.dev378700.app447192;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * The ratio and the container id are added together or not at all, so a view built with only
     * one of them is never tested.
     */
    private static AspectRatioImageView imageView(String adjust, String widthRatio, String container) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust);
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.ratioContainerId, container);
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        // 200×100 gives a width-to-height ratio of 2, which the measure assertions depend on.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageViewSizesFromWidthOrHeight() {
        AspectRatioImageView byWidth = imageView("width", null, null);
        // Sized by width: the height is 300 × 100 / 200 = 150, and the exact spec of 10 is
        // overridden.
        byWidth.measure(exactly(300), exactly(10));
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = imageView("height", null, null);
        // Sized by height: the width is 60 × 200 / 100 = 120.
        byHeight.measure(exactly(10), exactly(60));
        assertEquals(120, byHeight.getMeasuredWidth());
        assertEquals(60, byHeight.getMeasuredHeight());

        // Sized on both axes in a vertical scroll container, the unspecified height sets no limit.
        AspectRatioImageView inScroll = imageView("width|height", null, null);
        inScroll.measure(exactly(300), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, inScroll.getMeasuredWidth());
        assertEquals(150, inScroll.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsCappedByItsContainer() {
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        container.setId(android.R.id.content);
        AspectRatioImageView view = imageView("width|height", "0.5", "@android:id/content");
        container.addView(view);
        // A 400-wide container with widthRatio 0.5 caps the width at 200, below the exact 300 that
        // is asked for; the 2:1 ratio then gives a height of 100.
        container.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        view.measure(exactly(300), exactly(300));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        // A running activity is needed so that the recycler is really attached and can later be
        // detached.
        Activity activity = Robolectric.setupActivity(Activity.class);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return 3; }
        });
        activity.setContentView(recycler);
        // Confirms the adapter was kept while attached, so the null after removal comes from the
        // detach itself.
        assertNotNull(recycler.getAdapter());
        ((ViewGroup) recycler.getParent()).removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideFindsConfigurationInManifestAndPrefersArgb8888() throws Exception {
        // Reads the GlideModule entries declared as meta-data in the merged manifest; exactly one
        // is expected.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication());
        modules.get(0).applyOptions(RuntimeEnvironment.getApplication(), builder);
        // The format is read from a private field by reflection, so a renamed field would make
        // this lookup throw NoSuchFieldException.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }
}
