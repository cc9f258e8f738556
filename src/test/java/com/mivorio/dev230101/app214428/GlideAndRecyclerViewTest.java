/*
 * Checks two pieces of app setup in Robolectric. First, the Glide singleton picks up the decode
 * format from the module declared in the manifest, read by reflection. Second, a
 * DetachingRecyclerView clears its adapter once it is removed from a window-attached parent.
 */
package com.mivorio.dev230101.app214428;

import static org.junit.Assert.*;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GlideAndRecyclerViewTest {

    @Test
    public void glideAppliesTheModuleNamedInTheManifest() throws Exception {
        Glide glide = Glide.get(AndroidHost.app());

        // The field is private, so it is read through reflection. getDeclaredField throws
        // NoSuchFieldException if Glide no longer has a field of that name.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenRemoved() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        // A one-item adapter of plain Views is enough to give the list an adapter that removal
        // must clear.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
                return new RecyclerView.ViewHolder(new View(group.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        parent.addView(list);
        activity.setContentView(parent);
        // The list must be attached first; otherwise removing it would not exercise the detach
        // path.
        assertTrue(list.isAttachedToWindow());

        parent.removeView(list);

        assertNull(list.getAdapter());
    }
}
