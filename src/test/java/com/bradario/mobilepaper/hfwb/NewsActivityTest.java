/*
 * Drives the article screen the way a reader reaches it: the setup serves the stub site, waits for
 * the page screen to draw its image, taps a hotspot and starts the article activity from the
 * intent that tap produced. start() and shown() keep the activity, its WebView and drawer in
 * fields and read back the HTML last handed to the WebView. Every check waits through
 * StubSite.waitFor, since pages and articles arrive from the network asynchronously.
 */
package com.bradario.mobilepaper.hfwb;

import static com.bradario.mobilepaper.hfwb.StubSite.find;
import static com.bradario.mobilepaper.hfwb.StubSite.marked;
import static com.bradario.mobilepaper.hfwb.StubSite.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest
{
	private NewsActivity activity;
	private WebView webView;
	private MenuDrawer drawer;

	/** Taps the first article of the latest edition's first page, as a reader would. */
	@Before
	public void openFirstArticle() throws Exception
	{
		StubSite.serve();
		PageActivity pageActivity = Robolectric.buildActivity(PageActivity.class).setup().get();
		ImageView image = (ImageView) pageActivity.findViewById(R.id.page_view);
		waitFor(() -> image.getDrawable() != null);
		List<Button> hotspots = find((View) image.getParent(), Button.class);
		// Hotspots come back in drawing order, so the last one is on top and stands for the image
		// map's first area.
		hotspots.get(hotspots.size() - 1).performClick();
		start(shadowOf(pageActivity).getNextStartedActivity());
		// shown() stays null until the fetched article has been passed to loadDataWithBaseURL.
		waitFor(() -> shown() != null);
	}

	@Test
	public void readsArticle() throws Exception
	{
		assertEquals("第01版：要闻", activity.getSupportActionBar().getTitle());
		// The base URL is the edition's folder, so relative links and images in the article
		// resolve there.
		assertEquals("http://localhost:8089/html/2013-05/07/", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(shown().contains("<div class=\"font01\">\n   市政会议召开"));
		assertTrue(shown().contains("background-color:#ffffff"));
		// The article must reach the WebView with a white background and no trace of #efefef.
		assertFalse(shown().contains("#efefef"));
		ListView list = (ListView) activity.findViewById(R.id.page_links);
		// The drawer lists one row per article link found on the page, two in the stub.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("新桥通车", list.getAdapter().getItem(1));
		// marked() reads the drawer's private indicator state by reflection and gives the text of
		// the marked row.
		assertEquals("市政会议召开", marked(drawer));
		// The home item toggles the drawer: the first click opens it and the second closes it.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		waitFor(drawer::isMenuVisible);
		shadowOf(activity).clickMenuItem(android.R.id.home);
		waitFor(() -> !drawer.isMenuVisible());
	}

	@Test
	public void switchesArticle() throws Exception
	{
		shadowOf(activity).clickMenuItem(android.R.id.home);
		waitFor(drawer::isMenuVisible);
		ListView list = (ListView) activity.findViewById(R.id.page_links);
		list.performItemClick(list.getChildAt(1), 1, 1);
		// Closing the drawer and loading the new article happen separately, so both are awaited
		// together.
		waitFor(() -> !drawer.isMenuVisible() && shown().contains("新桥通车（2013-05/07）"));
		assertEquals("新桥通车", marked(drawer));
		// Loading another article must not add rows to the list a second time.
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void missingArticleShowsToast() throws Exception
	{
		// The copied intent keeps the base URL and page title extras, and only the article link is
		// replaced.
		start(new Intent(activity.getIntent()).putExtra(PageActivity.NEWS_LINK, "content_9.htm"));
		waitFor(() -> "网络请求失败".equals(ShadowToast.getTextOfLatestToast()));
		// A link to a page that holds no article, such as the newspaper page itself, fails alike.
		start(new Intent(activity.getIntent()).putExtra(PageActivity.NEWS_LINK, "node_1.htm"));
		// A count of two shows that the second failure raised its own toast.
		waitFor(() -> ShadowToast.shownToastCount() == 2);
	}

	private void start(Intent intent)
	{
		// setup() runs create, start and resume; each call replaces all three fields.
		activity = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
		webView = (WebView) activity.findViewById(R.id.news_view);
		// The drawer is the first MenuDrawer found under the decor view.
		drawer = find(activity.getWindow().getDecorView(), MenuDrawer.class).get(0);
	}

	private String shown()
	{
		ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(webView).getLastLoadDataWithBaseURL();
		return loaded == null ? null : loaded.data;
	}
}
