/*
 * Abstract Canvas base holding a shared profile label, set to "MIDP1" when the class loads, and a
 * pass-through string helper.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public abstract class BaseCanvas extends Canvas {

	public static String midpVersion;
	
	public static String identity(String str) {
		return str;
	}
		
	static {
                midpVersion = "MIDP1";
	}
}
