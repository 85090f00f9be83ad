package com.bradario.mobilepaper.hfwb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.simonvt.menudrawer.MenuDrawer;

import org.robolectric.RuntimeEnvironment;

/**
 * Serves stubs/ on the port of base_url, as `python3 -m http.server` would, where nothing does
 * yet; lets the main looper run until the network callbacks have arrived; finds the views that a
 * person sees.
 */
final class StubSite
{
	private static HttpServer server;

	static void serve() throws IOException
	{
		if(server != null) return;
		int port = new URL(RuntimeEnvironment.getApplication().getString(R.string.base_url)).getPort();
		try
		{
			server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		}
		catch(BindException e)
		{
			return; // stubs/ is served already, as the README shows
		}
		server.createContext("/", exchange -> {
			Path path = Paths.get("stubs", exchange.getRequestURI().getPath()).normalize();
			if(Files.isDirectory(path)) path = path.resolve("index.html");
			byte[] body = Files.isRegularFile(path) ? Files.readAllBytes(path) : new byte[0];
			exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for(int i = 0; i < 500 && !condition.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The text of the row that the drawer marks, or null where it draws no mark. */
	static CharSequence marked(MenuDrawer drawer) throws ReflectiveOperationException
	{
		Method shown = MenuDrawer.class.getDeclaredMethod("shouldDrawIndicator");
		Field active = MenuDrawer.class.getDeclaredField("mActiveView");
		shown.setAccessible(true);
		active.setAccessible(true);
		return (Boolean) shown.invoke(drawer) ? ((TextView) active.get(drawer)).getText() : null;
	}

	/** Every view under root of the given class, in drawing order. */
	static <T extends View> List<T> find(View root, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		if(type.isInstance(root)) found.add(type.cast(root));
		if(root instanceof ViewGroup)
		{
			for(int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
			{
				found.addAll(find(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}
}
