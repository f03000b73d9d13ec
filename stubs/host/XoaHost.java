// Stand-in for the XOA platform host of the printer: puts its service stand-ins into a parent Spring context,
// loads the bundle's META-INF/spring/bundle-context.xml as the child, shows the portal entries, then shows
// the pages typed on standard input ("/zenreza/login.xoa {"txtName":"alice"}") as their views would.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

import com.springsource.json.writer.JSONObject;

import dataStorage.Session;
import net.xoaframework.ce.network.NetworkSettingsService;
import net.xoaframework.configuration.Configuration;
import net.xoaframework.ui.local.definition.controller.PageDisplayController;
import net.xoaframework.ui.local.definition.templatemanager.screenproperty.ScreenProperty;
import net.xoaframework.ui.local.definition.templatemanager.screenproperty.UIType;
import net.xoaframework.ui.local.plugin.LUI;

public class XoaHost {

	// the platform's services, under the names the bundle refers to
	public static GenericApplicationContext services() {
		GenericApplicationContext services = new GenericApplicationContext();
		services.registerBean("configurationXOA", Configuration.class);
		services.registerBean("screenProperty", ScreenProperty.class, UIType.UI_TYPE_2);
		services.registerBean("netService", NetworkSettingsService.class);
		return services;
	}

	public static ClassPathXmlApplicationContext load(GenericApplicationContext services) {
		services.refresh();
		return new ClassPathXmlApplicationContext(new String[] {"META-INF/spring/bundle-context.xml"}, services);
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
				} else if (!words[0].isEmpty()) {
					System.out.println("unknown input: " + line);
				}
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
		}
		bundle.close();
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
