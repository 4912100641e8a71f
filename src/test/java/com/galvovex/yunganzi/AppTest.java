/*
 * Robolectric checks of app startup, the disk cache, a news item's view binding and measurement,
 * and a presenter's detach. Every test runs under the ReaderApplication that Robolectric creates
 * from the manifest.
 */
package com.galvovex.yunganzi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.view.LayoutInflater;
import android.view.View;

import com.galvovex.yunganzi.core.cache.CacheManager;
import com.galvovex.yunganzi.home.ui.viewHolder.NewsViewHolder;
import com.galvovex.yunganzi.home.ui.viewHolder.NewsViewHolder_ViewBinding;
import com.galvovex.yunganzi.subscribe.presenter.SubscribePresenter;
import com.galvovex.yunganzi.welcome.presenter.WelcomePresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import butterknife.Unbinder;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startsAsReaderApplicationWithItsStringsAndSigner() {
        ReaderApplication app = (ReaderApplication) RuntimeEnvironment.getApplication();
        assertSame(app, ReaderApplication.getInstace());
        assertSame(app, ReaderApplication.applicationContext);
        // The sid string must be "sid=" followed by post_sid, so the two resources have to change
        // together.
        assertEquals("sid=" + app.getString(R.string.post_sid), app.getString(R.string.sid));
        assertNotNull(app.getAVMP());
    }

    @Test
    public void cachedValueIsGoneOnceItsTimeHasPassed() {
        CacheManager cache = CacheManager.getInstance(ReaderApplication.applicationContext);
        cache.put("k", "kept");
        assertEquals("kept", cache.getAsString("k"));
        // Zero seconds makes the deadline now, so the read right after already finds the entry
        // lapsed and deletes its file.
        cache.put("k", "lapsed", 0);
        assertNull(cache.getAsString("k"));
    }

    @Test
    public void newsItemBindsItsViewsAndUnbindsOnce() {
        View item = LayoutInflater.from(ReaderApplication.applicationContext).inflate(R.layout.news_view_holder, null);
        NewsViewHolder holder = new NewsViewHolder(item);
        assertSame(item, holder.parent_layout);
        assertSame(item.findViewById(R.id.imageview), holder.imageview);
        // An exact width of 400 with an unspecified height; the ratio layout inside the item must
        // then measure 225 high.
        item.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        assertEquals(225, holder.ratioFrameLayout.getMeasuredHeight());

        // A second binding over the same holder and view; unbind clears its fields, and calling
        // unbind again throws.
        Unbinder binding = new NewsViewHolder_ViewBinding(holder, item);
        binding.unbind();
        assertNull(holder.parent_layout);
        assertNull(holder.ratioFrameLayout);
        assertNull(holder.imageview);
        assertThrows(IllegalStateException.class, binding::unbind);
    }

    @Test
    public void subscribePresenterDetaches() {
        WelcomePresenter presenter = new SubscribePresenter();
        // detach must not throw when nothing was ever attached.
        presenter.detach();
    }
}
