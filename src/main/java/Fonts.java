import javax.microedition.lcdui.Font;

/**
 * Shared fonts: a large bold and a small bold system font.
 */
public interface Fonts {
	Font bigFont = Font.getFont(64, 1, 16);
	
	Font smallFont = Font.getFont(0, 1, 8);
}
