/*
 * Checks, through reflection proxies that record every call, the order in which GLContextHelper
 * uses a context that becomes current for the first time.
 */
package daldador.opengl.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import daldador.opengl.IGLApi;
import daldador.opengl.IGLContext;

class GLContextHelperTest
{
	@Test
	void aContextNewlyMadeCurrentIsReleasedButKept()
	{
		// the first use of a context: makeCurrent answers that it differs from the previous one
		List<String> calls = new ArrayList<String>();
		IGLContext context = (IGLContext)Proxy.newProxyInstance(IGLContext.class.getClassLoader(), new Class<?>[] {IGLContext.class}, (proxy, method, args) -> {
			calls.add(method.getName());
			// makeCurrent answers CONTEXT_CURRENT_NEW; every other method returns null.
			return method.getName().equals("makeCurrent") ? IGLContext.CONTEXT_CURRENT_NEW : null;
		});
		IGLApi api = (IGLApi)Proxy.newProxyInstance(IGLApi.class.getClassLoader(), new Class<?>[] {IGLApi.class},
				(proxy, method, args) -> method.getName().equals("getGLContext") ? context : null);
		new GLContextHelper(api, gl -> calls.add("action")).runInContext();
		// Exactly three calls are recorded, so after release nothing further, such as a destroy,
		// reaches the context.
		assertEquals(List.of("makeCurrent", "action", "release"), calls);
	}
}
