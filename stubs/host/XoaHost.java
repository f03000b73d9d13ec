// Stand-in for the XOA platform host of the printer: starts Apache Felix with its EventAdmin, puts its service
// stand-ins into a parent Spring context, loads the bundle's META-INF/spring/bundle-context.xml as the child (handing
// the OSGi BundleContext to BundleContextAware beans, as Spring DM does), shows the portal entries, then takes typed
// lines: a page ("/zenreza/login.xoa {"txtName":"alice"}"), shown as its view would, or "swipe CARD", "detach", "attach"
// on the virtual card reader.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeMap;

import javax.usb.UsbHostManager;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.event.EventAdmin;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

import com.springsource.json.writer.JSONObject;

import dataStorage.Session;
import net.xoaframework.ce.network.NetworkSettingsService;
import net.xoaframework.configuration.Configuration;
import net.xoaframework.idreader.IdReaderManager;
import net.xoaframework.ui.local.definition.eventmanager.EventManager;
import net.xoaframework.ui.local.definition.controller.PageDisplayController;
import net.xoaframework.ui.local.definition.templatemanager.screenproperty.ScreenProperty;
import net.xoaframework.ui.local.definition.templatemanager.screenproperty.UIType;
import net.xoaframework.ui.local.plugin.LUI;
import virtualusb.VirtualUsbServices;

public class XoaHost {

	public static Framework felix;

	// the platform's services, under the names the bundle refers to; OSGi and its EventAdmin from Felix
	public static GenericApplicationContext services() throws Exception {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
		properties.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		properties.put("felix.systembundle.activators", Arrays.asList(new org.apache.felix.eventadmin.impl.Activator()));
		felix = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(properties);
		felix.start();
		BundleContext context = felix.getBundleContext();
		final EventAdmin eventAdmin = (EventAdmin) context.getService(context.getServiceReference(EventAdmin.class.getName()));
		GenericApplicationContext services = new GenericApplicationContext();
		services.registerBean("configurationXOA", Configuration.class);
		services.registerBean("screenProperty", ScreenProperty.class, UIType.UI_TYPE_2);
		services.registerBean("netService", NetworkSettingsService.class);
		services.registerBean("eventAdmin", EventAdmin.class, () -> eventAdmin);
		services.registerBean("idReaderManager", IdReaderManager.class);
		services.registerBean("eventManager", EventManager.class);
		return services;
	}

	public static ClassPathXmlApplicationContext load(GenericApplicationContext services) {
		services.refresh();
		ClassPathXmlApplicationContext bundle = new ClassPathXmlApplicationContext(new String[] {"META-INF/spring/bundle-context.xml"}, false, services);
		bundle.addBeanFactoryPostProcessor(factory -> factory.addBeanPostProcessor(new BeanPostProcessor() {
			public Object postProcessBeforeInitialization(Object bean, String name) {
				if (bean instanceof org.springframework.osgi.context.BundleContextAware) {
					((org.springframework.osgi.context.BundleContextAware) bean).setBundleContext(felix.getBundleContext());
				}
				return bean;
			}
		}));
		bundle.refresh();
		return bundle;
	}

	public static void close(ConfigurableApplicationContext bundle) throws Exception {
		bundle.close();
		felix.stop();
		felix.waitForStop(10000);
	}

	public static Map<Object, Object> show(ClassPathXmlApplicationContext bundle, String page, String command) {
		PageDisplayController controller = bundle.getBean(page.replaceFirst("^/zenreza", ""), PageDisplayController.class);
		return controller.show(new JSONObject(command));
	}

	public static void main(String[] args) throws Exception {
		ClassPathXmlApplicationContext bundle = load(services());
		for (LUI lui : bundle.getBeansOfType(LUI.class).values()) {
			System.out.println("[portal] " + lui.getName() + " " + lui.getVersion() + " " + lui.getStatus() + " opens "
					+ lui.getUrl() + " images " + lui.getNormalImage() + " " + lui.getPressedImage() + " " + lui.getDisabledImage());
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = in.readLine()) != null;) {
			String[] words = line.trim().split("\\s+", 2);
			try {
				if (words[0].startsWith("/")) {
					System.out.println("[page] " + words[0]);
					for (Map.Entry<Object, Object> entry : show(bundle, words[0], words.length > 1 ? words[1] : "{}").entrySet()) {
						if (entry.getValue() instanceof List) {
							System.out.println("  " + entry.getKey() + ":");
							for (Object item : (List<?>) entry.getValue()) {
								System.out.println("    - " + describe(item));
							}
						} else {
							System.out.println("  " + entry.getKey() + " = " + describe(entry.getValue()));
						}
					}
					System.out.println("  session: user " + Session.getInstance().masterUserId + " " + Session.getCurrentUserName()
							+ ", style " + Session.uiType + ", MAC " + Session.macAddress + ", capabilities " + Session.getCapabilities()
							+ ", strings " + new TreeMap<String, String>(Session.getStrings()));
				} else if (words[0].equals("swipe") && words.length > 1) {
					((VirtualUsbServices) UsbHostManager.getUsbServices()).swipe(words[1]);
				} else if (words[0].equals("detach")) {
					((VirtualUsbServices) UsbHostManager.getUsbServices()).detach();
				} else if (words[0].equals("attach")) {
					((VirtualUsbServices) UsbHostManager.getUsbServices()).attach();
				} else if (!words[0].isEmpty()) {
					System.out.println("unknown input: " + line);
				}
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
		}
		close(bundle);
	}

	// a value as the view shows it: beans through their getters
	private static String describe(Object value) throws Exception {
		if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
			return String.valueOf(value);
		}
		String text = "";
		for (Method getter : value.getClass().getMethods()) {
			if (getter.getName().startsWith("get") && getter.getParameterCount() == 0 && getter.getDeclaringClass() != Object.class) {
				text += (text.isEmpty() ? "" : ", ") + getter.getName().substring(3) + " " + getter.invoke(value);
			}
		}
		return text;
	}
}
