package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import core.Tinlet;

/** The app properties and side file that choose the more-games link and the language. */
public class AppPropertiesTest {
	/**
	 * JUnit makes a new test object for each test, so each test starts with an empty map.
	 */
	private final Map<String, String> properties = new HashMap<String, String>();

	/** A MIDlet whose class loader holds a /p file. */
	public static class WithPFile extends Tinlet {
	}

	@Before
	public void host() {
		// A dynamic proxy stands in for the emulator: getAppProperty looks up the map, and every
		// other method returns null.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, new InvocationHandler() {
					public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) {
						return m.getName().equals("getAppProperty") ? properties.get(args[0]) : null;
					}
				}));
	}

	private Tinlet withPFile(final byte[] p) throws Exception {
		// Only WithPFile is defined by this loader, from the class bytes it reads through the
		// parent; every other class goes to the parent as usual. The MIDlet's class then belongs
		// to this loader, so its resource lookups reach the overridden getResourceAsStream.
		ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.endsWith("$WithPFile"))
					return super.loadClass(name, resolve);
				try {
					InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class");
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					for (int c; (c = in.read()) >= 0;)
						b.write(c);
					return defineClass(name, b.toByteArray(), 0, b.size());
				} catch (java.io.IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}

			public InputStream getResourceAsStream(String name) {
				// Class.getResourceAsStream drops the leading slash of an absolute name, so /p
				// arrives here as p.
				return name.equals("p") ? new ByteArrayInputStream(p) : super.getResourceAsStream(name);
			}
		};
		return (Tinlet) loader.loadClass(WithPFile.class.getName()).newInstance();
	}

	/**
	 * Writes the carrier and the link as modified-UTF strings, each after its one-byte tag (2,
	 * then 5).
	 */
	private static byte[] records(String carrier, String url) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeByte(2);
		d.writeUTF(carrier);
		d.writeByte(5);
		d.writeUTF(url);
		return b.toByteArray();
	}

	@Test
	public void linkComesFromThePropertyOrElseThePFile() throws Exception {
		// A link in the property is used as it is, while GMGL or no property gives none.
		properties.put("DCHOC-GMG-0", "http://localhost/g");
		assertEquals("http://localhost/g", LinkResolver.resolveLink(new Tinlet()));
		properties.put("DCHOC-GMG-0", "GMGL");
		assertEquals("none", LinkResolver.resolveLink(new Tinlet()));
		properties.clear();
		assertEquals("none", LinkResolver.resolveLink(new Tinlet()));

		// A link from the file gains clk=0 and car=<carrier> when it lacks them. A link that
		// already has both keeps its own values.
		assertEquals("http://localhost/g?a=1&clk=0&car=op",
				LinkResolver.resolveLink(withPFile(records("op", "http://localhost/g?a=1"))));
		assertEquals("http://localhost/g?car=x&clk=2",
				LinkResolver.resolveLink(withPFile(records("op", "http://localhost/g?car=x&clk=2"))));
		assertEquals("nolink", LinkResolver.resolveLink(withPFile(records("op", "nolink"))));
	}

	@Test
	public void forceLocaleChoosesTheLanguage() {
		String[] locales = { "en", "de-DE", "fr" };
		Tinlet midlet = new Tinlet();
		System.setProperty("microedition.locale", "fr-FR");
		// A preset index of 1 is returned as it is, although the device locale fr-FR would match
		// fr.
		assertEquals(1, new LocaleSelector().selectLocaleIndex(midlet, new String[] { "en", "de", "fr" }, 1, true));
		assertEquals(0, new LocaleSelector().selectLocaleIndex(midlet, new String[] { "en" }, -1, true));
		// Each call gets its own copy of the array, so whatever one call does to it cannot reach
		// the next call.
		assertEquals(2, new LocaleSelector().selectLocaleIndex(midlet, locales.clone(), -1, true));
		properties.put("Force-Locale", "menu");
		assertEquals(-3, new LocaleSelector().selectLocaleIndex(midlet, locales.clone(), -1, true));
		properties.put("Force-Locale", "de");
		assertEquals(1, new LocaleSelector().selectLocaleIndex(midlet, locales.clone(), -1, true));
		// With auto-de, the device's fr still wins (2). When the device has pt, which is not in
		// the list, the choice falls back to de (1).
		properties.put("Force-Locale", "auto-de");
		assertEquals(2, new LocaleSelector().selectLocaleIndex(midlet, locales.clone(), -1, true));
		properties.put("Force-Locale", "it");
		assertEquals(2, new LocaleSelector().selectLocaleIndex(midlet, locales.clone(), -1, true));
		System.setProperty("microedition.locale", "pt");
		properties.put("Force-Locale", "auto-de");
		assertEquals(1, new LocaleSelector().selectLocaleIndex(midlet, locales.clone(), -1, true));
	}
}
